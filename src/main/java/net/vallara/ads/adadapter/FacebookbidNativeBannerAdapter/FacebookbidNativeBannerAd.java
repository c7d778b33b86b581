/*
 * Wraps a loaded Facebook NativeBannerAd as a NativeAd2 for the ad framework. The constructor
 * installs a listener that forwards clicks and impressions to the base class's notify methods. The
 * base class gets SDK views from createIconView and createPrimaryView, then calls registerViews to
 * bind the container and icon for clicks; unregisterViews and release undo this. The text getters
 * read straight from the SDK object, and isInvalid combines the SDK's invalidation flag with the
 * base check.
 */
package net.vallara.ads.adadapter.FacebookbidNativeBannerAdapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.base.ContainerView.AcbNativeAdIconView;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;
import net.vallara.ads.base.NativeAd2;
import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.common.timer.CountdownTimer;
import net.vallara.ads.common.util.AcbLog;

public class FacebookbidNativeBannerAd extends NativeAd2 {
    private String logTag = "AcbLog.AcbFacebookbidNativeBannerAd";
    private NativeBannerAd nativeBannerAd;
    private AdIconView adIconView;
    private MediaView mediaView;
    private CountdownTimer releaser;


    public FacebookbidNativeBannerAd(Context context, AdPlacement adPlacement, NativeBannerAd nativeBannerAd) {
        super(adPlacement);
        this.nativeBannerAd = nativeBannerAd;
        // Only clicks and impressions are forwarded to the framework; errors and media downloads
        // are ignored here.
        this.nativeBannerAd.setAdListener(new NativeAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {
                // handled in adapter
            }

            @Override
            public void onAdClicked(Ad ad) {
                notifyClicked();
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                AcbLog.debug(logTag, "onLoggingImpression");
                notifyImpression();
            }

            @Override
            public void onMediaDownloaded(Ad ad) {

            }
        });
    }

    /**
     * The listener is cleared before destroy, so no click or impression callback can reach this
     * wrapper after release.
     */
    @Override
    public void release() {
        super.release();
        if (nativeBannerAd != null) {
            nativeBannerAd.setAdListener(null);
            nativeBannerAd.destroy();
        }
    }

    /**
     * Reports delivery at once without using actionMask or hideLink; a null callback makes this a
     * no-op.
     */
    @Override
    public void performAction(int actionMask, boolean hideLink, ActionCallback callback) {
        if (callback != null) {
            callback.onDelivered(this);
        }
    }

    @Override
    protected void createIconView(Context context, AcbNativeAdIconView acbNativeAdIconView) {
        // The icon view is kept in a field because registerViews passes it to the SDK, so
        // createIconView is expected to run before registerViews.
        adIconView = new AdIconView(context);
        acbNativeAdIconView.setContent(adIconView);
    }

    @Override
    protected void createPrimaryView(Context context, AcbNativeAdPrimaryView acbNativeAdPrimaryView) {
        mediaView = new MediaView(context);
        acbNativeAdPrimaryView.setContent(mediaView);
    }

    @Override
    protected void registerViews(View container, List<View> list) {
        // A non-empty list limits the clickable views to those given; a null or empty list uses
        // the overload that registers the whole container.
        if (list != null && list.size() > 0) {
            nativeBannerAd.registerViewForInteraction(container, adIconView, list);
        } else {
            nativeBannerAd.registerViewForInteraction(container, adIconView);
        }
    }

    @Override
    public boolean isNativeAd() {
        return true;
    }

    @Override
    protected boolean shouldAddCorner(AcbNativeAdContainerView acbNativeAdContainerView) {
        return false;
    }

    @Override
    protected void attachAdChoices(AcbNativeAdContainerView acbNativeAdContainerView) {
        super.attachAdChoices(acbNativeAdContainerView);
        // Existing children are removed before a new AdChoicesView is added, so repeated attaches
        // leave a single instance; if the container has no AdChoices slot, nothing is added.
        ViewGroup adChoiceView = acbNativeAdContainerView.getAdChoiceView();
        if (adChoiceView != null) {
            adChoiceView.removeAllViews();
            adChoiceView.setVisibility(View.VISIBLE);
            com.facebook.ads.AdChoicesView facebookAdChoicesView = new com.facebook.ads.AdChoicesView(acbNativeAdContainerView.getContext(), nativeBannerAd, true);
            adChoiceView.addView(facebookAdChoicesView);
        }


    }

    @Override
    public List<String> getAssetKeys() {
        // A new list is built on each call, so callers may change the returned list without
        // affecting later calls.
        List<String> keys = new ArrayList<>();

        keys.add("image");
        keys.add("icon");
        keys.add("title");
        keys.add("body");
        keys.add("subtitle");
        keys.add("callToAction");

        return keys;
    }

    @Override
    public String getBodyText() {
        return nativeBannerAd.getAdBodyText();
    }

    @Override
    public String getAdvertiserName() {
        return nativeBannerAd.getAdvertiserName();
    }

    @Override
    public String getSocialContext() {
        return nativeBannerAd.getAdSocialContext();
    }

    @Override
    public String getIconUrl() {
        return "AcbFacebookbidNativeAd fake icon url";
    }

    @Override
    public String getImageUrl() {
        return null;
    }

    @Override
    public String getCallToAction() {
        return nativeBannerAd.getAdCallToAction();
    }

    @Override
    public String getLinkUrl() {
        return "";
    }

    /**
     * Cancels and clears the releaser timer, if there is one, before detaching the SDK from the
     * registered views.
     */
    @Override
    public void unregisterViews() {
        if (releaser != null) {
            releaser.cancel();
            releaser = null;
        }
        nativeBannerAd.unregisterView();
    }

    @Override
    public boolean isInvalid() {
        AcbLog.debug(logTag, "ad is bidnative " + nativeBannerAd.isAdInvalidated());
        // The SDK's invalidated flag decides first; if it is false, or the SDK ad is null, the
        // base class decides.
        if (nativeBannerAd != null) {
            return nativeBannerAd.isAdInvalidated() || super.isInvalid();
        } else {
            return super.isInvalid();
        }
    }
}
