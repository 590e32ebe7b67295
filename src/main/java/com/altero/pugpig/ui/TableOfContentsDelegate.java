package com.altero.pugpig.ui;

import android.view.View;

/**
 * Lets a TableOfContentsControl's owner add views to its rows, style them and size them.
 */
public interface TableOfContentsDelegate
{
    /**
     * Called once when a row view of the given type is created, after its title label and borders.
     */
    void contentsDidAddControlsForItemType(TableOfContentsControl contentsControl, TableOfContentsItemType itemType, View itemView);

    /**
     * Called each time a row is about to be shown for the given page.
     */
    void contentsWillRenderItemType(TableOfContentsControl contentsControl, TableOfContentsItemType itemType, int pageNumber, View itemView);

    /**
     * Height of the row's content without its insets; 0 or less lets the control measure the title.
     */
    float contentsHeightForItemType(TableOfContentsControl contentsControl, TableOfContentsItemType itemType, int pageNumber, float maxWidth);
}
