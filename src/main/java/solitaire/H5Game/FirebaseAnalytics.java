/*
 * Reports an interstitial-show event to Firebase through NativeAPI and logs a warning, but only
 * for the one name held in PLACEMENT_NAME. Any other name does nothing, and a null name throws at
 * hashCode.
 */
package solitaire.H5Game;

import android.util.Log;

import solitaire.NativeAPI;

public class FirebaseAnalytics {

    private static final String H5_INTERSITIAL_SHOW = "H5_Intersitial_Show";
    private static final String PLACEMENT_NAME = "H5Play";

    public static void logEvent(String placementName) {
        boolean report = false;
        switch (placementName.hashCode()){
            case 2112735681:
                // The hash match alone is not enough, so the exact name is confirmed with equals.
                if (placementName.equals(PLACEMENT_NAME)){
                    report = true;
                }
                break;
        }
        if (report){
            Log.w("h5adshow", H5_INTERSITIAL_SHOW);
            NativeAPI.sharedInstance().logFirebaseEvent(H5_INTERSITIAL_SHOW, null);
        }
    }
}
