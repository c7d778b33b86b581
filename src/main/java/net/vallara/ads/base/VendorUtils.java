package net.vallara.ads.base;

import android.util.Pair;

import java.util.Locale;

/**
 * Reads vendor names of the form "name" or "name:version"; bidding vendors are named "...bid...",
 * as their adapters are (FacebookbidNative...).
 */
public class VendorUtils {
    public static Pair<String, String> parseVendor(String vendor) {
        int colon = vendor.indexOf(':');
        // Splits at the first colon: "x:1:2" gives ("x", "1:2"); with no colon the version is
        // empty.
        return colon < 0 ? new Pair<>(vendor, "") : new Pair<>(vendor.substring(0, colon), vendor.substring(colon + 1));
    }

    public static boolean isBidder(AdPlacement.Vendor vendor) {
        // Any name containing "bid" in any case counts.
        return vendor.getName().toLowerCase(Locale.ENGLISH).contains("bid");
    }
}
