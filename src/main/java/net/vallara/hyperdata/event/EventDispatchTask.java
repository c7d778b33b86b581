/*
 * Carries one named event and its data map to a listener, calling the listener's onMapChanged on
 * an AsyncTask background thread instead of the thread that started the task.
 */
package net.vallara.hyperdata.event;

import android.os.AsyncTask;

import java.util.Map;

import net.vallara.hyperdata.MapListener;

public class EventDispatchTask extends AsyncTask {
    private String eventName;
    private MapListener listener;
    private Map<String, String> data;

    public EventDispatchTask(String eventName, MapListener listener, Map<String, String> data) {
        this.eventName = eventName;
        this.listener = listener;
        this.data = data;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // A null listener turns the task into a no-op.
        if (listener != null) {
            listener.onMapChanged(eventName, data);
        }
        return null;
    }
}
