/*
 * Callback that ConsentManager implements so that ConsentDialog can record the user's choice.
 */
package net.vallara.uniform.gdpr;

public interface GrantedSetter {
    void setGranted(boolean granted);
}
