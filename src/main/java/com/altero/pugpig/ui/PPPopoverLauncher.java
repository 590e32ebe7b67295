/*
 * Contract for presenting a fragment as a popover, returning a tag that later hides or destroys
 * it.
 */
package com.altero.pugpig.ui;

import android.app.Fragment;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;

public interface PPPopoverLauncher {
    String presentPopover(@NonNull Fragment popoverFragment, FrameLayout.LayoutParams layoutParams, String viewName);
    void hidePopover(String tag);
    void destroyPopover(String tag);
}
