package net.vallara.ads.interstitialad.ExpressInterstitial;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import net.vallara.ads.interstitialad.ExpressInterstitial.ui.ExpressInterstitialInflater;

/**
 * Full-screen host of one express interstitial, handed over through pendingAd before it starts.
 */
public class ExpressInterstitialActivity extends Activity {
    static ExpressInterstitialAd pendingAd;

    private ExpressInterstitialAd ad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The ad is taken once and the field cleared, so a recreated activity finds none and
        // finishes.
        ad = pendingAd;
        pendingAd = null;
        if (ad == null) {
            finish();
            return;
        }
        FrameLayout root = new FrameLayout(this);
        root.addView(ExpressInterstitialInflater.inflateView(this, root, ExpressInterstitialInflater.ExpressEffect.EXPRESS_1, ad),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(root);
        ad.onShown();
    }

    @Override
    protected void onDestroy() {
        // The close is reported once because ad is cleared after; onClosed also releases the ad.
        if (ad != null) {
            ad.onClosed();
            ad = null;
        }
        super.onDestroy();
    }
}
