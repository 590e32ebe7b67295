/*
 * Places a view in an AbsoluteLayout from a Rect, truncating its float origin and size to whole
 * pixels.
 */
package com.altero.pugpig.panemanagement;

import android.view.View;
import android.widget.AbsoluteLayout;

import com.altero.pugpig.ui.Rect;

class ViewUtils
{
    static void setViewFrame(View view, Rect rect)
    {
        AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams((int) rect.size.width, (int)rect.size.height, (int)rect.origin.x, (int)rect.origin.y);
        AbsoluteLayout.LayoutParams oldlp = (AbsoluteLayout.LayoutParams)view.getLayoutParams();
        // New params are set only when position or size differs, so an unchanged frame causes no
        // layout request.
        if (lp == null || oldlp == null || lp.x != oldlp.x || lp.y != oldlp.y ||
                lp.width != oldlp.width || lp.height != oldlp.height)
        {
            view.setLayoutParams(lp);
        }
    }
}
