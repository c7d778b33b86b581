/*
 * Base for consent providers that keeps one listener and passes each state change to it; with no
 * listener set, changes are dropped.
 */
package net.vallara.land.gdpr;

public abstract class BaseGdprProvider implements GdprProvider {

    private GdprStateListener listener;

    protected void notifyStateChanged(GdprState oldState, GdprState newState) {
        if (listener != null) {
            listener.onGDPRStateChanged(oldState, newState);
        }
    }

    @Override
    public void setListener(GdprStateListener listener) {
        this.listener = listener;
    }
}
