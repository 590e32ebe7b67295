/*
 * Lays a thumbnail strip, an inner paged web-document control and a cover image on top of each
 * other in one RelativeLayout, and switches the inner control between a shrunken preview over the
 * current thumbnail and full size. In synopsis mode the inner control is scaled by the thumbnail
 * page height divided by its own height and moved to the current pane's slot. Full page mode is
 * not stored; it is read from there being no pinched view and the inner control's matrix or scale
 * being at identity. The control observes the thumbnail strip's fractional thumb number and the
 * inner control's pane and page numbers, and re-announces changes under its own keys through an
 * observation manager; most getters and setters delegate to the inner control. Layout does nothing
 * until setThumbnailPositionWithTop has given a non-zero thumbnail scale. Body classes and a
 * custom data dictionary are pushed into the visible web page at once and injected into each
 * page's HTML on load.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Observable;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPWebViewUtils;
import com.altero.pugpig.util.StringUtils;

import java.util.HashSet;

/**
 * Paged document control that shows a synopsis of page thumbnails and zooms the current page
 * in and out of full page mode. The thumbnail capability lives directly in this control.
 */
public class PPPagedDocControlWithSynopsis extends RelativeLayout implements PPPagedDocControl {
    /**
     * Colour passed to the inner control, its scroll view and its web view by setBackgroundColor,
     * while this layout's own background is set transparent.
     */
    private int _contentBackgroundColor;
    private PPPagedDocThumbnailControl _thumbnailControl;
    private PagedDocControlEx _pageControl;
    /**
     * View being zoomed during a mode change: either the inner control itself or an image of the
     * tapped thumbnail added as a child. It is null when no transition is pending, and
     * isFullPageMode can only report true while it is null.
     */
    private View _pinchedView;
    private ImageView _reflectionView;
    private ImageView _coverView;
    /**
     * True while an animated mode change runs; the reflection is hidden during that time.
     */
    private boolean _isChangingMode;
    private EdgeInsets _pageBorders;
    /**
     * Index of the current thumbnail; setCurrentThumb keeps it within the thumbnail count.
     */
    private int _currentThumb;
    private float _thumbCenter; // this is the thumbnail center in percentage of view height (between 0 and 1)
    private float _thumbScale;  // this is the scale of page with respect to the view scale (between 0 and 1)
    private float _thumbPageNumber; // this is the page number of the current thumb
    /**
     * Bounds size at the last layout pass that had a data source. Page size, strip frame and inner
     * scale are recomputed only when the size differs, so setDataSource resets it to 0x0 to force
     * that work.
     */
    private Size _lastLayoutSize;
    /**
     * Vertical shift added to centres of the inner control, reflection and thumbnail image in
     * synopsis mode; set in setupControl from the theme.
     */
    private float _yOffset = 0;
    /**
     * When false, fullPageModeRules forces full page mode and layoutSubviews hides the thumbnail
     * strip.
     */
    private boolean _showSynopsis = true;
    /**
     * Last page number announced under the "pageNumber" key; -1 until the first announcement.
     */
    private int _pageNumber = -1;
    /**
     * Dispatches this control's own key-value notifications to its registered observers.
     */
    private final Observable.ObservationManager om = new Observable.ObservationManager(this);

    /**
     * Classes queued for the page body. addBodyClass and removeBodyClass move a name out of one
     * set when adding it to the other, so the two sets never share a name.
     */
    private final HashSet<String> classesToAdd = new HashSet<String>();
    private final HashSet<String> classesToRemove = new HashSet<String>();
    private Dictionary customInformationDictionary = new Dictionary();
    /**
     * Guards registerLoadEvent and unregisterLoadEvent so the load actions are added and removed
     * once each.
     */
    private boolean hasRegisteredForLoadEvents = false;
    /**
     * Read on each page load to decide whether the HTML is made zoomable and the web view allows
     * zoom.
     */
    private boolean zoomable = false;

    /**
     * Each constructor finishes in setupControl, which builds and wires the child views.
     */
    public PPPagedDocControlWithSynopsis(Context context) {
        super(context);
        setupControl();
    }

    public PPPagedDocControlWithSynopsis(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupControl();
    }

    public PPPagedDocControlWithSynopsis(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupControl();
    }

    /**
     * "shows all available panes ('panes = swatches of content underneath the viewport')."
     * @param showAllPanes
     */
    @Override
    public void setShowAllPanes(boolean showAllPanes) {
        // Delegated to the thumbnail strip, which draws the panes.
        thumbnailControl().setShowAllPanes(showAllPanes);
    }


    /**
     * Show "reflection" of current thumbail
     * @param showReflection
     */
    @Override
    public void setShowReflection(boolean showReflection) {
        // Stored on the thumbnail strip; updateReflectionView reads it back through
        // showReflection.
        thumbnailControl().setShowReflection(showReflection);
    }

    private boolean showReflection() {
        return thumbnailControl().showReflection();
    }


    @Override
    public void setPageSeparation(EdgeInsets pageSeparation) {
        thumbnailControl().setPageSeparation(pageSeparation);
    }

    @Override
    public void setFullPageMode(boolean fullPage) {
        // The rules run first: with no data source or zero pages the control stays in thumbnail
        // mode, and with the synopsis off it goes to full page mode whatever was asked.
        fullPage = fullPageModeRules(fullPage);

        // The will and did calls bracket the whole change so observers of "fullPageMode" see the
        // state after the switch.
        willChangeValueForKey("fullPageMode");
        // work around for API < 19 - stop scrollview 'dancing' to new center
        androidPagedDocControlZoomBug(fullPage);

        if (fullPage) {
            // Full page mode: the inner control is recentred at scale 1 with interaction on, and
            // the strip repositions its content.
            resetPageControl();
            thumbnailControl().repositionContent();
        } else {
            // Shrinks the inner control to thumbnail height. Example: a 200 px thumbnail page and
            // a 1000 px control give a scale of 0.2.
            float scale = thumbnailControl().pageSize().height / innerPagedDocControlEx().getHeight();
            innerPagedDocControlEx().setScaleX(scale);
            innerPagedDocControlEx().setScaleY(scale);

            // The shrunken control is centred on the slot of the strip's current thumb, and the
            // strip then follows the inner control's pane.
            Point center = thumbnailControl().centerForThumbNumber(thumbnailControl().thumbNumber(), this);
            PPViewUtils.setCenter(innerPagedDocControlEx(), center);
            thumbnailControl().setPaneNumber(innerPagedDocControlEx().paneNumber());
        }

        // If a thumbnail image was the pinched view, it is removed from the layout and the strip's
        // pane is pushed into the inner control so the page matches the tapped thumb.
        if (pinchedView() != innerPagedDocControlEx()) {
            if (pinchedView() != null) {
                PPViewUtils.removeFromSuperView(pinchedView());
            }
            if (dataSource() != null) {
                setPaneNumber(thumbnailControl().paneNumber());
            }
        }
        // Clearing the pinched view is what lets isFullPageMode report true afterwards.
        setPinchedView(null);
        // The inner control only takes touches in full page mode; in synopsis mode taps go to the
        // thumbnail strip.
        innerPagedDocControlEx().setUserInteractionEnabled(fullPage);
        didChangeValueForKey("fullPageMode");
    }


    /**
     * Returns true if there is no animation taking place.
     *
     * @return
     */
    @Override
    public boolean isFullPageMode() {
        // If you want to set the animator to start at a scale of 1, instead of doing a custom animation on a matrix, you can try ObjectAnimating the scaleX and scaleY
        return pinchedView() == null && (innerPagedDocControlEx().getMatrix().isIdentity() || innerPagedDocControlEx().getScaleX() == 1.0f);
    }

    /**
     * Notifies "isChangingMode" only on a real change. The reflection is GONE while a change runs
     * and VISIBLE after.
     */
    private void setIsChangingMode(boolean isChangingMode) {
        if (isChangingMode != _isChangingMode) {
            willChangeValueForKey("isChangingMode");
            _isChangingMode = isChangingMode;
            if (reflectionView()!=null) {
                reflectionView().setVisibility(isChangingMode? View.GONE: View.VISIBLE);
            }
            didChangeValueForKey("isChangingMode");
        }

    }

    private void setCurrentThumb(int currentThumb) {
        // Out-of-range and unchanged values are ignored; with 10 thumbs, 10 or -1 leave the
        // current thumb as it was.
        if (currentThumb != _currentThumb && currentThumb >= 0 && currentThumb < thumbnailControl().numberOfThumbs()) {
            _currentThumb = currentThumb;
        }
    }

    /**
     * Determine the area of the page which is covered by the border.
     *
     * @param pageBorders
     */
    private void setPageBorders(EdgeInsets pageBorders) {
        // Only a changed inset set is stored, passed to the strip and followed by removal of the
        // border views inside the page control.
        if (!pageBorders.equals(_pageBorders)) {
            _pageBorders = pageBorders;
            thumbnailControl().setPageBorders(pageBorders);
            updatePageControlBorders();
        }
    }

    /**
     * Switches into or out of full page mode.
     * This can be done with no animation (default), or with a small animation.
     *
     * @param fullPage
     * @param animated
     */

    @Override
    public void setFullPageMode(boolean fullPage, boolean animated) {
        // Without animation, or below API 19, the instant switch is used and this method ends.
        if (!animated || Build.VERSION.SDK_INT < 19) {
            // no animation, just set and layout
            setFullPageMode(fullPage);
            return;
        }

        // Runs only if the mode would change or a pinched view is still pending, such as the
        // thumbnail image set by tapHandler.
        if (fullPage != isFullPageMode() || pinchedView() != null) {
            fullPage = fullPageModeRules(fullPage);

            willChangeValueForKey("fullPageMode");

            // Called without a tap, the inner control itself is the view that zooms.
            if (pinchedView() == null) {
                setPinchedView(innerPagedDocControlEx());
            }
            // Touches are off and the reflection is hidden for the length of the animation.
            innerPagedDocControlEx().setUserInteractionEnabled(false);
            setIsChangingMode(true);
            if (!fullPage) {
                // Zooming out needs the reflection rebuilt under the current pane before the
                // animation starts.
                updateReflectionView();
            }

            // start the animation
            final boolean finalFullPage = fullPage;
            float scale;
            Point center;
            // Targets: full page means scale 1 at the layout centre; thumbnail mode uses the
            // thumbnail scale and a centre shifted down by _yOffset. Example: an 800x1000 view
            // with offset 10 aims at (400, 510).
            if (finalFullPage) {
                scale = 1;
                center = new Point(getWidth() * 0.5f, getHeight() * 0.5f);
            } else {
                scale = thumbnailControl().pageSize().height / innerPagedDocControlEx().getHeight();
                center = new Point(getWidth() * 0.5f, getHeight() * 0.5f + _yOffset);
            }

            PPAnimation.ZoomAnimation animation = new PPAnimation.ZoomAnimation(pinchedView(), scale, center);
            animation.setDuration(500);
            // The Handler posts to the creating thread's looper; the runnable waits as long as the
            // animation lasts and then settles the final state.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Completion does the same clean-up as the instant setFullPageMode: the
                    // thumbnail image is removed and its pane pushed to the inner control.
                    if (pinchedView() != innerPagedDocControlEx()) {

                        if (pinchedView() != null) {
                            PPViewUtils.removeFromSuperView(pinchedView());
                        }
                        setPaneNumber(thumbnailControl().paneNumber());
                    }

                    setPinchedView(null);

                    // Full page resets the inner control to scale 1 at the centre; thumbnail mode
                    // syncs the strip to the inner control's pane.
                    if (finalFullPage) {
                        resetPageControl();
                        thumbnailControl().repositionContent();
                    } else {
                        thumbnailControl().setPaneNumber(innerPagedDocControlEx().paneNumber());
                    }
                    innerPagedDocControlEx().setUserInteractionEnabled(finalFullPage);
                    setIsChangingMode(false);
                    // Pairs with the will call made before the animation, so observers hear of the
                    // change only once it has finished.
                    didChangeValueForKey("fullPageMode");
                }
            }, animation.getDuration());
            // The animation starts after the completion runnable is posted; both use the same 500
            // ms duration.
            pinchedView().startAnimation(animation);
        }
    }


    private boolean fullPageModeRules(boolean fullPage) {
        // Example: with a data source of zero pages, a request for full page returns false; with
        // pages but the synopsis off, a request for thumbnail mode returns true.
        if (dataSource() == null || dataSource().numberOfPages() == 0) {
            fullPage = false;
        } else if (!_showSynopsis) {
            fullPage = true;
        }
        return fullPage;
    }

    /********
     * This method is used by ScrollBar in order to inform parent of the new thumb
     ********/
    @Override
    public void setThumbnailPositionWithTop(float topPercentage, float bottomPercentage) {
        // The scroll bar gives the thumb's top and bottom as fractions of the view height.
        // Example: 0.3 and 0.5 give a scale of 0.2 and a centre of 0.4.
        setThumbScale(Math.abs(topPercentage - bottomPercentage));
        setThumbCenter((topPercentage + bottomPercentage) * 0.5f);
        updatePageControlBorders();
    }

    @Override
    public void releaseMemory() {
        // Frees the inner control's image store memory and the strip's memory, each only when
        // present.
        if (innerPagedDocControlEx() != null && innerPagedDocControlEx().imageStore() != null) {
            innerPagedDocControlEx().imageStore().releaseMemory();

        }
        if (thumbnailControl() != null) {
            thumbnailControl().releaseMemory();
        }
    }

    private void setupControl() {
        // In the layout editor only the application is initialised; no child views are built.
        if (isInEditMode()) {
            Application.initialiseInEditModeForView(this);
        } else {
            // Example: if 30 scaled for the screen density is 60 and the theme's button space is
            // 40, the offset is 20.
            _yOffset = PPTheme.currentTheme().scaleToDisplayDensity(30) - PPTheme.currentTheme().documentButtonsSpace();
            setPageControl(new PagedDocControlEx(getContext()));
            innerPagedDocControlEx().initControl();
            // Web local storage for the page control is placed under the caches directory.
            innerPagedDocControlEx().enableStorage(StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "WebViewLocalStorage"));
            setCoverView(new ImageView(getContext()));
            setThumbnailControl(new PPPagedDocThumbnailControl(getContext()));
            thumbnailControl().setShowAllPanes(true);
            // The strip becomes the inner control's navigator, the link between page swipes and
            // thumbnail position.
            innerPagedDocControlEx().setNavigator(thumbnailControl());
            innerPagedDocControlEx().setBackgroundColor(Color.WHITE);
            // The inner control starts with touches off and at 1% scale, so it shows as a speck
            // until layout applies the thumbnail scale or full page mode resets it to 1.
            innerPagedDocControlEx().setUserInteractionEnabled(false);
            innerPagedDocControlEx().setScaleX(0.01f);
            innerPagedDocControlEx().setScaleY(0.01f);
            // A confirmed single tap on the strip goes to tapHandler, which may zoom into full
            // page mode.
            thumbnailControl().addGestureListener(new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    return tapHandler(e);
                }
            });

            // These observations drive observeValueForKeyPath: strip scrolling moves the preview,
            // and inner page and pane changes are re-announced here.
            thumbnailControl().addObserver(this, "fractionalThumbNumber", 0, null);
            innerPagedDocControlEx().addObserver(this, "paneNumber", 0, null);
            innerPagedDocControlEx().addObserver(this, "pageNumber", 0, null);
            innerPagedDocControlEx().addObserver(this, "fractionalPageNumber", 0, null);
            // The value-changed event is wired to layoutSubviews, so the page control can ask this
            // control to lay out again.
            innerPagedDocControlEx().addActionForControlEvents(this, "layoutSubviews", PagedDocControl.EventValueChanged);
            // Children are added back to front: strip, then page control above it, then the cover
            // image on top.
            addView(thumbnailControl());
            addView(innerPagedDocControlEx());
            addView(coverView());

            // Goes through the overridden setBackgroundColor, which paints the content white and
            // leaves this layout transparent.
            setBackgroundColor(Color.WHITE);
            // Zero borders at start; this also clears any tagged border views in the page control.
            setPageBorders(new EdgeInsets(0, 0, 0, 0));
            _lastLayoutSize = new Size(0, 0);
        }
    }


    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
        if (object == thumbnailControl()) {
            if (keyPath.equals("fractionalThumbNumber")) {
                if (!isFullPageMode()) {
                    // After 0.2 s the page number is taken from the strip's fractional page
                    // through setPageNumberFromThumbnailPage, called by name.
                    PPDispatchUtils.performNewSelectorAfterDelay(this, "setPageNumberFromThumbnailPage", null, 0.20000000298023224);
                    // In synopsis mode the shrunken inner control moves with the scrolling strip,
                    // centred on its pane's slot plus the offset.
                    Point center = thumbnailControl().centerForPaneNumber(innerPagedDocControlEx().paneNumber(), this);
                    center.y += _yOffset;
                    PPViewUtils.setCenter(innerPagedDocControlEx(), center);
                    if (reflectionView() != null) {
                        // The reflection sits right under the page: its centre drops by half the
                        // page height plus half its own height. Example: 200 and 100 give a shift
                        // of 150.
                        center.y += (thumbnailControl().pageSize().height + reflectionView().getHeight()) * 0.5f;
                        PPViewUtils.setCenter(reflectionView(), center);
                    }
                }

                // Rounding picks the nearest thumb: a fractional number of 3.6 selects thumb 4.
                setCurrentThumb(Math.round(thumbnailControl().fractionalThumbNumber()));
                setThumbPageNumber(Math.round(thumbnailControl().fractionalPageNumber()));
                // Snapshotting is stopped and restarted while the strip moves.
                suspendSnapshotting();
            }
        } else if (object == innerPagedDocControlEx()) {
            // Inner control changes go through this control's setters: the values already match,
            // so each setter fires this control's own key.
            switch(keyPath) {
                case "paneNumber":
                    setPaneNumber(innerPagedDocControlEx().paneNumber());
                    break;
                case "pageNumber":
                    setPageNumber(innerPagedDocControlEx().pageNumber());
                    break;
                case "fractionalPaneNumber":
                    setFractionalPaneNumber(innerPagedDocControlEx().fractionalPaneNumber());
                    break;
                case "fractionalPageNumber":
                    setFractionalPageNumber(innerPagedDocControlEx().fractionalPageNumber());
                    break;
                // all other notifications and properties ignored
                default:
                    break;
            }
        }
    }

    // invoked by name via performNewSelectorAfterDelay
    private void setPageNumberFromThumbnailPage() {
        // -1 when there is no data source; otherwise the strip's fractional page rounded to the
        // nearest page.
        int pageNumber = dataSource() == null ? -1 : Math.round(thumbnailControl().fractionalPageNumber());
        setPageNumber(pageNumber);
    }


    @Override
    protected void onLayout(boolean changed, int left, int top,
                            int right, int bottom) {
        // ensure we are ready to do layout
        if (dataSource() != null) {
            // The base layout of the children runs only once a data source is set; layoutSubviews
            // runs on every pass.
            super.onLayout(changed, left, top, right, bottom);
        }
        layoutSubviews();
    }


    @Override
    public void layoutSubviews() {
        // A document counts as downloaded once it has a data source with at least one page.
        boolean isDownloaded = dataSource() != null && dataSource().numberOfPages() != 0;
        thumbnailControl().setHidden(!_showSynopsis || !isDownloaded);
        // Zero scale means setThumbnailPositionWithTop has not been called yet, and nothing is
        // laid out.
        if (thumbScale() != 0) {
            Size boundsSize = new Size(getWidth(), getHeight());

            boolean isEqualToLastLayoutSize = boundsSize.equals(_lastLayoutSize);
            if (!isEqualToLastLayoutSize) {
                // Thumbnail page size is the bounds times the scale. Example: 800x1000 bounds at
                // 0.2 give a 160x200 page.
                thumbnailControl().setPageSize(new Size(Math.round(boundsSize.width * thumbScale()), Math.round(boundsSize.height * thumbScale())));
                thumbnailControl().setPageOrientation(innerPagedDocControlEx().orientationForSize(boundsSize));

                // The strip is 1.2 times the page height, so 200 gives 240, leaving room under
                // each thumbnail.
                float thumbsHeight = Math.round(thumbnailControl().pageSize().height * 1.2f);

                // Centres the strip on thumbCenter. Example: height 1000, centre 0.4, strip 240
                // and offset 10 put its top at 400 - 120 + 10 = 290.
                float y = boundsSize.height * thumbCenter() - 0.5f * thumbsHeight + _yOffset;
                Rect thumbnailFrame = new Rect(0, y, boundsSize.width, thumbsHeight);

                ViewUtils.setViewFrame(thumbnailControl(), thumbnailFrame);
            }
            if (dataSource() != null) {
                Rect frame = new Rect(0, 0, getWidth(), getHeight());
                // The inner control always gets the full bounds; its size in synopsis mode comes
                // from scaling, not from its frame.
                ViewUtils.setViewFrame(innerPagedDocControlEx(), frame);
                innerPagedDocControlEx().setVisibility(isDownloaded ? View.VISIBLE : View.GONE);

                // only apply the layout if not in fullPageView
                if (pinchedView() == null && !isFullPageMode()) {
                    if (!isEqualToLastLayoutSize) {
                        // The scale is recomputed only when the bounds changed, with the same page
                        // height to control height ratio as setFullPageMode.
                        float scale = thumbnailControl().pageSize().height / innerPagedDocControlEx().getHeight();
                        innerPagedDocControlEx().setScaleX(scale);
                        innerPagedDocControlEx().setScaleY(scale);
                    }
                    updateReflectionView();

                    Point center = thumbnailControl().centerForPaneNumber(innerPagedDocControlEx().paneNumber(), this);
                    center.y += _yOffset;
                    PPViewUtils.setCenter(innerPagedDocControlEx(), center);
                    center.y += (thumbnailControl().pageSize().height + (reflectionView() == null ? 0 : reflectionView().getHeight())) * 0.5f;
                    PPViewUtils.setCenter(reflectionView(), center);
                }

                // Updated only when a data source is present, so a pass without one recomputes the
                // strip next time.
                _lastLayoutSize = new Size(getWidth(), getHeight());
            }
            // The cover image shows until the document has pages, and it is repositioned unless it
            // is the view being zoomed.
            coverView().setVisibility(isDownloaded ? View.GONE : View.VISIBLE);
            if (pinchedView() != coverView()) {
                resetCoverView();
            }
        }
    }

    private void resetPageControl() {
        // Undoes the synopsis transform: centred in this layout, matrix and scale back to
        // identity, and touches on.
        Point center = new Point(getWidth() / 2, getHeight() / 2);
        PPViewUtils.setCenter(innerPagedDocControlEx(), center);
        innerPagedDocControlEx().getMatrix().reset();
        innerPagedDocControlEx().setScaleX(1.0f);
        innerPagedDocControlEx().setScaleY(1.0f);
        innerPagedDocControlEx().setUserInteractionEnabled(true);
    }

    private void resetCoverView() {
        coverView().setScaleX(1);
        coverView().setScaleY(1);

        // Cover is 3:4, as tall as a thumbnail page, centred on the strip and lifted by the button
        // space on tablets. Example: height 1000 at scale 0.2 and width 800 give a 150x200 cover
        // at x 325.
        float h = getHeight() * thumbScale();
        float w = 0.75f * h;
        float x = (getWidth() - w) * 0.5f;
        PPTheme theme = PPTheme.currentTheme();
        float y = thumbnailControl().getTop() + thumbnailControl().getHeight() / 2.0f - h * 0.5f -
                (theme.isTablet() ? theme.documentButtonsSpace() : 0.0f);

        Rect coverFrame = new Rect(x, y, w, h);
        ViewUtils.setViewFrame(coverView(), coverFrame);
    }


    /**
     * This is called when we get a single tap registered over the swatch view - it changes the current page
     * @param gesture
     * @return
     */
    private boolean tapHandler(MotionEvent gesture) {
        boolean result = false;
        // The tap is in strip coordinates; adding the strip's y converts it to this layout's
        // coordinates for the hit tests.
        Point point = new Point(gesture.getX(), gesture.getY() + thumbnailControl().getY());
        int thumb = thumbnailControl().thumbNumberForPoint(point, this);
        // Taps off any thumbnail, or during a running transition, are ignored and not consumed.
        if (thumb != -1 && pinchedView() == null) {
            // A tap inside the inner control's bounds rectangle zooms the live page; otherwise the
            // tapped thumb becomes current and an image of it is added and zoomed instead.
            if (PPViewUtils.rectContainsPoint(PPViewUtils.bounds(innerPagedDocControlEx()), point)) {
                setPinchedView(innerPagedDocControlEx());
            } else {
                thumbnailControl().setThumbNumber(thumb);
                setPinchedView(thumbnailForCurrentPage());
                addView(pinchedView());
            }
            setFullPageMode(true, true);
            result = true;
        }
        return result;
    }

    /**
     * Replaces the reflection view below the current pane.
     * innerPagedDocControlEx() is the "engine" for the swipe view (page)
     **/
    private void updateReflectionView() {
        // Each call replaces the reflection view: the old one is removed and a new one is added
        // and centred under the current pane.
        if (showReflection()) {

            if (reflectionView() != null) {
                PPViewUtils.removeFromSuperView(reflectionView());
            }
            setReflectionView(new ImageView(getContext()));

            addView(reflectionView());
            Point center = thumbnailControl().centerForPaneNumber(innerPagedDocControlEx().paneNumber(), this);
            center.y += (thumbnailControl().pageSize().height + reflectionView().getHeight()) * 0.5f + _yOffset;
            PPViewUtils.setCenter(reflectionView(), center);
            // During a mode change the new reflection is INVISIBLE, keeping its place in layout,
            // instead of GONE.
            reflectionView().setVisibility(isChangingMode()? View.INVISIBLE: View.VISIBLE);
        }
    }

    /**
     *  Builds an image view of the current thumbnail, used as the pinched view when zooming to full page mode.
     *
     * @return
     */
    private ImageView thumbnailForCurrentPage() {
        // The image view gets the full frame and is then scaled by thumbScale, so it starts at
        // thumbnail size over the thumb and can zoom to full page at scale 1.
        Bitmap image = thumbnailControl().imageForCurrentThumb();
        ImageView imageView = new ImageView(getContext());
        Rect rect = new Rect(0, 0, getWidth(), getHeight());
        ViewUtils.setViewFrame(imageView, rect);
        if(image != null) {
            imageView.setImageBitmap(image);
        } else {
            // With no cached thumbnail, a plain white view stands in for the page.
            imageView.setBackgroundColor(Color.WHITE);
        }

        Point center = thumbnailControl().centerForThumbNumber(thumbnailControl().thumbNumber(), this);
        center.y += _yOffset;
        PPViewUtils.setCenter(imageView, center);

        imageView.setScaleX(thumbScale());
        imageView.setScaleY(thumbScale());
        return imageView;
    }


    private void updatePageControlBorders() {
        View border;
        // findViewWithTag returns one match at a time, so the loop removes tagged views until none
        // is left.
        do {
            border = innerPagedDocControlEx().findViewWithTag(101);
            if (border != null) {
                PPViewUtils.removeFromSuperView(border);
            }
        } while (border != null);
    }

    private void suspendSnapshotting() {
        // Stops the page control's snapshotting and restarts it when a data source with pages is
        // present.
        innerPagedDocControlEx().stopSnapshotting();
        // need to restart after the interruption
        if (innerPagedDocControlEx().dataSource() != null && innerPagedDocControlEx().numberOfPages() > 0) {
            innerPagedDocControlEx().startSnapshotting();
        }
    }

    @Override
    public int numberOfPages() {
        // Read straight from the inner control's field.
        return _pageControl.numberOfPages;
    }


    private void setPaneNumber(int paneNumber) {
        setPaneNumber(paneNumber, false);
    }

    /**
     * Negative panes become 0. A different pane is sent to the inner control, whose "paneNumber"
     * notification calls back here with a matching value; the else branch then syncs the strip and
     * fires this control's "paneNumber". Example: 3 while the inner is on 2 sets 3, then the
     * callback syncs.
     */
    private void setPaneNumber(int paneNumber, boolean animated) {
        if (innerPagedDocControlEx().dataSource() != null) {
            if (paneNumber < 0) {
                paneNumber = 0;
            }

            int innerPaneNumber = innerPagedDocControlEx().paneNumber;
            // The inner control's pane is read from its field here, not through paneNumber().
            if (paneNumber != innerPaneNumber) {
                innerPagedDocControlEx().setPaneNumber(paneNumber, animated);
            } else {
                willChangeValueForKey("paneNumber");
                thumbnailControl().setNumberOfPanes(innerPagedDocControlEx().numberOfPanes());
                thumbnailControl().setPaneNumber(innerPagedDocControlEx().paneNumber());
                thumbnailControl().repositionContent();
                didChangeValueForKey("paneNumber");
            }
        }
    }


    @Override
    public void setPageNumber(int pageNumber) {
        setPageNumber(pageNumber, false);
    }

    @Override
    public void setPageNumber(int pageNumber, boolean animated) {
        // Same round trip as setPaneNumber: a differing page goes to the inner control, and its
        // notification comes back with a matching number.
        if (innerPagedDocControlEx().pageNumber != pageNumber) {
            innerPagedDocControlEx().setPageNumber(pageNumber, animated);
        } else if (_pageNumber != pageNumber) {
            willChangeValueForKey("pageNumber");
            _pageNumber = pageNumber;

            // The strip follows the page only in full page mode; in synopsis mode it is the strip
            // that drives the page.
            if (isFullPageMode()) {
                thumbnailControl().setPaneNumber(innerPagedDocControlEx().paneNumber());
                thumbnailControl().repositionContent();
            }

            didChangeValueForKey("pageNumber");
        }
    }

    @Override
    public void setDataSource(DocumentDataSource dataSource) {
        // Page update monitoring is on exactly when there is a data source.
        setMonitorPageUpdates(dataSource != null);

        // Snapshotting stops before the data source is swapped.
        innerPagedDocControlEx().stopSnapshotting();
        innerPagedDocControlEx().setDataSource(dataSource);
        // Forces the next layout to recompute thumbnail size, strip frame and inner scale.
        _lastLayoutSize = new Size(0, 0);
        if (dataSource == null) {
            // Without a data source the strip is emptied and the inner control hidden.
            thumbnailControl().setDataSource(null);
            thumbnailControl().setNumberOfPages(0);
            thumbnailControl().setNumberOfPanes(0);
            innerPagedDocControlEx().setVisibility(GONE);

        } else {
            refreshPagedDocControlForLegacyAndroid();
        }
        // sync pane numbers
        thumbnailControl().setPaneNumber(innerPagedDocControlEx().paneNumber());
        // force a layout
        layoutSubviews();
    }

    @Override
    public void setPaneManager(DocumentPaneManagement paneManager) {
        // The strip gets the pane manager only if it has been created.
        innerPagedDocControlEx().setPaneManager(paneManager);
        if (thumbnailControl() != null) {
            thumbnailControl().setPaneManager(paneManager);
        }
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        // This layout stays transparent; the colour goes to the inner control, its scroll view and
        // its web view when they exist.
        super.setBackgroundColor(Color.TRANSPARENT);
        setContentBackgroundColor(backgroundColor);
        innerPagedDocControlEx().setBackgroundColor(contentBackgroundColor());
        if (innerPagedDocControlEx().scrollView != null) {
            innerPagedDocControlEx().scrollView.setBackgroundColor(contentBackgroundColor());
        }
        if (innerPagedDocControlEx().mainWebView != null) {
            innerPagedDocControlEx().mainWebView.setBackgroundColor(contentBackgroundColor());
        }
    }

    /**
     * Work around for a bug in android API < 19. This disables the initial 'animation' of zooming in that
     * results in an image (or a part of an image) being displayed before the webview is visible.
     *
     * @param fullPage
     */
    private void androidPagedDocControlZoomBug(boolean fullPage) {
        // Below API 19 the web view is hidden outside full page mode so a part of an image does
        // not show before it is ready.
        if (Build.VERSION.SDK_INT < 19 && innerPagedDocControlEx() != null && innerPagedDocControlEx().mainWebView != null) {
            innerPagedDocControlEx().mainWebView.setVisibility(fullPage ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Same as isFullPageMode.
     */
    public boolean fullPageMode() {
        return isFullPageMode();
    }

    private int contentBackgroundColor() {
        return _contentBackgroundColor;
    }

    private void setContentBackgroundColor(int _contentBackgroundColor) {
        this._contentBackgroundColor = _contentBackgroundColor;
    }

    private PPPagedDocThumbnailControl thumbnailControl() {
        return _thumbnailControl;
    }

    private void setThumbnailControl(PPPagedDocThumbnailControl _thumbnailControl) {
        this._thumbnailControl = _thumbnailControl;
    }

    @Override
    public PagedDocControlEx innerPagedDocControlEx() {
        return _pageControl;
    }

    private void setPageControl(PagedDocControlEx _pageControl) {
        this._pageControl = _pageControl;
    }

    private View pinchedView() {
        return _pinchedView;
    }

    private void setPinchedView(View _pinchedView) {
        this._pinchedView = _pinchedView;
    }

    private ImageView reflectionView() {
        return _reflectionView;
    }

    private void setReflectionView(ImageView _reflectionView) {
        this._reflectionView = _reflectionView;
    }

    @Override
    public ImageView coverView() {
        return _coverView;
    }

    private void setCoverView(ImageView _coverView) {
        this._coverView = _coverView;
    }

    private boolean isChangingMode() {
        return _isChangingMode;
    }

    @Override
    public float thumbPageNumber() {
        return _thumbPageNumber;
    }

    private void setThumbPageNumber(float thumbPageNumber) {
        // Notifies "thumbPageNumber" only when the value changes.
        if (_thumbPageNumber != thumbPageNumber) {
            willChangeValueForKey("thumbPageNumber");
            _thumbPageNumber = thumbPageNumber;
            didChangeValueForKey("thumbPageNumber");
        }
    }

    private float thumbScale() {
        return _thumbScale;
    }

    private void setThumbScale(float thumbScale) {
        this._thumbScale = thumbScale;
    }

    private float thumbCenter() {
        return _thumbCenter;
    }

    private void setThumbCenter(float thumbCenter) {
        this._thumbCenter = thumbCenter;
    }


    @Override
    public DocumentDataSource dataSource() {
        // Null until setDataSource gives the inner control a data source; several methods use this
        // to skip work.
        return innerPagedDocControlEx().dataSource;
    }

    @Override
    public float fractionalPaneNumber() {
        return innerPagedDocControlEx().fractionalPaneNumber;
    }

    private void setFractionalPaneNumber(float fractionalPaneNumber) {
        // A differing value goes to the inner control; a matching one only fires this control's
        // "fractionalPaneNumber" notification.
        if (innerPagedDocControlEx().fractionalPaneNumber() != fractionalPaneNumber) {
            innerPagedDocControlEx().setFractionalPaneNumber(fractionalPaneNumber);
        } else {
            willChangeValueForKey("fractionalPaneNumber");
            // do nothing
            didChangeValueForKey("fractionalPaneNumber");
        }
    }

    @Override
    public float fractionalPageNumber() {
        return innerPagedDocControlEx().fractionalPageNumber;
    }

    private void setFractionalPageNumber(float fractionalPageNumber) {
        // Same pattern as setFractionalPaneNumber, for the fractional page.
        if (innerPagedDocControlEx().fractionalPageNumber() != fractionalPageNumber) {
            innerPagedDocControlEx().setFractionalPageNumber(fractionalPageNumber);
        } else {
            willChangeValueForKey("fractionalPageNumber");
            // nothing
            didChangeValueForKey("fractionalPageNumber");
        }
    }

    @Override
    public void setDelegate(PagedDocControlDelegate delegate) {
        innerPagedDocControlEx().setDelegate(delegate);
    }

    @Override
    public void addObserver(Object observer, String keyPath, int options, Object context) {
        // Observers of this control are held by the observation manager, not by the inner control.
        om.addObserver(observer, keyPath, options, context);
    }

    @Override
    public void removeObserver(Object observer, String keyPath) {
        om.removeObserver(observer, keyPath);
    }

    @Override
    public void willChangeValueForKey(String key) {
        om.willChangeValueForKey(key);
    }

    @Override
    public void didChangeValueForKey(String key) {
        om.didChangeValueForKey(key);
    }

    @Override
    public void setScrollEnabled(boolean isScrollEnabled) {
        innerPagedDocControlEx().setScrollEnabled(isScrollEnabled);
    }

    @Override
    public void setImageViewingEnabled(boolean isImageViewingEnabled) {
        innerPagedDocControlEx().setImageViewingEnabled(isImageViewingEnabled);
    }

    @Override
    public void setUserInteractionEnabled(boolean isUserInteractionEnabled) {
        innerPagedDocControlEx().setUserInteractionEnabled(isUserInteractionEnabled);
    }



    @Override
    public DocumentPaneManagement paneManager() {
        return innerPagedDocControlEx().paneManager();
    }

    @Override
    public int paneNumber() {
        return innerPagedDocControlEx().paneNumber();
    }

    @Override
    public int numberOfPanes() {
        return innerPagedDocControlEx().numberOfPanes();
    }

    @Override
    public void startSnapshotting() {
        innerPagedDocControlEx().startSnapshotting();
    }

    @Override
    public void stopSnapshotting() {
        innerPagedDocControlEx().stopSnapshotting();
    }

    @Override
    public int pageNumber() {
        return innerPagedDocControlEx().pageNumber();
    }

    @Override
    public Object savePosition() {
        return innerPagedDocControlEx().savePosition();
    }

    @Override
    public void setImageStore(DocumentImageStore imageStore) {
        innerPagedDocControlEx().setImageStore(imageStore);
    }

    @Override
    public void restorePosition(Object obj) {
        innerPagedDocControlEx().restorePosition(obj);
    }

    @Override
    public void setMonitorPageUpdates(boolean monitorPageUpdates) {
        innerPagedDocControlEx().setMonitorPageUpdates(monitorPageUpdates);
    }

    @Override
    public void initFontSizeFromUserDefaults() {
        innerPagedDocControlEx().initFontSizeFromUserDefaults();
    }

    @Override
    public float fontSize() {
        return innerPagedDocControlEx().fontSize();
    }

    @Override
    public void setFontSize(float fontSize) {
        innerPagedDocControlEx().setFontSize(fontSize);
    }


    @Override
    public void addBodyClass(String className) {
        // A space-separated list adds each trimmed name. Example: "dark wide" queues "dark" and
        // "wide" and drops them from the removal set.
        String[] classes = className.split(" ");
        for(String c: classes) {
            c = c.trim();
            classesToAdd.add(c);
            classesToRemove.remove(c);
        }
        // Load actions are registered so later pages get the classes, and the visible page is
        // updated now.
        registerLoadEvent();
        updateCurrentPageView();
    }

    @Override
    public void removeBodyClass(String className) {
        // Mirror of addBodyClass: each name is queued for removal and taken out of the add set.
        String[] classes = className.split(" ");
        for(String c:classes) {
            c = c.trim();
            classesToRemove.add(c);
            classesToAdd.remove(c);
        }
        registerLoadEvent();
        updateCurrentPageView();
    }

    @Override
    public Dictionary customDataDictionary() {
        return customInformationDictionary;
    }

    @Override
    public void setCustomDataDictionary(Dictionary dictionary) {
        // The dictionary is kept by reference and read again on each page load.
        customInformationDictionary = dictionary;
        registerLoadEvent();
        updateCurrentPageView();
    }

    private void updateCurrentPageView() {
        // The current page view is cast to WebView; with no current page nothing runs now, and the
        // script reaches pages when they load.
        WebView wv = (WebView)_pageControl.currentPageView;
        if(wv != null) {
            Dictionary d = new Dictionary();
            // The visible page is marked as not in the background.
            d.setBool(false, "ppIsBackground");
            String pageReadyScript = PPWebViewUtils.scriptWithDataDictionary(d, classesToAdd, classesToRemove, customDataDictionary());
            wv.stringByEvaluatingJavaScriptFromString(pageReadyScript);
        }
    }

    private void registerLoadEvent() {
        // Page loads of both kinds are routed to the matching runScriptOnLoad methods by name.
        if(!hasRegisteredForLoadEvents) {
            // The flag keeps each action registered once.
            _pageControl.addActionForControlEvents(this, "runScriptOnLoadForeground", PagedDocControl.EventLoadForeground);
            _pageControl.addActionForControlEvents(this, "runScriptOnLoadBackground", PagedDocControl.EventLoadBackground);
            hasRegisteredForLoadEvents = true;
        }
    }

    @Override
    public void unregisterLoadEvent() {
        // Removes both actions registered by registerLoadEvent and allows them to be registered
        // again.
        if(hasRegisteredForLoadEvents) {
            _pageControl.removeActionForControlEvents(this, "runScriptOnLoadForeground", PagedDocControl.EventLoadForeground);
            _pageControl.removeActionForControlEvents(this, "runScriptOnLoadBackground", PagedDocControl.EventLoadBackground);
            hasRegisteredForLoadEvents = false;
        }
    }

    /**
     * Called by name for pages loading in the foreground.
     */
    private void runScriptOnLoadForeground(StringBuilder html) {
        runScriptOnLoad(html, false);
    }

    /**
     * Called by name for pages loading in the background.
     */
    private void runScriptOnLoadBackground(StringBuilder html) {
        runScriptOnLoad(html, true);
    }

    private void runScriptOnLoad(StringBuilder html, boolean background) {
        Dictionary d = new Dictionary();
        d.setBool(background, "ppIsBackground");
        // The class and data script is put into the HTML as an on-load script, with ppIsBackground
        // set to the load kind.
        PPWebViewUtils.insertOnLoadScriptIntoHTML(html, PPWebViewUtils.scriptWithDataDictionary(d, classesToAdd, classesToRemove, customDataDictionary()));
        if(zoomable) {
            PPWebViewUtils.supportZoomable(html);
        }
        // Zoom on the main web view follows the zoomable flag on every load.
        innerPagedDocControlEx().mainWebView.setZoomEnabled(zoomable);
    }

    public void setShowSynopsis(boolean showSynopsis) {
        this._showSynopsis = showSynopsis;
        // Turning the synopsis off resets the inner control to scale 1 and forces full page mode;
        // turning it on does not change the mode here.
        if (!_showSynopsis) {
            innerPagedDocControlEx().setScaleX(1f);
            innerPagedDocControlEx().setScaleY(1f);
            setFullPageMode(true);
        }
    }

    /**
     * Stops monitoring page updates and destroys the inner page control.
     */
    @Override
    public void destroy() {
        // Page monitoring is turned off before the inner control is destroyed.
        if(_pageControl != null) {
            _pageControl.setMonitorPageUpdates(false);
            _pageControl.destroy();
        }
    }


    @Override
    public void setPaywall(PaywallView paywallView) {

    }

    @Override
    public PPUniquePageToken uniqueTokenForCurrentPage() {
        // Token built from the data source and the current page number.
        return PPUniquePageToken.uniqueTokenForCurrentPage(dataSource(), pageNumber());
    }

    @Override
    public boolean goToPageForUniqueToken(PPUniquePageToken uniquePageToken, boolean animated) {
        // -1 means no page matches the token; then nothing moves and false is returned.
        int pageNumber = PPUniquePageToken.pageNumberForUniquePageToken(uniquePageToken, dataSource());
        if (pageNumber > -1) {
            setPageNumber(pageNumber, animated);
        }
        return (pageNumber > -1);
    }

    @Override
    public void setZoomable(boolean z) {
        // Takes effect on the next page load, in runScriptOnLoad.
        zoomable = z;
    }

    /**
     * On Android before API 19, scrolls the page control again after a short delay so that it
     * previews correctly with the snapshot.
     */
    private void refreshPagedDocControlForLegacyAndroid() {
        // Below API 19, the inner control's scrollViewDidScroll is called by name after 2 s.
        if (Build.VERSION.SDK_INT < 19) {
            PPDispatchUtils.performNewSelectorAfterDelay(innerPagedDocControlEx(), "scrollViewDidScroll", null, 2);
        }
    }


}
