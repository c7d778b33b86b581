/*
 * Receives an event name and its optional bundle, which is null when published without one.
 */
package net.vallara.land.notify;

import net.vallara.land.utils.ExtraBundle;

public interface EventListener {
    void onEvent(String event, ExtraBundle extra);
}
