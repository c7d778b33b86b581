package net.vallara.autopilot.data;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class AutopilotRecord {
    public final long key;
    public final long timestamp;
    public final JsonObject json;

    public AutopilotRecord(final long key, final String jsonStr, final long timestamp) {
        this.key = key;
        this.timestamp = timestamp;
        this.json = new JsonParser().parse(jsonStr).getAsJsonObject();
    }

    @Override
    public boolean equals(final Object o) {
        // Two records are equal when their keys match, whatever their timestamp or JSON; hashCode
        // follows the key to match.
        return super.equals(o) || (o instanceof AutopilotRecord && this.key == ((AutopilotRecord)o).key);
    }

    @Override
    public int hashCode() {
        return (int) (key ^ (key >>> 32));
    }
}
