package net.vallara.ads.base.ContainerView;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Where a native ad puts its icon: the vendor's icon view becomes its content.
 */
public class AcbNativeAdIconView extends FrameLayout {
    public AcbNativeAdIconView(Context context) {
        super(context);
    }

    public void setContent(View content) {
        removeAllViews();
        addView(content, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }
}
