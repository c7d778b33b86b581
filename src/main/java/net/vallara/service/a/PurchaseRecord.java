package net.vallara.service.a;

import android.text.TextUtils;

import net.vallara.internal.service.iap.PurchaseBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Verified purchase information parsed from a JSON record.
 */
public final class PurchaseRecord extends PurchaseBase {
    private JSONObject rawJson;
    private String orderId;
    private String packageName;
    private String productId;
    private long parsedPurchaseTime;
    private int purchaseState;
    private String developerPayload;
    private String token;
    private String signedData;
    private String signature;
    private String publicKey;
    private boolean autoRenewing;
    private long verifiedTime = 0;

    /**
     * Unparsed fields come from rawJson via opt* calls, so missing keys give "", 0 or false
     * instead of throwing; a null rawJson throws.
     */
    public PurchaseRecord(String type, JSONObject rawJson, String signedData, String signature, String publicKey, long verifiedTime) {
        this.type = type;
        this.rawJson = rawJson;
        this.signedData = signedData;
        this.orderId = rawJson.optString("orderId");
        this.packageName = rawJson.optString("packageName");
        this.productId = rawJson.optString("productId");
        this.parsedPurchaseTime = rawJson.optLong("purchaseTime");
        this.purchaseState = rawJson.optInt("purchaseState");
        this.developerPayload = rawJson.optString("developerPayload");
        // Uses "token" when present, otherwise "purchaseToken", otherwise "".
        this.token = rawJson.optString("token", rawJson.optString("purchaseToken"));
        this.autoRenewing = rawJson.optBoolean("autoRenewing");
        this.signature = signature;
        this.publicKey = publicKey;
        this.verifiedTime = verifiedTime;
    }

    public enum PurchaseState {
        purchased,
        cancelled,
        refunded
    }

    public String getType() {
        return type;
    }

    /**
     * @return app package name (eg: com.example.app)
     */
    public String getPackageName() {
        return packageName;
    }

    /**
     * @return purchased product id (eg: no_ads)
     */
    public String getProductId() {
        return productId;
    }

    /**
     * @return purchase state: purchased, cancelled, refunded.
     */
    public PurchaseState getPurchaseState() {
        // Maps 1 to cancelled and 2 to refunded; 0, a missing value or any unknown code reads as
        // purchased.
        switch (purchaseState) {
            case 1:
                return PurchaseState.cancelled;
            case 2:
                return PurchaseState.refunded;
            default:
                return PurchaseState.purchased;
        }
    }

    /**
     * @return developer payload of the purchase.
     */
    public String getDeveloperPayload() {
        return developerPayload;
    }

    /**
     * @return purchase token ("token", or "purchaseToken" when absent).
     */
    public String getToken() {
        return token;
    }

    /**
     * @return signed data passed in on creation.
     */
    public String getSignedData() {
        return signedData;
    }

    /**
     * @return signature passed in on creation.
     */
    public String getSignature() {
        return signature;
    }

    /**
     * @return public key passed in on creation.
     */
    public String getPublicKey() {
        return publicKey;
    }

    /**
     * @return verified time passed in on creation.
     */
    public long getVerifiedTime() {
        return verifiedTime;
    }

    /**
     * @return true for a subscription, which the billing service never consumes.
     */
    public boolean isNonConsumable() {
        return isSubscription();
    }

    /**
     * @return the "verified on" value kept by the base class.
     */
    public long getVerifiedOn() {
        // Returns the base-class purchaseTime, not the parsedPurchaseTime read from JSON.
        return purchaseTime;
    }

    /**
     * @return the 'userInfo' object inside the developer payload, or null if there is none.
     */
    public JSONObject getUserInfo() {
        // The payload must itself be JSON; malformed text is printed and yields null, as do empty
        // payloads and a missing or non-object "userInfo".
        String developerPayload = getDeveloperPayload();
        if (!TextUtils.isEmpty(developerPayload)) {
            try {
                JSONObject developerPayloadJson = new JSONObject(developerPayload);
                return developerPayloadJson.optJSONObject("userInfo");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    public String toString() {
        // Prints the base-class purchaseTime under "verified on", then the whole raw JSON.
        StringBuilder ret = new StringBuilder(getClass().getSimpleName());
        ret.append("(type:");
        ret.append(this.type);
        ret.append(",");
        ret.append("verified on:");
        ret.append(this.purchaseTime);
        ret.append("):");
        ret.append(rawJson);
        return ret.toString();
    }
}
