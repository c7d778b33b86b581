/*
 * Wraps an already loaded NativeBannerAd in the framework's NativeAd2 type so it can be rendered,
 * tracked and released. The constructor installs its own listener on the SDK object, which
 * forwards impressions and clicks to notifyImpression and notifyClicked and ignores load-time
 * callbacks. The text getters read straight from the SDK object, and both image URL getters return
 * null. registerViews passes the SDK the iconView created in createIconView, so createIconView
 * must run first for the icon to be bound. release detaches the listener and destroys the SDK
 * object.
 */
package net.vallara.ads.adadapter.FacebooknativeBannerAdapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.base.ContainerView.AcbNativeAdIconView;
import net.vallara.ads.base.NativeAd2;
import net.vallara.ads.common.util.AcbLog;

/**
 * Native banner ad backed by a Facebook NativeBannerAd.
 */

public class FacebookNativeBannerAd extends NativeAd2 {
    private NativeBannerAd nativeBannerAd;// 关联的Facebook Native 对象
    private AdIconView iconView;

    public FacebookNativeBannerAd(Context context, AdPlacement adPlacement, NativeBannerAd nativeBannerAd) {
        super(adPlacement);
        this.nativeBannerAd = nativeBannerAd;
        // Replacing the listener here stops the adapter's load listener from receiving callbacks
        // on this object; from now on only impressions and clicks are acted on.
        this.nativeBannerAd.setAdListener(new NativeAdListener() {

            public void onMediaDownloaded(Ad ad) {
            }

            // Errors after hand-over are ignored because load failures were already reported by
            // the adapter's own listener.
            public void onError(Ad ad, AdError adError) {

            }

            public void onLoggingImpression(Ad ad) {
                AcbLog.debug("AcbFacebookNativeBannerAd", "onLoggingImpression");
                notifyImpression();
            }

            public void onAdLoaded(final Ad ad) {

            }

            public void onAdClicked(Ad ad) {
                notifyClicked();
            }
        });
    }

    @Override
    public boolean isIconRequired() {
        return true;
    }

    @Override
    public List<String> getRequiredAssets() {
        // A new list is built on each call, so a caller can modify it without affecting later
        // calls.
        List<String> assets = new ArrayList<>();
        assets.add("icon");
        assets.add("title");
        assets.add("subtitle");
        assets.add("callToAction");
        return assets;
    }

    @Override
    public void release() {
        super.release();
        if (nativeBannerAd != null) {
            // The listener is cleared before destroy so no impression or click callback can reach
            // this ad after it is released.
            nativeBannerAd.setAdListener(null);
            nativeBannerAd.destroy();
        }
    }

    @Override
    public void onAction(int action, boolean result, ClickTarget target) {
    }

    @Override
    protected void createIconView(Context context, AcbNativeAdIconView iconContainerView) {
        iconView = new AdIconView(context);
        iconContainerView.setContent(iconView);
    }

    @Override
    protected void registerViews(View root, List<View> clickableViews) {
        // Any earlier binding is dropped first, so registering a new root does not leave the SDK
        // tied to the previous views.
        unregisterView();
        // A non-empty list limits clicks to those views; a null or empty list uses the SDK
        // overload that takes only the root and icon.
        if (clickableViews != null && clickableViews.size() > 0) {
            nativeBannerAd.registerViewForInteraction(root, iconView, clickableViews);
        } else {
            nativeBannerAd.registerViewForInteraction(root, iconView);
        }
    }

    @Override
    protected boolean shouldAddCorner(AcbNativeAdContainerView container) {
        return false;
    }

    @Override
    protected void fillAdChoices(AcbNativeAdContainerView container) {
        super.fillAdChoices(container);
        ViewGroup adChoiceView = container.getAdChoiceView();
        if (adChoiceView != null) {
            // Clearing the slot first keeps repeated fills from stacking several AdChoicesView
            // children.
            adChoiceView.removeAllViews();
            adChoiceView.setVisibility(View.VISIBLE);
            adChoiceView.addView(new AdChoicesView(container.getContext(), nativeBannerAd, true));
        }
    }

    @Override
    public boolean isExpired() {
        AcbLog.debug("AcbFacebookNativeBannerAd", "ad is invalidated " + nativeBannerAd.isAdInvalidated());
        if (nativeBannerAd != null) {
            // The ad counts as expired as soon as either the SDK invalidates it or the base
            // class's own expiry check passes.
            return nativeBannerAd.isAdInvalidated() || super.isExpired();
        } else {
            return super.isExpired();
        }
    }

    @Override
    public String getBody() {

        return nativeBannerAd.getAdBodyText();
    }

    @Override
    public String getTitle() {

        // Title maps to the advertiser name, and the subtitle below maps to the social context
        // text.
        return nativeBannerAd.getAdvertiserName();
    }

    @Override
    public String getSubtitle() {
        return nativeBannerAd.getAdSocialContext();
    }

    @Override
    public String getIconUrl() {
        // 这个没有地址
        return "FakeIconUrl";
    }

    @Override
    public String getImageUrl() {
        // The banner has only an icon, drawn by the SDK's AdIconView, so there is no image URL.
        return null;
    }

    @Override
    public String getCallToAction() {
        return nativeBannerAd.getAdCallToAction();
    }

    @Override
    public String getPrimaryImageUrl() {
        return null;
    }

    @Override
    public void unregisterView() {
        // Also called at the start of registerViews before each new registration.
        nativeBannerAd.unregisterView();
    }
}
