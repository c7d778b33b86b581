// Stand-in for Crashlytics' Fabric kit; crashes are not sent anywhere (see CrashlyticsCore).
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
