package net.vallara.ads.common.notification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.ads.common.util.Notification;

/**
 * Delivers named notifications to the observers of that name, on the poster's thread.
 */
public class NotificationCenter {
    private final Map<String, List<NotificationListener>> observers = new HashMap<>();

    public synchronized void addObserver(String name, NotificationListener listener) {
        List<NotificationListener> list = observers.get(name);
        if (list == null) {
            list = new ArrayList<>();
            observers.put(name, list);
        }
        // Adding a listener twice under one name has no effect, so it is called once per post.
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    /**
     * Drops the listener from every name it observes; emptied lists stay in the map.
     */
    public synchronized void removeObserver(NotificationListener listener) {
        for (List<NotificationListener> list : observers.values()) {
            list.remove(listener);
        }
    }

    public void postNotification(String name) {
        List<NotificationListener> listeners;
        // The observers are copied under the lock and called outside it, so a listener may add or
        // remove observers while being notified.
        synchronized (this) {
            List<NotificationListener> list = observers.get(name);
            listeners = list == null ? new ArrayList<NotificationListener>() : new ArrayList<>(list);
        }
        Notification notification = new Notification(name);
        for (NotificationListener listener : listeners) {
            listener.onNotification(name, notification);
        }
    }
}
