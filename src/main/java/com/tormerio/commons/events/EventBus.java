/*
 * Static front for one shared EventDispatcher created with the class; each call forwards straight
 * to it, so listeners added here receive events sent here from any thread, and
 * sendEventOnMainThread makes a background caller wait until the main thread finishes the send.
 */
package com.tormerio.commons.events;

import com.tormerio.commons.utils.Params;

/**
 *
 * EventBus keeps record of Listeners.
 * Events are sent out via EventBus's static methods.
 */
public class EventBus {
    private static final EventDispatcher dispatcher = new EventDispatcher();

    public static void sendEvent(String eventName) {
        dispatcher.sendEvent(eventName);
    }

    public static void addListener(String eventName, EventListener listener) {
        dispatcher.addListener(eventName, listener);
    }

    public static void sendEvent(String eventName, Params params) {
        dispatcher.sendEvent(eventName, params);
    }

    public static void sendEventOnMainThread(String eventName) {
        dispatcher.sendEventOnMainThread(eventName);
    }
}
