/*
 * Wraps a caller-supplied content view in a FrameLayout and binds one native ad to it. Callers set
 * the content view and the asset views (title, icon, image and so on) through the setters, may
 * call disableCorner, and then call fillAd. fillAd unregisters any ad it filled earlier and picks
 * which asset views become clickable, from the vendor config or from the ad's asset keys. It then
 * may add a corner badge, registers the views with the ad and inserts the view the ad builds
 * around the content. The container holds at most one ad at a time in nativeAd, and fillAd
 * rebuilds the clickable list on every call.
 */
package net.vallara.ads.base.ContainerView;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.ads.R;
import net.vallara.ads.base.AdCornerConfig;
import net.vallara.ads.base.NativeAd2;
import net.vallara.ads.base.analytics.AdsEventReporter;
import net.vallara.ads.base.analytics.FirebasePerfTracer;
import net.vallara.ads.common.util.AcbLog;
import net.vallara.ads.common.util.MapUtils;

public class AcbNativeAdContainerView extends FrameLayout {

    protected NativeAd2 nativeAd;
    protected List<View> clickableViews;

    protected ViewGroup choiceView;

    protected ImageView cornerView;

    protected View contentView;
    protected AcbNativeAdIconView iconView;
    protected AcbNativeAdPrimaryView primaryView;
    protected ViewGroup arrowView;
    protected View titleView;
    protected View bodyView;
    protected View subTitleView;
    protected View actionView;

    /**
     * Cleared only by disableCorner; while false, fillAd never adds the corner badge, whatever the
     * vendor config says.
     */
    private boolean showCorner = true;
    /**
     * Never changed here, so in debug logging mode fillAd always rejects an ad that has already
     * been released.
     */
    private boolean checkReleased = true;

    public AcbNativeAdContainerView(Context context) {
        super(context);
    }

    /**
     * Creates the badge image once and reuses it on later fills, pinning it to the top-left. It
     * must run after removeAllViews, because adding the reused badge while it is still attached to
     * this container would throw IllegalStateException.
     */
    private void addCornerView() {
        if (cornerView == null) {
            cornerView = new ImageView(getContext());
            cornerView.setImageResource(R.drawable.lib_adcorner_lefttop);
        }
        addView(cornerView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The params are read after addView, so they are the FrameLayout.LayoutParams the
        // container generated, which is what makes this cast valid.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) cornerView.getLayoutParams();
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        cornerView.setLayoutParams(lp);
    }

    /**
     * call this method before fill Ad.
     * Will hide corner view, default will show ad corner
     */
    public void disableCorner() {
        showCorner = false;
    }

    /**
     * A view that already has a parent is refused with a warning, and the previous content is
     * kept. Null is accepted; the next fillAd then renders nothing.
     */
    public void setContent(View contentView) {
        if (contentView != null && contentView.getParent() != null) {
            AcbLog.warn("one Container can just one content, and content view shouldn't with parent");
            return;
        }
        this.contentView = contentView;
    }

    public void fillAd(final NativeAd2 nativeAd) {
        fillAd(nativeAd, false);
    }

    public void fillAd(final NativeAd2 nativeAd, boolean useNativeAdMethod) {
        // The trace is ended in the finally block, so it closes on the early return and when an
        // exception is thrown.
        String key = FirebasePerfTracer.startTrace("fillNativeAd");
        try {
            // Fails fast in debug mode and attaches the stack captured at release as the cause, so
            // that reuse of a released ad shows where it was released.
            if (AcbLog.isDebugging() && nativeAd.isReleased() && checkReleased) {
                throw new AssertionError(nativeAd.getVendorInfo().getName() + " has released", nativeAd.getReleaseTrace());
            }

            // Without content no ad is rendered. The failure event is reported only when
            // useNativeAdMethod is false, and it carries the placement, the vendor and the
            // placement ids.
            if (this.contentView == null) {
                AcbLog.warn("fill ad need content view");
                if (!useNativeAdMethod) {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("placement_name", nativeAd.getVendorConfig().getPlacementName());
                    params.put("vendor", nativeAd.getVendorConfig().getVendor().getName());
                    AdsEventReporter.putIds(params, nativeAd.getVendorConfig().getPlacementIds());
                    params.put("reason", "appContentView is empty");
                    AdsEventReporter.reportRepeatedly("ad_show_failed", params, 1);
                }
                return;
            }

            // Detaches the content from any current parent so that it can be placed again inside
            // the view the ad builds below.
            if (this.contentView.getParent() != null && this.contentView.getParent() instanceof ViewGroup) {
                ((ViewGroup) this.contentView.getParent()).removeView(this.contentView);
            }

            // On a refill, the old ad is unregistered and every click listener in the content tree
            // is stripped, so handlers set for the previous ad cannot fire for the new one.
            if (this.nativeAd != null) {
                this.nativeAd.unregisterViews();
                clearClickListeners(this.contentView);
            }

            this.nativeAd = nativeAd;

            List<String> finalAdClickableViews = null;

            // Builds the list of clickable asset names. If the vendor config has a non-empty
            // clickableViews map, it is used: "all" defaults to false, and each single key
            // defaults to true. For example, {title:false} gives image, icon, body, subtitle and
            // callToAction. "content" is included only when all is true. If the map is missing or
            // empty, the ad's own asset keys are used instead.
            final Map adClickableViews = MapUtils.getMap(
                    this.nativeAd.getVendorConfig().getConfigMap(), "clickableViews");
            if (adClickableViews != null && adClickableViews.size() > 0) {

                finalAdClickableViews = new ArrayList<>();

                boolean adClickableAll = MapUtils.getBoolean(this.nativeAd.getVendorConfig().getConfigMap(), false, "clickableViews", "all");
                if (!adClickableAll) {
                    if (MapUtils.getBoolean(this.nativeAd.getVendorConfig().getConfigMap(), true, "clickableViews", "image")) {
                        finalAdClickableViews.add("image");
                    }

                    if (MapUtils.getBoolean(this.nativeAd.getVendorConfig().getConfigMap(), true, "clickableViews", "icon")) {
                        finalAdClickableViews.add("icon");
                    }

                    if (MapUtils.getBoolean(this.nativeAd.getVendorConfig().getConfigMap(), true, "clickableViews", "title")) {
                        finalAdClickableViews.add("title");
                    }

                    if (MapUtils.getBoolean(this.nativeAd.getVendorConfig().getConfigMap(), true, "clickableViews", "body")) {
                        finalAdClickableViews.add("body");
                    }

                    if (MapUtils.getBoolean(this.nativeAd.getVendorConfig().getConfigMap(), true, "clickableViews", "subtitle")) {
                        finalAdClickableViews.add("subtitle");
                    }

                    if (MapUtils.getBoolean(this.nativeAd.getVendorConfig().getConfigMap(), true, "clickableViews", "callToAction")) {
                        finalAdClickableViews.add("callToAction");
                    }

                } else {
                    finalAdClickableViews.add("image");
                    finalAdClickableViews.add("icon");
                    finalAdClickableViews.add("title");
                    finalAdClickableViews.add("body");
                    finalAdClickableViews.add("subtitle");
                    finalAdClickableViews.add("callToAction");
                    finalAdClickableViews.add("content");
                }

            } else {
                finalAdClickableViews = this.nativeAd.getAssetKeys();
            }

            // Maps the names to the views, keeping the list's order. Unknown names, and names
            // whose view was never set, are skipped, so the result may be empty.
            this.clickableViews = new ArrayList<View>();

            for (String clickableView : finalAdClickableViews) {

                if ("content".equals(clickableView) && this.contentView != null) {
                    this.clickableViews.add(this.contentView);
                } else if ("image".equals(clickableView) && this.primaryView != null) {
                    this.clickableViews.add(this.primaryView);
                } else if ("title".equals(clickableView) && this.titleView != null) {
                    this.clickableViews.add(this.titleView);
                } else if ("subtitle".equals(clickableView) && this.subTitleView != null) {
                    this.clickableViews.add(this.subTitleView);
                } else if ("body".equals(clickableView) && this.bodyView != null) {
                    this.clickableViews.add(this.bodyView);
                } else if ("icon".equals(clickableView) && this.iconView != null) {
                    this.clickableViews.add(this.iconView);
                } else if ("callToAction".equals(clickableView) && this.actionView != null) {
                    this.clickableViews.add(this.actionView);
                }
            }

            // Clears the old inner view and the old badge before rebuilding.
            this.removeAllViews();

            // If a corner config exists and its mode is not POLICY, the badge is shown only for
            // ALLSHOW. If there is no config, or the mode is POLICY, the ad's isCornerAllowed
            // decides.
            if (showCorner) {
                if (this.nativeAd.getVendorConfig().getCornerConfig() != null
                        && this.nativeAd.getVendorConfig().getCornerConfig().getShowMode() != AdCornerConfig.ShowMode.POLICY) {
                    if (this.nativeAd.getVendorConfig().getCornerConfig().getShowMode() == AdCornerConfig.ShowMode.ALLSHOW) {
                        this.addCornerView();
                    }
                } else if (this.nativeAd.isCornerAllowed()) {
                    this.addCornerView();
                }
            }

            // Views are registered with the ad before it builds the inner view from the content.
            this.nativeAd.registerViews(this, this.clickableViews, useNativeAdMethod);

            // The inner view takes the content's own width and height, and falls back to
            // wrap_content when the content has no layout params.
            ViewGroup.LayoutParams params = this.contentView.getLayoutParams();
            int width = LayoutParams.WRAP_CONTENT;
            int height = LayoutParams.WRAP_CONTENT;
            if (params != null) {
                width = params.width;
                height = params.height;
            }

            View innerView = this.nativeAd.createAdView(this, getContext(), this.contentView);
            this.addView(innerView, width, height);

            // The badge was added before the inner view, so it is raised to draw on top of it.
            if (this.cornerView != null) {
                this.cornerView.bringToFront();
            }
        } finally {
            FirebasePerfTracer.endTrace(key);
        }
    }

    /**
     * Recurses depth-first over the whole tree. It removes the listener and clickability from
     * every view and returns at once on null.
     */
    public void clearClickListeners(View parent) {
        if (parent == null) {
            return;
        }
        parent.setOnClickListener(null);
        parent.setClickable(false);

        if (parent instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) parent).getChildCount(); i++) {
                clearClickListeners(((ViewGroup) parent).getChildAt(i));
            }
        }
    }

    public View getAdActionView() {
        return actionView;
    }

    public ViewGroup getAdArrowView() {
        return arrowView;
    }

    public View getAdBodyView() {
        return bodyView;
    }

    public ViewGroup getAdChoiceView() {
        return choiceView;
    }

    public View getAdCornerView() {
        return cornerView;
    }

    public AcbNativeAdIconView getAdIconView() {
        return iconView;
    }

    public AcbNativeAdPrimaryView getAdPrimaryView() {
        return primaryView;
    }

    public View getAdSubTitleView() {
        return subTitleView;
    }

    public View getAdTitleView() {
        return titleView;
    }

    public View getContentView() {
        return contentView;
    }

    /**
     * The asset setters only store references. They take effect at the next fillAd, which decides
     * clickability from them and registers them with the ad.
     */
    public void setAdActionView(View actionView) {
        this.actionView = actionView;
    }

    public void setAdArrowView(ViewGroup arrowView) {
        this.arrowView = arrowView;
    }

    public void setAdBodyView(TextView bodyView) {
        this.bodyView = bodyView;
    }

    public void setAdChoiceView(ViewGroup choiceView) {
        this.choiceView = choiceView;
    }

    public void setAdIconView(AcbNativeAdIconView iconView) {
        this.iconView = iconView;
    }

    public void setAdPrimaryView(AcbNativeAdPrimaryView primaryView) {
        this.primaryView = primaryView;
    }

    public void setAdSubTitleView(TextView subTitleView) {
        this.subTitleView = subTitleView;
    }

    public void setAdTitleView(TextView titleView) {
        this.titleView = titleView;
    }
}
