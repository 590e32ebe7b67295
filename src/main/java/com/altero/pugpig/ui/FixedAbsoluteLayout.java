package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsoluteLayout;

/**
 * An AbsoluteLayout whose own size is fixed by its parent's measure spec (its layout params)
 * instead of growing or shrinking to the extent of its children. Children keep the size and
 * position of their AbsoluteLayout.LayoutParams, even where they reach outside it. Only with no
 * size to go by (an unspecified spec) does it take the extent of its children.
 */
class FixedAbsoluteLayout extends AbsoluteLayout
{
    FixedAbsoluteLayout(Context context)
    {
        super(context);
    }

    FixedAbsoluteLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Children are measured first so that their measured sizes are known for the extent below.
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        int maxRight = 0;
        int maxBottom = 0;
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            // GONE children add nothing to the extent.
            if (child.getVisibility() != GONE)
            {
                AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) child.getLayoutParams();
                // For example, a child at x 50 with width 200 reaches 250.
                maxRight = Math.max(maxRight, lp.x + child.getMeasuredWidth());
                maxBottom = Math.max(maxBottom, lp.y + child.getMeasuredHeight());
            }
        }

        setMeasuredDimension(fixedSize(widthMeasureSpec, maxRight), fixedSize(heightMeasureSpec, maxBottom));
    }

    private static int fixedSize(int measureSpec, int childExtent)
    {
        // Both EXACTLY and AT_MOST give the spec's size, so under AT_MOST the layout takes the
        // whole size even when its children are smaller.
        return MeasureSpec.getMode(measureSpec) == MeasureSpec.UNSPECIFIED ? childExtent : MeasureSpec.getSize(measureSpec);
    }
}
