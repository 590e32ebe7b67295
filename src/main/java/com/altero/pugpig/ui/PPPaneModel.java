package com.altero.pugpig.ui;

/**
 * How a document's pages are split into panes, from its pane_model property. Numbers in the
 * configuration are taken as ordinals.
 */
public enum PPPaneModel
{
    /** One pane per page; the page scrolls vertically. */
    Scrolling,
    /** A page spans several panes side by side. */
    Horizontal,
    /** A page spans several panes one below the other. */
    Vertical
}
