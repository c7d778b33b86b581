/*
 * Routes named events to listeners registered per name. The map from event name to ListenerList is
 * guarded by locking the map itself, and each ListenerList locks itself for its own list.
 * sendEvent looks the list up under the map lock, then calls the listeners outside any lock on the
 * sending thread. dispatchOnMainThread runs that same send on the main looper.
 */
package com.tormerio.commons.events;

import android.os.Handler;
import android.os.Looper;

import com.tormerio.commons.utils.InsightLog;
import com.tormerio.commons.utils.Params;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EventDispatcher {

    /**
     * Shared main-looper handler that MainThreadListener posts to when it has no handler of its
     * own.
     */
    final static Handler mainHandler = new Handler(Looper.getMainLooper());

    private final HashMap<String, ListenerList> listeners;

    public EventDispatcher() {
        listeners = new HashMap<String, ListenerList>();
    }


    /**
     * On the main thread the runnable runs at once; elsewhere the caller posts it and blocks on a
     * private lock until the posted code notifies. The lock is held before posting, so the notify
     * cannot run before wait releases it. If the wait is interrupted, the interrupt flag is
     * restored and the method returns before the runnable may have finished.
     */
    private void runOnMainThread(Runnable runnable) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            final Object lock = new Object();

            synchronized (lock) {
                try {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            runnable.run();
                            synchronized (lock) {
                                lock.notify();
                            }
                        }
                    });
                    lock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns false when no list exists for the name; MainThreadListener calls this when its
     * posted work runs.
     */
    boolean hasListener(String eventName, EventListener listener) {
        synchronized (listeners) {
            ListenerList eventListenerList = listeners.get(eventName);
            if (null != eventListenerList)
                return eventListenerList.contains(listener);
        }
        return false;
    }

    public void sendEvent(String eventName) {
        sendEvent(eventName, null);
    }

    public void addListener(String eventName, EventListener listener) {
        if (null == listener) {
            return;
        }
        synchronized (listeners) {
            ListenerList eventListenerList = listeners.get(eventName);
            if (null == eventListenerList) {
                eventListenerList = new ListenerList();
                listeners.put(eventName, eventListenerList);
            }
            // ListenerList.add ignores a listener already present, so adding it twice does not
            // deliver events twice.
            eventListenerList.add(listener);
        }

    }

    public void sendEvent(String eventName, Params param) {
        InsightLog.debug(eventName + " " + param);
        ListenerList eventListenerList;
        synchronized (listeners) {
            eventListenerList = listeners.get(eventName);
        }
        // Events with no registered listeners are dropped silently.
        if (null != eventListenerList) {
            eventListenerList.dispatch(eventName, param);
        }
    }

    public void sendEventOnMainThread(final String eventName) {
        dispatchOnMainThread(eventName, null);
    }

    public void dispatchOnMainThread(final String eventName, final Params param) {
        runOnMainThread(new Runnable() {

            @Override
            public void run() {
                sendEvent(eventName, param);
            }
        });

    }

    private class ListenerList {
        private final List<EventListener> listeners;

        public ListenerList() {
            listeners = new ArrayList<EventListener>();
        }

        void add(EventListener listener) {
            synchronized (this) {
                if (null != listener && !listeners.contains(listener)) {
                    listeners.add(listener);
                }
            }
        }

        /**
         * Copies the list under its lock and calls listeners on the copy, so a listener may add
         * listeners during dispatch without a ConcurrentModificationException; the new ones get
         * only later events.
         */
        void dispatch(String eventName, Params param) {
            EventListener[] listenerArray;
            synchronized (this) {
                listenerArray = new EventListener[listeners.size()];
                listeners.toArray(listenerArray);
            }
            for (EventListener listener : listenerArray) {
                listener.onEvent(eventName, param);
            }
        }

        boolean contains(EventListener listener) {
            synchronized (this) {
                return listeners.contains(listener);
            }
        }

    }
}
