/*
 * Calls a content provider method through the application's ContentResolver and retries when the
 * provider answers null. It can run on the calling thread or be posted to the handler from
 * MainThread.getHandler().
 */
package net.vallara.autopilot.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import net.vallara.autopilot.core.MainThread;

public class ProviderCaller {
    public static Bundle callProvider(final Context context, final Uri uri, final String method, final String arg, final Bundle extras) {
        if (context == null || uri == null) {
            return null;
        }
        try {
            // Up to three attempts, with a 3 ms pause after each null reply, then a fourth call
            // whose result is returned even if null. A security, state or argument exception from
            // any attempt gives null.
            for (int i = 0; i < 3; ++i) {
                final Bundle bundle = context.getApplicationContext().getContentResolver().call(uri, method, arg, extras);
                if (bundle != null) {
                    return bundle;
                }
                try {
                    Thread.sleep(3L);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return context.getApplicationContext().getContentResolver().call(uri, method, arg, extras);
        }
        catch (SecurityException | IllegalStateException | IllegalArgumentException e) {
            return null;
        }
    }

    public static void callProviderAsync(final Context context, final Uri uri, final String method, final String arg, final Bundle extras) {
        // The returned Bundle is discarded, so this only suits calls made for their effect.
        MainThread.getHandler().post(new Runnable() {
            @Override
            public void run() {
                ProviderCaller.callProvider(context, uri, method, arg, extras);
            }
        });
    }
}
