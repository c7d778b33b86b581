/*
 * Base class that keeps a JSONObject for subclasses and can return it as a JSON string.
 */
package net.vallara.internal.service.iap;

import org.json.JSONObject;

public class JsonWrapper {
    protected final JSONObject json;

    public JsonWrapper(JSONObject json) {
        this.json = json;
    }

    protected String toJsonString() {
        return json.toString();
    }

}
