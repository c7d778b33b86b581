package net.vallara.ads.expressad.UI;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * An ad's call-to-action that flashes to draw the eye, with an optional bubble (a dot at its top
 * right corner); the listener hears when each flash ends.
 */
public class FlashBubbleTextView extends TextView {

    public interface AnimationStateListener {
        void onAnimationFinished();
    }

    /**
     * A whole flash: half fading down, half fading back, 300 ms each.
     */
    private static final long FLASH_MS = 600;

    private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean needBubble;
    private AnimationStateListener animationStateListener;

    public FlashBubbleTextView(Context context) {
        this(context, null);
    }

    public FlashBubbleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bubblePaint.setColor(Color.RED);
    }

    /**
     * Redraws so the bubble appears or goes at once.
     */
    public void setNeedBubble(boolean needBubble) {
        this.needBubble = needBubble;
        invalidate();
    }

    public void setAnimationStateListener(AnimationStateListener listener) {
        animationStateListener = listener;
    }

    /**
     * Dims the text and brings it back once.
     */
    public void startFlash() {
        // Opacity is reset first, so every flash dims from full.
        setAlpha(1f);
        animate().alpha(0.3f).setDuration(FLASH_MS / 2).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The fade back sets its own listener, so the listener hears once per flash, after
                // both halves.
                animate().alpha(1f).setDuration(FLASH_MS / 2).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (animationStateListener != null) {
                            animationStateListener.onAnimationFinished();
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (needBubble) {
            // The dot touches the top and right edges; a 48 px high view gets a 6 px radius
            // centred at (width - 6, 6).
            float radius = getHeight() / 8f;
            canvas.drawCircle(getWidth() - radius, radius, radius, bubblePaint);
        }
    }
}
