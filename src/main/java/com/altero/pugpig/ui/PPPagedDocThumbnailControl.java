/*
 * Shows a horizontally scrolling strip of document thumbnails, one per page or, with
 * _showAllPanes, one per pane, using the pane manager to map between thumbs, panes and pages. The
 * scroll view's offset is turned into a fractional thumb number, which observers can watch under
 * the key "fractionalThumbNumber". Thumbnails are loaded from the data source, scaled to _pageSize
 * off the main thread, and saved into a private in-memory store on the main queue. A preload queue
 * of "page-variant" ids stops the same image from being requested twice. The content view is sized
 * to a window nine thumb widths either side of the visible area and is redrawn when scrolling
 * leaves that window.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.View;
import android.widget.RelativeLayout;

import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.imagestore.InMemoryImageStore;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Observable;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.RunnableWith;

import java.util.ArrayList;

public class PPPagedDocThumbnailControl extends RelativeLayout
                                        implements ScrollViewDelegate, PagedDocControlNavigator, Control, Observable
{
    /**
     * Page, pane and orientation state; setNumberOfPages asks the pane manager for a pane count,
     * so setPaneManager must be called before a non-zero page count is set.
     */
    private int _numberOfPages;
    private int _pageNumber;
    private int _pageOrientation;
    private DocumentImageStore _dataSource;
    
    private int _numberOfPanes;
    /**
     * Whole thumb index, kept separately from the scroll-driven fractional value below;
     * initControl starts it at -1 so that a first setThumbNumber(0) counts as a change.
     */
    private int _thumbNumber;
    private float _fractionalThumbNumber;
    private EdgeInsets _pageSeparation;

    private boolean _showReflection;
    /**
     * Cache of scaled thumbnails keyed by page and variant, created and dropped together with the
     * data source.
     */
    private DocumentImageStore _imageStore;
    /**
     * Queue ids ("page-variant") of images already requested and not yet stored, so a thumb is not
     * requested again while its load is pending.
     */
    private ArrayList _imagePreloadQueue;
    private Size _pageSize;
    private EdgeInsets _pageBorders;
    /**
     * Width and height from the last layout that did work; tempLayoutSize is reused on each layout
     * so that no new Size is allocated just to compare.
     */
    private final Size lastLayoutSize = new Size(0, 0);
    private final Size tempLayoutSize = new Size(0, 0);

    private boolean _snapEnabled;
    private ScrollView _scrollView;
    private PPPagedDocThumbnailContentView _contentView;
    private DocumentPaneManagement _paneManager;

    private boolean _showAllPanes;
    private final EventManager em = new EventManager(this);
    private final ObservationManager om = new ObservationManager(this);

    public PPPagedDocThumbnailControl(Context context) {
        super(context);
        initControl();
    }

    public PPPagedDocThumbnailControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControl();
    }

    public PPPagedDocThumbnailControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initControl();
    }

    public void setPaneManager(DocumentPaneManagement paneManager) {
        _paneManager = paneManager;
    }
    
    public int numberOfPages() {return _numberOfPages;}
    public void setNumberOfPages(int numberOfPages)
    {
        if (numberOfPages != _numberOfPages) {
            _numberOfPages = numberOfPages;
            if (_numberOfPages != 0) {
                // A non-zero page count refreshes the pane count for the current orientation
                // through the pane manager, which must already be set here.
                setNumberOfPanes(_paneManager.numberOfPanesInOrientation(_pageOrientation));
            }
            else {
                setNumberOfPanes(0);
            }
        }
    }

    public int pageNumber() {return _pageNumber;}

    public void setPageNumber(int newPageNumber) {
        _pageNumber = newPageNumber;
    }

    public void setFractionalPageNumber(float newFractionalPageNumber) {
    }

    /**
     * Rounds the scroll position to the nearest thumb and maps it through its pane to a page, so a
     * fractional value of 2.6 reports the page of thumb 3; returns 0 without a pane manager or for
     * an out-of-range thumb.
     */
    public float fractionalPageNumber() {
        int paneNumber = paneNumberForThumbNumber(Math.round(fractionalThumbNumber()));
        return (_paneManager != null && paneNumber > -1) ? _paneManager.pageForPaneNumber(paneNumber, pageOrientation()) : 0;
    }

    public int pageOrientation() {return _pageOrientation;}

    /**
     * A new orientation changes the variant key of every image, so both the cached thumbnails and
     * the pending ids are dropped.
     */
    public void setPageOrientation(int newPageOrientation)
    {
        if (newPageOrientation != _pageOrientation)
        {
            _pageOrientation = newPageOrientation;
            if (_imagePreloadQueue != null) {
                _imagePreloadQueue.clear();
            }
            if (_imageStore != null) {
                _imageStore.removeAllImages();
            }
        }
    }

    public DocumentImageStore dataSource() {return _dataSource;}
    private void setImageStore(DocumentImageStore documentImageStore) {_imageStore = documentImageStore;}
    private void setImagePreloadQueue(ArrayList imagePreloadQueue) {_imagePreloadQueue = imagePreloadQueue;}
    /**
     * Setting a data source gives the control a fresh store and queue, and setting null drops
     * both; loads still in flight compare against the store they captured, so their results are
     * not saved into the new one.
     */
    public void setDataSource(DocumentImageStore newDataSource)
    {
        if (newDataSource != _dataSource)
        {
            _dataSource = newDataSource;
            if (_dataSource != null) {
                setImageStore( (DocumentImageStore)(new InMemoryImageStore().init()) );
                setImagePreloadQueue( new ArrayList() );
            }
            else {
                setImageStore(null);
                setImagePreloadQueue(null);
            }
            redrawContent();
        }
    }

    /**
     * Without a pane manager each page counts as one pane.
     */
    private int numberOfPanes() {
        return _paneManager != null ? _paneManager.numberOfPanesInOrientation(_pageOrientation) : _numberOfPages;
    }

    /**
     * Records the page shown by the current thumb before the count changes, then selects that
     * page's pane in the new layout, so the same page stays selected. With zero panes, or a page
     * at or past the page count, selection falls back to thumb 0.
     */
    public void setNumberOfPanes(int numberOfPanes)
    {
        if (numberOfPanes != _numberOfPanes)
        {
            int page = (paneNumber() >= 0) ? _paneManager.pageForPaneNumber(paneNumber(), _pageOrientation) : 0;

            _numberOfPanes = numberOfPanes;
            if (_numberOfPanes != 0 && (page < this.numberOfPages())) {
                setPaneNumber(_paneManager.paneForPageNumber(page, _pageOrientation));
            } else {
                setThumbNumber(0);
            }
            
            repositionContent();
            redrawContent();
        }
    }

    /**
     * Thumbs are panes when all panes are shown, otherwise pages; every length and position below
     * is measured in thumbs.
     */
    public int numberOfThumbs() {return _showAllPanes ? numberOfPanes() : numberOfPages();}

    public void setPaneNumber(int paneNumber) {
        setThumbNumber(thumbNumberForPaneNumber(paneNumber));
    }

    public int paneNumber() {return paneNumberForThumbNumber(_thumbNumber);}

    public int thumbNumber() {return _thumbNumber;}

    /**
     * _thumbNumber is assigned first because paneNumber() reads it when working out the new page.
     * The fractional value is then set to the same whole number, so observers see it and the cache
     * and drawing follow.
     */
    public void setThumbNumber(int thumbNumber)
    {
        if (thumbNumber != _thumbNumber)
        {
            _thumbNumber = thumbNumber;
            this.setPageNumber((paneNumber() >= 0) ? _paneManager.pageForPaneNumber(paneNumber(), _pageOrientation) : 0);
            setFractionalThumbNumber(thumbNumber);
            preloadImagesForThumbNumber(thumbNumber);
            redrawContent();
        }
    }

    public float fractionalThumbNumber() {return _fractionalThumbNumber;}
    /**
     * Observers are told before and after the change, and only when the value actually differs.
     */
    private void setFractionalThumbNumber(float fractionalThumbNumber)
    {
        if (fractionalThumbNumber != _fractionalThumbNumber)
        {
            willChangeValueForKey("fractionalThumbNumber");
                        
            _fractionalThumbNumber = fractionalThumbNumber;
            
            didChangeValueForKey("fractionalThumbNumber");
        }
    }

    public EdgeInsets pageSeparation() {return _pageSeparation;}
    public void setPageSeparation(EdgeInsets newPageSeparation)
    {
        if (!newPageSeparation.equals(_pageSeparation))
        {
            _pageSeparation = newPageSeparation;
            repositionContent();
        }
    }

    public void setShowAllPanes(boolean showAllPanes) {_showAllPanes = showAllPanes;}

    public boolean showReflection() {return _showReflection;}
    public void setShowReflection(boolean showReflection)
    {
        _showReflection = showReflection;
    }


    public Size pageSize() {return _pageSize;}
    /**
     * Thumbnails are scaled to the page size, so a new size invalidates every cached and pending
     * thumbnail.
     */
    public void setPageSize(Size pageSize)
    {
        if (!pageSize.equals(_pageSize))
        {
            _pageSize = pageSize;
            if (_imagePreloadQueue != null) {
                _imagePreloadQueue.clear();
            }
            if (_imageStore != null) {
                _imageStore.removeAllImages();
            }
        }
    }

    /**
     * Centres one thumb in the view: width 400 and a thumb width of 92 give (400 - 92) / 2 = 154.
     * The max with leftInsertWidth (always 0) stops the left padding from going negative, while
     * the right padding below can be negative.
     */
    public float leftHorizontalPadding()
    {
        float padding = (getWidth() - fullWidth()) * 0.5f;
        return Math.max(padding, leftInsertWidth());
    }
    
    private float rightHorizontalPadding()
    {
        return (getWidth() - fullWidth()) * 0.5f;
    }

    private float leftInsertWidth() { return 0.0f; }

    /**
     * Width one thumb takes in the strip: page width less both separations, and only negative
     * borders widen it. Width 100, separations 5 and 5, left border -2 give 100 - 5 - 5 + 2 = 92.
     */
    public float fullWidth()
    {
        float fullWidth = _pageSize.width - _pageSeparation.left - _pageSeparation.right;
        if (_pageBorders.left < 0) {fullWidth -= (float)_pageBorders.left;}
        if (_pageBorders.right < 0) {fullWidth -= (float)_pageBorders.right;}
        return fullWidth;
    }

    /**
     * Keeps the pane count current, then drops the stale cached thumbnail for that page and
     * variant. Nearby thumbs are reloaded and redrawn only when the orientation matches and the
     * thumb lies within 2 of the centre, so with centre 5, thumb 7 reloads and thumb 8 waits until
     * it is scrolled near.
     */
    public void newImageForPageNumber(int page, int offset, int orientation) {
        setNumberOfPanes(_paneManager.numberOfPanesInOrientation(_pageOrientation));
        String variant = variantFromOrientation(orientation, offset);
        _imageStore.removeImageForPageNumber(page, variant);
        if (orientation == _pageOrientation)
        {
            int pane = _paneManager.paneForPageNumber(page, orientation) + offset;
            int thumb = thumbNumberForPaneNumber(pane);
            if (Math.abs(centerThumb() - thumb) <= 2)
            {
                preloadImagesForThumbNumber(centerThumb());
                redrawContent();
            }
        }
    }

    /**
     * Returns the full image for the current thumb from the data source, not the scaled thumbnail
     * from the store.
     */
    public Bitmap imageForCurrentThumb() {
        int pane = paneNumberForThumbNumber(thumbNumber());
        int page = _paneManager.pageForPaneNumber(pane, _pageOrientation);
        int offset = _paneManager.offsetForPaneNumber(pane, _pageOrientation);
        String variant = variantFromOrientation(_pageOrientation, offset);
        return _dataSource.imageForPageNumber(page, variant);
    }

    /**
     * Returns only what the store already holds, so the result is null until the asynchronous load
     * for that thumb has finished.
     */
    public Bitmap thumbImageForThumbNumber(int thumb)
    {
        int pane = paneNumberForThumbNumber(thumb);
        int page = _paneManager.pageForPaneNumber(pane, _pageOrientation);
        int offset = _paneManager.offsetForPaneNumber(pane, _pageOrientation);
        String variant = variantFromOrientation(_pageOrientation, offset);
        return _imageStore.imageForPageNumber(page, variant);
    }
    
    /**
     * Returns -1 for any thumb outside the current count; in page mode the thumb is a page index
     * and is mapped to its pane.
     */
    private int paneNumberForThumbNumber(int thumb)
    {
        int paneNumber = -1;
        if (_showAllPanes)
        {
            if (thumb >= 0 && thumb < numberOfPanes())
            {
                paneNumber = thumb;
            }
        }
        else
        {
            if (thumb >= 0 && thumb < numberOfPages())
            {
                paneNumber = _paneManager.paneForPageNumber(thumb, _pageOrientation);
            }
        }
        return paneNumber;
    }

    /**
     * Converts the point into scroll view coordinates and divides by the thumb width after the
     * left padding. With padding 154 and width 92, x = 338 gives floor(184 / 92) = 2. Points
     * outside the content or beyond the last thumb give -1.
     */
    public int thumbNumberForPoint(Point point, View view)
    {
        int thumbNumber = -1;
        
        Point point1 = PPViewUtils.convertPoint(_scrollView, point, view);
        
        Rect rect = new Rect(getLeft(), getTop(), _scrollView.contentSize().width, _scrollView.contentSize().height);
        if (PPViewUtils.rectContainsPoint(rect, point1))
        {
            int thumbGuess = (int)Math.floor((point1.x - leftHorizontalPadding()) / fullWidth());
            if (thumbGuess >=0 && thumbGuess < numberOfThumbs())
            {
                thumbNumber = thumbGuess;
            }
        }
        return thumbNumber;
    }

    public Point centerForPaneNumber(int pane, View view) {
        float thumb = thumbNumberForPaneNumber(pane);
        return centerForThumbNumber((int)thumb, view);
    }

    /**
     * Left edge of the thumb plus half a page width, less the left separation and border. Thumb 2
     * with width 92, padding 154, separation 5, border -2 and page width 100 gives 184 + 154 - 5 +
     * 2 + 50 = 385; y is the middle of the view.
     */
    public Point centerForThumbNumber(int thumb, View view)
    {
        float x = thumb * fullWidth() + leftHorizontalPadding() - _pageSeparation.left - _pageBorders.left + _pageSize.width * 0.5f;
        float y = view.getHeight() * 0.5f;
        Point point = new Point(x, y);
        return PPViewUtils.convertPoint(view, point, _scrollView);
    }

    /**
     * Content width is every thumb plus both paddings. The offset puts the current thumb at the
     * left of the content: 10 thumbs of 92 with a fractional value of 3 give 3 / 10 * 920 = 276.
     * Values below 0.5 give offset 0, and with no thumbs both width and offset are 0.
     */
    public void repositionContent()
    {
        float mainWidth, startPos;
        int thumbs = numberOfThumbs();
        if (thumbs == 0) {
            mainWidth = 0; startPos = 0;
        }
        else
        {
            mainWidth = mainWidth();
            startPos = fractionalThumbNumber() < 0.5f ? 0 : (fractionalThumbNumber() / thumbs * mainWidth + leftAdjustment());
        }

        float padding = leftHorizontalPadding() + rightHorizontalPadding();
        Size scrollSize = new Size(mainWidth + padding, getHeight());
        _scrollView.setContentSize(scrollSize);
        _scrollView.setContentOffset(new Point(startPos, 0), false);
    }

    /**
     * Keeps up to seven thumbnails, the centre thumb and three on each side clamped to the valid
     * range, through the store's releaseMemory. It reads them out first and saves the non-null
     * ones back afterwards, so the visible area does not have to reload. The seven-slot array fits
     * because first and last are at most six apart.
     */
    public void releaseMemory()
    {
        if (_imageStore != null)
        {
            int centre = centerThumb();
            int first = Math.max(centre - 3, 0);
            int last = Math.min(centre + 3, numberOfThumbs() - 1);

            Bitmap[] save = new Bitmap[7];
            int i;
            for (i = first; i <= last; i++)
            {
                int pane = paneNumberForThumbNumber(i);
                int page = _paneManager.pageForPaneNumber(pane, _pageOrientation);
                int offset = _paneManager.offsetForPaneNumber(pane, _pageOrientation);
                String variant = variantFromOrientation(_pageOrientation, offset);
                save[i - first] = _imageStore.imageForPageNumber(page, variant);
            }
            
            _imageStore.releaseMemory();
            
            for (i = first; i <= last; i++)
            {
                if (save[i-first] != null) {
                    int pane = paneNumberForThumbNumber(i);
                    int page = _paneManager.pageForPaneNumber(pane, _pageOrientation);
                    int offset = _paneManager.offsetForPaneNumber(pane, _pageOrientation);
                    String variant = variantFromOrientation(_pageOrientation, offset);
                    _imageStore.saveImage(save[i-first], page, variant);
                }                
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        layoutSubviews();
    }

    /**
     * Work happens only when the size really changed, since padding, content size and the drawing
     * window all depend on the view width.
     */
    private void layoutSubviews()
    {
        tempLayoutSize.width = getWidth();
        tempLayoutSize.height = getHeight();
        
        if (!lastLayoutSize.equals(tempLayoutSize))
        {
            lastLayoutSize.width = tempLayoutSize.width;
            lastLayoutSize.height = tempLayoutSize.height;
            
            preloadImagesForThumbNumber(centerThumb());
            repositionContent();
            redrawContent();
        }
    }

    /**
     * Images are preloaded before showing, and the redraw comes after the visibility change
     * because redrawContent does nothing unless the view is visible.
     */
    public void setHidden(boolean hidden) {
        if (!hidden) {
            preloadImagesForThumbNumber(centerThumb());
        }
        
        super.setVisibility(hidden ? GONE : VISIBLE);
        
        if ( !hidden ) {
            redrawContent();
        }
    }

    public void scrollViewWillBeginDragging(ScrollView scrollView)
    {
        // A new drag cancels a pending parkTheScrollView request, so the strip does not snap while
        // the user is moving it.
        Dispatch.cancelPreviousPerformRequestsWithSelector(this, "parkTheScrollView", null);
        redrawContentIfNeeded();            
    }

    public void scrollViewDidScroll(ScrollView scrollView) {
        syncFractionalThumbNumber();
        redrawContentIfNeeded();
    }
    public void scrollViewWillBeginDecelerating(ScrollView scrollView) {}
    public void scrollViewDidEndDragging(ScrollView scrollView, boolean willDecelerate) {
    }
    
    public void scrollViewDidEndDecelerating(ScrollView scrollView)
    {
        // Asks for parkTheScrollView to run after a delay of 1.0 once scrolling has stopped; a
        // drag that starts before then cancels it.
        Dispatch.performSelectorAfterDelay(this, "parkTheScrollView", null, 1.0);
    }
    
    /**
     * Brings the fractional value, cache and drawing up to date for the resting position, then
     * snaps to the nearest whole thumb when snapping is enabled.
     */
    private void parkTheScrollView()
    {
        syncFractionalThumbNumber();
        preloadImagesForThumbNumber(centerThumb());
        redrawContentIfNeeded();

        if (_snapEnabled) {
            snapToClosestThumb();
        } else {
            preloadImagesForThumbNumber(centerThumb());
            redrawContentIfNeeded();                
        }
    }

    /**
     * Same offset formula as repositionContent but uses the rounded thumb and animates, so 3.4
     * scrolls to thumb 3 and 3.6 to thumb 4.
     */
    private void snapToClosestThumb()
    {
        int thumbs = numberOfThumbs();
        float mainWidth = mainWidth();
        float startPos = fractionalThumbNumber() < 0.5f ? 0.0f : ((float)Math.round(fractionalThumbNumber()) / thumbs * mainWidth + leftAdjustment());
        _scrollView.setContentOffset(new Point( startPos, 0 ), true);
    }

    public void setSnapEnabled(boolean snapEnabled) {
        _snapEnabled = snapEnabled;
    }

    private void setScrollView(ScrollView scrollView) {
        _scrollView = scrollView;
    }

    private void setContentView(PPPagedDocThumbnailContentView pagedDocThumbnailContentView) {
        _contentView = pagedDocThumbnailContentView;
    }

    public EdgeInsets pageBorders() {return _pageBorders;}
    public void setPageBorders(EdgeInsets pageBorders) {
        _pageBorders = pageBorders;
    }
    
    private void initControl()
    {
        // Snapping is on by default.
        setSnapEnabled(true);
        
        setPageSize(new Size(0,0)); 
        // Borders and separation are set before anything calls fullWidth, and the scroll view is
        // created before setPageSeparation, which may call repositionContent that reads both.
        _pageBorders = new EdgeInsets(0, 0, 0, 0);
        _pageSeparation = new EdgeInsets(0, 0, 0, 0);
        _thumbNumber = -1;

        setScrollView(new ScrollView(getContext()));
        _scrollView.setDelegate(this);
        _scrollView.setVerticalScrollBarEnabled(false);
        _scrollView.setHorizontalScrollBarEnabled(false);

        // The scroll view fills the control; 18 is passed to addSubview unchanged.
        ViewUtils.addSubview(this, _scrollView, new Rect(0, 0, getWidth(), getHeight()), 18);

        setContentView(new PPPagedDocThumbnailContentView(getContext()));
        _contentView.setControl(this);
        _contentView.setBackgroundColor(Color.TRANSPARENT);
        _scrollView.addView(_contentView);

        setPageSeparation(new EdgeInsets(0, 0, 0, 0));
        setPageBorders(new EdgeInsets(0, 0, 0, 0));

        // Seeds the layout size so layoutSubviews only does work once the size differs from this.
        lastLayoutSize.width = getWidth();
        lastLayoutSize.height = getHeight();
    }

    /**
     * Frames the content view to start nine thumb widths left of the scroll offset and span the
     * view width plus eighteen thumb widths, so nearby scrolling stays inside what is already
     * drawn. Offset 276 with width 92 gives a frame starting at 276 - 828 = -552.
     */
    private void redrawContent()
    {
        if (getVisibility() == View.VISIBLE) {
            Size size = new Size(getWidth(), getHeight());
            float extra = fullWidth();
            Rect crect = new Rect(_scrollView.contentOffset().x - 9 * extra, 0.0f, size.width + 18 * extra, size.height);
            ViewUtils.setViewFrame(_contentView, crect);
            _contentView.invalidate();
        }
    }

    /**
     * Redraws only once the visible span, from the scroll offset over one view width, reaches past
     * either edge of the content view.
     */
    private void redrawContentIfNeeded()
    {
        float cx1 = _contentView.getLeft(); float cx2 = cx1 + _contentView.getWidth();
        float sx1 = _scrollView.contentOffset().x; float sx2 = sx1 + getWidth();
        if ((cx1 > sx1) || (cx2 < sx2))
        {
            redrawContent();
        }
    }

    /**
     * Inverse of repositionContent's offset: offset 276 over a content width of 920 with 10 thumbs
     * gives 276 / 920 * 10 = 3. Zero content width or zero thumbs gives 0, which keeps the
     * division safe.
     */
    private void syncFractionalThumbNumber()
    {
        int thumbs = _showAllPanes ? numberOfPanes() : numberOfPages();
        if (_scrollView.contentSize().width == 0 || thumbs == 0) {
            setFractionalThumbNumber(0);
        }
        else {
            float x = _scrollView.contentOffset().x - leftAdjustment();
            setFractionalThumbNumber(x / mainWidth() * thumbs);
        }
    }
    
    /**
     * Requests the centre thumb and the nine on each side, 19 in all, and evicts thumbs further
     * away up to the thumb count. Out-of-range indexes, which occur near either end, are ignored
     * by the per-thumb methods.
     */
    private void preloadImagesForThumbNumber(int thumb)
    {
        int i;
        for (i = 0; i < numberOfThumbs(); i++)
        {
            if (i <= 9) {
                preloadImageForThumbNumber(thumb+i);
                if (i != 0) {preloadImageForThumbNumber(thumb - i);}
            }
            else {
                removeImageForThumbNumber(thumb+i);
                removeImageForThumbNumber(thumb - i);
            }
        }        
    }
    
    /**
     * Evicts a thumbnail only for a valid pane and only when a store exists.
     */
    private void removeImageForThumbNumber(int thumb)
    {
        int pane = paneNumberForThumbNumber(thumb);
        if ((pane != -1) && (_paneManager != null) && (pane < _paneManager.numberOfPanesInOrientation(_pageOrientation)))
        {
            int page = _paneManager.pageForPaneNumber(pane, _pageOrientation);
            int offset = _paneManager.offsetForPaneNumber(pane, _pageOrientation);
            String variant = variantFromOrientation(_pageOrientation, offset);

            if (_imageStore != null) {
                _imageStore.removeImageForPageNumber(page, variant);
            }
        }
    }
    
    /**
     * Skips thumbs that are out of range, already queued or already cached. Otherwise it records
     * the id and asks the data source for a threaded load. Orientation, page, offset and store are
     * captured so the callback builds for the state at request time.
     */
    private void preloadImageForThumbNumber(Integer thumb)
    {
        int pane = paneNumberForThumbNumber(thumb);
        if ((thumb >= 0 && thumb < numberOfThumbs()) && (pane < _paneManager.numberOfPanesInOrientation(_pageOrientation)))
        {
            int page = _paneManager.pageForPaneNumber(pane, _pageOrientation);
            int offset = _paneManager.offsetForPaneNumber(pane, _pageOrientation);
            String variant = variantFromOrientation(_pageOrientation, offset);
            
            String queueId = queueIdForPageNumber(page, variant);
            if (   _imagePreloadQueue != null
                && !_imagePreloadQueue.contains(queueId)
                && _imageStore != null && !_imageStore.hasImageForPageNumber(page, variant)
               )
            {
                _imagePreloadQueue.add(queueId);
                
                int priority = 0;
                final int finalOrientation = _pageOrientation;
                final int finalOffset = offset;
                final int finalPage = page;
                final DocumentImageStore finalStore = _imageStore;
                
                boolean done = _dataSource.threadedImageForPageNumber(page, variant, priority, new RunnableWith<Bitmap>() {
                    public void run(final Bitmap finalImage) {
                        buildThumbnailFromImage(finalImage, finalPage, finalOffset, finalOrientation, finalStore);
                    }
                });
                
                // When the data source does not take the threaded request, the image is fetched
                // directly and scaled on a global queue. A null image removes the id so that a
                // later preload can try again.
                if ( !done)
                {
                    Bitmap image = _dataSource.imageForPageNumber(page, variant, 2);
                    if (image != null)
                    {
                        Handler concqueue = Dispatch.globalQueue(priority);
                        final Bitmap finalImage = image;
                        concqueue.post(new Runnable() {
                            public void run() {
                                buildThumbnailFromImage(finalImage, finalPage, finalOffset, finalOrientation, finalStore);
                            }
                        });
                    } else {
                        _imagePreloadQueue.remove(queueId);
                    }
                }
            }
        }
    }
    
    private String queueIdForPageNumber(int page, String variant)
    {
        return PPStringUtils.machineFormat("%d-%s", page, variant);
    }
    
    /**
     * Scales off the main thread, but only when the page size is positive and the thumbnail is
     * still missing. The save and queue cleanup always run on the main queue, so the id is removed
     * even when no thumbnail was built.
     */
    private void buildThumbnailFromImage(Bitmap image, int page, int offset, int orientation, final DocumentImageStore store)
    {
        Bitmap thumbimage = null;
        String variant = variantFromOrientation(orientation, offset);
        if ((image != null) && (_imageStore != null) && !_imageStore.hasImageForPageNumber(page, variant))
        {
            if (_pageSize != null && _pageSize.width > 0 && _pageSize.height > 0) {
                thumbimage = BitmapUtils.createScaledBitmap(image, _pageSize);
            }
        }
        
        Handler mainqueue = Dispatch.mainQueue();
        final Bitmap finalThumbimage = thumbimage;
        final int finalPage = page;
        final String finalVariant = variant;
        mainqueue.post(new Runnable() {
            public void run() {
                // Rechecks the store and queue because the data source may have been cleared,
                // setting both to null, or replaced while the image was loading.
                if ((_imageStore != null) && (_imagePreloadQueue != null) && (_imageStore == store))
                {
                    // A second has-check here covers another load of the same page and variant
                    // finishing first.
                    if (finalThumbimage != null && !_imageStore.hasImageForPageNumber(finalPage, finalVariant))
                    {
                        _imageStore.saveImage(finalThumbimage, finalPage, finalVariant);
                        redrawContent();
                    }
                    
                    _imagePreloadQueue.remove(queueIdForPageNumber(finalPage, finalVariant));
                }
            }
        });        
    }
    
    /**
     * Rounds the fractional value and clamps it to 0 through numberOfThumbs inclusive; callers
     * that index thumbs also clamp or ignore the top value.
     */
    private int centerThumb()
    {
        int thumb = Math.round(fractionalThumbNumber());
        if (thumb < 0) {thumb = 0;}
        if (thumb > numberOfThumbs()) {thumb = numberOfThumbs();}
        return thumb;
    }
    
    /**
     * Variant key for the store and data source: orientation 1 with offset 0 gives "1", and with
     * offset 2 gives "1-2".
     */
    private String variantFromOrientation(int orientation, int offset)
    {
        return (offset != 0) ? PPStringUtils.machineFormat("%d-%d", orientation, offset) :
                               PPStringUtils.machineFormat("%d", orientation);
    }
    
    /**
     * leftInsertWidth always returns 0, so this currently returns 0 and the padding branch is not
     * taken.
     */
    private float leftAdjustment()
    {
        float adjust = leftInsertWidth();
        if (adjust != 0.0) {
            float padding = (getWidth() - fullWidth()) * 0.5f;
            adjust -= padding;
        }
        return adjust;
    }

    private float mainWidth()
    {
        return fullWidth() * numberOfThumbs();
    }

    /**
     * Returns -1 for an out-of-range pane; in page mode the thumb is the pane's page.
     */
    private int thumbNumberForPaneNumber(int pane)
    {
        int thumbNumber = -1;
        
        if (pane >= 0 && pane < numberOfPanes())
        {
            if (_showAllPanes) {
                thumbNumber = pane;
            } else {
                thumbNumber = _paneManager.pageForPaneNumber(pane, _pageOrientation);
            }
        }
        
        return thumbNumber;
    }
    
    // Control interface
    
    public void addActionForControlEvents(Object target, String action, int controlEvents) {
        // Control events are handled by the shared EventManager; the single-argument send uses
        // this control as the sender.
        em.addActionForControlEvents(target, action, controlEvents);
    }

    public void removeActionForControlEvents(Object target, String action, int controlEvents) {
        em.removeActionForControlEvents(target, action, controlEvents);
    }

    public void sendActionsForControlEvents(int controlEvents) {
        em.sendActionsForControlEvents(controlEvents, this);
    }

    public void sendActionsForControlEvent(int controlEvents, Object sender) {
        em.sendActionsForControlEvents(controlEvents, sender);
    }

    public void addObserver(Object observer, String key, int options, Object context)
    {
        // Key-value observation is handled by the ObservationManager; setFractionalThumbNumber
        // drives it through will/didChangeValueForKey.
        om.addObserver(observer, key, options, context);
    }

    public void removeObserver(Object observer, String key)
    {
        om.removeObserver(observer, key);
    }

    public void willChangeValueForKey(String key)
    {
        om.willChangeValueForKey(key);
    }

    public void didChangeValueForKey(String key)
    {
        om.didChangeValueForKey(key);
    }

    // Gesture

    public void addGestureListener(GestureDetector.OnGestureListener listener)
    {
        // Gesture listeners go on the scroll view, which is the view that receives touches over
        // the strip.
        _scrollView.addGestureListener(listener);
    }
}
