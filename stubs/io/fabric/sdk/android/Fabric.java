// Stand-in for Fabric (the kit loader of Crashlytics and Answers): starts each kit it is given
// once per process and writes that to the log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class Fabric {
    private static final Set<Class<?>> started = new HashSet<>();

    public static synchronized void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            if (started.add(kit.getClass())) {
                Log.i("Fabric", "started " + kit.getClass().getSimpleName());
            }
        }
    }
}
