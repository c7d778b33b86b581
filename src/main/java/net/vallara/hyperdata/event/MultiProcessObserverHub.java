/*
 * Uses content-URI change notifications as an event channel. post notifies a change on the
 * provider's base URI with the event name appended, and the data map passed to post is not part of
 * that notification. The first subscribe registers one ContentObserver on the base URI,
 * descendants included, and records the listener by name. The observer's onChange runs on the
 * handler created by that first subscribe and logs the current process name and the changed path.
 */
package net.vallara.hyperdata.event;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import net.vallara.hyperdata.EventHub;
import net.vallara.hyperdata.MapListener;
import net.vallara.hyperdata.structure.HyperStructureProvider;
import net.vallara.hyperdata.support.ProcessNames;

public class MultiProcessObserverHub implements EventHub {
    private Context context;

    private ChangeObserver observer;
    private Map<String, MapListener> listeners = new HashMap<>();

    public MultiProcessObserverHub(Context context) {
        this.context = context;
    }

    private void registerObserver() {
        // new Handler() binds to the looper of the thread calling subscribe first, so that thread
        // must have one.
        observer = new ChangeObserver(new Handler());

        context.getContentResolver().registerContentObserver(HyperStructureProvider.getBaseUri(context), true, observer);
    }

    @Override
    public void post(String name, Map<String, String> data) {
        Uri uri = Uri.withAppendedPath(HyperStructureProvider.getBaseUri(context), name);
        context.getContentResolver().notifyChange(uri, null);
    }

    @Override
    public synchronized void subscribe(String name, MapListener listener) {
        if (observer == null) {
            registerObserver();
        }
        listeners.put(name, listener);
    }

    class ChangeObserver extends ContentObserver {

        public ChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);

            Log.e("MultiProcessObserverHub", ProcessNames.getCurrentProcessName(context) + "----path = " + uri.getPath());
        }
    }
}
