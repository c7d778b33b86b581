/*
 * Adapts a MoPub NativeAd whose base ad is a StaticNativeAd to the NativeAd2 interface. The
 * constructor pulls out the static ad, which backs the title, body, icon, image and call-to-action
 * getters. It also forwards MoPub impression and click events to notifyImpression and
 * notifyClicked. attachAdChoices prepares the static ad on the container's content view, keeps
 * that view for unregisterViews, and puts a privacy icon into the choice slot.
 * isContainerIncomplete decides whether a container has the views this ad needs.
 */
package net.vallara.ads.adadapter.MopubNativeAdapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mopub.common.UrlAction;
import com.mopub.common.UrlHandler;
import com.mopub.common.util.Drawables;
import com.mopub.nativeads.BaseNativeAd;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeImageHelper;
import com.mopub.nativeads.StaticNativeAd;

import java.util.List;

import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.base.ContainerView.AcbNativeAdIconView;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;
import net.vallara.ads.base.NativeAd2;
import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.common.util.AcbLog;

public class MopubNativeAd extends NativeAd2 {

    private Context context;
    private NativeAd nativeAd;
    private StaticNativeAd staticNativeAd;
    private View contentView;

    public MopubNativeAd(AdPlacement adPlacement, Context context, NativeAd nativeAd) {
        super(adPlacement);
        this.context = context;
        this.nativeAd = nativeAd;

        // staticNativeAd stays null unless the wrapped ad's base is a StaticNativeAd; the getters
        // below check for that and then return null.
        StaticNativeAd staticAd = null;
        if (nativeAd != null) {
            BaseNativeAd baseAd = nativeAd.getBaseNativeAd();
            if (baseAd instanceof StaticNativeAd) {
                staticAd = (StaticNativeAd) baseAd;
            }
        }
        this.staticNativeAd = staticAd;

        // Impressions and clicks reach this ad only through this listener, because registerViews
        // below does nothing.
        this.nativeAd.setMoPubNativeEventListener(new NativeAd.MoPubNativeEventListener() {
            public void onImpression(View view) {
                MopubNativeAd.this.notifyImpression();
            }

            public void onClick(View view) {
                AcbLog.info("AcbMopubNativeAd", "onAdClick");
                MopubNativeAd.this.notifyClicked();
            }
        });
    }

    public boolean isAdAvailable() {
        return true;
    }

    @Override
    public void release() {
        super.release();
        this.nativeAd.destroy();
        this.staticNativeAd.destroy();
    }

    @Override
    protected void registerViews(View containerView, List<View> clickableViews)
    {
    }

    @Override
    protected void attachAdChoices(AcbNativeAdContainerView adContainerView) {
        super.attachAdChoices(adContainerView);

        // If the ad was already released, this returns after the base class has run, so nothing is
        // prepared on a destroyed ad.
        if (isReleased()) {
            return;
        }

        // prepare binds MoPub's tracking to the content view; the same view is kept so that
        // unregisterViews can clear it later.
        this.staticNativeAd.prepare(adContainerView.getContentView());
        this.contentView = adContainerView.getContentView();

        if (adContainerView.getAdChoiceView() != null) {

            ImageView privacyIcon = new ImageView(adContainerView.getContext());
            String imageUrl = this.staticNativeAd.getPrivacyInformationIconImageUrl();
            String clickThroughUrl = this.staticNativeAd.getPrivacyInformationIconClickThroughUrl();
            // TextUtils.isEmpty treats both null and "" as missing, so either one falls back to
            // the built-in drawable.
            if (TextUtils.isEmpty(imageUrl)) {
                // Populate a default "i" privacy icon if there isn't one provided
                privacyIcon.setImageDrawable(Drawables.NATIVE_PRIVACY_INFORMATION_ICON.createDrawable(
                        adContainerView.getContext()));
            } else {
                NativeImageHelper.loadImageView(imageUrl, privacyIcon);
            }

            // Without a click-through URL the icon is still shown, but tapping it does nothing.
            if (clickThroughUrl != null) {
                privacyIcon.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        new UrlHandler.Builder().withSupportedUrlActions(UrlAction.IGNORE_ABOUT_SCHEME, UrlAction.OPEN_NATIVE_BROWSER,
                                UrlAction.OPEN_IN_APP_BROWSER, UrlAction.HANDLE_SHARE_TWEET,
                                UrlAction.FOLLOW_DEEP_LINK_WITH_FALLBACK, UrlAction.FOLLOW_DEEP_LINK).build()
                                .handleUrl(adContainerView.getContext(), clickThroughUrl);
                    }
                });
            }

            // 15 dp is converted to pixels with the display density, for example 30 px at density
            // 2.0, and the icon is added as a square of that size.
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, adContainerView.getContext().getResources().getDisplayMetrics());
            adContainerView.getAdChoiceView().setVisibility(View.VISIBLE);
            adContainerView.getAdChoiceView().addView(privacyIcon, size, size);
        }
    }

    @Override
    public boolean isContainerIncomplete(AcbNativeAdContainerView acbNativeAdContainerView) {
        boolean missingRequiredView;
        boolean missingMediaView;
        AcbNativeAdIconView iconView = acbNativeAdContainerView.getAdIconView();
        AcbNativeAdPrimaryView primaryView = acbNativeAdContainerView.getAdPrimaryView();
        ViewGroup choiceView = acbNativeAdContainerView.getAdChoiceView();
        View cornerView = acbNativeAdContainerView.getAdCornerView();
        View titleView = acbNativeAdContainerView.getAdTitleView();

        // For example, if the choice, corner and title views are present and only the icon view
        // exists, the result is false; if the title view alone is missing, the result is true.
        if (choiceView == null || cornerView == null || titleView == null) {
            missingRequiredView = true;
        } else {
            missingRequiredView = false;
        }

        if (iconView == null && primaryView == null) {
            missingMediaView = true;
        } else {
            missingMediaView = false;
        }

        return missingRequiredView || missingMediaView;
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    @Override
    public String getTitle() {
        return staticNativeAd == null ? null : staticNativeAd.getTitle();
    }

    @Override
    public String getBody() {
        return staticNativeAd == null ? null : staticNativeAd.getText();
    }

    @Override
    public String getIconUrl() {
        return staticNativeAd == null ? null : staticNativeAd.getIconImageUrl();
    }

    @Override
    public String getImageUrl() {
        return staticNativeAd == null ? null : staticNativeAd.getMainImageUrl();
    }

    @Override
    public String getCallToAction() {
        return staticNativeAd == null ? null : staticNativeAd.getCallToAction();
    }

    public String getSponsoredLabel() {
        return "";
    }

    @Override
    public void unregisterViews() {
        // contentView is set only in attachAdChoices and cleared here, so this does nothing before
        // the first attach and nothing on a repeated call.
        if (this.contentView != null) {
            this.staticNativeAd.clear(this.contentView);
            this.staticNativeAd.setNativeEventListener(null);
            this.contentView = null;
        }
    }
}
