/*
 * Runs a content-resolver update or delete up to three times, retrying only on SecurityException
 * or IllegalArgumentException after a 3 ms pause; any other exception propagates. Each method
 * returns the resolver's result from the first call that returns, or -1 if all three attempts
 * throw.
 */
package net.vallara.hyperdata.support;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

public class RetryingResolver {

    public static int updateWithRetry(Context context, Uri uri, ContentValues values, String where, String[] selectionArgs) {
        int n = 3;
        int ret = -1;

        // n-- > 0 runs the body with n at 3, 2 and 1, giving three attempts; the pause also
        // follows the last failed one.
        while (n-- > 0) {
            try {
                ret = context.getContentResolver().update(uri, values, where, selectionArgs);
                break;

            } catch (SecurityException | IllegalArgumentException e) {
                e.printStackTrace();
                try {
                    Thread.sleep(3);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }

        return ret;
    }

    public static int deleteWithRetry(Context context, Uri uri, String where, String[] selectionArgs) {
        int n = 3;
        int ret = -1;

        while (n-- > 0) {
            try {
                ret = context.getContentResolver().delete(uri, where, selectionArgs);
                break;

            } catch (SecurityException | IllegalArgumentException e) {
                e.printStackTrace();
                try {
                    Thread.sleep(3);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }

        return ret;
    }
}
