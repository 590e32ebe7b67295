package com.altero.pugpig.panemanagement;

import android.graphics.Bitmap;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.ui.WebView;

/**
 * Splits the pages of a document into panes, the screen-sized pieces a paged control moves
 * between, lays out the web view of a page on its panes and takes the panes' snapshots.
 * Orientation is 2 for portrait and 1 for landscape. A web view's tag holds the number of the page
 * it shows.
 */
public interface DocumentPaneManagement
{
    /**
     * Told each time the snapshot of the pane at offset within the page is about to be taken
     * (taken false) and once it is stored (taken true).
     */
    public interface SnapshotProgressCallback
    {
        void run(int offset, boolean taken);
    }

    /**
     * Told once when no more snapshots are scheduled for the web view.
     */
    public interface SnapshotCompletionCallback
    {
        void run(WebView webView);
    }

    // Init
    Object init();
    /**
     * path is where the manager may keep its state (e.g. measured page widths).
     */
    Object initWithPath(String path);

    /**
     * The store that keeps the pane snapshots, keyed by page number and a variant string.
     */
    void setImageStore(DocumentImageStore imageStore);
    DocumentImageStore imageStore();
    void setDataSource(DocumentDataSource dataSource);
    DocumentDataSource dataSource();

    // Scrollbar accounting
    int numberOfPanesInOrientation(int orientation);
    /**
     * These map between a pane number and the page holding it, within the table of the given
     * orientation.
     */
    int pageForPaneNumber(int pane, int orientation);
    /**
     * Gives the page's first pane.
     */
    int paneForPageNumber(int page, int orientation);
    boolean canScrollPageNumber(int page, int orientation);

    // Layout
    /**
     * Fits the web view's content to its panes; returns true when the page's width in panes was
     * measured just now, which changes the pane count.
     */
    boolean layoutWebView(WebView webView, Size size, int orientation);
    /**
     * Places the web view over the given pane of its page and scrolls it to that pane.
     */
    void displayWebView(WebView webView, int pane, Size size, int orientation);

    // Snapshots
    boolean canTakeForegroundSnapshots();
    /**
     * Snapshots are taken one pane at a time. completion is called exactly once, including when
     * nothing needs taking.
     */
    void takeSnapshotsForWebView(WebView webView, Size size, int orientation, SnapshotProgressCallback progress, SnapshotCompletionCallback completion);
    boolean hasSnapshotsForPageNumber(int page, int orientation);
    Bitmap snapshotForPaneNumber(int pane, int orientation, int options);
    void resetPageNumber(int page);
    void resetAllPages();

    // Additional properties
    /**
     * The pane holding the element with the fragment's id, or -1.
     */
    int paneFromFragment(String fragment, WebView webView, Size size, int orientation);
    float fractionalPageFromPane(float pane, int orientation);

    // State restoration
    Object persistentStateForPaneNumber(int pane, int orientation);
    /**
     * state is a value from persistentStateForPaneNumber; orientation is the one to restore into.
     */
    int paneFromPersistentState(Object state, int orientation);

    // Properties for DocumentViewController
    int offsetForPaneNumber(int pane, int orientation);
    /**
     * The page's number of panes in that orientation; 0 until measured.
     */
    int widthForPageNumber(int page, int orientation);
    boolean canChangeWidth();
    /**
     * True when a page's panes lie one below the other rather than side by side.
     */
    boolean isVerticalLayout();
}
