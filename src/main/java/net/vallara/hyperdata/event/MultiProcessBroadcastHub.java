/*
 * Carries events between processes of the same app through a package-restricted broadcast. post
 * serializes the data map to JSON and sends it with the event name. The first subscribe call
 * registers a single receiver, and each received broadcast is decoded and handed, via an
 * EventDispatchTask, to the listener stored for its name. The listener map is shared between
 * subscribe and the receiver and is guarded by the hub's own monitor.
 */
package net.vallara.hyperdata.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

import net.vallara.hyperdata.EventHub;
import net.vallara.hyperdata.MapListener;
import net.vallara.hyperdata.support.MapJsonCodec;

public class MultiProcessBroadcastHub implements EventHub {
    private Context context;
    private BroadcastEventReceiver receiver;
    private Map<String, MapListener> listeners = new HashMap<>();

    public MultiProcessBroadcastHub(Context context) {
        this.context = context;
    }

    private void registerReceiver() {
        receiver = new BroadcastEventReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("HYPER_DATA_BROADCAST_ACTION");
        // From API 33 a runtime receiver must state whether it is exported; RECEIVER_NOT_EXPORTED
        // keeps broadcasts from other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    @Override
    public void post(String name, Map<String, String> data) {
        sendBroadcast(name, data);
    }

    @Override
    public synchronized void subscribe(String name, MapListener listener) {
        // Registering once, under the hub lock, avoids a second receiver that would deliver each
        // event twice.
        if (receiver == null) {
            registerReceiver();
        }
        listeners.put(name, listener);
    }

    private void sendBroadcast(String name, Map<String, String> data) {
        Intent intent = new Intent("HYPER_DATA_BROADCAST_ACTION");
        // Restricting the intent to this package lets receivers in this app's processes get it,
        // the sender's included, but not other apps.
        intent.setPackage(context.getPackageName());
        intent.putExtra("HYPER_DATA_BROADCAST_PARAM_KEY_EVENT_DATA", MapJsonCodec.toJson(data));
        intent.putExtra("HYPER_DATA_BROADCAST_PARAM_KEY_EVENT_NAME", name);
        context.sendBroadcast(intent);
    }

    class BroadcastEventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String eventName = intent.getStringExtra("HYPER_DATA_BROADCAST_PARAM_KEY_EVENT_NAME");
            String eventData = intent.getStringExtra("HYPER_DATA_BROADCAST_PARAM_KEY_EVENT_DATA");

            MapListener listener = null;
            // The receiver runs on the main thread, so the lookup takes the same lock as subscribe
            // to read the HashMap.
            synchronized (MultiProcessBroadcastHub.this) {
                listener = listeners.get(eventName);
            }

            if (listener != null) {
                new EventDispatchTask(eventName, listener, MapJsonCodec.fromJson(eventData)).execute();
            }
        }
    }
}
