package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.imagestore.InMemoryImageStore;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.panemanagement.SinglePanePartitioning;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Observable;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;

/**
 * Shows the pages of a document side by side in a horizontal, paging scroll view. The pane
 * manager splits pages into panes (screen-sized pieces) and places the web view of the current
 * page over its pane; the other panes show snapshots from the image store, which a background
 * web view fills in page by page while snapshotting is on.
 *
 * Observable keys: pageNumber, paneNumber, fractionalPaneNumber, fractionalPageNumber. Control
 * events it sends: 2 when the page or the pane count changes (sender the control), 1048576 before
 * the current page loads (sender its URL), 4194304 and 8388608 with the HTML of the current page
 * and of a page loaded for snapshots (sender a StringBuilder that actions may change),
 * 16777216 when the current page has loaded and 33554432 once its snapshots are taken (sender its
 * WebView).
 */
public class PagedDocControl extends FrameLayout implements Control, Observable, ScrollViewDelegate, WebViewDelegate
{
    /**
     * Powers of two, so they combine in one mask; e.g. 12582912 gets the HTML of both foreground
     * and background loads.
     */
    static final int EventValueChanged = 2;
    static final int EventPageWillLoad = 1048576;
    static final int EventLoadForeground = 4194304;
    static final int EventLoadBackground = 8388608;
    static final int EventPageDidLoad = 16777216;
    static final int EventPageDidSnapshot = 33554432;

    protected DocumentDataSource dataSource;
    protected DocumentImageStore imageStore;
    protected DocumentPaneManagement paneManager;
    protected ScrollView scrollView;
    /** The web view that shows the current page. */
    public WebView mainWebView;
    /** The view showing the current page: mainWebView while there is a data source, else null. */
    protected View currentPageView;
    protected int numberOfPages;
    /**
     * -1 until a page is chosen; the same holds for the pane and the fractional numbers.
     */
    protected int pageNumber = -1;
    protected int paneNumber = -1;
    protected float fractionalPaneNumber = -1;
    protected float fractionalPageNumber = -1;

    private PagedDocControlDelegate delegate;
    private PagedDocControlNavigator navigator;
    /** Loads pages out of sight to take their snapshots. */
    private WebView snapshotWebView;
    private int numberOfPanes;
    /** Offset of the current pane within its page, kept when panes are renumbered. */
    private int paneOffset;
    /**
     * Portrait, as orientationForSize counts it, until the first layout with a real size.
     */
    private int orientation = 2;
    /**
     * A zero size, so the first layout with a real size always counts as a change.
     */
    private Size lastLayoutSize = new Size(0, 0);
    private boolean scrollEnabled = true;
    private boolean userInteractionEnabled = true;
    private boolean snapshotting;
    /**
     * -1 while no snapshot page is loading in the snapshot web view.
     */
    private int snapshotPage = -1;
    /** Set while a data source is taken over; its page is loaded afterwards, once settled. */
    private boolean changingDataSource;
    /** Counts snapshot runs, so callbacks of a paused run are ignored. */
    private int snapshotRun;
    /**
     * Pages tried in this run, whether or not their snapshot was taken, so a page that fails is
     * not loaded again until the run restarts.
     */
    private final HashSet<Integer> snapshotAttempted = new HashSet<Integer>();
    /**
     * Keyed by pane number; holds only the panes around the current position.
     */
    private final SparseArray<ImageView> paneImages = new SparseArray<ImageView>();
    private final EventManager em = new EventManager(this);
    private final ObservationManager om = new ObservationManager(this);

    public PagedDocControl(Context context)
    {
        super(context);
        initControl();
    }

    public PagedDocControl(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initControl();
    }

    public PagedDocControl(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initControl();
    }

    /**
     * Builds the scroll view and web views; the constructors call it, and later calls do nothing.
     * Until told otherwise the control uses single-pane partitioning and an in-memory image store.
     */
    public void initControl()
    {
        // A scroll view means the views are already built.
        if (scrollView != null)
            return;

        imageStore = (DocumentImageStore) new InMemoryImageStore().init();
        paneManager = (DocumentPaneManagement) new SinglePanePartitioning().init();
        paneManager.setImageStore(imageStore);

        // Behind the opaque scroll view, at the size of a pane
        snapshotWebView = new WebView(getContext());
        // Tags hold the page a web view is loading; -1 means none, and any finish report is then
        // ignored.
        snapshotWebView.setTag(-1);
        snapshotWebView.setDelegate(this);
        // Added before the scroll view, so it lies beneath it and stays out of sight while it
        // loads pages.
        addView(snapshotWebView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        scrollView = new ScrollView(getContext());
        scrollView.setPagingEnabled(true);
        scrollView.setDelegate(this);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setBackgroundColor(Color.WHITE);
        addView(scrollView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Hidden until its page has loaded; the snapshot of the pane shows meanwhile
        mainWebView = new WebView(getContext());
        mainWebView.setTag(-1);
        mainWebView.setDelegate(this);
        mainWebView.setVisibility(INVISIBLE);
        // Zero-sized until the pane manager places it over its pane.
        scrollView.addView(mainWebView, new AbsoluteLayout.LayoutParams(0, 0, 0, 0));
    }

    /**
     * Lets pages keep local storage and databases under path.
     */
    public void enableStorage(String path)
    {
        for (WebView webView : new WebView[] { mainWebView, snapshotWebView })
        {
            webView.setLocalStorageEnabled(true);
            webView.setDatabaseStorageEnabled(true, path);
        }
    }

    public void destroy()
    {
        stopSnapshotting();
        // Drops the pending delayed calls (showCurrentPage, layoutCurrentPage, snapshotNextPage)
        // before the web views go.
        Dispatch.cancelPreviousPerformRequest(this);
        // Also removes this control's action from a navigator that is a control.
        setNavigator(null);
        currentPageView = null;
        // The delegate is cleared first so a destroyed web view reports nothing back.
        mainWebView.setDelegate(null);
        mainWebView.destroy();
        snapshotWebView.setDelegate(null);
        snapshotWebView.destroy();
        scrollView.destroy();
    }

    // *** Properties

    public void setDelegate(PagedDocControlDelegate newDelegate)
    {
        delegate = newDelegate;
    }

    public DocumentDataSource dataSource()
    {
        return dataSource;
    }

    /**
     * The page number is kept (within the new page count) and its page is loaded on the next pass
     * of the main loop, unless a page is set before; a control that had no page yet then shows the
     * first page.
     */
    public void setDataSource(DocumentDataSource newDataSource)
    {
        // Paused first so that snapshot callbacks begun for the old source are ignored.
        pauseSnapshotter();
        dataSource = newDataSource;
        paneManager.setImageStore(imageStore);
        paneManager.setDataSource(newDataSource);
        numberOfPages = newDataSource != null ? newDataSource.numberOfPages() : 0;
        // Attempts belong to the old source's pages.
        snapshotAttempted.clear();
        clearPaneImages();

        // The next load of the current page is a new one, whatever its number
        mainWebView.setDelegate(this);
        mainWebView.setTag(-1);
        mainWebView.setVisibility(INVISIBLE);
        currentPageView = newDataSource != null ? mainWebView : null;

        if (navigator != null)
        {
            navigator.setPageOrientation(orientation);
            navigator.setDataSource(newDataSource != null ? imageStore : null);
            navigator.setNumberOfPages(numberOfPages);
        }

        refreshPaneCount();
        // Stops setCurrentPane from loading the page while the source is only half set up; the
        // delayed showCurrentPage loads it instead.
        changingDataSource = true;
        // With no pages the control has no pane. Otherwise the old page is kept within the new
        // count, e.g. page 12 with a new 8-page source becomes page 7.
        if (numberOfPages == 0)
            setCurrentPane(-1);
        else if (pageNumber >= 0)
            setCurrentPane(paneManager.paneForPageNumber(Math.min(pageNumber, numberOfPages - 1), orientation));
        changingDataSource = false;
        scrollToCurrentPane(false);

        // Runs after this call returns. If no page was chosen by then, showCurrentPage picks the
        // first page.
        if (newDataSource != null)
            PPDispatchUtils.performNewSelectorAfterDelay(this, "showCurrentPage", null, 0);
        runSnapshotter();
    }

    public DocumentImageStore imageStore()
    {
        return imageStore;
    }

    /**
     * Null gives an empty in-memory store.
     */
    public void setImageStore(DocumentImageStore newImageStore)
    {
        pauseSnapshotter();
        imageStore = newImageStore != null ? newImageStore : (DocumentImageStore) new InMemoryImageStore().init();
        paneManager.setImageStore(imageStore);
        // The navigator gets the store only while there is a data source, as in setDataSource.
        if (navigator != null && dataSource != null)
            navigator.setDataSource(imageStore);
        clearPaneImages();
        // Panes near the current position get their images from the new store.
        updatePaneImages();
        runSnapshotter();
    }

    public DocumentPaneManagement paneManager()
    {
        return paneManager;
    }

    /**
     * Null gives single-pane partitioning.
     */
    public void setPaneManager(DocumentPaneManagement newPaneManager)
    {
        pauseSnapshotter();
        paneManager = newPaneManager != null ? newPaneManager : (DocumentPaneManagement) new SinglePanePartitioning().init();
        paneManager.setImageStore(imageStore);
        paneManager.setDataSource(dataSource);
        clearPaneImages();
        // Recounts the panes for the new manager while keeping the reader on the same page.
        refreshContentSize();
        runSnapshotter();
    }

    /**
     * The navigator is kept in step with the pages and told of new snapshots; when it is a
     * control, its value-changed event moves this control to its page.
     */
    public void setNavigator(PagedDocControlNavigator newNavigator)
    {
        // The action is taken off the old navigator so that it no longer moves this control.
        if (navigator instanceof Control)
            ((Control) navigator).removeActionForControlEvents(this, "navigatorValueChanged", EventValueChanged);
        navigator = newNavigator;
        if (navigator != null)
        {
            navigator.setPageOrientation(orientation);
            navigator.setDataSource(dataSource != null ? imageStore : null);
            navigator.setNumberOfPages(numberOfPages);
            // A control with no page yet does not pass -1 on.
            if (pageNumber >= 0)
                navigator.setPageNumber(pageNumber);
            if (navigator instanceof Control)
                ((Control) navigator).addActionForControlEvents(this, "navigatorValueChanged", EventValueChanged);
        }
    }

    public int numberOfPages()
    {
        return numberOfPages;
    }

    public int numberOfPanes()
    {
        return numberOfPanes;
    }

    public int pageNumber()
    {
        return pageNumber;
    }

    public void setPageNumber(int newPageNumber)
    {
        setPageNumber(newPageNumber, false);
    }

    /**
     * Goes to the first pane of the page; numbers outside the document are taken to its first or
     * last page.
     */
    public void setPageNumber(int newPageNumber, boolean animated)
    {
        if (dataSource == null || numberOfPages == 0)
            return;
        // For example, -3 becomes 0, and 50 in a 10-page document becomes 9.
        int page = Math.max(0, Math.min(newPageNumber, numberOfPages - 1));
        setPaneNumber(paneManager.paneForPageNumber(page, orientation), animated);
    }

    public int paneNumber()
    {
        return paneNumber;
    }

    public void setPaneNumber(int newPaneNumber, boolean animated)
    {
        if (dataSource == null)
            return;
        // The pane manager's widths may have been reset since the panes were counted
        if (paneManager.numberOfPanesInOrientation(orientation) != numberOfPanes)
            refreshContentSize();
        if (numberOfPanes == 0)
            return;
        // Clamped like page numbers; setCurrentPane then follows the new pane to its page.
        int pane = Math.max(0, Math.min(newPaneNumber, numberOfPanes - 1));
        setCurrentPane(pane);
        scrollToCurrentPane(animated);
    }

    public float fractionalPaneNumber()
    {
        return fractionalPaneNumber;
    }

    /**
     * Scrolls to a position between panes, e.g. 2.5 is halfway from pane 2 to pane 3.
     */
    public void setFractionalPaneNumber(float newFractionalPaneNumber)
    {
        if (dataSource == null || numberOfPanes == 0)
            return;
        // Clamped to the panes that exist; e.g. 99.5 with 12 panes goes to 11.
        float pane = Math.max(0, Math.min(newFractionalPaneNumber, numberOfPanes - 1));
        scrollView.setContentOffset(offsetForFractionalPane(pane));
        updateFractionalNumbers(pane);
    }

    public float fractionalPageNumber()
    {
        return fractionalPageNumber;
    }

    /**
     * The fraction moves through the last pane of the page toward the next page, the inverse of
     * the pane manager's fractionalPageFromPane.
     */
    public void setFractionalPageNumber(float newFractionalPageNumber)
    {
        if (dataSource == null || numberOfPages == 0)
            return;
        // Example: page 3 has panes 6 and 7 (width 2). 3.25 gives page 3 and fraction 0.25, so
        // pane 6 + 2 - 1 + 0.25 = 7.25. A fraction of 0 gives pane 6.
        int page = Math.max(0, Math.min((int) Math.floor(newFractionalPageNumber), numberOfPages - 1));
        float fraction = Math.max(0, newFractionalPageNumber - page);
        float pane = paneManager.paneForPageNumber(page, orientation);
        if (fraction > 0)
            pane += paneManager.widthForPageNumber(page, orientation) - 1 + fraction;
        setFractionalPaneNumber(pane);
    }

    public View currentPageView()
    {
        return currentPageView;
    }

    public boolean isWebViewHidden(WebView webView)
    {
        return webView.getVisibility() != VISIBLE;
    }

    /**
     * Orientation as the pane managers count it: 2 when the size is portrait (or square), 1 when
     * it is landscape.
     */
    public int orientationForSize(Size size)
    {
        // A square size counts as portrait.
        return size.height >= size.width ? 2 : 1;
    }

    /**
     * Runs the script in the current page and returns its result as a string, or null when no page
     * is shown.
     */
    public String stringByEvaluatingScript(String script)
    {
        // currentPageView is only ever mainWebView or null, so the cast holds.
        WebView webView = (WebView) currentPageView;
        return webView != null ? webView.stringByEvaluatingJavaScriptFromString(script) : null;
    }

    /**
     * Whether the current page may scroll vertically inside its web view.
     */
    public void setScrollEnabled(boolean newScrollEnabled)
    {
        scrollEnabled = newScrollEnabled;
        mainWebView.setScrollEnabled(newScrollEnabled);
    }

    public boolean isScrollEnabled()
    {
        return scrollEnabled;
    }

    /**
     * While disabled the control takes no touches, so they reach the views behind it.
     */
    public void setUserInteractionEnabled(boolean newUserInteractionEnabled)
    {
        userInteractionEnabled = newUserInteractionEnabled;
    }

    public boolean isUserInteractionEnabled()
    {
        return userInteractionEnabled;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // While disabled, super is not called, so no child gets the touch and the touch is not
        // consumed.
        return userInteractionEnabled && super.dispatchTouchEvent(ev);
    }

    /**
     * The colour also fills the scroll view, so panes without a snapshot show it.
     */
    @Override
    public void setBackgroundColor(int color)
    {
        super.setBackgroundColor(color);
        // scrollView is null until initControl has run.
        if (scrollView != null)
            scrollView.setBackgroundColor(color);
    }

    public void addGestureListener(GestureDetector.OnGestureListener listener)
    {
        scrollView.addGestureListener(listener);
    }

    // *** Position

    /**
     * The pane manager's state for the current pane, which restorePosition turns back into a pane
     * even after page widths have changed.
     */
    public Object savePosition()
    {
        // Null without a data source or before a pane is chosen.
        return dataSource != null && paneNumber >= 0 ? paneManager.persistentStateForPaneNumber(paneNumber, orientation) : null;
    }

    public void restorePosition(Object position)
    {
        if (position != null && dataSource != null && numberOfPages > 0)
            setPaneNumber(paneManager.paneFromPersistentState(position, orientation), false);
    }

    // *** Refreshing

    /**
     * Loads the current page again.
     */
    public void refreshCurrentPage()
    {
        // Loads even when the main web view already holds this page.
        if (dataSource != null && pageNumber >= 0)
            loadPage(mainWebView, pageNumber, true);
    }

    /**
     * Recounts the panes after page widths changed and fits the scroll view and the current page to
     * them, keeping the reader on the same page.
     */
    public void refreshContentSize()
    {
        int oldPanes = numberOfPanes;
        refreshPaneCount();
        // The pane offset is kept within the page's new width. A reader on offset 2 of a page that
        // now has 2 panes goes to its last pane (offset 1).
        if (dataSource != null && pageNumber >= 0 && numberOfPanes > 0)
        {
            // The page number may exceed a page count that has since shrunk.
            int page = Math.min(pageNumber, numberOfPages - 1);
            int offset = Math.min(paneOffset, paneManager.widthForPageNumber(page, orientation) - 1);
            setCurrentPane(paneManager.paneForPageNumber(page, orientation) + offset);
        }
        // Not while the user drags or the view coasts; settleOnPane places the pane when the
        // scroll stops.
        if (!scrollView.isDragging() && !scrollView.isDecelerating())
            scrollToCurrentPane(false);
        displayMainWebView();
        clearPaneImages();
        updatePaneImages();
        // setCurrentPane sends this event for a new page; this one is for a new pane count.
        if (oldPanes != numberOfPanes)
            sendActionsForControlEvents(EventValueChanged);
    }

    private void refreshPaneCount()
    {
        numberOfPanes = dataSource != null ? paneManager.numberOfPanesInOrientation(orientation) : 0;
        Size size = pageSize();
        // Vertical layout: one column per page, one screen wide, as tall as the page with the most
        // panes. Three pages of widths 1, 4 and 2 at 768x1024 give 2304x4096.
        if (paneManager.isVerticalLayout())
        {
            // Starting at 1 keeps the content at least one screen tall, even with no pages.
            int maxWidth = 1;
            for (int page = 0; page < numberOfPages; page++)
                maxWidth = Math.max(maxWidth, paneManager.widthForPageNumber(page, orientation));
            scrollView.setContentSize(new Size(numberOfPages * size.width, maxWidth * size.height));
        }
        else
        {
            // Panes side by side, e.g. 12 panes at 768 wide give 9216.
            scrollView.setContentSize(new Size(numberOfPanes * size.width, size.height));
        }
    }

    // *** Layout

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        layoutSubviews();
    }

    /**
     * After a change of size (or orientation) the panes are recounted and the current page is laid
     * out again.
     */
    public void layoutSubviews()
    {
        Size size = pageSize();
        // onLayout runs often, so only a real size that differs from the last one goes on.
        if (size.width <= 0 || size.height <= 0 || size.equals(lastLayoutSize))
            return;
        lastLayoutSize = size;

        int newOrientation = orientationForSize(size);
        if (newOrientation != orientation)
        {
            orientation = newOrientation;
            // Snapshots are kept per orientation, so every page is tried again in the new one.
            snapshotAttempted.clear();
            if (navigator != null)
                navigator.setPageOrientation(orientation);
        }

        refreshContentSize();
        // The page is fitted to its panes once the web view has taken the new size
        PPDispatchUtils.performNewSelectorAfterDelay(this, "layoutCurrentPage", null, 0);
        runSnapshotter();
    }

    // invoked by name via performSelectorAfterDelay
    private void layoutCurrentPage()
    {
        // Only when the main web view holds the current page and is visible, which it is only once
        // loaded.
        if (dataSource != null && pageNumber >= 0 && !isWebViewHidden(mainWebView)
                && ((Number) mainWebView.getTag()).intValue() == pageNumber)
        {
            // A true result means the panes must be recounted; refreshContentSize then also places
            // the web view.
            if (paneManager.layoutWebView(mainWebView, pageSize(), orientation))
                refreshContentSize();
            else
                displayMainWebView();
        }
    }

    private Size pageSize()
    {
        return new Size(getWidth(), getHeight());
    }

    private Point offsetForFractionalPane(float pane)
    {
        Size size = pageSize();
        if (paneManager.isVerticalLayout() && numberOfPanes > 0)
        {
            // Vertical layout: x picks the page's column and y the pane's offset within the page.
            // Pane 5.5 at offset 1 of page 2 gives (2 widths, 1.5 heights).
            int ipane = (int) pane;
            int page = paneManager.pageForPaneNumber(ipane, orientation);
            float offset = paneManager.offsetForPaneNumber(ipane, orientation) + (pane - ipane);
            return new Point(page * size.width, offset * size.height);
        }
        // Horizontal layout: 2.5 gives 2.5 screen widths.
        return new Point(pane * size.width, 0);
    }

    private float fractionalPaneForOffset(Point offset)
    {
        Size size = pageSize();
        // Without a size or panes, the current pane is kept, which also avoids dividing by zero.
        if (size.width <= 0 || size.height <= 0 || numberOfPanes == 0)
            return paneNumber;
        if (paneManager.isVerticalLayout())
        {
            // Between two columns, the pane moves toward the first pane of the next page. At x 1.5
            // widths and y 0, with page 1 starting at pane 3 and page 2 at pane 6, this gives 3 +
            // 0.5 × (6 - 3) = 4.5.
            float fpage = offset.x / size.width;
            int page = Math.max(0, Math.min((int) fpage, numberOfPages - 1));
            float pane = paneManager.paneForPageNumber(page, orientation) + offset.y / size.height;
            if (fpage > page && page + 1 < numberOfPages)
                pane += (fpage - page) * (paneManager.paneForPageNumber(page + 1, orientation) - pane);
            return pane;
        }
        // Horizontal layout: one pane per screen width.
        return offset.x / size.width;
    }

    private Rect frameForPane(int pane)
    {
        Size size = pageSize();
        Point origin = offsetForFractionalPane(pane);
        return new Rect(origin.x, origin.y, size.width, size.height);
    }

    private void scrollToCurrentPane(boolean animated)
    {
        // Not animated before the first layout, while the width is zero.
        if (paneNumber >= 0)
            scrollView.setContentOffset(offsetForFractionalPane(paneNumber), animated && getWidth() > 0);
        // Also run with -1, so the fractional numbers follow a control that has no pane.
        updateFractionalNumbers(paneNumber);
    }

    /**
     * Makes pane the current one, telling observers and the navigator of a new pane or page, and
     * puts the current page in the main web view.
     */
    private void setCurrentPane(int pane)
    {
        // A pane of -1 means no pane and no page.
        int page = pane >= 0 ? paneManager.pageForPaneNumber(pane, orientation) : -1;
        paneOffset = pane >= 0 ? paneManager.offsetForPaneNumber(pane, orientation) : 0;
        boolean paneChanged = pane != paneNumber;
        boolean pageChanged = page != pageNumber;

        // Both will-notifications come before either value changes, so observers of either key see
        // the old pair.
        if (paneChanged)
            willChangeValueForKey("paneNumber");
        if (pageChanged)
            willChangeValueForKey("pageNumber");
        paneNumber = pane;
        pageNumber = page;
        if (paneChanged)
            didChangeValueForKey("paneNumber");
        if (pageChanged)
        {
            didChangeValueForKey("pageNumber");
            // The navigator is never told of page -1.
            if (navigator != null && page >= 0)
                navigator.setPageNumber(page);
            sendActionsForControlEvents(EventValueChanged);
        }

        if (!changingDataSource)
            showCurrentPage();
        // Fetches images for the panes around the new pane.
        updatePaneImages();
    }

    private void updateFractionalNumbers(float pane)
    {
        float page = pane;
        // Only a pane in range is turned into a page. Otherwise the page mirrors the pane, e.g. -1
        // stays -1.
        if (pane >= 0 && (int) pane < numberOfPanes)
            page = paneManager.fractionalPageFromPane(pane, orientation);

        if (pane != fractionalPaneNumber)
        {
            willChangeValueForKey("fractionalPaneNumber");
            fractionalPaneNumber = pane;
            didChangeValueForKey("fractionalPaneNumber");
        }
        if (page != fractionalPageNumber)
        {
            willChangeValueForKey("fractionalPageNumber");
            fractionalPageNumber = page;
            didChangeValueForKey("fractionalPageNumber");
            if (navigator != null && page >= 0)
                navigator.setFractionalPageNumber(page);
        }
    }

    /**
     * Chooses the first page if none was chosen after a new data source, and loads the current
     * page into the main web view unless it holds it already. Also invoked by name.
     */
    private void showCurrentPage()
    {
        if (dataSource == null || numberOfPages == 0)
            return;
        // Reached after a new data source with no page chosen. setPaneNumber comes back here
        // through setCurrentPane, with page 0 set.
        if (pageNumber < 0)
        {
            setPaneNumber(0, false);
            return;
        }
        // A different tag means the page must be loaded. The same tag while hidden means its load
        // is still under way, and nothing is done.
        if (((Number) mainWebView.getTag()).intValue() != pageNumber)
        {
            displayMainWebView();
            loadPage(mainWebView, pageNumber, true);
        }
        else if (!isWebViewHidden(mainWebView))
        {
            displayMainWebView();
        }
    }

    private void displayMainWebView()
    {
        // The pane manager needs a real size to place the web view.
        if (dataSource != null && paneNumber >= 0 && getWidth() > 0 && getHeight() > 0)
            paneManager.displayWebView(mainWebView, paneNumber, pageSize(), orientation);
    }

    private void navigatorValueChanged()
    {
        // Stops the echo when setCurrentPane itself has moved the navigator.
        if (navigator.pageNumber() != pageNumber)
            setPageNumber(navigator.pageNumber(), false);
    }

    // *** Snapshot images of the panes around the current one

    private void updatePaneImages()
    {
        Size size = pageSize();
        if (dataSource == null || numberOfPanes == 0 || size.width <= 0 || size.height <= 0)
        {
            clearPaneImages();
            return;
        }

        // While scrolling, the fractional position decides which panes are near.
        float position = fractionalPaneNumber >= 0 ? fractionalPaneNumber : paneNumber;
        // One pane either side of the position. At 4.3 this gives panes 3 to 6; at 4.0 it gives 3
        // to 5.
        int first = Math.max(0, (int) Math.floor(position) - 1);
        int last = Math.min(numberOfPanes - 1, (int) Math.ceil(position) + 1);

        // Walks backwards so that removeAt does not shift the entries not yet visited.
        for (int i = paneImages.size() - 1; i >= 0; i--)
        {
            int pane = paneImages.keyAt(i);
            if (pane < first || pane > last)
            {
                // removeViewInLayout avoids a new layout request while scrolling.
                scrollView.removeViewInLayout(paneImages.valueAt(i));
                paneImages.removeAt(i);
            }
        }
        for (int pane = first; pane <= last; pane++)
        {
            if (paneImages.get(pane) == null)
            {
                ImageView imageView = new ImageView(getContext());
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                Rect frame = frameForPane(pane);
                // Below the main web view
                scrollView.contentView().addView(imageView, 0, new AbsoluteLayout.LayoutParams((int) frame.size.width, (int) frame.size.height, (int) frame.origin.x, (int) frame.origin.y));
                paneImages.put(pane, imageView);
                imageView.setImageBitmap(paneManager.snapshotForPaneNumber(pane, orientation, 0));
            }
        }
    }

    private void clearPaneImages()
    {
        for (int i = 0; i < paneImages.size(); i++)
            scrollView.removeViewInLayout(paneImages.valueAt(i));
        paneImages.clear();
    }

    private void newSnapshot(int page, int offset)
    {
        if (navigator != null)
            navigator.newImageForPageNumber(page, offset, orientation);
        // Only pages of the current document map to a pane.
        if (page < numberOfPages)
        {
            int pane = paneManager.paneForPageNumber(page, orientation) + offset;
            ImageView imageView = paneImages.get(pane);
            // Only panes that have an image view now are updated; others read the store when they
            // come near.
            if (imageView != null)
                imageView.setImageBitmap(paneManager.snapshotForPaneNumber(pane, orientation, 0));
        }
    }

    // *** Page loading

    /**
     * Local pages are read here so that actions on the load events can change their HTML before
     * the web view gets it; remote pages are left to the web view.
     */
    private boolean loadPage(WebView webView, int page, boolean foreground)
    {
        // Setting the delegate again drops a finish report still pending from an earlier load
        webView.setDelegate(this);
        webView.setTag(page);
        webView.setScrollEnabled(!foreground || scrollEnabled);
        // The snapshot web view always scrolls; the main one follows setScrollEnabled. The main
        // one stays hidden until webViewDidFinishLoad.
        if (foreground)
            webView.setVisibility(INVISIBLE);

        URL url = dataSource.urlForPageNumber(page);
        // A false return makes snapshotNextPage move on to another page.
        if (url == null)
            return false;

        if (foreground)
            sendActionsForControlEvent(EventPageWillLoad, url);
        String html = contentOfLocalURL(url);
        if (html != null)
        {
            StringBuilder buffer = new StringBuilder(html);
            // Actions may rewrite the buffer; whatever they leave is what is loaded, along with
            // the page's URL.
            sendActionsForControlEvent(foreground ? EventLoadForeground : EventLoadBackground, buffer);
            webView.loadHTMLString(buffer.toString(), url);
        }
        else
        {
            webView.loadUrl(url.toString());
        }
        return true;
    }

    private static String contentOfLocalURL(URL url)
    {
        String protocol = url.getProtocol();
        // A null return, either here or after a read error, makes loadPage hand the URL to the web
        // view.
        if (protocol.equals("http") || protocol.equals("https"))
            return null;

        InputStream in = null;
        try
        {
            in = url.openStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            // Read as UTF-8, whatever encoding the file itself declares.
            return out.toString("UTF-8");
        }
        catch (IOException e)
        {
            PPLog.Log("PagedDocControl: cannot read %s (%s)", url, e.getMessage());
            return null;
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException ignored)
                {
                }
            }
        }
    }

    // *** WebViewDelegate

    public boolean webViewShouldStartLoadWithRequest(WebView webView, URLRequest request, int navigationType)
    {
        // Every request gets false here, so neither web view follows a link on its own; links in
        // the snapshot web view are dropped.
        if (webView != mainWebView)
            return false;

        URL url = request.URL();
        // pugpig: commands go only to the delegate, never to a page or the browser.
        if (url.getProtocol().equals("pugpig"))
        {
            if (delegate != null)
                delegate.documentDidExecuteCommand(this, url);
        }
        else if (delegate == null || !delegate.documentDidClickLink(this, url))
        {
            // A link to one of the pages goes there (to the pane of its fragment on the current
            // page); any other link opens outside.
            int page = dataSource != null ? dataSource.pageNumberForURL(url) : -1;
            // A URL that is not one of the document's pages opens outside.
            if (page == -1)
            {
                PPBrowserHelper.openURL(url);
            }
            else if (page == pageNumber && url.getRef() != null)
            {
                // A fragment on the current page goes to its pane. When the fragment is not found
                // (-1), the reader stays put.
                int pane = paneManager.paneFromFragment(url.getRef(), mainWebView, pageSize(), orientation);
                if (pane != -1)
                    setPaneNumber(pane, true);
            }
            else
            {
                setPageNumber(page, true);
            }
        }
        return false;
    }

    public void webViewDidFinishLoad(final WebView webView)
    {
        // loadPage set the tag. -1 means the load was dropped by a new data source or a pause.
        final int page = ((Number) webView.getTag()).intValue();
        if (dataSource == null || page < 0)
            return;
        Size size = pageSize();

        if (webView == mainWebView)
        {
            // True when the page's width changed, which needs a recount of the panes.
            if (paneManager.layoutWebView(webView, size, orientation))
                refreshContentSize();
            displayMainWebView();
            // Shown only now; until then the pane's snapshot showed in its place.
            webView.setVisibility(VISIBLE);
            sendActionsForControlEvent(EventPageDidLoad, webView);

            // Without a foreground snapshot, the event is sent at once, so each load of the main
            // page leads to event 33554432.
            if (snapshotting && paneManager.canTakeForegroundSnapshots() && !paneManager.hasSnapshotsForPageNumber(page, orientation))
            {
                paneManager.takeSnapshotsForWebView(webView, size, orientation, progressForPage(page), new DocumentPaneManagement.SnapshotCompletionCallback()
                {
                    @Override
                    public void run(WebView view)
                    {
                        sendActionsForControlEvent(EventPageDidSnapshot, view);
                    }
                });
            }
            else
            {
                sendActionsForControlEvent(EventPageDidSnapshot, webView);
            }
        }
        else if (webView == snapshotWebView && page == snapshotPage)
        {
            // The check on snapshotPage drops a late finish from a page whose run was paused.
            if (paneManager.layoutWebView(webView, size, orientation))
                refreshContentSize();
            // The run is captured here; if a pause comes before the snapshots finish, this chain
            // stops and runSnapshotter starts a new one.
            final int run = snapshotRun;
            paneManager.takeSnapshotsForWebView(webView, size, orientation, progressForPage(page), new DocumentPaneManagement.SnapshotCompletionCallback()
            {
                @Override
                public void run(WebView view)
                {
                    if (run == snapshotRun)
                        snapshotNextPage();
                }
            });
        }
    }

    public void webViewDidFailLoadWithError(WebView webView, Exception error)
    {
        PPLog.Log("PagedDocControl: page %s did not load: %s", webView.getTag(), error.getMessage());
        // A failed snapshot page is already marked attempted, so the run goes on to the next page.
        // The delay keeps that out of this web view callback.
        if (webView == snapshotWebView && ((Number) webView.getTag()).intValue() == snapshotPage)
            PPDispatchUtils.performNewSelectorAfterDelay(this, "snapshotNextPage", null, 0);
    }

    private DocumentPaneManagement.SnapshotProgressCallback progressForPage(final int page)
    {
        return new DocumentPaneManagement.SnapshotProgressCallback()
        {
            @Override
            public void run(int offset, boolean taken)
            {
                // Only snapshots actually taken reach the navigator and the pane images.
                if (taken)
                    newSnapshot(page, offset);
            }
        };
    }

    // *** Snapshotting

    /**
     * Takes snapshots of the pages that have none, nearest the current page first.
     */
    public void startSnapshotting()
    {
        snapshotting = true;
        runSnapshotter();
    }

    public void stopSnapshotting()
    {
        snapshotting = false;
        pauseSnapshotter();
    }

    /**
     * Drops the snapshot in progress, e.g. while images or page widths are being reset.
     */
    protected void pauseSnapshotter()
    {
        // Cancels the queued next step; the new snapshotRun makes callbacks already in flight
        // stop.
        Dispatch.cancelPreviousPerformRequestsWithSelector(this, "snapshotNextPage", null);
        snapshotRun++;
        if (snapshotPage != -1)
        {
            snapshotPage = -1;
            // Setting the delegate again drops the pending finish report, and tag -1 makes any
            // late one be ignored.
            snapshotWebView.setDelegate(this);
            snapshotWebView.setTag(-1);
        }
    }

    /**
     * Starts again from the pages nearest the current one, if snapshotting is on.
     */
    protected void runSnapshotter()
    {
        if (snapshotting && dataSource != null)
        {
            pauseSnapshotter();
            snapshotAttempted.clear();
            // pauseSnapshotter above cancels a step still pending, so repeated calls within the
            // 0.5 s start the run once.
            PPDispatchUtils.performNewSelectorAfterDelay(this, "snapshotNextPage", null, 0.5);
        }
    }

    // invoked by name via performSelectorAfterDelay
    private void snapshotNextPage()
    {
        // Cleared first; it is set again only while a page is loading.
        snapshotPage = -1;
        // With no size yet the run stops; layoutSubviews starts it again once a size arrives.
        if (!snapshotting || dataSource == null || getWidth() <= 0 || getHeight() <= 0)
            return;

        int page;
        while ((page = nextPageToSnapshot()) != -1)
        {
            snapshotAttempted.add(page);
            snapshotPage = page;
            // Each page is marked before it loads, so the loop ends. It stops at the first page
            // whose load has started.
            if (loadPage(snapshotWebView, page, false))
                return;
        }
        snapshotPage = -1;
    }

    private int nextPageToSnapshot()
    {
        // With no page chosen, the search starts at page 0.
        int start = Math.max(0, pageNumber);
        // Distances up to the page count reach every page from any start.
        for (int distance = 0; distance < numberOfPages; distance++)
        {
            // Nearest first, after pages first: from page 5 the order is 5, 6, 4, 7, 3 and so on.
            for (int page : new int[] { start + distance, start - distance })
            {
                if (page < 0 || page >= numberOfPages || snapshotAttempted.contains(page))
                    continue;
                // The main web view snapshots the current page itself where it may
                if (page == pageNumber && paneManager.canTakeForegroundSnapshots())
                    continue;
                if (!paneManager.hasSnapshotsForPageNumber(page, orientation))
                    return page;
            }
        }
        return -1;
    }

    // *** ScrollViewDelegate

    public void scrollViewDidScroll(ScrollView sender)
    {
        updateFractionalNumbers(fractionalPaneForOffset(scrollView.contentOffset()));
        updatePaneImages();
    }

    public void scrollViewWillBeginDragging(ScrollView sender)
    {
    }

    public void scrollViewDidEndDragging(ScrollView sender, boolean willDecelerate)
    {
        // When the scroll will coast, the pane is settled at the end of deceleration instead.
        if (!willDecelerate)
            settleOnPane();
    }

    public void scrollViewWillBeginDecelerating(ScrollView sender)
    {
    }

    public void scrollViewDidEndDecelerating(ScrollView sender)
    {
        settleOnPane();
    }

    private void settleOnPane()
    {
        // Rounds to the nearest pane, e.g. 3.4 gives 3 and 3.5 gives 4.
        if (dataSource != null && numberOfPanes > 0)
            setCurrentPane(Math.max(0, Math.min(Math.round(fractionalPaneNumber), numberOfPanes - 1)));
    }

    // *** Control

    public void addActionForControlEvents(Object target, String action, int controlEvents)
    {
        em.addActionForControlEvents(target, action, controlEvents);
    }

    public void removeActionForControlEvents(Object target, String action, int controlEvents)
    {
        em.removeActionForControlEvents(target, action, controlEvents);
    }

    public void sendActionsForControlEvents(int controlEvents)
    {
        em.sendActionsForControlEvents(controlEvents, this);
    }

    public void sendActionsForControlEvent(int controlEvents, Object sender)
    {
        em.sendActionsForControlEvents(controlEvents, sender);
    }

    // *** Observable

    public void addObserver(Object observer, String keyPath, int options, Object context)
    {
        om.addObserver(observer, keyPath, options, context);
    }

    public void removeObserver(Object observer, String keyPath)
    {
        om.removeObserver(observer, keyPath);
    }

    public void willChangeValueForKey(String key)
    {
        om.willChangeValueForKey(key);
    }

    public void didChangeValueForKey(String key)
    {
        om.didChangeValueForKey(key);
    }
}
