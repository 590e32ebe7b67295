package com.altero.pugpig.ui;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

/**
 * Animations for showing and hiding views.
 */
public class Animation
{
    /**
     * Slides and/or fades the view out of or into sight over duration seconds. The options use the
     * autoresizing flags of ViewUtils to say which edge the view keeps to, and so where it goes:
     * FlexibleTopMargin (8) slides it down past the bottom edge, FlexibleBottomMargin (32) up
     * past the top edge, FlexibleLeftMargin (1) right past the right edge, FlexibleRightMargin (4)
     * left past the left edge; FlexibleWidth (2) or FlexibleHeight (16) fade it. For example 24
     * slides a bottom bar down while fading it. The view is VISIBLE while it animates and GONE
     * once a hiding animation ends.
     */
    public static void setHidden(final View view, final boolean hidden, int options, float duration)
    {
        // The vertical and horizontal slides are chosen independently, so 9 (top and left margin)
        // slides the view diagonally down and right. On each axis the top margin wins over the
        // bottom and the left over the right.
        float dx = 0, dy = 0;
        if ((options & ViewUtils.FlexibleTopMargin) != 0)
            dy = view.getHeight();
        else if ((options & ViewUtils.FlexibleBottomMargin) != 0)
            dy = -view.getHeight();
        if ((options & ViewUtils.FlexibleLeftMargin) != 0)
            dx = view.getWidth();
        else if ((options & ViewUtils.FlexibleRightMargin) != 0)
            dx = -view.getWidth();
        boolean fade = (options & (ViewUtils.FlexibleWidth | ViewUtils.FlexibleHeight)) != 0;

        // true makes the slide and the fade share the set's interpolator.
        AnimationSet set = new AnimationSet(true);
        if (dx != 0 || dy != 0)
        {
            set.addAnimation(hidden ? new TranslateAnimation(0, dx, 0, dy) : new TranslateAnimation(dx, 0, dy, 0));
        }
        if (fade)
        {
            set.addAnimation(hidden ? new AlphaAnimation(1, 0) : new AlphaAnimation(0, 1));
        }
        // Seconds to milliseconds, e.g. 0.3 gives 300.
        set.setDuration((long) (duration * 1000));
        set.setAnimationListener(new android.view.animation.Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(android.view.animation.Animation animation) {}

            @Override
            public void onAnimationEnd(android.view.animation.Animation animation)
            {
                // A showing animation leaves the view VISIBLE as set below.
                if (hidden)
                    view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(android.view.animation.Animation animation) {}
        });

        // Made visible before starting, since a GONE view is not drawn and its animation would not
        // be seen.
        view.setVisibility(View.VISIBLE);
        view.startAnimation(set);
    }
}
