// Stand-in for the MoPub SDK, a plain ad service with no server: it has ads for the ad units added to it (any
// other unit answers no-fill), starts on initializeSdk and keeps the user's consent.
package com.mopub.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mopub.common.privacy.PersonalInfoManager;

import java.util.HashSet;
import java.util.Set;

public class MoPub {
    private static final Set<String> adUnits = new HashSet<>();
    private static PersonalInfoManager personalInfoManager;

    /** Gives the network ads for this unit. */
    public static synchronized void addAdUnit(String adUnitId) {
        adUnits.add(adUnitId);
    }

    public static synchronized boolean hasAdUnit(String adUnitId) {
        return adUnits.contains(adUnitId);
    }

    /** The text of the plain ad served for the unit and keywords. */
    public static String adText(String adUnitId, String keywords) {
        return "MoPub ad · " + adUnitId + (TextUtils.isEmpty(keywords) ? "" : " · " + keywords)
                + (canCollectPersonalInformation() ? "" : " · non-personalised");
    }

    public static void initializeSdk(Context context, SdkConfiguration configuration,
                                     final SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (MoPub.class) {
                if (personalInfoManager == null) {
                    personalInfoManager = new PersonalInfoManager();
                }
            }
            if (listener != null) {
                listener.onInitializationFinished();
            }
        });
    }

    public static synchronized boolean isSdkInitialized() {
        return personalInfoManager != null;
    }

    /** Null until the SDK is initialized. */
    public static synchronized PersonalInfoManager getPersonalInformationManager() {
        return personalInfoManager;
    }

    public static synchronized boolean canCollectPersonalInformation() {
        return personalInfoManager != null && personalInfoManager.canCollectPersonalInformation();
    }
}
