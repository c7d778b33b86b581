/*
 * Describes one item to buy: its sku, product type, item ids and optional user info. getTypeName
 * turns the type into the billing type string, and getPayload turns the user info into a JSON
 * payload.
 */
package net.vallara.internal.service.iap;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import net.vallara.service.a.IapService;

public final class PurchaseItem implements Serializable {

    public String sku;

    IapService.ProductType type;

    public JSONObject userInfo;

    ArrayList<String> itemIds;

    public PurchaseItem(String sku, IapService.ProductType type, ArrayList<String> itemIds) {
        this.sku = sku;
        this.type = type;
        this.itemIds = itemIds;
    }

    String getTypeName() {
        return IapUtils.getTypeName(type == IapService.ProductType.SUBSCRIPTION);
    }

    /**
     * Gives {} when userInfo is null, otherwise an object holding it under the key userInfo.
     */
    String getPayload() {
        JSONObject payload = new JSONObject();
        try {
            if (userInfo != null) {
                payload.put("userInfo", userInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payload.toString();
    }

}
