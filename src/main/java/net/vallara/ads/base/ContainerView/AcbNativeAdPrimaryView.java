package net.vallara.ads.base.ContainerView;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Where a native ad puts its main image or video: the vendor's media view becomes its content.
 */
public class AcbNativeAdPrimaryView extends FrameLayout {
    public AcbNativeAdPrimaryView(Context context) {
        super(context);
    }

    public AcbNativeAdPrimaryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private ImageView.ScaleType scaleType;

    private Bitmap.Config bitmapConfig;

    /**
     * The size, in pixels, the image is shown at.
     */
    public void setTargetSizePX(int width, int height) {
        // Sets only a minimum: the layout may make the view larger.
        setMinimumWidth(width);
        setMinimumHeight(height);
    }

    /**
     * The pixel format a vendor decodes this view's image in; null for the vendor's own.
     */
    public void setBitmapConfig(Bitmap.Config bitmapConfig) {
        this.bitmapConfig = bitmapConfig;
    }

    public void setContent(View content) {
        // Replaces any earlier content, so a repeated fill leaves one child, filling the view.
        removeAllViews();
        addView(content, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // A scale type set before the content arrives is applied here; while none is set, the
        // image keeps its own.
        if (scaleType != null && content instanceof ImageView) {
            ((ImageView) content).setScaleType(scaleType);
        }
    }

    /**
     * How an image content fills this view, now and for the content set later.
     */
    public void setImageViewScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
        // Every image child is updated at once; the stored type covers content set afterwards.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof ImageView) {
                ((ImageView) getChildAt(i)).setScaleType(scaleType);
            }
        }
    }
}
