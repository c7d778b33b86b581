// Stand-in for the Google Mobile Ads SDK's interstitial: loads a plain ad for a unit the service has ads for
// (else no-fill) and shows it full screen in a dialog; a tap on it is a click, dismissing the dialog closes it.
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

public class InterstitialAd {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener listener;
    /** The loaded ad's text; null until an ad loads and again once it is shown. */
    private String adText;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    private AdListener events() {
        return listener != null ? listener : new AdListener() {
        };
    }

    public void loadAd(final AdRequest request) {
        handler.post(() -> {
            // A missing unit id gives no-fill here; the SDK throws IllegalStateException when
            // loadAd is called without one.
            if (MobileAds.hasAdUnit(adUnitId)) {
                adText = request.adText(adUnitId);
                events().onAdLoaded();
            } else {
                events().onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public boolean isLoaded() {
        return adText != null;
    }

    public void show() {
        if (adText == null) {
            return;
        }
        TextView view = new TextView(context);
        view.setText(MobileAds.isSilent() ? adText + " · sound off" : adText);
        view.setOnClickListener(v -> {
            events().onAdClicked();
            events().onAdLeftApplication();
        });
        Dialog dialog = new Dialog(context, android.R.style.Theme_NoTitleBar_Fullscreen);
        dialog.setContentView(view);
        dialog.setOnDismissListener(d -> events().onAdClosed());
        adText = null;
        dialog.show();
        events().onAdOpened();
        events().onAdImpression();
    }
}
