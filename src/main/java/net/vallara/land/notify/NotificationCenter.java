/*
 * Static front for one shared EventDispatcher. publish(event) delivers on the calling thread, but
 * publish(event, extra) always goes through the main thread and blocks the caller until delivery
 * ends. Subscription changes are also serialized on this class's monitor.
 */
package net.vallara.land.notify;

import net.vallara.land.utils.ExtraBundle;

public class NotificationCenter {
    private static final EventDispatcher dispatcher = new EventDispatcher();

    public static void publish(String event) {
        dispatcher.publish(event);
    }


    public synchronized static void subscribe(String event, EventListener listener) {
        dispatcher.subscribe(event, listener);
    }

    public static void publish(String event, ExtraBundle extra) {
        dispatcher.publishOnMainThread(event, extra);
    }

    public static void publishOnMainThread(String event) {
        dispatcher.publishOnMainThread(event);
    }

    public synchronized static void unsubscribe(String event, EventListener listener) {
        dispatcher.unsubscribe(event, listener);
    }

    public synchronized static void unsubscribeAll(String event) {
        dispatcher.unsubscribeAll(event);
    }
}
