/*
 * Callback that receives the previous and the new consent state when a provider reports a change.
 */
package net.vallara.land.gdpr;

public interface GdprStateListener {
    void onGDPRStateChanged(GdprState oldState, GdprState newState);
}
