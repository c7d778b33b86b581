// Stand-in for Google Play services (com.google.android.gms.common): the failure the advertising id lookup may throw.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
    public GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}
