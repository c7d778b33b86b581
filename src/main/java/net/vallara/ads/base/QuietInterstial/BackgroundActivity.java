/*
 * Passes an interstitial to a short-lived activity. start keeps the ad in a static field and
 * launches the activity, and onCreate takes the ad, clears the field, calls the ad back and then
 * finishes at once.
 */
package net.vallara.ads.base.QuietInterstial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import net.vallara.ads.base.AcbInterstitialAd;

public class BackgroundActivity extends Activity {
    private static AcbInterstitialAd pendingAd;

    /**
     * Opens this screen in front of whatever shows, then hands it the ad to show.
     */
    public static void start(Context context, AcbInterstitialAd ad) {
        pendingAd = ad;
        context.startActivity(new Intent(context, BackgroundActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AcbInterstitialAd ad = pendingAd;
        // The field is cleared before the callback, so a second onCreate, such as a recreated
        // activity, finds null and only finishes.
        pendingAd = null;
        if (ad != null) {
            ad.onBackgroundActivityCreated();
        }
        finish();
    }
}
