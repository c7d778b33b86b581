package net.vallara.ads.base;

import android.util.SparseArray;

import net.vallara.ads.common.util.AdError2;

/**
 * Builds the ads errors. Codes: 0 generic, 3 no load task started, 9 unexpected exception, 11
 * adapter creation failed, 14 checker refused, 15 no placement id, 16 unsupported size, 17 no
 * bidding adapter, 19 bid timeout, 20 loaded but no ad, 22 vendor SDK not initialized; a
 * vendor's own error keeps the vendor's text.
 */
public class AdErrorFactory {
    /**
     * Marks an error from the vendor's own SDK. Its message is prefixed with the vendor, e.g.
     * "FacebookNative: error code 3".
     */
    public static final int VENDOR_ERROR = 1;

    private static final SparseArray<String> MESSAGES = new SparseArray<>();

    static {
        MESSAGES.put(0, "Unknown error");
        MESSAGES.put(3, "No load task started");
        MESSAGES.put(9, "Unexpected exception");
        MESSAGES.put(11, "Create adapter failed");
        MESSAGES.put(14, "Request condition not met");
        MESSAGES.put(15, "No placement id");
        MESSAGES.put(16, "Unsupported ad size");
        MESSAGES.put(17, "No bidding adapter");
        MESSAGES.put(19, "Bid timeout");
        MESSAGES.put(20, "Loaded ad is null");
        MESSAGES.put(22, "Vendor SDK not initialized");
    }

    public static AdError2 create(int code) {
        // An unlisted code keeps its own number but gets code 0's text, "Unknown error".
        return new AdError2(code, MESSAGES.get(code, MESSAGES.get(0)));
    }

    public static AdError2 create(int code, String message) {
        return new AdError2(code, message);
    }

    public static AdError2 create(String vendor, String message) {
        return new AdError2(VENDOR_ERROR, vendor + ": " + message);
    }

    public static AdError2 create(AdPlacement.Vendor vendor, String message) {
        return create(vendor.getName(), message);
    }

    public static AdError2 create(String vendor, int vendorCode) {
        return create(vendor, "error code " + vendorCode);
    }

    /**
     * The reason reported with failure events: the code and the message.
     */
    public static String getReason(AdError2 error) {
        // For example, code 19 gives "19:Bid timeout".
        return error.getCode() + ":" + error.getMessage();
    }
}
