package com.altero.pugpig.ui;

import com.altero.pugpig.imagestore.DocumentImageStore;

/**
 * A view that navigates the pages of a PagedDocControl from their snapshots (e.g. a thumbnail
 * strip). The control keeps it in step with its pages and orientation, and tells it when a new
 * snapshot has been stored.
 */
interface PagedDocControlNavigator
{
    /**
     * Snapshots are read from this store, and newImageForPageNumber reports each one added to it.
     */
    void setDataSource(DocumentImageStore imageStore);
    DocumentImageStore dataSource();

    void setNumberOfPages(int numberOfPages);
    int numberOfPages();

    void setPageNumber(int pageNumber);
    int pageNumber();

    void setFractionalPageNumber(float fractionalPageNumber);
    float fractionalPageNumber();

    /**
     * Orientation as the pane managers count it: 2 portrait, 1 landscape.
     */
    void setPageOrientation(int orientation);
    /**
     * Counted as in setPageOrientation: 2 portrait, 1 landscape.
     */
    int pageOrientation();

    /**
     * A snapshot of the pane at offset within page was stored for orientation.
     */
    void newImageForPageNumber(int page, int offset, int orientation);
}
