/*
 * Delivers events only within the current process. subscribe stores one listener per event name,
 * replacing any earlier one, and post hands the data to that listener through an
 * EventDispatchTask; events with no subscriber are dropped.
 */
package net.vallara.hyperdata.event;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.vallara.hyperdata.EventHub;
import net.vallara.hyperdata.MapListener;

public class LocalEventHub implements EventHub {
    /**
     * ConcurrentHashMap rejects null keys and values, so a null name or listener throws
     * NullPointerException.
     */
    private Map<String, MapListener> listeners = new ConcurrentHashMap<>();

    @Override
    public void post(String name, Map<String, String> data) {
        MapListener listener = listeners.get(name);
        if (listener != null) {
            new EventDispatchTask(name, listener, data).execute();
        }
    }

    @Override
    public void subscribe(String name, MapListener listener) {
        listeners.put(name, listener);
    }
}
