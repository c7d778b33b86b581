/*
 * Draws the theme's list divider below each visible child of a vertical RecyclerView and reserves
 * matching space under each item. For any orientation other than LinearLayout.VERTICAL, it adds no
 * offsets and draws nothing.
 */
package solitaire.H5Game;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

public class SoftGameItemDecoration extends RecyclerView.ItemDecoration {

    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};
    private Drawable mDrawable;
    private int mOrientation;

    public SoftGameItemDecoration(Context context, int orientation) {
        // The theme must define a list divider, because later methods use this drawable without
        // checking for null.
        TypedArray typedArray = context.obtainStyledAttributes(ATTRS);
        this.mDrawable = typedArray.getDrawable(0);
        typedArray.recycle();
        this.mOrientation = orientation;
    }


    public void drawVertical(Canvas c, RecyclerView parent) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) parent.getChildAt(i).getLayoutParams();
            // For example, a child whose bottom is at 200 with a 4-pixel bottom margin and a
            // 2-pixel divider gets the divider drawn from 204 to 206.
            int top = parent.getChildAt(i).getBottom() + params.bottomMargin;
            int bottom = top + mDrawable.getIntrinsicHeight();
            mDrawable.setBounds(left, top, right, bottom);
            mDrawable.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        if (mOrientation == LinearLayout.VERTICAL) {
            // The bottom offset equals the divider height, which leaves room for drawVertical to
            // paint under each item.
            outRect.set(0, 0, 0, mDrawable.getIntrinsicHeight());
        }
    }

    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        if (mOrientation == LinearLayout.VERTICAL) {
            drawVertical(c, parent);
        }
    }

}
