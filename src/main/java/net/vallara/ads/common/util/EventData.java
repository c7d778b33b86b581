package net.vallara.ads.common.util;

import android.os.Bundle;

/**
 * The extras a local broadcast carried.
 */
public class EventData {
    private final Bundle extras;

    public EventData(Bundle extras) {
        this.extras = extras;
    }

    /**
     * The bundle itself, not a copy, so changes reach every holder.
     */
    public Bundle getExtras() {
        return extras;
    }
}
