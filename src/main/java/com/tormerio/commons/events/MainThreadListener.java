/*
 * Wraps a listener so it hears events later on a handler thread: onEvent posts to its own handler
 * or the shared main handler, and the wrapped listener runs only if the dispatcher holds it under
 * the stored eventName, which it receives instead of the incoming name.
 */
package com.tormerio.commons.events;

import android.os.Handler;

import com.tormerio.commons.utils.Params;

class MainThreadListener implements EventListener {

    Handler handler;
    String eventName;
    EventListener listener;
    EventDispatcher dispatcher;

    @Override
    public void onEvent(final String eventName, final Params param) {
        Handler targetHandler = handler == null ? EventDispatcher.mainHandler : handler;
        targetHandler.post(new Runnable() {

            @Override
            public void run() {
                if (dispatcher.hasListener(MainThreadListener.this.eventName, listener)) {
                    listener.onEvent(MainThreadListener.this.eventName, param);
                }
            }
        });

    }

}
