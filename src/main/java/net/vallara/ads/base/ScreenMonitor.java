package net.vallara.ads.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.common.util.AcbContext;

/**
 * Tells its listeners when the screen turns on or off.
 */
public class ScreenMonitor {
    public interface Listener {
        void onScreenChanged();
    }

    private static ScreenMonitor instance;

    private final List<Listener> listeners = new ArrayList<>();
    private boolean registered;

    public static synchronized ScreenMonitor getInstance() {
        if (instance == null) {
            instance = new ScreenMonitor();
        }
        return instance;
    }

    public synchronized void addListener(Listener listener) {
        // The receiver is registered once, with the first listener, and is never unregistered,
        // even when every listener is removed.
        if (!registered) {
            registered = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            // Registered on the application context, so it does not hang on any activity.
            AcbContext.getApplication().registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    List<Listener> copy;
                    synchronized (ScreenMonitor.this) {
                        // Listeners are called on a copy, outside the lock, so one may add or
                        // remove listeners while being told.
                        copy = new ArrayList<>(listeners);
                    }
                    for (Listener l : copy) {
                        l.onScreenChanged();
                    }
                }
            }, filter);
        }
        // A listener is held once, however often it is added.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(Listener listener) {
        listeners.remove(listener);
    }
}
