package com.tormerio.commons.countrycode;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.tormerio.app.framework.AppContextProvider;
import com.tormerio.commons.events.EventBus;
import com.tormerio.commons.events.EventListener;
import com.tormerio.commons.utils.Params;

import net.vallara.hyperdata.HyperDataStore;

import java.util.Locale;

/**
 * This class find the most suitable country code.
 *
 * the country code is loaded from preference, and detected again on session start while it is still
 * empty; a detected code is written to memory and preference. If the country code is empty, then
 * the locale is used.
 *
 * code is using {@link TelephonyManager#getSimCountryIso()} or {@link TelephonyManager#getNetworkCountryIso}
 */
public class CountryCodeManager {

    private static final String CATEGORY_COUNTRY_CODE = "hs.app.countrycode";

    private static final String PREF_KEY_COUNTRYCODE = CATEGORY_COUNTRY_CODE + ".PREF_KEY_COUNTRYCODE";

    public static CountryCodeManager instance;

    /**
     * Lazily creates the single instance; synchronized so two threads cannot both construct it and
     * register the session listener twice.
     */
    public static synchronized CountryCodeManager getInstance() {
        if (null == instance) {
            instance = new CountryCodeManager();
        }
        return instance;
    }

    private TelephonyManager telephonyManager;

    private volatile String countryCode;

    /**
     * Retries detection at each session start, but only while no code is known, so a stored code
     * is never replaced.
     */
    private EventListener sessionListener = new EventListener() {
        @Override
        public void onEvent(String eventName, Params param) {
            if ("hs.app.session.SESSION_START".equals(eventName)) {
                if (TextUtils.isEmpty(countryCode)) {
                    countryCode = detectCountryCode();
                }
            }
        }
    };

    private CountryCodeManager() {
        telephonyManager = (TelephonyManager) AppContextProvider.getInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // The stored value is upper-cased once here; a later detected code is kept as returned and
        // only upper-cased when read.
        countryCode = loadCountryCode();

        if (!TextUtils.isEmpty(countryCode)) {
            countryCode = countryCode.toUpperCase(Locale.US);
        }
        // Registering from the constructor keeps exactly one listener, because the constructor
        // runs only once through getInstance.
        EventBus.addListener("hs.app.session.SESSION_START", sessionListener);
    }

    /**
     * An empty code is never written, so a failed detection cannot overwrite an earlier stored
     * code.
     */
    private void saveCountryCode(String cc) {
        if (!TextUtils.isEmpty(cc)) {
            HyperDataStore.getStore("framework_location").putString(PREF_KEY_COUNTRYCODE, cc);
        }
    }

    private  String loadCountryCode() {
        return HyperDataStore.getStore("framework_location").getString(PREF_KEY_COUNTRYCODE, "");
    }

    /**
     * The SIM country wins over the network country; an empty string comes back when neither is
     * known or there is no telephony service.
     */
    public String detectCountryCode() {
        String code = "";
        if (null != telephonyManager) {
            if (!TextUtils.isEmpty(telephonyManager.getSimCountryIso())) {
                code = telephonyManager.getSimCountryIso().trim();
            } else if (!TextUtils.isEmpty(telephonyManager.getNetworkCountryIso())) {
                code = telephonyManager.getNetworkCountryIso().trim();
            }
        }
        saveCountryCode(code);
        return code;
    }

    /**
     * Get the country code
     */
    public String getCountryCode() {
        // Detection runs on each call while the code stays empty.
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = detectCountryCode();
        }

        // the locale is only a fallback and is not kept, so detection is tried again next time
        if (TextUtils.isEmpty(countryCode)) {
            return Locale.getDefault().getCountry().trim().toUpperCase();
        }

        return countryCode.toUpperCase(Locale.US);
    }

}
