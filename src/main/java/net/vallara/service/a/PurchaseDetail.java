/*
 * Exposes a purchase's JSON through JsonWrapper and prints it as the simple class name followed by
 * the raw JSON, for example "PurchaseDetail: {...}".
 */
package net.vallara.service.a;

import net.vallara.internal.service.iap.JsonWrapper;

import org.json.JSONObject;

/**
 * Wraps the JSON details of a purchase.
 */
public final class PurchaseDetail extends JsonWrapper {

    public PurchaseDetail(JSONObject json) {
        super(json);
    }

    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder(getClass().getSimpleName());
        ret.append(": ");
        ret.append(json);
        return ret.toString();
    }
}
