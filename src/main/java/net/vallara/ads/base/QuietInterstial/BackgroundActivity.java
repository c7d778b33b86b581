package net.vallara.ads.base.QuietInterstial;

import android.app.Activity;
import android.os.Bundle;

import net.vallara.ads.base.AcbInterstitialAd;

public class BackgroundActivity extends Activity {
    private static AcbInterstitialAd pendingAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Takes the static handoff and clears it first, so a later launch never reuses an ad that
        // was already delivered.
        AcbInterstitialAd ad = pendingAd;
        pendingAd = null;
        if (ad != null) {
            ad.onBackgroundActivityCreated();
        }
        finish();
    }
}
