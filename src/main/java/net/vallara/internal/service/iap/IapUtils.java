/*
 * Shared helpers for the billing code: reading and naming response codes, mapping the subscription
 * flag to a type string, and lazily starting one worker thread whose looper the IAP tasks post
 * blocking work to.
 */
package net.vallara.internal.service.iap;

import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;

public final class IapUtils {

    // A missing code means OK; a missing bundle or an unexpected type is treated as a fatal error (6).
    static int getResponseCode(Bundle bundle) {
        if (bundle != null) {
            Object result = bundle.get("RESPONSE_CODE");
            if (result == null) return 0;
            if (result instanceof Integer) return (Integer) result;
            // A Long code is narrowed to int, so only its low 32 bits survive.
            if (result instanceof Long) return (int) ((Long) result).longValue();
        }
        return 6;
    }

    private static HandlerThread workerThread;

    /**
     * The first call starts a HandlerThread named IAPWorker and later calls reuse it; getLooper
     * waits until the thread's looper exists.
     */
    static Looper getWorkerLooper() {
        if (workerThread == null) {
            workerThread = new HandlerThread("IAPWorker");
            workerThread.start();
        }
        return workerThread.getLooper();
    }

    static String getResponseMessage(int responseCode) {
        switch (responseCode) {
            case 0:
                return "ok";
            case 1:
                return "cancelled";
            case 2:
                return "network_connection_broken";
            case 3:
                return "service_unavailable";
            case 4:
                return "item_unavailable";
            case 5:
                return "developer_error";
            case 6:
                return "fatal_error";
            case 7:
                return "item_already_owned";
            case 8:
                return "item_not_owned";
            // Codes outside 0 to 8, such as -1 or 9, map to unknown_error.
            default:
                return "unknown_error";
        }
    }

    static String getTypeName(boolean isSubscription) {
        return isSubscription ? "subs" : "inapp";
    }
}
