package com.tormerio.commons.countrycode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.tormerio.app.framework.AppContextProvider;

import net.vallara.hyperdata.HyperDataStore;
import net.vallara.hyperdata.HyperDataStore.ProcessMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.Locale;

import solitaire.AppRunner;

@RunWith(AppRunner.class)
@Config(application = Application.class)
public class CountryCodeManagerTest {

    @Test
    public void simCountryFoundAtSessionStartIsKeptWhileTheLocaleIsOnlyAFallback() {
        Application app = RuntimeEnvironment.getApplication();
        HyperDataStore.init(app, ProcessMode.SINGLE_PROCESS);
        AppContextProvider.getInstance().init(app, null, null);
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        Locale.setDefault(Locale.JAPAN);
        // With no stored code, the locale's country is returned in upper case and nothing is
        // saved.
        assertEquals("JP", CountryCodeManager.getInstance().getCountryCode());
        assertEquals("", HyperDataStore.getStore("framework_location").getString("hs.app.countrycode.PREF_KEY_COUNTRYCODE", ""));

        telephony.setNetworkCountryIso("de");
        telephony.setSimCountryIso("fr");
        // Session start saves the SIM country as given, in lower case, taking it over the network
        // country.
        AppContextProvider.getInstance().onSessionStart();
        assertEquals("fr", HyperDataStore.getStore("framework_location").getString("hs.app.countrycode.PREF_KEY_COUNTRYCODE", ""));
        // A SIM change after the code is saved is ignored; the saved code is returned in upper
        // case.
        telephony.setSimCountryIso("it");
        assertEquals("FR", CountryCodeManager.getInstance().getCountryCode());
        assertEquals("fr", HyperDataStore.getStore("framework_location").getString("hs.app.countrycode.PREF_KEY_COUNTRYCODE", ""));
    }
}
