/*
 * Builds the full-screen native ad view. It inflates the layout, wraps it in an
 * AcbNativeAdContainerView, and registers each sub-view with the container. Then it fills the
 * container from the ad and adjusts the body, the filler view and the cover image. The container
 * is returned, not the inflated view.
 */
package net.vallara.ads.base.nativeview;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.vallara.ads.R;
import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;
import net.vallara.ads.base.NativeAd2;

public class NativeFullAdViews {

    public static View createFullView(Activity parent, ViewGroup root, final NativeAd2 nativeAd) {
        // use LayoutInflater.inflate() get the native ad view
        final View view = LayoutInflater.from(parent).inflate(R.layout.native_full_ad, root, false);

        // create the container view and set the inflated view as its content
        final AcbNativeAdContainerView adContainer = new AcbNativeAdContainerView(parent);
        // The slots registered below are looked up in this inflated view, and fillAd must come
        // only after all of them are registered.
        adContainer.setContent(view);

        adContainer.setAdTitleView((TextView) view.findViewById(R.id.ad_title));
        adContainer.setAdSubTitleView((TextView) view.findViewById(R.id.ad_subtitle));
        adContainer.setAdBodyView((TextView) view.findViewById(R.id.ad_body));
        adContainer.setAdActionView(view.findViewById(R.id.ad_action));
        adContainer.setAdChoiceView((ViewGroup) view.findViewById(R.id.ad_choice));
        adContainer.setAdArrowView((ViewGroup) view.findViewById(R.id.ad_arrow));
        adContainer.setAdPrimaryView((AcbNativeAdPrimaryView) view.findViewById(R.id.ad_cover_img));
        adContainer.fillAd(nativeAd, true);
        // An empty body hides the body view instead of leaving a blank gap.
        if (TextUtils.isEmpty(nativeAd.getBody())) {
            adContainer.getAdBodyView().setVisibility(View.GONE);
        }
        final TextView bodyText = (TextView) view.findViewById(R.id.ad_body);
        // The line count is known only after layout, so the check is posted. For example, a
        // one-line body makes the filler view above the action visible.
        bodyText.post(new Runnable() {
            @Override
            public void run() {
                if (bodyText.getLineCount() < 3) {
                    adContainer.findViewById(R.id.above_action_fill_view).setVisibility(View.VISIBLE);
                }
            }
        });

        // Set after fillAd, so it applies to the primary view as filled.
        adContainer.getAdPrimaryView().setImageViewScaleType(ImageView.ScaleType.CENTER_CROP);
        return adContainer;
    }

}
