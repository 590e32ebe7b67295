package com.altero.pugpig.panemanagement;

/**
 * One pane in a pane table: the page it belongs to and its offset within that page.
 */
class DocumentPaneReference
{
    /**
     * Number of the page this pane belongs to; offset 0 is the page's first pane.
     */
    int page;
    int offset;
}
