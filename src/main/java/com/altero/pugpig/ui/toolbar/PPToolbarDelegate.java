package com.altero.pugpig.ui.toolbar;

/**
 * Handles clicks on a PPToolbar's navigation and menu icons.
 */
public interface PPToolbarDelegate
{
    /**
     * iconName is the icon's name in lower case (e.g. "back", "share"); returns true when the
     * click was handled. When no delegate handles it, the toolbar's icon provider does.
     */
    boolean handleIconClick(String iconName);
}
