/*
 * A TextView that applies theme styling from its XML attributes in every constructor, takes font
 * sizes in raw pixels, and can limit its line count to fit its laid-out height. Calling
 * autoFit(true) turns this on. Each onLayout then measures the content height and posts
 * autoFitToHeight, which sets the maximum number of lines or hides the view when not even one line
 * fits.
 */
package com.altero.pugpig.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class PPTextView extends TextView {

    // AutoFit
    private boolean autoFitMaxLines = false;
    /**
     * Last height that was fitted, so layouts that repeat the same height do not reset maxLines or
     * visibility again.
     */
    private int autoFitMaxLinesHeight = 0;

    public PPTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        PPTheme.styleViewFromAttributeSet(this, context, attrs);
    }

    public PPTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        PPTheme.styleViewFromAttributeSet(this, context, attrs);
    }

    public PPTextView(Context context) {
        super(context);
        PPTheme.styleViewFromAttributeSet(this, context, null);
    }

    @TargetApi(21)
    public PPTextView(Context context, AttributeSet attrs, int defStyleAttr,int defStyleRes) {
        super(context, attrs, defStyleAttr,defStyleRes);
        PPTheme.styleViewFromAttributeSet(this, context, attrs);
    }

    /********************************************************************************************************
     *
     *  Properties
     *
     *******************************************************************************************************/

    public void setFont(Font font) {
        this.setTypeface(font.typeface);
        this.setFontSize(font.size);
    }

    public void setFontSize(float size) {
        // Pixel units keep theme Font sizes exact, with no scaling by the user's font-size
        // setting.
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX,size);
    }

    public void autoFit(boolean truncateToFitElseHide) {
        this.autoFitMaxLines = truncateToFitElseHide;
    }

    /**
     * For example, a height of 100 with a line height of 24 gives 4 lines and the view stays
     * visible. A height of 20 gives 0 lines, so the view is set to GONE.
     */
    private void autoFitToHeight(int height) {
        if (autoFitMaxLinesHeight != height) {
            autoFitMaxLinesHeight = height;

            int maxLines = height / (this.getLineHeight());
            if (maxLines > 0) {
                this.setMaxLines(maxLines);
                this.setVisibility(VISIBLE);
            } else {
                this.setVisibility(GONE);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Fit the number of visible lines to the laid-out height
        if (autoFitMaxLines) {

            final int height = bottom - top - this.getPaddingTop() - this.getPaddingBottom();
            // Posting runs the fitting after the current layout pass, instead of changing maxLines
            // and visibility in the middle of it.
            post(new Runnable() {
                @Override
                public void run() {
                    autoFitToHeight(height);
                }
            });
        }
    }

}
