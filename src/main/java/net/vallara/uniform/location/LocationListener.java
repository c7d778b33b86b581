package net.vallara.uniform.location;

import android.location.Location;

/**
 * Receives the locations the Play-services location client hands on.
 */
public interface LocationListener extends com.google.android.gms.location.LocationListener {
    void onLocationChanged(Location location);
}
