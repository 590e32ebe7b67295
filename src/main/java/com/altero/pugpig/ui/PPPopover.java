package com.altero.pugpig.ui;

import android.view.MotionEvent;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.datasource.PPUniquePageToken;

/**
 * A fragment that PPPopoverManager shows as a popover over the current screen.
 */
public interface PPPopover
{
    /**
     * Set by PPPopoverManager when the popover is added; lets the popover resize, show, hide and
     * close itself.
     */
    void setDelegate(PPPopoverDelegate delegate);

    /**
     * The document now being read.
     */
    void setDocument(Document document);

    /**
     * A touch outside the popover; return true if the popover handled it.
     */
    boolean onOutsideTouch(MotionEvent event);

    /**
     * The page now being read.
     */
    void setPageToken(PPUniquePageToken pageToken);
}
