// Stand-in for the MoPub SDK, a plain ad service with no server: an ad unit id of the network's form (32 hex
// digits) is filled with a plain ad made from the request; any other unit answers no-fill. It starts on
// initializeSdk and keeps the user's consent.
package com.mopub.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mopub.common.privacy.PersonalInfoManager;

public class MoPub {
    private static PersonalInfoManager personalInfoManager;

    public static boolean hasAdUnit(String adUnitId) {
        return adUnitId != null && adUnitId.matches("[0-9a-f]{32}");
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
