/*
 * Callback that receives an event name and its string map payload.
 */
package net.vallara.hyperdata;

import java.util.Map;

public interface MapListener {

    void onMapChanged(String eventName, Map<String, String> data);

}
