/*
 * Publish–subscribe hub keyed by event name: subscribe adds a listener to that name's
 * ListenerGroup, and publish finds the group and calls its listeners on the publishing thread, or,
 * through publishOnMainThread, on the Android main thread while the caller blocks. Listeners are
 * called with no lock held, so they may subscribe or unsubscribe from inside onEvent.
 */
package net.vallara.land.notify;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import net.vallara.land.utils.ExtraBundle;
import net.vallara.land.utils.Logger;

/**
 * Keeps listeners per event and dispatches events to them.
 */
public class EventDispatcher {
    private final static Handler mainHandler = new Handler(Looper.getMainLooper());

    private void runOnMainThread(final Runnable run) {
        // When already on the main thread the work runs inline, because posting and then waiting
        // would deadlock: the looper could not run the post while this thread waits.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            run.run();
        } else {
            final Object lock = new Object();
            // The lock is held from before the post until wait() releases it, so the posted notify
            // cannot come first and be lost.
            synchronized (lock) {
                try {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            run.run();

                            synchronized (lock) {
                                lock.notify();
                            }
                        }
                    });
                    // block until the runnable has run on the main thread
                    lock.wait();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and stops waiting; the posted work still runs
                    // later on the main thread.
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Listeners of one event, in subscription order, guarded by the group's own monitor.
     */
    private class ListenerGroup {
        private final List<EventListener> listeners = new ArrayList<>();

        void dispatch(String event, ExtraBundle extra) {
            EventListener[] temp;

            // Takes a snapshot under the lock and calls outside it, so changes made during
            // delivery apply from the next publish.
            synchronized (this) {
                temp = new EventListener[listeners.size()];
                listeners.toArray(temp);
            }

            for (EventListener listener : temp) {
                listener.onEvent(event, extra);
            }
        }

        void add(EventListener listener) {
            synchronized (this) {
                // Null and duplicate listeners are ignored, so subscribing twice still means one
                // call per publish.
                if (listener != null && !listeners.contains(listener)) {
                    listeners.add(listener);
                }
            }
        }

        boolean isEmpty() {
            return listeners.isEmpty();
        }

        boolean remove(EventListener listener) {
            synchronized (this) {
                return listeners.remove(listener);
            }
        }
    }

    private final HashMap<String, ListenerGroup> listenersByTopic = new HashMap<>();

    public EventDispatcher() {
        Observable observable = new Observable();
        observable.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {

            }
        });

        observable.notifyObservers("test");
    }

    public void publish(String event) {
        publish(event, null);
    }

    public void subscribe(String event, EventListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (listenersByTopic) {
            // The first subscription for an event creates its group.
            ListenerGroup group = listenersByTopic.get(event);

            if (group == null) {
                group = new ListenerGroup();
                listenersByTopic.put(event, group);
            }
            group.add(listener);
        }
    }


    public void publish(final String e, final ExtraBundle extra) {
        Logger.debug(e + " " + extra);
        ListenerGroup group;
        synchronized (listenersByTopic) {
            group = listenersByTopic.get(e);
        }

        // An event with no subscribers is dropped silently.
        if (group != null) {
            group.dispatch(e, extra);
        }

    }

    public void publishOnMainThread(String event) {
        publishOnMainThread(event, null);
    }

    public void unsubscribe(String event, EventListener listener) {
        synchronized (listenersByTopic) {
            ListenerGroup group = listenersByTopic.get(event);

            if (group != null) {
                group.remove(listener);
                // Empty groups are dropped, and a later subscribe creates a fresh one.
                if (group.isEmpty()) {
                    listenersByTopic.remove(event);
                }
            }
        }
    }

    public void unsubscribeAll(String event) {
        synchronized (listenersByTopic) {
            // A publish that is already dispatching still finishes from its snapshot.
            listenersByTopic.remove(event);
        }
    }

    public void publishOnMainThread(final String e, final ExtraBundle extra) {
        // Returns only after all listeners have run on the main thread, unless the wait is
        // interrupted.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                publish(e, extra);
            }
        });
    }
}
