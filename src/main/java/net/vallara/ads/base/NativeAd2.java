package net.vallara.ads.base;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.base.ContainerView.AcbNativeAdIconView;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;

/**
 * A native ad: its texts and the vendor's icon and media views fill an AcbNativeAdContainerView,
 * then the vendor tracks impressions and clicks on the registered views.
 */
public abstract class NativeAd2 extends AcbAd {

    public interface AdListener {
        void onAdEvent(AcbAd ad);
    }

    public interface ActionCallback {
        void onDelivered(NativeAd2 ad);
    }

    public interface ClickTarget extends ActionCallback {
    }

    public interface CloseListener {
        void onAdClosed(AcbAd ad);
    }

    public interface FullAdCallback {
        void onAdDestroyed(NativeAd2 ad);
    }

    /**
     * The asset loads (bits of performAction's mask) this vendor does not support.
     */
    protected int excludedActions;
    private AdListener adListener;
    private Throwable releaseTrace;
    private CloseListener closeListener;
    private FullAdCallback fullAdCallback;

    protected NativeAd2(AdPlacement placement) {
        super(placement);
    }

    public AdPlacement.Vendor getVendorInfo() {
        return getVendorConfig().getVendor();
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void setCloseListener(CloseListener listener) {
        closeListener = listener;
    }

    public FullAdCallback getFullAdCallback() {
        return fullAdCallback;
    }

    /**
     * Shows this ad on its own screen, FullAdActivity; the callback hears when that screen goes.
     */
    public void showFullScreen(Context context, FullAdCallback callback) {
        fullAdCallback = callback;
        // pendingAd is a single static slot: a later call overwrites it, so only the latest ad
        // waits there.
        FullAdActivity.pendingAd = this;
        // NEW_TASK lets a context that is not an activity, such as the application, start the
        // screen.
        context.startActivity(new Intent(context, FullAdActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Fills the container's views with this ad and registers the clickable ones.
     */
    public void registerViews(AcbNativeAdContainerView container, List<View> clickableViews, boolean useNativeAdMethod) {
        Context context = container.getContext();
        // The icon and primary views are optional in a container; only those present are filled.
        if (container.getAdIconView() != null) {
            createIconView(context, container.getAdIconView());
        }
        if (container.getAdPrimaryView() != null) {
            createPrimaryView(context, container.getAdPrimaryView());
        }
        // A null text leaves the view's existing text; null views and non-text views are skipped.
        setText(container.getAdTitleView(), getTitle());
        setText(container.getAdSubTitleView(), getSubtitle());
        setText(container.getAdBodyView(), getBody());
        setText(container.getAdActionView(), getCallToAction());
        attachAdChoices(container);
        // Clickable views are registered last, after every view holds its content.
        registerViews(container, clickableViews);
    }

    private static void setText(View view, String text) {
        if (view instanceof TextView && text != null) {
            ((TextView) view).setText(text);
        }
    }

    protected void registerViews(View view, List<View> clickableViews) {
    }

    /**
     * By default the content view itself is the ad view; a subclass may wrap it.
     */
    public View createAdView(AcbNativeAdContainerView container, Context context, View contentView) {
        return contentView;
    }

    public void unregisterViews() {
        unregister();
    }

    public void unregister() {
        unregisterView();
    }

    /**
     * End of the chain unregisterViews, unregister, unregisterView; a subclass may override any
     * step.
     */
    public void unregisterView() {
    }

    @Override
    public void release() {
        if (!isReleased()) {
            // Keeps the stack of the releasing call, so getReleaseTrace can show where the ad was
            // released.
            releaseTrace = new Throwable("released here");
            // Views are unregistered before the base release and before the listener is cleared.
            unregisterViews();
            super.release();
            adListener = null;
        }
    }

    public Throwable getReleaseTrace() {
        return releaseTrace;
    }

    protected void createIconView(Context context, AcbNativeAdIconView iconView) {
    }

    protected void createPrimaryView(Context context, AcbNativeAdPrimaryView primaryView) {
    }

    protected void attachAdChoices(AcbNativeAdContainerView container) {
        fillAdChoices(container);
    }

    protected void fillAdChoices(AcbNativeAdContainerView container) {
    }

    public boolean isContainerIncomplete(AcbNativeAdContainerView container) {
        return false;
    }

    public boolean isCornerAllowed() {
        // Asks with a null container, so an override of shouldAddCorner must accept null.
        return shouldAddCorner(null);
    }

    protected boolean shouldAddCorner(AcbNativeAdContainerView container) {
        return true;
    }

    public boolean isNativeAd() {
        return false;
    }

    public boolean isIconRequired() {
        return false;
    }

    /**
     * Loads the assets the mask asks for, then calls back.
     */
    public void performAction(int actionMask, boolean hideLink, ActionCallback callback) {
        // With nothing loaded here, the callback hears at once, on the caller's thread; a null
        // callback is allowed.
        if (callback != null) {
            callback.onDelivered(this);
        }
    }

    public void onAction(int actionMask, boolean hideLink, ClickTarget target) {
        // A ClickTarget is an ActionCallback, so it goes straight to performAction.
        performAction(actionMask, hideLink, target);
    }

    public List<String> getAssetKeys() {
        return getRequiredAssets();
    }

    public List<String> getRequiredAssets() {
        // A new mutable list on every call, so a caller may change it freely.
        return new ArrayList<>(Arrays.asList("image", "icon", "title", "body", "subtitle", "callToAction"));
    }

    /**
     * Each public getter falls back to a vendor-style getter; a subclass may override either one.
     */
    public String getTitle() {
        return getAdvertiserName();
    }

    public String getAdvertiserName() {
        return null;
    }

    public String getBody() {
        return getBodyText();
    }

    public String getBodyText() {
        return null;
    }

    public String getSubtitle() {
        return getSocialContext();
    }

    public String getSocialContext() {
        return null;
    }

    public String getCallToAction() {
        return null;
    }

    public String getIconUrl() {
        return null;
    }

    public String getImageUrl() {
        return getPrimaryImageUrl();
    }

    public String getPrimaryImageUrl() {
        return null;
    }

    public String getLinkUrl() {
        return null;
    }

    public String getExtraUrl() {
        return null;
    }

    protected void notifyImpression() {
    }

    public void recordImpression() {
        notifyImpression();
    }

    public void notifyClicked() {
        // The click is reported even with no listener; the listener hears it as a general ad
        // event.
        reportEvent("ad_click");
        if (adListener != null) {
            adListener.onAdEvent(this);
        }
    }
}
