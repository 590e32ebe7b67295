/*
 * Reads the divider drawable from the theme once, in the constructor. onDrawOver paints it after
 * the rows, spanning the list's width inside its horizontal padding. Each divider sits at a row's
 * bottom edge plus margin and translation, so it follows rows while they animate.
 */
package com.altero.pugpig.ui.tableofcontents;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the theme's list divider (android:listDivider) under every row of a vertical list but the
 * last.
 */
public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;

    public SimpleDividerItemDecoration(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // The theme may not define a list divider; then nothing is drawn.
        if (divider == null)
            return;

        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        // A drawable with no intrinsic height is drawn 1 pixel tall.
        int height = Math.max(divider.getIntrinsicHeight(), 1);

        // Counts attached child views, not adapter items, so the last row on screen gets no
        // divider.
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());

            divider.setBounds(left, top, right, top + height);
            divider.draw(c);
        }
    }
}
