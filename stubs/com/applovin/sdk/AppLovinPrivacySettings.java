// Stand-in for the AppLovin SDK's privacy settings: whether the user consented to personalised ads.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    static boolean userConsent;

    public static void setHasUserConsent(boolean consent, Context context) {
        userConsent = consent;
    }
}
