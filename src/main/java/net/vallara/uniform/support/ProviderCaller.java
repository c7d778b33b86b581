/*
 * Invokes a content provider method through ContentResolver.call, making up to three attempts with
 * a 3 ms sleep between them.
 */
package net.vallara.uniform.support;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

public class ProviderCaller {

    public static Bundle callWithRetry(Context context, Uri uri, String method, String arg, Bundle extras) {
        Bundle ans = null;
        int retryCount = 0;

        while (retryCount < 3) {
            try {
                // A non-null Bundle ends the loop; a null answer counts as a failed attempt.
                ans = context.getContentResolver().call(uri, method, arg, extras);
                if (ans != null) {
                    return ans;
                }
            } catch (SecurityException e) {
                // These exceptions stop retrying at once; ans is still null here, so null is
                // returned.
                return ans;
            } catch (IllegalArgumentException e2) {
                return ans;
            }
            try {
                // An interrupt is only printed, and the loop goes on.
                Thread.sleep(3);
            } catch (InterruptedException e3) {
                e3.printStackTrace();
            }
            ++retryCount;
        }
        return ans;
    }
}
