/*
 * Wraps a native ad as a banner whose view is built once and then reused. The view comes from one
 * of three places: a theme layout that ThemeManager provides for the placement, the built-in
 * default layout, or a caller's ViewFactory. Each path gathers its views into a ViewHolder and
 * passes them to bindViews, which registers them with an AcbNativeAdContainerView and fills it
 * from the ad. Target sizes and the bitmap config must be set before the first build to take
 * effect. When the bound action view is a FlashBubbleTextView, startBubbleAnimation repeats its
 * flash through a Handler until onStop or doRelease clears that handler.
 */
package net.vallara.ads.expressad.nativead;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.vallara.ads.R;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AdPlacementConfig;
import net.vallara.ads.base.BaseBannerAd;
import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.base.ContainerView.AcbNativeAdIconView;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;
import net.vallara.ads.base.ContainerView.ViewFactory;
import net.vallara.ads.base.NativeAd2;
import net.vallara.ads.common.layout.ViewName;
import net.vallara.ads.common.util.AcbLog;
import net.vallara.ads.expressad.ExpressAdConfig;
import net.vallara.ads.expressad.UI.FlashBubbleTextView;
import net.vallara.ads.expressad.remoteui.ThemeManager;

public class NativeAdView extends BaseBannerAd {
    private final NativeAd2 nativeAd;
    /**
     * Result of the first successful build. Once it is set, getContainerView and
     * inflateContentView return it unchanged, so a later call with another assetsPath or
     * ViewFactory has no effect.
     */
    private AcbNativeAdContainerView containerView;
    /**
     * Target sizes in pixels. bindViews applies a width and height pair only when both are greater
     * than zero, so the default 0 leaves the views' own sizing in place.
     */
    private int iconHeight = 0;
    private int iconWidth = 0;
    private int primaryHeight = 0;
    private int primaryWidth = 0;
    /**
     * Null leaves the icon and primary views on their own bitmap config.
     */
    private Bitmap.Config bitmapConfig;
    /**
     * Created by startBubbleAnimation and set to null by onStop. The finish listener reposts only
     * while it is non-null, and that is how stopping ends the loop.
     */
    private Handler handler;
    private Runnable bubbleRunnable;
    /**
     * Set by bindViews only when the registered action view is a FlashBubbleTextView.
     * startBubbleAnimation does nothing while it is null.
     */
    private FlashBubbleTextView bubbleTextView;
    /**
     * Once true, startBubbleAnimation returns at once, and nothing here sets it back to false.
     */
    private boolean stopped;
    /**
     * Counts finished flashes against the configured maximum. It is only incremented when the
     * maximum is zero or more.
     */
    private int bubbleShowCount;

    public NativeAdView(NativeAd2 ad, ExpressAdConfig masterConfig) {
        // The base class always receives an AdPlacementConfig: either the ad's own vendor config
        // when it already is one, or one built from that config's map plus the master config's
        // placement name and settings. startBubbleAnimation relies on this when it casts the
        // config.
        super(ad.getVendorConfig() instanceof AdPlacementConfig ? (AdPlacementConfig) ad.getVendorConfig() :
                AdPlacementConfig.create(ad.getVendorConfig().getConfigMap(), masterConfig.getPlacementName(), masterConfig.getPlacementConfig()));
        nativeAd = ad;
        // Forwards every event of the wrapped ad, its clicks, to this banner's click listener.
        nativeAd.setAdListener(new NativeAd2.AdListener() {
            @Override
            public void onAdEvent(AcbAd acbAd) {
                notifyClicked();
            }
        });
    }

    /**
     * Tries the placement's theme layout first and falls back to the built-in layout. Both paths
     * read the ViewHolder back from the content view's tag, so a theme view that carries no holder
     * tag makes this return null instead of falling back.
     */
    private AcbNativeAdContainerView createContainerView(Context context, String assetsPath, NativeAd2 nativeAd) {
        AcbNativeAdContainerView outerContainerView = new AcbNativeAdContainerView(context);
        View contentView = null;
        String placementName = getVendorConfig().getPlacementName();
        // ThemeManager keys themes by placement name, so an empty name skips the theme lookup
        // altogether.
        if (!TextUtils.isEmpty(placementName)) {
            long startTime = System.currentTimeMillis();
            contentView = ThemeManager.getInstance().createThemeView(context, placementName, assetsPath, outerContainerView, ViewHolder.class);
            if (AcbLog.isDebugging()) {
                long duration = System.currentTimeMillis() - startTime;
                AcbLog.debug(getClass().getName(), "getNativeAdThemeView cost time : " + duration + "ms");
            }
        }
        if (contentView == null) {
            AcbLog.debug(getClass().getName(), "getNativeAdThemeView null, try default view");
            // The default layout fills only six holder fields. bodyView and extraTextView stay
            // null, so bindViews binds the subtitle view as either subtitle or body.
            contentView = LayoutInflater.from(context).inflate(R.layout.acb_expressad_native_layout, containerView, false);
            if (contentView != null) {
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.iconView = contentView.findViewById(R.id.ad_icon);
                viewHolder.titleView = contentView.findViewById(R.id.ad_title);
                viewHolder.subtitleView = contentView.findViewById(R.id.ad_subtitle);
                viewHolder.actionView = contentView.findViewById(R.id.ad_call_to_action);
                viewHolder.primaryView = contentView.findViewById(R.id.ad_cover_img);
                viewHolder.choiceView = contentView.findViewById(R.id.ad_conner);
                contentView.setTag(viewHolder);
            }
        }
        if (contentView == null) {
            return null;
        }
        ViewHolder viewHolder = (ViewHolder) contentView.getTag();
        if (viewHolder == null) {
            AcbLog.debug(getClass().getName(), "viewHolder == null");
            return null;
        }
        bindViews(outerContainerView, contentView, viewHolder, nativeAd);
        return outerContainerView;
    }

    /**
     * Wires the holder's views into the container and fills them from the ad. Icon and primary
     * size and bitmap config must already be set, so setTargetSizes and setBitmapConfig only
     * affect views built after they are called.
     */
    private void bindViews(final AcbNativeAdContainerView outerContainerView, View contentView, ViewHolder viewHolder, NativeAd2 nativeAd) {
        // link contentView to outerContainerView
        boolean shouldMatchParent = contentView.getLayoutParams() != null && contentView.getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT;
        // Width always matches the parent. Height matches the parent only when the content view
        // itself asks for MATCH_PARENT height; otherwise it wraps the content.
        outerContainerView.setLayoutParams(shouldMatchParent ? new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                : new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        outerContainerView.setContent(contentView);

        // title
        View titleView = viewHolder.titleView;
        if (titleView != null && titleView instanceof TextView) {
            outerContainerView.setAdTitleView((TextView) titleView);
        }

        // body or subtitle
        View subTitleView = null;
        // extraTextView is set only by inflateContentView. When present, it takes precedence over
        // separate body and subtitle views.
        View extraTextView = viewHolder.extraTextView;
        if (extraTextView != null && extraTextView instanceof TextView) {
            // A subtitle that is null, empty or only whitespace counts as missing. For example, "
            // " makes this view show the body text.
            if (TextUtils.isEmpty(nativeAd.getSubtitle()) || TextUtils.isEmpty(nativeAd.getSubtitle().trim())) {
                // 没有副标题，则用body填充
                outerContainerView.setAdBodyView((TextView) extraTextView);
            } else {
                // 有副标题，则用subtitle填充
                outerContainerView.setAdSubTitleView((TextView) extraTextView);
            }
        } else {
            // In this branch, when the subtitle is blank, the subtitle view is also passed to
            // setAdBodyView after the body view.
            View bodyView = viewHolder.bodyView;
            if (bodyView != null && bodyView instanceof TextView) {
                outerContainerView.setAdBodyView((TextView) bodyView);
            }
            subTitleView = viewHolder.subtitleView;
            if (subTitleView != null && subTitleView instanceof TextView) {
                if (TextUtils.isEmpty(nativeAd.getSubtitle()) || TextUtils.isEmpty(nativeAd.getSubtitle().trim())) {
                    // 没有副标题，则用body填充
                    outerContainerView.setAdBodyView((TextView) subTitleView);
                } else {
                    // 有副标题，则用subtitle填充
                    outerContainerView.setAdSubTitleView((TextView) subTitleView);
                }
            }
        }

        // action
        View actionView = viewHolder.actionView;
        if (actionView != null) {
            outerContainerView.setAdActionView(actionView);
        }

        // adchoice view
        View choiceView = viewHolder.choiceView;
        if (choiceView != null && choiceView instanceof ViewGroup) {
            outerContainerView.setAdChoiceView((ViewGroup) choiceView);
        }

        // icon
        View iconView = viewHolder.iconView;
        // With no icon URL, the icon view is hidden and not registered, whatever its type.
        if (TextUtils.isEmpty(nativeAd.getIconUrl())) {
            if (iconView != null) {
                iconView.setVisibility(View.GONE);
            }
        } else if (iconView != null && iconView instanceof AcbNativeAdIconView) {
            // Both dimensions must be positive. A size of 120 by 0 is ignored entirely.
            if (iconHeight > 0 && iconWidth > 0) {
                ((AcbNativeAdIconView) iconView).setTargetSizePX(iconWidth, iconHeight);
            }
            if (bitmapConfig != null) {
                ((AcbNativeAdIconView) iconView).setBitmapConfig(bitmapConfig);
            }
            outerContainerView.setAdIconView((AcbNativeAdIconView) iconView);
        }
        // primary image
        View primaryView = viewHolder.primaryView;
        if (primaryView != null && primaryView instanceof AcbNativeAdPrimaryView) {
            if (primaryWidth > 0 && primaryHeight > 0) {
                ((AcbNativeAdPrimaryView) primaryView).setTargetSizePX(primaryWidth, primaryHeight);
            }
            if (bitmapConfig != null) {
                ((AcbNativeAdPrimaryView) primaryView).setBitmapConfig(bitmapConfig);
            }
            // For one vendor name, matched ignoring case, the primary image is scaled with
            // FIT_CENTER.
            if (nativeAd.getVendorConfig().getVendorName().equalsIgnoreCase("facebooknative")) {
                ((AcbNativeAdPrimaryView) primaryView).setImageViewScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            outerContainerView.setAdPrimaryView((AcbNativeAdPrimaryView) primaryView);
        }
        // Read back from the container rather than from the holder, so only a view that was
        // actually registered as the action view can flash.
        if (outerContainerView.getAdActionView() != null) {
            if (outerContainerView.getAdActionView() instanceof FlashBubbleTextView) {
                bubbleTextView = (FlashBubbleTextView) outerContainerView.getAdActionView();
            }
        }
        // Runs last, after every view and its size and bitmap settings have been registered.
        outerContainerView.fillAd(nativeAd);
    }

    @Override
    public View createView(Context context) {
        // The empty asset path makes ThemeManager skip its bundled-asset fallback, so only a
        // downloaded theme or the default layout can be used.
        return getContainerView(context, "");
    }

    /**
     * Returns null when there is no ad or the build fails. A failure is not cached, so a later
     * call tries again.
     */
    public View getContainerView(Context context, String assetsPath) {
        if (containerView == null) {
            if (nativeAd == null) {
                AcbLog.debug(getClass().getName(), "nativeAd is null");
                return null;
            }
            containerView = createContainerView(context, assetsPath, nativeAd);
            if (containerView == null) {
                AcbLog.debug(getClass().getName(), "createContainerView return null");
                return null;
            }
        }
        return containerView;
    }

    /**
     * Builds from a caller-supplied layout and view ids, without themes. The text id goes into
     * extraTextView, so that one view shows either the subtitle or the body. Unlike
     * createContainerView, the content view needs no holder tag.
     */
    public View inflateContentView(Context context, ViewFactory viewFactory) {
        if (containerView == null) {
            if (nativeAd == null) {
                AcbLog.debug(getClass().getName(), "nativeAd is null");
                return null;
            }
            AcbNativeAdContainerView acbNativeAdContainerView = new AcbNativeAdContainerView(context);
            View contentView = LayoutInflater.from(context).inflate(viewFactory.getLayoutId(), acbNativeAdContainerView, false);
            if (contentView == null) {
                AcbLog.debug(getClass().getName(), "create contentView fail");
                return null;
            }
            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.actionView = contentView.findViewById(viewFactory.getActionId());
            viewHolder.extraTextView = contentView.findViewById(viewFactory.getTextId());
            viewHolder.iconView = contentView.findViewById(viewFactory.getIconId());
            viewHolder.primaryView = contentView.findViewById(viewFactory.getPrimaryId());
            viewHolder.titleView = contentView.findViewById(viewFactory.getTitleId());
            viewHolder.choiceView = contentView.findViewById(viewFactory.getChoiceId());
            bindViews(acbNativeAdContainerView, contentView, viewHolder, nativeAd);
            containerView = acbNativeAdContainerView;
        }
        return containerView;
    }

    /**
     * Cancels any pending repost. A flash already running is not stopped here, but when it
     * finishes the listener finds the handler null and does not repost.
     */
    protected void onStop() {
        stopped = true;
        if (handler != null) {
            handler.removeCallbacks(bubbleRunnable);
            handler = null;
        }
    }

    /**
     * Each pair is given width first, then height.
     */
    public void setTargetSizes(int iconWidthPX, int iconHeightPX, int primaryWidthPX, int primaryHeightPX) {
        iconWidth = iconWidthPX;
        iconHeight = iconHeightPX;
        primaryWidth = primaryWidthPX;
        primaryHeight = primaryHeightPX;
    }

    public void setBitmapConfig(Bitmap.Config bitmapConfig) {
        this.bitmapConfig = bitmapConfig;
    }


    /**
     * Fields left null are skipped by bindViews. extraTextView is the only field without a
     * ViewName label.
     */
    public static class ViewHolder {
        /**
         * 标题视图
         */
        @ViewName(value = "title")
        public View titleView;
        /**
         * 副标题视图
         */
        @ViewName(value = "subtitle")
        public View subtitleView;
        /**
         * 原生广告的描述信息
         */
        @ViewName(value = "body")
        public View bodyView;
        /**
         * 原生广告的行动按钮
         */
        @ViewName(value = "action")
        public View actionView;
        /**
         * 原生广告的选择项图标view
         */
        @ViewName(value = "choice")
        public View choiceView;
        /**
         * 原生广告的Icon图标
         */
        @ViewName(value = "icon")
        public View iconView;

        /**
         * 原生广告的primary图片
         */
        @ViewName(value = "primary")
        public View primaryView;

        /**
         * 按是否有副标题，作为body或subtitle填充
         */
        public View extraTextView;


    }

    /**
     * 启动推广气泡的闪烁提示效果
     */
    public void startBubbleAnimation() {
        // Does nothing after onStop, or before a view with a flashing action button has been
        // bound.
        if (stopped) {
            return;
        }
        if (bubbleTextView == null) {
            return;
        }
        // The cast holds because the constructor always hands the base class an AdPlacementConfig.
        final AdPlacementConfig.FlashButtonInfo bubbleConfig = ((AdPlacementConfig) getVendorConfig()).getBubbleConfig();
        if (bubbleConfig.isEnabled()) {
            bubbleTextView.setNeedBubble(bubbleConfig.needBubble());
            bubbleTextView.startFlash();
            // new Handler() binds to the calling thread's Looper, so this must be called on a
            // thread that has one.
            handler = new Handler();
            bubbleRunnable = new Runnable() {
                @Override
                public void run() {
                    bubbleTextView.startFlash();
                }
            };
            bubbleTextView.setAnimationStateListener(new FlashBubbleTextView.AnimationStateListener() {
                @Override
                public void onAnimationFinished() {
                    // A negative maximum means no limit, and the count is not touched. With a
                    // maximum of 3, the first finish makes the count 1 and reposts, the second
                    // makes it 2 and reposts, and the third makes it 3 and stops, for three
                    // flashes in all. With a maximum of 0, only the first flash runs.
                    if ((bubbleConfig.getMaxCount() < 0 || ++bubbleShowCount < bubbleConfig.getMaxCount())) {
                        if (handler != null) {
                            // The configured interval is passed to postDelayed, which reads it as
                            // milliseconds.
                            handler.postDelayed(bubbleRunnable, bubbleConfig.getInterval());
                        }
                    }
                }
            });
        }


    }


    /**
     * Stops the flashing and releases the wrapped ad when this banner is released.
     */
    @Override
    protected void doRelease() {
        // Stops the flash loop first, so no repost can run against a released ad.
        onStop();
        if (nativeAd != null) {
            nativeAd.release();
        }
        super.doRelease();
    }
}
