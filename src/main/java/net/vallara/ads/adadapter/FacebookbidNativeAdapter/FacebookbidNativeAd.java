/*
 * Wraps one loaded Facebook native ad as a NativeAd2 so the shared container views can show it.
 * The constructor routes the ad's click and impression callbacks to the base class notifiers.
 * createIconView and createPrimaryView build the SDK icon and media views, which registerViews
 * later passes to the SDK together with the root view. Text getters read straight from the wrapped
 * ad, and release and unregisterViews pass cleanup back to it.
 */
package net.vallara.ads.adadapter.FacebookbidNativeAdapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.base.ContainerView.AcbNativeAdIconView;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;
import net.vallara.ads.base.NativeAd2;
import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.common.timer.CountdownTimer;
import net.vallara.ads.common.util.AcbLog;

public class FacebookbidNativeAd extends NativeAd2 {
	private String logTag = "AcbLog.AcbFacebookbidNativeAd";
	public static String adTag;

	private NativeAd nativeAd;

	private MediaView mediaView;
	private AdIconView iconView;
	private CountdownTimer timeoutTimer;


	FacebookbidNativeAd(AdPlacement placement, NativeAd nativeAd) {
		super(placement);
		this.nativeAd = nativeAd;
		// The adapter builds this object inside onAdLoaded, so this listener is set only after
		// loading has finished; only click and impression events are forwarded, and the others are
		// ignored.
		this.nativeAd.setAdListener(new NativeAdListener() {
			@Override
			public void onError(Ad ad, AdError error) {

			}

			@Override
			public void onAdLoaded(Ad ad) {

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

	@Override
	public boolean isNativeAd() {
		return true;
	}

	@Override
	public List<String> getAssetKeys() {
		// A new list is built on each call, holding the same six asset keys in a fixed order.
		List<String> assetNames = new ArrayList<String>();
		assetNames.add("image");
		assetNames.add("icon");
		assetNames.add("title");
		assetNames.add("body");
		assetNames.add("subtitle");
		assetNames.add("callToAction");
		return assetNames;
	}

	@Override
	public void release() {
		super.release();
		// Destroys the wrapped SDK ad. The adapter clears its own reference before handing the ad
		// over, so this object is the one that ends it.
		if (nativeAd != null) {
			nativeAd.destroy();
		}
	}

	@Override
	public void performAction(int actionMask, boolean hideLink, ActionCallback callback) {
		// Delivery is reported at once for any action mask, and hideLink is not read; a null
		// callback makes this a no-op.
		if (callback != null) {
			callback.onDelivered(this);
		}
	}

	@Override
	protected void createIconView(Context context, AcbNativeAdIconView adIconContainer) {
		iconView = new AdIconView(context);
		adIconContainer.setContent(iconView);
	}

	@Override
	protected void createPrimaryView(Context context, AcbNativeAdPrimaryView adPrimaryContainer) {
		mediaView = new MediaView(context);
		adPrimaryContainer.setContent(mediaView);
	}

	@Override
	protected void registerViews(final View nativeAdView, List<View> clickableViews) {
		// mediaView and iconView are set only by createPrimaryView and createIconView, so those
		// must run before this call. With a non-empty clickable list, only those views take
		// clicks; otherwise the SDK overload without a list is used.
		if (clickableViews != null && clickableViews.size() > 0) {
			nativeAd.registerViewForInteraction(nativeAdView, mediaView, iconView, clickableViews);
		} else {
			nativeAd.registerViewForInteraction(nativeAdView, mediaView, iconView);
		}
	}

	@Override
	public boolean isContainerIncomplete(AcbNativeAdContainerView adContainer) {
		return false;
	}

	@Override
	protected void attachAdChoices(AcbNativeAdContainerView acbNativeAdContainerView) {
		super.attachAdChoices(acbNativeAdContainerView);
		ViewGroup adChoiceContainer = acbNativeAdContainerView.getAdChoiceView();
		if (adChoiceContainer != null) {
			// Old children are cleared first so that repeated attaches leave a single
			// AdChoicesView, and the container is forced visible before the view bound to this ad
			// is added.
			adChoiceContainer.removeAllViews();
			adChoiceContainer.setVisibility(View.VISIBLE);
			adChoiceContainer.addView(new AdChoicesView(acbNativeAdContainerView.getContext(), nativeAd, true));
		}
	}

	@Override
	public boolean isInvalid() {
		AcbLog.debug(logTag, "ad is bidnative " + nativeAd.isAdInvalidated());
		if (nativeAd != null) {
			// The ad counts as invalid if the SDK marks it invalidated or if the base class rules
			// it out.
			return nativeAd.isAdInvalidated() || super.isInvalid();
		}
		return super.isInvalid();
	}

	@Override
	public String getBodyText() {
		return nativeAd.getAdBodyText();
	}

	@Override
	public String getAdvertiserName() {
		return nativeAd.getAdvertiserName();
	}

	@Override
	public String getSocialContext() {
		return nativeAd.getAdSocialContext();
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
		return nativeAd.getAdCallToAction();
	}

	@Override
	public String getLinkUrl() {
		return "";
	}

	@Override
	public void unregisterViews() {
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
		nativeAd.unregisterView();
	}
}
