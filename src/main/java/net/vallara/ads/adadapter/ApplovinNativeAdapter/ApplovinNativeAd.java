/*
 * Wraps one loaded AppLovin native ad as a NativeAd2, serving its title, description text, icon
 * and image URLs and call-to-action text to the base class. registerViews records an impression as
 * soon as views are attached. It also gives each clickable view a listener that opens the ad's
 * click target and reports the click. Release clears the wrapped ad, and the click listeners check
 * for that, so clicks after release only log.
 */
package net.vallara.ads.adadapter.ApplovinNativeAdapter;

import android.content.Context;
import android.view.View;

import com.applovin.nativeAds.AppLovinNativeAd;

import java.util.List;

import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.base.NativeAd2;
import net.vallara.ads.common.util.AcbLog;

public class ApplovinNativeAd extends NativeAd2 {

    private AppLovinNativeAd nativeAd;
    private Context context;

    public ApplovinNativeAd(Context context, AdPlacement adPlacement, AppLovinNativeAd appLovinNativeAd) {
        super(adPlacement);
        this.context = context;
        this.nativeAd = appLovinNativeAd;
    }

    public void release() {
        super.release();
        // The listeners installed by registerViews test this field, which is what turns later
        // clicks into log-only calls.
        this.nativeAd = null;
    }

    @Override
    public void unregisterView() {

    }

    @Override
    public String getBody() {
        return this.nativeAd.getDescriptionText();
    }

    @Override
    public String getTitle() {
        return this.nativeAd.getTitle();
    }

    @Override
    public String getSubtitle() {
        return "";
    }

    @Override
    public String getIconUrl() {
        return this.nativeAd.getIconUrl();
    }

    @Override
    public String getImageUrl() {
        return this.nativeAd.getImageUrl();
    }

    @Override
    public String getCallToAction() {
        return this.nativeAd.getCtaText();
    }

    public String getPackageName() {
        return "";
    }

    @Override
    protected void registerViews(View parent, List<View> clickableViews) {
        // The impression is tracked when views are registered, before any click happens.
        this.nativeAd.trackImpression();
        // setOnClickListener replaces whatever listener each view already had.
        for (View view : clickableViews) {
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String message = "onRegister().onClick()";
                    AcbLog.debug("AcbAppLovinAd_TAG", message);
                    if (ApplovinNativeAd.this.nativeAd == null) {
                        message = "onRegister().onClick(), nativeInfo is null";
                    } else {
                        // The click target is opened with the context given at construction, and
                        // only then is the click reported to the base class.
                        ApplovinNativeAd.this.nativeAd.launchClickTarget(ApplovinNativeAd.this.context);
                        ApplovinNativeAd.this.notifyClicked();
                        message = "onRegister().onClick(), startActivity()";
                    }
                    AcbLog.debug("AcbAppLovinAd_TAG", message);
                }
            });
        }
    }

    @Override
    public boolean isContainerIncomplete(AcbNativeAdContainerView acbNativeAdContainerView) {
        // The container counts as incomplete only when it lacks an icon view; no other view is
        // checked.
        View adIconView = acbNativeAdContainerView.getAdIconView();
        boolean noIconView = false;
        if (adIconView == null) {
            noIconView = true;
        }
        return noIconView;
    }
}
