package com.tormerio.commons.events;

import com.tormerio.commons.utils.Params;

/**
 * Inject into EventBus. After dispatched, Listener should
 * consume the event, by filtering event with eventName,
 * and get data from params, and get things really happened.
 *
 * Add Listener to EventBus by calling EventBus.addListener()
 */
public interface EventListener {

    /**
     * Called for every event the listener was added under; the listener filters by eventName
     * itself.
     */
    public void onEvent(String eventName, Params param);
}
