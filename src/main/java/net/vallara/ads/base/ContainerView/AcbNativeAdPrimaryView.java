package net.vallara.ads.base.ContainerView;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Where a native ad puts its main image or video: the vendor's media view becomes its content.
 */
public class AcbNativeAdPrimaryView extends FrameLayout {
    public AcbNativeAdPrimaryView(Context context) {
        super(context);
    }

    public void setContent(View content) {
        removeAllViews();
        addView(content, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }
}
