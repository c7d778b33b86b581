package net.vallara.ads.common.broadcast;

import net.vallara.ads.common.util.EventData;

/**
 * Hears a LocalBroadcaster action, with the intent's extras as EventData.
 */
public interface BroadcastListener {
    void onReceive(String action, EventData data);
}
