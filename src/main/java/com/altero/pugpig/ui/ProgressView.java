/*
 * A horizontal progress bar on a 0 to 100 scale, set from a fraction.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class ProgressView extends ProgressBar {

    public ProgressView(Context context) {
        super(context, null, android.R.attr.progressBarStyleHorizontal);
        setMax(100);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setMax(100);
    }

    /**
     * Scales a 0 to 1 fraction and truncates it: 0.42 gives 42, and 0.999 gives 99.
     */
    public void setProgress(float progress) {
        super.setProgress((int)(100.0f * progress));
        invalidate();
    }
}
