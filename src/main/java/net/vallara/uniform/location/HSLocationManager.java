package net.vallara.uniform.location;

import android.content.Context;
import android.os.Handler;

import net.vallara.land.utils.Logger;

public class HSLocationManager {
    private static final String TAG = LocationListener.class.getSimpleName();

    /**
     * Debuggable builds use the dev endpoint over plain HTTP; release builds use HTTPS.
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


    private int requestStatus = STATUS_IDLE;
    private int requestType = REQUEST_DEFAULT;

    /**
     * Every string getter returns this value instead of null, so callers never see a null field.
     */
    private final String defaultValue = "Unknown";


    private final static int REQUEST_DEFAULT = 1;
    private final static int STATUS_IDLE = 0;

    private Handler handler = null;
    private int lastStatus = -1;

    public interface LocationListener {
    }

    public HSLocationManager(Context context) {
        this.context = context;
    }

    /**
     * Returns "Unknown" until a city has been set.
     */
    public String getCity() {
        return city == null ? defaultValue : city;
    }
    public String getCountry() {
        return country == null ? defaultValue : country;
    }
    public String getState() {
        return state == null ? defaultValue : state;
    }
    /**
     * Stays 0 until assigned, since it is a primitive with no default substitute.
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
        return "neighborhood: " + getNeighborhood() + " sublocality: " + getSublocality() + "city: = " +  getCity() + " state: " + getState() + " country: " + getCountry() + " country code: " + getCountryCode();
    }


}
