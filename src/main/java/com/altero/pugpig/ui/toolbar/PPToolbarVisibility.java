package com.altero.pugpig.ui.toolbar;

/**
 * When the document toolbar shows, from the "Toolbar Visibility" setting (numbers are ordinals).
 */
public enum PPToolbarVisibility
{
    /** Hidden while reading, shown when the user asks for it. */
    Auto,
    /** Shown while the page is scrolled to its top. */
    AutoTop,
    /** Always shown. */
    Always
}
