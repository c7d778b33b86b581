/*
 * Callbacks that tell a caller whether the user accepted or declined consent.
 */
package net.vallara.uniform.gdpr;

public interface ConsentListener {

    void onAccept();

    void onDecline();

}
