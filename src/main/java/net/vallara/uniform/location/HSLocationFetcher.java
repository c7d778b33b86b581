/*
 * Wraps the Play services fused location provider so that callers receive plain location and error
 * callbacks. The constructor checks for Play services and, only when they are present, builds a
 * high-accuracy request and an API client that reports back to this same object. start() connects
 * the client, onConnected() subscribes to updates, and each update or failure is passed to the
 * LocationCallback. When Play services are missing, apiClient stays null and start() does nothing,
 * so no callback ever fires. Set the callback before start(), because updates that arrive with no
 * callback are dropped.
 */
package net.vallara.uniform.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class HSLocationFetcher implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private Context context;
    private LocationCallback callback;
    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    private int timeout = 30 * 1000; // 30 seconds
    /**
     * Static, so every fetcher shares it; it becomes the smallest displacement below, so a new fix
     * is delivered only after the device has moved at least 100 m.
     */
    private static float minDisplacement = 100; // 100 meters
    private Handler handler;
    /**
     * Holds the result of the most recent isPlayServicesAvailable() call; the constructor's check
     * sets it first.
     */
    private boolean hasPlayServices;

    public HSLocationFetcher(Context context) {
        this.context = context;
        handler = new Handler();

        if (isPlayServicesAvailable()) {
            locationRequest = LocationRequest.create();
            // Asks for a fix every 5 s but accepts them as often as every 1 s. Combined with the
            // 100 m displacement, a device that stays put gets no further updates.
            locationRequest.setInterval(5000L);
            locationRequest.setFastestInterval(1000L);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setSmallestDisplacement(minDisplacement);

            // Registers this object for both connection callbacks, so onConnected and
            // onConnectionFailed below are driven by this client.
            apiClient = new GoogleApiClient.Builder(context).addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API).build();

        }
    }

    public void setCallback(LocationCallback callback) {
        this.callback = callback;
    }

    /**
     * Connects to Play services; once connected, location updates go to the callback.
     */
    public void start() {
        // Null when Play services were unavailable at construction, so start() then does nothing.
        if (apiClient != null) {
            apiClient.connect();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onLocationChanged(Location location) {
        if (callback != null) {
            callback.onLocationChanged(location);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // locationRequest is non-null here because it is created in the same branch as apiClient.
        // Passing this as the listener routes every fix through onLocationChanged.
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Maps the library error code to readable text; any code not listed, including newer ones,
        // becomes "Unknown error".
        String msg;
        switch (connectionResult.getErrorCode()) {
            case ConnectionResult.SUCCESS:
                msg = "Success";
                break;

            case ConnectionResult.SERVICE_MISSING:
                msg = "Service missing";
                break;

            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                msg = "Service version update required";
                break;

            case ConnectionResult.SERVICE_DISABLED:
                msg = "Service disabled";
                break;

            case ConnectionResult.SIGN_IN_REQUIRED:
                msg = "Sign in required";
                break;

            case ConnectionResult.INVALID_ACCOUNT:
                msg = "Invalid account";
                break;

            case ConnectionResult.RESOLUTION_REQUIRED:
                msg = "Resolution required";
                break;

            case ConnectionResult.NETWORK_ERROR:
                msg = "Network error";
                break;

            case ConnectionResult.INTERNAL_ERROR:
                msg = "Internal error";
                break;

            case ConnectionResult.SERVICE_INVALID:
                msg = "Service invalid";
                break;

            case ConnectionResult.DEVELOPER_ERROR:
                msg = "Developer error";
                break;

            case ConnectionResult.LICENSE_CHECK_FAILED:
                msg = "License check failed";
                break;

            default:
                msg = "Unknown error";
        }

        // With no callback set, the failure message is discarded.
        if (callback != null) {
            callback.onError(msg);
        }
    }

    /**
     * Any exception from the library check counts as unavailable rather than propagating, so the
     * constructor never fails for this reason; only an exact SUCCESS result counts as available.
     */
    public boolean isPlayServicesAvailable() {
        try {
            this.hasPlayServices =
                    GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
        } catch (Exception e) {
            this.hasPlayServices = false;
        }

        return this.hasPlayServices;
    }
}
