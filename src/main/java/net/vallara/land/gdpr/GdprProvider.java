/*
 * Source of the current consent state, with a single listener slot for changes.
 */
package net.vallara.land.gdpr;

public interface GdprProvider {
    GdprState getState();

    void setListener(GdprStateListener listener);
}
