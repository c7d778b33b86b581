package net.vallara.ads.common.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

import net.vallara.ads.common.util.AcbContext;
import net.vallara.ads.common.util.EventData;

/**
 * In-process broadcasts of the ads library, by action name.
 */
public class LocalBroadcaster {
    /**
     * Keyed by listener, so unregister finds the receiver that wraps it.
     */
    private static final Map<BroadcastListener, BroadcastReceiver> receivers = new HashMap<>();

    public static synchronized void register(String action, final BroadcastListener listener) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                listener.onReceive(intent.getAction(), new EventData(intent.getExtras()));
            }
        };
        // One registration per listener: registering again drops the earlier action, so only the
        // latest one is heard.
        unregister(listener);
        receivers.put(listener, receiver);
        LocalBroadcastManager.getInstance(AcbContext.getApplication()).registerReceiver(receiver, new IntentFilter(action));
    }

    public static synchronized void unregister(BroadcastListener listener) {
        BroadcastReceiver receiver = receivers.remove(listener);
        if (receiver != null) {
            LocalBroadcastManager.getInstance(AcbContext.getApplication()).unregisterReceiver(receiver);
        }
    }

    public static void send(String action) {
        // Only receivers in this process hear it, and it carries no extras.
        LocalBroadcastManager.getInstance(AcbContext.getApplication()).sendBroadcast(new Intent(action));
    }
}
