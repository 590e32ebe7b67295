package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import com.altero.pugpig.util.PPColorUtils;

/**
 * The busy spinner shown over covers, search results and empty pickers: a themed PPProgressBar
 * whose wheel can be coloured to stand out from what lies behind it.
 */
public class ActivityIndicatorView extends PPProgressBar
{
    public ActivityIndicatorView(Context context)
    {
        super(context);
        setIndeterminate(true);
    }

    /**
     * Colours the wheel dark on a light background and light on a dark one.
     */
    public void setStyleForColor(int backgroundColor)
    {
        Drawable wheel = getIndeterminateDrawable();
        if (wheel != null) {
            // mutate() gives this view its own copy of the drawable's state, so the colour filter
            // does not tint other spinners sharing the same drawable.
            wheel = wheel.mutate();
            wheel.setColorFilter(PPColorUtils.textColorForBackgroundColor(backgroundColor), PorterDuff.Mode.SRC_IN);
            // Set again so the progress bar draws the mutated copy.
            setIndeterminateDrawable(wheel);
        }
    }
}
