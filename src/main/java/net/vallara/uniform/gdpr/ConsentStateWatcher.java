/*
 * Adapts ConsentManager to BaseGdprProvider. getState reads the manager's state. The single
 * instance, created on the first getInstance call, registers one listener that passes every change
 * on through the inherited notification.
 */
package net.vallara.uniform.gdpr;

import net.vallara.land.gdpr.BaseGdprProvider;
import net.vallara.land.gdpr.GdprState;
import net.vallara.land.gdpr.GdprStateListener;

public class ConsentStateWatcher extends BaseGdprProvider {

    private ConsentStateWatcher() {
        // Registered once, because the constructor runs only when the holder class is initialised.
        ConsentManager.getInstance().addListener(new GdprStateListener() {
            @Override
            public void onGDPRStateChanged(GdprState lastState, GdprState currentState) {
                ConsentStateWatcher.this.notifyStateChanged(lastState, currentState);
            }
        });
    }

    private static class InstanceHolder {
        private static ConsentStateWatcher instance = new ConsentStateWatcher();
    }

    public static ConsentStateWatcher getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    public GdprState getState() {
        return ConsentManager.getInstance().getConsentState();
    }

}
