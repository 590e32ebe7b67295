package com.altero.pugpig.ui;

import android.widget.FrameLayout;

/**
 * What a popover may ask of the PPPopoverManager that shows it.
 */
public interface PPPopoverDelegate
{
    /**
     * The popover's size and place within the manager's frame.
     */
    void setLayoutParams(FrameLayout.LayoutParams layoutParams);

    void hide();

    void show();

    /**
     * Closes the popover for good.
     */
    void destroy();
}
