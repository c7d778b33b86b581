/*
 * Looks up the city, region and country for the device's current position. Construction starts an
 * HSLocationFetcher, and each location it reports is sent as lat/lng to a city-info HTTP service.
 * The JSON reply overwrites the place fields, and the getters read them with "Unknown" as the
 * fallback. requestStatus keeps at most one request outstanding and is reset on both success and
 * failure. Until the first good reply, the getters return "Unknown" and confidence is 0. Errors
 * from the fetcher are only logged.
 */
package net.vallara.uniform.location;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.tormerio.commons.config.Config;
import com.tormerio.commons.utils.ErrorInfo;

import net.vallara.land.d.HttpConnection;
import net.vallara.land.utils.Logger;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class HSLocationManager {
    /**
     * Takes its name from the nested LocationListener interface below, so log lines are tagged
     * "LocationListener".
     */
    private static final String TAG = LocationListener.class.getSimpleName();

    /**
     * The built-in URL depends on whether the app is debuggable, and it is only a default:
     * requestCityInfo lets the config override it.
     */
    private static final String SERVICE_URL = Logger.checkDebuggable() ? "http://dev.cityinfo-service.example/location/get_cityinfo" : "https://cityinfo-service.example/location/get_cityinfo";
    private Context context;
    private String city;
    private String country;
    private String state;
    private String neighborhood;
    private String sublocality;
    private String countryCode;
    private int confidence;


    /**
     * Either STATUS_IDLE or STATUS_REQUESTING; it gates requestCityInfo so that lookups never
     * overlap.
     */
    private int requestStatus = STATUS_IDLE;
    private int requestType = REQUEST_DEFAULT;

    private final String defaultValue = "Unknown";


    private final static int REQUEST_DEFAULT = 1;
    private final static int STATUS_IDLE = 0;
    private final static int STATUS_REQUESTING = 1;

    private Handler handler = null;
    private int lastStatus = -1;

    public interface LocationListener {
    }

    /**
     * Starts locating; each new location is looked up at the city-info service, whose answer fills
     * the fields. The config may name another service URL.
     */
    public HSLocationManager(Context context) {
        this.context = context;
        // The connection is started on this main-looper handler at the end of requestCityInfo.
        this.handler = new Handler(Looper.getMainLooper());
        // The fetcher is kept only as a local variable; its callback calls back into this object.
        HSLocationFetcher fetcher = new HSLocationFetcher(context);
        fetcher.setCallback(new LocationCallback() {
            @Override
            public void onLocationChanged(Location location) {
                requestCityInfo(location);
            }

            @Override
            public void onError(String error) {
                Logger.warnTagged(TAG, error);
            }
        });
        fetcher.start();
    }

    private void requestCityInfo(Location location) {
        // A location that arrives while a lookup is in progress is dropped, not queued; only later
        // fixes get looked up.
        if (requestStatus == STATUS_REQUESTING) {
            return;
        }
        requestStatus = STATUS_REQUESTING;
        Map<String, String> params = new HashMap<>();
        // Coordinates are sent as decimal strings, for example a latitude of 48.1 becomes "48.1".
        params.put("lat", String.valueOf(location.getLatitude()));
        params.put("lng", String.valueOf(location.getLongitude()));
        // The config path libCommons/Location/ServiceUrl takes precedence; SERVICE_URL is used
        // only when that entry is absent.
        final HttpConnection connection = new HttpConnection(Config.getString(SERVICE_URL, "libCommons", "Location", "ServiceUrl"));
        connection.setParams(params);
        connection.setConnectionListener(new HttpConnection.ConnectionListener() {
            @Override
            public void onConnectionFinished(HttpConnection connection) {
                // Cleared before the body is checked, so a failed or empty reply still lets the
                // next location start a lookup.
                requestStatus = STATUS_IDLE;
                JSONObject info = connection.getBodyJSON();
                if (!connection.isSucceeded() || info == null) {
                    return;
                }
                // A key missing from the reply sets its field to null, so a reply without "city"
                // also erases the city from an earlier reply, and getCity() then returns
                // "Unknown".
                city = info.optString("city", null);
                country = info.optString("country", null);
                state = info.optString("state", null);
                neighborhood = info.optString("neighborhood", null);
                sublocality = info.optString("sublocality", null);
                countryCode = info.optString("countryCode", null);
                // Stays 0 when the reply has no "confidence" value.
                confidence = info.optInt("confidence", 0);
            }

            @Override
            public void onConnectionFailed(HttpConnection connection, ErrorInfo error) {
                // A failed request also returns to idle, so the next location triggers a fresh
                // lookup.
                requestStatus = STATUS_IDLE;
                Logger.warnTagged(TAG, "city info request failed: " + error);
            }
        });
        connection.startOn(handler);
    }

    public String getCity() {
        // Falls back to "Unknown" both before any reply and when the last reply lacked the key;
        // the other string getters follow the same rule.
        return city == null ? defaultValue : city;
    }
    public String getCountry() {
        return country == null ? defaultValue : country;
    }
    public String getState() {
        return state == null ? defaultValue : state;
    }
    /**
     * Returns 0 before the first successful reply.
     */
    public int getConfidence() {
        return confidence;
    }

    public String getNeighborhood() {
        return neighborhood == null ? defaultValue : neighborhood;
    }

    public String getSublocality() {
        return sublocality == null ? defaultValue : sublocality;
    }

    public String getCountryCode() {
        return countryCode == null ? defaultValue : countryCode;
    }

    @Override
    public String toString(){
        // Uses the getters, so missing parts print as "Unknown".
        return "neighborhood: " + getNeighborhood() + " sublocality: " + getSublocality() + "city: = " +  getCity() + " state: " + getState() + " country: " + getCountry() + " country code: " + getCountryCode();
    }


}
