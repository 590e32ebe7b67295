package com.altero.pugpig.panemanagement;

/**
 * One page in a pane table: its first pane and its width in panes (0 until measured).
 */
class DocumentPageReference
{
    /**
     * Number of the page's first pane in that orientation's table.
     */
    int pane;
    int width;
}
