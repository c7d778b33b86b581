// Stand-in for Google Play services (com.google.android.gms.common): the failure the advertising id lookup may throw.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
    public GooglePlayServicesNotAvailableException(String message) {
        super(message);
    }
}
