/*
 * Lazily created singleton that supplies the country code and the location confidence value added
 * to every analytics event. Creation is guarded by double-checked locking on the class, and the
 * location manager is built once from the application context.
 */
package com.talsaria.analytics;

import com.tormerio.commons.countrycode.CountryCodeManager;

import net.vallara.uniform.HSApplication;
import net.vallara.uniform.location.HSLocationManager;

class RegionInfo {

    private static RegionInfo instance;
    private HSLocationManager locationManager;

    public static RegionInfo getInstance() {
        if (instance == null) {
            synchronized (RegionInfo.class) {
                if (instance == null) {
                    instance = new RegionInfo();
                }
            }
        }
        return instance;
    }

    private RegionInfo() {
        locationManager = new HSLocationManager(HSApplication.getContext());
    }


    public int getLocationState() {
        return locationManager.getConfidence();
    }

    public String getCountry() {
        return CountryCodeManager.getInstance().getCountryCode();
    }
}
