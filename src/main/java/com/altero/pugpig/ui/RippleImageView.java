/*
 * Keeps a foreground drawable in step with the view through the platform's Drawable hooks.
 * setForegroundResource swaps the drawable in and makes this view its callback, onSizeChanged
 * keeps its bounds at the full view size, and draw paints it after the image. The state, hotspot
 * and jump overrides pass pressed state and touch point on to it, and verifyDrawable lets its
 * animation frames redraw the view.
 */
package com.altero.pugpig.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.ImageView;

/**
 * An ImageView that draws a foreground drawable (e.g. a touch ripple) over its image, following
 * the view's pressed state and touch point, also where View has no foreground of its own (API 21,
 * 22).
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class RippleImageView extends ImageView
{
    /**
     * Null when no foreground is set; every override checks for null before forwarding to it.
     */
    private Drawable foreground;

    public RippleImageView(Context context)
    {
        super(context);
    }

    public void setForegroundResource(int resId)
    {
        // Detaches the old drawable so its pending animation frames and invalidations no longer
        // reach this view.
        if (foreground != null) {
            foreground.setCallback(null);
            unscheduleDrawable(foreground);
        }
        // A resource id of 0 clears the foreground.
        foreground = resId != 0 ? getContext().getDrawable(resId) : null;
        if (foreground != null) {
            foreground.setCallback(this);
            // Before the first layout the size is 0 by 0; onSizeChanged sets the real bounds
            // later.
            foreground.setBounds(0, 0, getWidth(), getHeight());
            if (foreground.isStateful())
                foreground.setState(getDrawableState());
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        if (foreground != null)
            foreground.setBounds(0, 0, w, h);
    }

    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);
        if (foreground != null)
            foreground.draw(canvas);
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();
        if (foreground != null && foreground.isStateful())
            foreground.setState(getDrawableState());
    }

    @Override
    public void drawableHotspotChanged(float x, float y)
    {
        super.drawableHotspotChanged(x, y);
        if (foreground != null)
            foreground.setHotspot(x, y);
    }

    @Override
    protected boolean verifyDrawable(Drawable who)
    {
        // Without this, invalidations from the ripple's own animation would be ignored and it
        // would not animate.
        return who == foreground || super.verifyDrawable(who);
    }

    @Override
    public void jumpDrawablesToCurrentState()
    {
        super.jumpDrawablesToCurrentState();
        if (foreground != null)
            foreground.jumpToCurrentState();
    }
}
