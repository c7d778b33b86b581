// Stand-in for the AppLovin SDK's interstitial: shows a loaded plain ad full screen in a dialog; a tap on it is a
// click, dismissing the dialog hides it.
package com.applovin.adview;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinInterstitialAd implements AppLovinInterstitialAdDialog {
    private final AppLovinSdk sdk;
    private final Context context;
    private AppLovinAdClickListener clickListener;
    private AppLovinAdDisplayListener displayListener;

    private AppLovinInterstitialAd(AppLovinSdk sdk, Context context) {
        this.sdk = sdk;
        this.context = context;
    }

    public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, Context context) {
        return new AppLovinInterstitialAd(sdk, context);
    }

    @Override
    public void setAdClickListener(AppLovinAdClickListener listener) {
        clickListener = listener;
    }

    @Override
    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        displayListener = listener;
    }

    @Override
    public void showAndRender(final AppLovinAd ad, String placement) {
        TextView view = new TextView(context);
        view.setText(AppLovinSdk.adText(ad.getZoneId()) + (sdk.getSettings().isMuted() ? " · sound off" : ""));
        view.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.adClicked(ad);
            }
        });
        Dialog dialog = new Dialog(context, android.R.style.Theme_NoTitleBar_Fullscreen);
        dialog.setContentView(view);
        dialog.setOnDismissListener(d -> {
            if (displayListener != null) {
                displayListener.adHidden(ad);
            }
        });
        dialog.show();
        if (displayListener != null) {
            displayListener.adDisplayed(ad);
        }
    }
}
