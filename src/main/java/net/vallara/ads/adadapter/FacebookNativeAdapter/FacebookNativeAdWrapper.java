/*
 * Wraps a loaded Facebook NativeAd so the shared native-ad base class can render and track it. The
 * constructor takes over the NativeAd, normalizes the view option and replaces the SDK listener,
 * so that impressions and clicks reach the base class's notifyImpression and notifyClicked.
 * createIconView and createPrimaryView build the SDK's AdIconView and MediaView and keep them in
 * fields. registerViews later passes those fields to registerViewForInteraction, so both views
 * must be created before it runs. Text getters read straight from the NativeAd, release destroys
 * it, and unregister detaches the registered views.
 */
package net.vallara.ads.adadapter.FacebookNativeAdapter;

import android.content.Context;
import android.text.TextUtils;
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
import java.util.Locale;

import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.base.ContainerView.AcbNativeAdIconView;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;
import net.vallara.ads.base.NativeAd2;
import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.common.timer.CountdownTimer;
import net.vallara.ads.common.util.AcbLog;

public class FacebookNativeAdWrapper extends NativeAd2 {

	/**
	 * The SDK ad handed over by the adapter once it has loaded; from then on this wrapper destroys
	 * it in release.
	 */
	private NativeAd nativeAd;
	private MediaView mediaView;
	/**
	 * Only read and cleared in unregister; nothing in this class assigns it.
	 */
	private CountdownTimer tracker;
	private AdIconView iconView;
	/**
	 * Stored and logged but not otherwise read in this class.
	 */
	private String viewOption;

	FacebookNativeAdWrapper(AdPlacement adPlacement, NativeAd nativeAd, String viewOption) {
		super(adPlacement);
		this.nativeAd = nativeAd;
		// Upper-cased with a fixed English locale so the result does not vary with the device
		// locale; for example "mediaview" becomes "MEDIAVIEW".
		this.viewOption = viewOption.toUpperCase(Locale.ENGLISH);
		// An empty option falls back to "MEDIAVIEW".
		if(TextUtils.isEmpty(this.viewOption)) {
			this.viewOption = "MEDIAVIEW";
		}
		AcbLog.verbose(this.viewOption);
		// Replaces the listener the adapter used while loading. From here on only impression and
		// click events are acted on; errors, loads and media downloads are ignored.
		this.nativeAd.setAdListener(new NativeAdListener() {

			@Override
			public void onError(Ad ad, AdError error) {
			}

			@Override
			public void onMediaDownloaded(Ad ad) {

			}

			@Override
			public void onLoggingImpression(Ad ad) {
				AcbLog.debug("AcbFBNativeAd", "onLoggingImpression");
                    notifyImpression();
			}

			@Override
			public void onAdClicked(Ad ad) {
                notifyClicked();
			}

			@Override
			public void onAdLoaded(Ad ad) {
			}
		});
	}

	@Override
	public boolean isNativeAd() {
		return true;
	}

	@Override
	public List<String> getAssetKeys() {
		// Builds a new list on every call with six keys in a fixed order, so a caller may change
		// it without affecting later calls.
		List<String> assetsKeys = new ArrayList<String>();
		assetsKeys.add("image");
		assetsKeys.add("icon");
		assetsKeys.add("title");
		assetsKeys.add("body");
		assetsKeys.add("subtitle");
		assetsKeys.add("callToAction");
		return assetsKeys;
	}

	@Override
	public void release() {
		// The base release runs first, then the SDK ad is destroyed and its listener cleared, so
		// no later SDK callback reaches this wrapper.
		super.release();
		if (nativeAd != null) {
			nativeAd.destroy();
			nativeAd.setAdListener(null);
		}
	}

	@Override
	public void performAction(int actionMask, boolean hideLink, ActionCallback callback) {
		// Removes the excludedActions bits from the requested mask before delegating; for example
		// mask 0b111 with excluded 0b010 passes 0b101.
		super.performAction(actionMask & ~excludedActions, hideLink, callback);
	}

	@Override
	protected void createIconView(Context context, AcbNativeAdIconView container) {
		// Kept in a field so registerViews can hand this exact view to the SDK.
		iconView = new AdIconView(context);
		container.setContent(iconView);
	}

	@Override
	protected void createPrimaryView(Context context, AcbNativeAdPrimaryView container) {
		mediaView = new MediaView(context);
		container.setContent(mediaView);
	}

	@Override
	protected void registerViews(View inView, List<View> clickableViews) {
		// With a non-empty list, those views are passed as the clickable views; a null or empty
		// list uses the three-argument overload instead.
		if (clickableViews != null && clickableViews.size() > 0) {
			nativeAd.registerViewForInteraction(inView, mediaView, iconView, clickableViews);
		} else {
			nativeAd.registerViewForInteraction(inView, mediaView, iconView);
		}
	}

	@Override
	public boolean isContainerIncomplete(AcbNativeAdContainerView container) {


		View actionView = container.getAdActionView();
		AcbNativeAdIconView iconView = container.getAdIconView();
		AcbNativeAdPrimaryView primaryView = container.getAdPrimaryView();
		ViewGroup adChoicesView = container.getAdChoiceView();
		View cornerView= container.getAdCornerView();
		View titleView = container.getAdTitleView();
		// The container is incomplete if it lacks a corner view, title view, AdChoices container
		// or action view, or if it lacks both the icon and primary view. One of icon or primary is
		// enough: a null icon with a present primary view passes that check.
		return cornerView== null || titleView== null || ((iconView== null) &&(primaryView== null)) ||
				adChoicesView == null ||
				actionView == null;
	}


	@Override
	protected void attachAdChoices(AcbNativeAdContainerView mView) {
		super.attachAdChoices(mView);
		ViewGroup mAdChoicesContainer = mView.getAdChoiceView();
		// Without an AdChoices container there is nowhere to place the SDK's view, so nothing is
		// attached.
		if(mAdChoicesContainer == null) {
			return;
		}
		// Cleared first so repeated calls do not stack several AdChoices views in the same
		// container.
		mAdChoicesContainer.removeAllViews();
		mAdChoicesContainer.setVisibility(View.VISIBLE);
		AdChoicesView adChoicesView = new AdChoicesView(mView.getContext(), nativeAd, true);
		mAdChoicesContainer.addView(adChoicesView);
	}

	@Override
	public boolean isInvalid() {
		AcbLog.debug("AcbFBNativeAd", "ad is invalidated " + nativeAd.isAdInvalidated());
		// With no SDK ad only the base class decides; otherwise the ad is invalid if either the
		// SDK reports invalidation or the base check fails.
		return nativeAd != null ? nativeAd.isAdInvalidated() || super.isInvalid() : super.isInvalid();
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
	public String getLinkUrl() {
		// Returns a fixed string; no link is read from the SDK ad.
		return"AcbFBNativeAd fake url";
	}

	@Override
	public String getExtraUrl() {
		return null;
	}

	@Override
	public String getCallToAction() {
		return nativeAd.getAdCallToAction();
	}

	@Override
	public String getSubtitle() {
		// Always empty; the subtitle is not read from the SDK ad.
		return "";
	}

	@Override
	public void unregister() {
		// The tracker is cancelled and dropped before the SDK detaches the registered views.
		if (tracker != null) {
			tracker.cancel();
			tracker = null;
		}
		nativeAd.unregisterView();
	}
}
