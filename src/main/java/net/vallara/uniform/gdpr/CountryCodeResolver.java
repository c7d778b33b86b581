/*
 * A lazily created singleton that asks TelephonyManager for a country code, preferring the SIM
 * over the network. Any non-empty result is written to the default store. The constructor reads
 * UniformManager's context, so that context must be available first.
 */
package net.vallara.uniform.gdpr;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import net.vallara.hyperdata.HyperDataStore;
import net.vallara.hyperdata.KeyValueStore;
import net.vallara.uniform.UniformManager;

/**
 * Reads the country code from the SIM card or the network and caches it.
 */
class CountryCodeResolver {

    private volatile String cachedCountryCode;
    private static CountryCodeResolver instance;

    private KeyValueStore prefs;
    private TelephonyManager telephonyManager;

    public static synchronized CountryCodeResolver getInstance() {
        if (instance == null) {
            instance = new CountryCodeResolver();
        }
        return instance;
    }

    private CountryCodeResolver() {
        Context context = UniformManager.getInstance().getContext();
        prefs = HyperDataStore.getDefaultStore();

        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The stored code is read and upper-cased once, at construction. detectSimCountry queries
        // telephony afresh on every call.
        cachedCountryCode = readCachedCountryCode();
        if (!TextUtils.isEmpty(cachedCountryCode)) {
            cachedCountryCode = cachedCountryCode.toUpperCase();
        }
    }

    private void cacheCountryCode(String countryCode) {
        // An empty result never overwrites a code that was stored earlier.
        if (!TextUtils.isEmpty(countryCode)) {
            prefs.putString("hs.app.uniform.countrycode.PREF_KEY_COUNTRYCODE", countryCode);
        }
    }

    private String readCachedCountryCode() {
        return prefs.getString("hs.app.uniform.countrycode.PREF_KEY_COUNTRYCODE", "");
    }

    String detectSimCountry() {
        String countryCode = "";
        // Returns an empty string, not null, when telephony is unavailable or both sources are
        // empty. The code is trimmed but not upper-cased, so callers must normalise its case.
        if (!(telephonyManager == null)) {
            if (!TextUtils.isEmpty(telephonyManager.getSimCountryIso())) {
                countryCode = telephonyManager.getSimCountryIso().trim();
            } else if (!TextUtils.isEmpty(telephonyManager.getNetworkCountryIso())) {
                countryCode = telephonyManager.getNetworkCountryIso().trim();
            }
        }
        cacheCountryCode(countryCode);
        return countryCode;
    }

}
