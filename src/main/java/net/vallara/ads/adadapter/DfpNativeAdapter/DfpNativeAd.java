/*
 * Wraps one Google Mobile Ads native ad, either a content ad or an app install ad, behind the
 * NativeAd2 interface. The constructor picks the kind, and each getter branches on adType to read
 * the matching field, turning null assets into empty strings. For rendering, createPrimaryView
 * builds the MediaView and registerViews records which views may be bound. createAdView then wraps
 * the caller's adView in a NativeAppInstallAdView or NativeContentAdView, binding those subviews
 * and that MediaView, so both calls must come before createAdView to take effect. release destroys
 * the ad and drops every view and set it holds.
 */
package net.vallara.ads.adadapter.DfpNativeAdapter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.base.ContainerView.AcbNativeAdIconView;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;
import net.vallara.ads.base.NativeAd2;
import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.common.analytics.Analytics;
import net.vallara.ads.common.util.AcbLog;

public class DfpNativeAd extends NativeAd2 {

    /**
     * Marks which of the two ad fields is live; set only in the constructor and never changed
     * afterwards.
     */
    private enum AdType {
        CONTENT, APP
    }

    private String logTag = "AcbLog.AcbAdmobNativeAd";

    private AdType adType;
    private NativeAppInstallAd appInstallAd;
    private NativeContentAd contentAd;
    private NativeAppInstallAdView appInstallAdView;
    private NativeContentAdView contentAdView;
    /**
     * Null until registerViews runs, and null again after release; while null, createAdView binds
     * every non-null container subview, otherwise only subviews found in this set.
     */
    private Set<View> registeredViews;
    /**
     * Built by createPrimaryView, bound by createAdView, cleared by release.
     */
    private MediaView mediaView;

    /**
     * A content ad wins if both are passed; if both are null, adType stays null, so every getter
     * returns an empty value and isContainerIncomplete returns false.
     */
    DfpNativeAd(AdPlacement adPlacement, NativeContentAd nativeContentAd, NativeAppInstallAd nativeAppInstallAd) {
        super(adPlacement);
        if (nativeContentAd != null) {
            adType = AdType.CONTENT;
            contentAd = nativeContentAd;

        } else if (nativeAppInstallAd != null) {
            adType = AdType.APP;
            appInstallAd = nativeAppInstallAd;

        } else {
            AcbLog.error(logTag, "set null ad");
        }
    }

    /**
     * Reads the headline of whichever ad is live; returns "" when there is no ad or the headline
     * is null.
     */
    private String getTitleText() {
        CharSequence text = null;
        if (adType == AdType.APP && appInstallAd != null) {
            text = appInstallAd.getHeadline();
        } else if (adType == AdType.CONTENT && contentAd != null) {
            text = contentAd.getHeadline();
        }
        return text == null ? "" : String.valueOf(text);
    }

    public boolean supportsCustomAdView() {
        return true;
    }

    @Override
    public View createAdView(final AcbNativeAdContainerView containerView, Context context, View adView) {
        // Logging only: video state is queried for an app install ad, while a content ad is always
        // reported as having none.
        if (appInstallAd != null) {
            AcbLog.info(getClass().getName(), "AppInstallAd " + (appInstallAd.getVideoController().hasVideoContent() ? "has Video Content" : "does not have Video Content"));
        } else if (contentAd != null) {
            AcbLog.info(getClass().getName(), "ContentAd does not have Video Content");
        }

        // The base class renders the default view only for an ad without its own view binding.
        if (!supportsCustomAdView()) {
            return super.createAdView(containerView, context, adView);
        }
        // Each slot is bound only if the container has that view and it was registered or nothing
        // was registered; e.g. after registerViews([title, action]), the body and icon views stay
        // unbound even when present.
        if (adType == AdType.APP && appInstallAd != null) {
            NativeAppInstallAdView appInstallAdView = new NativeAppInstallAdView(context);


            if (containerView.getAdTitleView() != null
                    && (registeredViews == null
                    || registeredViews.contains(containerView.getAdTitleView()))) {
                appInstallAdView.setHeadlineView(containerView.getAdTitleView());
            }

            if (containerView.getAdBodyView() != null
                    && (registeredViews == null
                    || registeredViews.contains(containerView.getAdBodyView()))) {
                appInstallAdView.setBodyView(containerView.getAdBodyView());
            }

            if (containerView.getAdActionView() != null
                    && (registeredViews == null
                    || registeredViews.contains(containerView.getAdActionView()))) {
                appInstallAdView.setCallToActionView(containerView.getAdActionView());
            }

            // The icon slot binds the inner ImageView, so both the icon container and its image
            // view must be non-null.
            if (containerView.getAdIconView() != null
                    && (registeredViews == null
                    || registeredViews.contains(containerView.getAdIconView()))
                    && containerView.getAdIconView().getImageView() != null) {
                appInstallAdView.setIconView(containerView.getAdIconView().getImageView());
            }

            // Binds the mediaView built in createPrimaryView; if that was never called, mediaView is
            // null and is passed on as null.
            if (containerView.getAdPrimaryView() != null) {
                appInstallAdView.setMediaView(mediaView);
            }

            // The ad is set only after its asset views are assigned; adView then becomes the
            // wrapper's child at its own width and height, or WRAP_CONTENT for both when it has no
            // layout params.
            appInstallAdView.setNativeAd(appInstallAd);
            ViewGroup.LayoutParams layoutParams = adView.getLayoutParams();
            appInstallAdView.addView(adView, layoutParams == null ? ViewGroup.LayoutParams.WRAP_CONTENT : layoutParams.width, layoutParams == null ? ViewGroup.LayoutParams.WRAP_CONTENT : layoutParams.height);
            appInstallAdView.setVisibility(View.VISIBLE);
            // Kept so release can unbind the media view from this wrapper.
            this.appInstallAdView = appInstallAdView;
            return this.appInstallAdView;

        } else if (adType == AdType.CONTENT && contentAd != null) {
            NativeContentAdView view = new NativeContentAdView(context);

            if (containerView.getAdTitleView() != null
                    && (registeredViews == null
                    || registeredViews.contains(containerView.getAdTitleView()))) {
                view.setHeadlineView(containerView.getAdTitleView());
            }

            if (containerView.getAdBodyView() != null
                    && (registeredViews == null
                    || registeredViews.contains(containerView.getAdBodyView()))) {
                view.setBodyView(containerView.getAdBodyView());
            }

            if (containerView.getAdActionView() != null
                    && (registeredViews == null
                    || registeredViews.contains(containerView.getAdActionView()))) {
                view.setCallToActionView(containerView.getAdActionView());
            }

            if (containerView.getAdIconView() != null
                    && (registeredViews == null
                    || registeredViews.contains(containerView.getAdIconView()))
                    && containerView.getAdIconView().getImageView() != null) {
                view.setLogoView(containerView.getAdIconView().getImageView());
            }

            if (containerView.getAdPrimaryView() != null) {
                view.setMediaView(mediaView);
            }

            view.setNativeAd(contentAd);
            ViewGroup.LayoutParams layoutParams = adView.getLayoutParams();
            view.addView(adView, layoutParams == null ? ViewGroup.LayoutParams.WRAP_CONTENT : layoutParams.width, layoutParams == null ? ViewGroup.LayoutParams.WRAP_CONTENT : layoutParams.height);
            view.setVisibility(View.VISIBLE);
            this.contentAdView = view;
            return this.contentAdView;

        } else {
            return super.createAdView(containerView, context, adView);
        }
    }

    @Override
    public void release() {
        // For a video ad whose wrapper was built, the media view is unbound and the ad set on the
        // wrapper again before the ad is destroyed.
        super.release();
        if (appInstallAd != null) {
            if (appInstallAd.getVideoController().hasVideoContent() && appInstallAdView != null) {
                appInstallAdView.setMediaView(null);
                appInstallAdView.setNativeAd(appInstallAd);
            }
            appInstallAd.destroy();
            appInstallAd = null;
        }

        if (contentAd != null) {
            if (contentAd.getVideoController().hasVideoContent() && contentAdView != null) {
                contentAdView.setMediaView(null);
                contentAdView.setNativeAd(contentAd);
            }
            contentAd.destroy();
            contentAd = null;
        }
        // Wrappers are dropped in every case; with both ad fields now null, every getter returns
        // "" and a second release only repeats super.release.
        appInstallAdView = null;
        contentAdView = null;

        if (registeredViews != null) {
            registeredViews.clear();
        }
        registeredViews = null;
        mediaView = null;
    }

    @Override
    public void performAction(int actionMask, boolean hideLink, ActionCallback callback) {
        // Clear the flags this adapter does not handle
        super.performAction(actionMask & ~excludedActions, hideLink, callback);
    }

    @Override
    protected void createPrimaryView(Context context, AcbNativeAdPrimaryView acbNativeAdPrimaryView) {
        // A new MediaView on each call replaces the previous one; createAdView binds whichever is
        // current at that moment.
        mediaView = new MediaView(context);
        // The view was created on the line above, so the parent check only matters if that
        // constructor attaches it somewhere; it keeps setContent from meeting an
        // already-parented view.
        ViewParent parent = mediaView.getParent();
        if (parent != null && parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(mediaView);
        }
        acbNativeAdPrimaryView.setContent(mediaView);
    }

    @Override
    protected void registerViews(View container, List<View> clickableViews) {
        // Copies the list into a set, so duplicates collapse and later changes to the caller's
        // list have no effect on binding.
        registeredViews = new HashSet<>(clickableViews);
    }

    @Override
    public boolean isContainerIncomplete(AcbNativeAdContainerView view) {
        View titleContainer = view.getAdTitleView();
        View bodyContainer = view.getAdBodyView();
        View actionContainer = view.getAdActionView();
        AcbNativeAdIconView iconContainer = view.getAdIconView();
        View cornerContainer = view.getAdCornerView();
        ViewGroup choiceContainer = view.getAdChoiceView();

        // Corner and choice containers are required whenever an ad is live; other slots are
        // required only when the ad has that asset: title and body for content ads, and title,
        // icon and call to action for app install ads. E.g. a content ad with a null body and no
        // body view is still complete if title, corner and choice views exist.
        if (adType == AdType.CONTENT && contentAd != null) {
            return cornerContainer == null || choiceContainer == null || (titleContainer == null && contentAd.getHeadline() != null)
                    || (bodyContainer == null && contentAd.getBody() != null);
        } else if (adType == AdType.APP && appInstallAd != null) {
            return cornerContainer == null || choiceContainer == null || (titleContainer == null && appInstallAd.getHeadline() != null) || (iconContainer == null && appInstallAd.getIcon() != null) || (actionContainer == null && appInstallAd.getCallToAction() != null);
        }
        // No live ad: the container is never reported incomplete.
        return false;
    }

    @Override
    public String getBody() {
        CharSequence text = null;
        if (adType == AdType.APP && appInstallAd != null) {
            text = appInstallAd.getBody();
        } else if (adType == AdType.CONTENT && contentAd != null) {
            text = contentAd.getBody();
        }
        return text == null ? "" : String.valueOf(text);
    }

    @Override
    public String getTitle() {
        // If the first read is empty, the headline is read once more and the outcome of that
        // second read is logged as success or failure before it is returned.
        String result = getTitleText();
        if (!TextUtils.isEmpty(result)) {
            return result;
        }
        result = getTitleText();
        Analytics.logEvent("AcbAd_getAdmobTitleAgain", TextUtils.isEmpty(result) ? new String[]{"result", "failure"} : new String[]{"result", "success"});
        return result;
    }

    /**
     * Always "" for this adapter.
     */
    public String getStore() {
        return "";
    }

    @Override
    public String getIconUrl() {
        // App install ads supply an icon; content ads supply a logo in its place.
        NativeAd.Image icon = null;
        if (adType == AdType.APP && appInstallAd != null) {
            icon = appInstallAd.getIcon();
        } else if (adType == AdType.CONTENT && contentAd != null) {
            icon = contentAd.getLogo();
        }

        if (icon == null) {
            return "";
        }

        // An Error thrown while reading the URI is caught and the method falls through to "".
        try {
            Uri uri = icon.getUri();
            if (uri != null) {
                return uri.toString();
            }
        } catch (Error e) {
        }
        return "";
    }

    @Override
    public String getImageUrl() {
        List<NativeAd.Image> images = null;
        if (adType == AdType.APP && appInstallAd != null) {
            images = appInstallAd.getImages();
        } else if (adType == AdType.CONTENT && contentAd != null) {
            images = contentAd.getImages();
        }

        if (images == null || images.isEmpty()) {
            return "";
        }

        // Returns the first image that is non-null and has a non-null URI; e.g. [null, image
        // without URI, imageA] yields imageA's URI, and if none qualifies the result is "".
        for (NativeAd.Image image : images) {
            if (image == null) {
                continue;
            }
            Uri uri = image.getUri();
            if (uri == null) {
                continue;
            }
            return uri.toString();
        }

        return "";
    }

    @Override
    public String getCallToAction() {
        // Null call-to-action text becomes "", as with the other text getters.
        CharSequence text = null;
        if (adType == AdType.APP && appInstallAd != null) {
            text = appInstallAd.getCallToAction();
        } else if (adType == AdType.CONTENT && contentAd != null) {
            text = contentAd.getCallToAction();
        }
        return text == null ? "" : String.valueOf(text);
    }

    @Override
    public String getAdvertiserName() {
        // Always "" for this adapter.
        return "";
    }

    public void onDestroy() {

    }

    /**
     * Only unregisters views; the ad itself stays alive until release.
     */
    public void recycle() {
        unregisterViews();
    }
}
