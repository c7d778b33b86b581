/*
 * Receives fixes and readable error messages from HSLocationFetcher.
 */
package net.vallara.uniform.location;

import android.location.Location;

public interface LocationCallback {
    public void onLocationChanged (Location location);
    public void onError (String error);
}
