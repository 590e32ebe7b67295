/*
 * Progress bar that takes its styling from the theme and can freeze its spinner into a static
 * image. Every constructor runs the same init, which applies themed attributes and, in development
 * mode, schedules the freeze after a delay. During automated testing the freeze also runs on every
 * visibility change.
 */
package com.altero.pugpig.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.PPDispatchUtils;

public class PPProgressBar extends ProgressBar {

    public PPProgressBar(Context context) {
        super(context);
        init(this, context, null);
    }

    public PPProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(this, context, attrs);
    }

    public PPProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(this, context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PPProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(this, context, attrs);
    }

    private void init(View view, Context context, AttributeSet attrs) {
        PPTheme.styleViewFromAttributeSet(view, context, attrs);

        if (PPConfig.isDevelopmentMode()) {
            // stopSpinner is invoked by name
            PPDispatchUtils.performNewSelectorAfterDelay(this, "stopSpinner", null, 10.0);
        }
    }

    private void stopSpinner() {
        if (isIndeterminate()) {
            // A transparent indeterminate drawable stops the animation, and the stopped-spinner
            // image tinted with the theme's primary colour is set as the background so something
            // still shows. Determinate bars are left alone.
            super.setIndeterminateDrawable(new ColorDrawable(Color.TRANSPARENT));

            Drawable drawable = DeprecatedUtils.getDrawable(getResources(), R.drawable.spinner_stopped, null);
            drawable.setColorFilter(PPTheme.currentTheme().colorForKey("PrimaryColor"),PorterDuff.Mode.SRC_ATOP);
            DeprecatedUtils.setBackground(this, drawable);
        }
    }


    @Override
    public void setVisibility(int v) {
        // Runs before the visibility change so the bar is already static when it becomes visible.
        if (AppDelegate.isAutomatedTesting) {
            stopSpinner();
        }
        super.setVisibility(v);
    }
}
