package net.vallara.autopilot.data;

import com.google.a.o;
import com.google.a.q;

public class AutopilotRecord {
    public final long key;
    public final long timestamp;
    public final o json;

    public AutopilotRecord(final long key, final String jsonStr, final long timestamp) {
        this.key = key;
        this.timestamp = timestamp;
        this.json = new q().a(jsonStr).m();
    }

    @Override
    public boolean equals(final Object o) {
        // Two records are equal when their keys match, whatever their timestamp or JSON; hashCode
        // is not overridden to match.
        return super.equals(o) || (o instanceof AutopilotRecord && this.key == ((AutopilotRecord)o).key);
    }
}
