/*
 * Keeps two persisted tri-state inputs: whether the user is in the GDPR region, and whether
 * consent was granted. From these it derives one GdprState. init must run first: it opens the
 * store and the event hub, loads both inputs, detects the region when none is stored, and
 * subscribes to change events. updateUserState and setGranted write to the store, recompute the
 * state, and post an event. When the derived state changes, they also notify listeners on the main
 * thread. All state lives in static fields behind one lazily created instance.
 */
package net.vallara.uniform.gdpr;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import net.vallara.hyperdata.EventHub;
import net.vallara.hyperdata.HyperDataStore;
import net.vallara.hyperdata.KeyValueStore;
import net.vallara.hyperdata.MapListener;
import net.vallara.land.gdpr.GdprState;
import net.vallara.land.gdpr.GdprStateListener;
import net.vallara.land.utils.Logger;
import net.vallara.land.utils.ProcessUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ConsentManager implements GrantedSetter {

    /**
     * Both fields are null until init runs, so setGranted or region detection would throw
     * NullPointerException if called earlier.
     */
    private KeyValueStore prefs;
    private EventHub observer;

    /**
     * Static, so every caller shares one state; UNKNOWN until init or an update sets it.
     */
    private static GdprState consentState = GdprState.UNKNOWN;

    private static final String[] euCountryCodes = {
            "AT", "BE", "BG", "CY", "CZ", "DK", "EE", "FI", "DE", "HR",
            "FR", "GR", "HU", "IE", "IS", "IT", "LI", "LV", "LT", "LU",
            "MT", "NL", "NO", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "GB"
    };

    /**
     * Null means unknown. In the store, each value is saved as 1 for true and 2 for false; 0 or a
     * missing key means unknown.
     */
    private static Boolean userState;
    private static Boolean granted;

    public static ConsentManager getInstance() {
        return ManagerHolder.instance;
    }

    private static final List<GdprStateListener> listeners = new ArrayList<>();

    private ConsentManager() {
    }

    private static class ManagerHolder {
        private static ConsentManager instance = new ConsentManager();
    }

    /**
     * Listeners are copied, so any added during dispatch do not join this round. Each call is
     * posted to the main looper, so listeners run on the main thread even when the change comes
     * from the background region check.
     */
    private synchronized void notifyStateChanged(final GdprState lastState, final GdprState currentState) {
        Handler handler = new Handler(Looper.getMainLooper());
        final List<GdprStateListener> listenersCopy = new ArrayList<>(listeners);
        for (final GdprStateListener listener : listenersCopy) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onGDPRStateChanged(lastState, currentState);
                }
            });
        }
    }

    /**
     * Matching ignores case because the code is upper-cased first. An empty code, which is
     * returned when no country is known, matches nothing.
     */
    private boolean isEuCountry(String countryCode) {
        countryCode = countryCode.toUpperCase(Locale.US);
        for (String euCountryCode : euCountryCodes) {
            if (TextUtils.equals(countryCode, euCountryCode)) {
                return true;
            }
        }
        return false;
    }

    private synchronized void updateUserState(boolean isGdprUser) {
        Logger.debugTagged("HSGDPR", "setGdprUser=" + isGdprUser);
        // Only a real change is written and broadcast. The first call after an empty store always
        // counts as a change, because userState is still null.
        if (userState == null || userState != isGdprUser) {
            userState = isGdprUser;
            prefs.putInt("GdprUserState", userState ? 1 : 2);
            GdprState lastState = consentState;
            updateConsentState();
            Logger.debugTagged("HSGDPR", "setGdprUser consentState: old=" + lastState + " new=" + consentState);
            if (consentState != lastState) {
                notifyStateChanged(lastState, consentState);
            }
            // Every stored change is broadcast, so other processes reload the new value even when
            // the combined state stays the same.
            observer.post("GdprUserState", new HashMap<String, String>());
        }
    }

    private void updateConsentState() {
        GdprState lastState = consentState;

        GdprState newConsentState;
        // Outside the GDPR region, the state is ACCEPTED whatever granted holds. A GDPR-region
        // user stays TO_BE_CONFIRMED until granted is set, then becomes DECLINED or ACCEPTED.
        if (userState == null) {
            newConsentState = GdprState.UNKNOWN;
        } else if (userState) {
            if (granted == null) {
                newConsentState = GdprState.TO_BE_CONFIRMED;
            } else {
                if (!granted) {
                    newConsentState = GdprState.DECLINED;
                } else {
                    newConsentState = GdprState.ACCEPTED;
                }
            }
        } else {
            newConsentState = GdprState.ACCEPTED;
        }
        consentState = newConsentState;

        Logger.debugTagged("HSGDPR", "updateConsentState: oldConsentState=" + lastState + " consentState=" + consentState);
    }

    /**
     * The default locale's country is tried first. The SIM or network country is consulted only
     * when the locale's country is not listed. For example, locale US with SIM "de" yields true.
     */
    private void detectUserRegion() {
        String countryCode = Locale.getDefault().getCountry();
        Logger.debugTagged("HSGDPR", "Locale.getDefault() - countryCode=" + countryCode);

        boolean isEuCountry = false;
        if (isEuCountry(countryCode)) {
            isEuCountry = true;
        } else {
            countryCode = CountryCodeResolver.getInstance().detectSimCountry();
            Logger.debugTagged("HSGDPR", "SIMCard identifier: countryCode=" + countryCode);
            if (isEuCountry(countryCode)) {
                isEuCountry = true;
            }
        }


        updateUserState(isEuCountry);
    }

    private void loadUserState() {
        int gdprUserState = prefs.getInt("GdprUserState", 0);
        Logger.debugTagged("HSGDPR", "loadGdprUser=" + gdprUserState);
        // Any stored value other than 1 or 2 reads as unknown.
        userState = gdprUserState == 1 ? Boolean.TRUE : gdprUserState == 2 ? Boolean.FALSE : null;
    }

    private void loadGranted() {
        int grantedInt = prefs.getInt("GrantedState", 0);
        Logger.debugTagged("HSGDPR", "loadGranted=" + grantedInt);
        granted = grantedInt == 1 ? Boolean.TRUE : grantedInt == 2 ? Boolean.FALSE : null;
    }

    /**
     * Passes this instance as the GrantedSetter, so choices made in the dialog go through
     * setGranted.
     */
    public void showConsentDialog(Activity hostActivity, ConsentStyle style, String url, ConsentListener listener) {
        ConsentDialog.show(hostActivity, style, url, listener, this);
    }

    public void init(Context context) {
        prefs = HyperDataStore.getStore("HSGdprConsent");
        observer = HyperDataStore.getEventHub();
        Logger.debugTagged("HSGDPR", "init() processName=" + ProcessUtils.getProcessName(context));

        loadUserState();
        loadGranted();

        // With no stored region, detection runs synchronously, so the state is known when init
        // returns. Otherwise the stored value is used at once and rechecked on a low-priority
        // thread, in the main process only.
        if (userState == null) {
            detectUserRegion();
        } else {
            updateConsentState();
            if (ProcessUtils.checkMainProcess(context)) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        detectUserRegion();
                    }
                });
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.start();
            }
        }

        // The subscribers reload from the store rather than reading the event map, which is posted
        // empty. Comparing with the previous state keeps listeners from hearing about changes that
        // leave the derived state unchanged.
        observer.subscribe("GdprUserState", new MapListener() {
            @Override
            public void onMapChanged(String topic, Map<String, String> map) {
                GdprState lastState = consentState;
                loadUserState();
                updateConsentState();
                Logger.debugTagged("HSGDPR", "ContentObserver PREFS_KEY_GDPR_USER_STATE new consentState=" + consentState);
                if (consentState != lastState) {
                    notifyStateChanged(lastState, consentState);
                }
            }
        });
        observer.subscribe("GrantedState", new MapListener() {
            @Override
            public void onMapChanged(String topic, Map<String, String> map) {
                GdprState lastState = consentState;
                loadGranted();
                updateConsentState();
                Logger.debugTagged("HSGDPR", "ContentObserver PREFS_KEY_GRANTED_STATE new consentState=" + consentState);
                if (consentState != lastState) {
                    notifyStateChanged(lastState, consentState);
                }
            }
        });
    }

    /**
     * The code has no removal, so a listener is called on every later state change.
     */
    public synchronized void addListener(GdprStateListener listener) {
        listeners.add(listener);
    }

    @Override
    public synchronized void setGranted(boolean isGranted) {
        Logger.debugTagged("HSGDPR", "setGranted=" + isGranted);
        // Follows the same write-on-change pattern as updateUserState. Repeating the current
        // choice writes, posts and notifies nothing.
        if (granted == null || granted != isGranted) {
            granted = isGranted;
            prefs.putInt("GrantedState", granted ? 1 : 2);
            GdprState lastState = consentState;
            updateConsentState();
            Logger.debugTagged("HSGDPR", "setGranted consentState: old=" + lastState + " new=" + consentState);
            if (consentState != lastState) {
                notifyStateChanged(lastState, consentState);
            }
            observer.post("GrantedState", new HashMap<String, String>());
        }
    }

    /**
     * An unknown region counts as not a GDPR user.
     */
    public boolean isGdprUser() {
        return userState != null && userState;
    }

    public GdprState getConsentState() {
        return consentState;
    }

}
