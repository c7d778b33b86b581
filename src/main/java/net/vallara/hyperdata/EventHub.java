/*
 * Contract for posting named events with string maps to subscribed listeners.
 */
package net.vallara.hyperdata;

import java.util.Map;

public interface EventHub {

    void post(String eventName, Map<String, String> data);

    void subscribe(String eventName, MapListener listener);

}
