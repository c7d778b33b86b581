package net.vallara.ads.base.ContainerView;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Where a native ad puts its icon: the vendor's icon view becomes its content.
 */
public class AcbNativeAdIconView extends FrameLayout {
    public AcbNativeAdIconView(Context context) {
        super(context);
    }

    /**
     * The image the icon shows, null when its content is no image view.
     */
    public ImageView getImageView() {
        // setContent leaves exactly one child, so the first child is the content.
        View content = getChildCount() > 0 ? getChildAt(0) : null;
        return content instanceof ImageView ? (ImageView) content : null;
    }

    public AcbNativeAdIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private Bitmap.Config bitmapConfig;

    /**
     * The size, in pixels, the image is shown at.
     */
    public void setTargetSizePX(int width, int height) {
        // Sets only a minimum: the layout may still make the view larger, and the image itself is
        // not resized.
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
        // Replaces any earlier content, so filling the view again still leaves one child, filling
        // the whole view.
        removeAllViews();
        addView(content, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }
}
