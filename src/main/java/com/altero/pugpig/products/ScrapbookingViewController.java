/*
 * Shows a scrapbook's saved pages as a strip of thumbnails above a details view, and lets the
 * reader open pages full size or remove them. viewDidLoad builds the details view, places the
 * thumbnails, then calls openScrapbook, which hands the scrapbook's data source, image store and a
 * pane manager to the shared content machinery. The pane manager is picked by a vote over each
 * page's pane_model property. Page-control notifications arrive through observeValueForKeyPath and
 * drive the details view and the analytics calls. A removal deletes the page from the app
 * delegate's scrapbook and reopens the current one to rebuild the view.
 */
package com.altero.pugpig.products;

import android.view.View;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.panemanagement.SinglePanePartitioning;
import com.altero.pugpig.panemanagement.VariablePanePartitioning;
import com.altero.pugpig.panemanagement.VerticalVariablePanePartitioning;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.EdgeInsets;
import com.altero.pugpig.ui.PPPaneModel;
import com.altero.pugpig.ui.PPScrapbookDetailsView;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.PPViewUtils;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.Rect;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPPermissionUtils;
import com.altero.pugpig.util.PPStringUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

public class ScrapbookingViewController extends ContentViewController {

    public ScrapbookingViewController() {
        super(R.layout.scrapbook);
    }

    public ScrapbookingViewController(int layoutResID) {
        super(layoutResID);
    }

    @Override
    public void init() {
        super.init();
        // The prefix matches the "Scrapbook." theme keys read below, and the orientation lock is
        // taken from the theme as well.
        themePrefix = "Scrapbook";
        PPTheme.currentTheme().setOrientation(this, "Scrapbook.LockOrientation");
    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();

        if (documentActionsView() != null){
            documentActionsView().setVisibility(View.GONE);
        }

        // appDelegate() is later used to remove scrapbook pages and to look for a running
        // DocumentViewController when closing.
        setAppDelegate((AppDelegate) Application.delegate());

        PPTheme theme = PPTheme.currentTheme();
        containerView().setBackgroundColor(theme.colorForKey("Scrapbook.BackgroundColor"));

        int bgImage = theme.imageForKey("Scrapbook.BackgroundImage");
        // A resource id of zero is treated as no image, so the layout's default background is left
        // alone.
        if (bgImage != 0) {
            backgroundImage().setImageResource(bgImage);
        }

        // The view is first sized to the parent's frame, then added with a frame taken from the
        // container's own width and height.
        Rect parentBounds = PPViewUtils.getViewFrame((View) containerView().getParent());
        _scrapbookDetailsView = new PPScrapbookDetailsView(getContext());
        _scrapbookDetailsView.initWithFrame(parentBounds);

        // The details view fills the whole container.
        Rect descriptionFrame = new Rect(0, 0, containerView().getWidth(), containerView().getHeight());
        PPViewUtils.addSubview(containerView(), scrapbookDetailsView(), descriptionFrame, 18, 0);

        // Thumbnails sit between these relative positions; the details view keeps clear of the area below the bottom.
        float pageControlTop = 0.275F;
        float pageControlBottom = 0.725F;
        pageControl().setPageSeparation(new EdgeInsets(0, -10, 0, -10));
        pageControl().setThumbnailPositionWithTop(pageControlTop, pageControlBottom);
        // Both calls use the same bottom value so the details view's reserved area starts exactly
        // where the thumbnails end.
        scrapbookDetailsView().setReservedThumbnailAreaWithTop(pageControlBottom);

        if (_searchControl  != null){
            theme.styleSearchControl(_searchControl, "Scrapbook");
        }

        if (_audioControl  != null){
            theme.styleSoundPlayer(_audioControl, "Scrapbook");
        }


        // An openScrapbook call made before the view loaded only stores the scrapbook, because the
        // details view is still null then, so this call applies it.
        openScrapbook(currentScrapbook());
    }

    @Override
    protected void becomeScreen()
    {
        KGAnalyticsManager.sharedInstance().setScreenScrapbookNavigator(currentScrapbook());
    }

    @Override
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context)
    {

        super.observeValueForKeyPath(keyPath, object, change, context);
        // Only the page control's notifications are handled here; every key path is still passed
        // to the superclass first.
        if (object == pageControl()){

            String path = keyPath;
            switch(path){
                case "thumbPageNumber":
                    scrapbookDetailsView().setCurrentPageNumber((int)pageControl().thumbPageNumber());
                    break;
                // Page changes are reported as page views only in full page mode, so scrolling
                // through thumbnails sends nothing.
                case "pageNumber":
                    if (pageControl().isFullPageMode())
                    {
                        KGAnalyticsManager.sharedInstance().setPageViewInPageControl(pageControl().innerPagedDocControlEx(), currentScrapbook());
                    }
                    break;
                // Entering full page mode reports the current page, and leaving it reports the
                // navigator screen again.
                case "fullPageMode":
                    if (pageControl().isFullPageMode())
                    {
                        KGAnalyticsManager.sharedInstance().setPageViewInPageControl(pageControl().innerPagedDocControlEx(), currentScrapbook());
                    }
                    else
                        KGAnalyticsManager.sharedInstance().setScreenScrapbookNavigator(currentScrapbook());
                    break;
            }

        }
    }

    /**
     * With a null scrapbook this still stores it, clears the details view's scrapbook, refreshes
     * the toolbar and descriptions, but opens no data source.
     */
    public void openScrapbook(Scrapbook scrapbook)
    {
        _currentScrapbook = scrapbook;
        if (scrapbookDetailsView() != null){
            scrapbookDetailsView().setCurrentScrapbook(currentScrapbook());

            if (pageControl() != null){

                if (pageControl().coverView() != null){
                    // The bundled cover is used only when no cover image has been set yet.
                    if (pageControl().coverView().getDrawable() == null){
                        pageControl().coverView().setImageResource(R.drawable.scrapbookcover);
                    }
                }
                if (scrapbook != null){
                    scrapbookDetailsView().setCurrentScrapbook(scrapbook);

                    // Don't reuse settings from the current document.
                    setTableOfContentsForDocument(null);

                    pageControl().setShowAllPanes(showAllPanesForScrapbook(scrapbook));

                    Class paneManagerClass = paneManagerForScrapbook(scrapbook);
                    DocumentDataSource dataSource = scrapbook.dataSource();

                    // Reset before opening so the page control does not keep the previous
                    // document's position while the new data source loads.
                    pageControl().setPageNumber(0);

                    openDataSource(dataSource, scrapbook.imageStore(), scrapbook.paneManagerWithClass(paneManagerClass));
                    searchControl().setDataSource(dataSource);

                    int newPageNumber = 0;
                    // Restores the position of a remembered page: a URL found at index 3 opens
                    // page 3, while one the data source does not know returns -1 and falls back to
                    // page 0.
                    if (currentPageURL() != null && dataSource != null){
                        newPageNumber = dataSource.pageNumberForURL(currentPageURL());
                        if (newPageNumber == -1){
                            newPageNumber = 0;
                        }
                    }

                    pageControl().setPageNumber(newPageNumber);

                    // The remembered URL is used once; later reopens, such as after a removal,
                    // start at page 0.
                    setCurrentPageURL(null);
                    pageControl().setFullPageMode(false);
                }
            }
            refreshToolbarIcons();

            // The descriptions are refreshed whether or not a scrapbook was opened.
            _scrapbookDetailsView.updateDescriptionsAsync();
        }

    }

    @Override
    boolean scrapbookPage(boolean isFullPageMode)
    {
        // In full page mode the reader confirms through a one-item sheet whose only button has
        // index 0; in thumbnail mode the same index-0 path runs at once with no items. Both cases
        // return true.
        if (isFullPageMode){
            createActionSheet(new CharSequence[]{PPStringUtils.getLocalizedString("pugpig_scrapbooking_remove", "Remove from scrapbook") }).show();
        }
        else {
            actionSheetClickedButtonAtIndex(null, 0);
        }
        return true;
    }


    @Override
    public void actionSheetClickedButtonAtIndex(CharSequence[] actionSheetItems, int buttonIndex)
    {
        // Index 0 is the only action; any other index does nothing.
        if (buttonIndex == 0)
        {
            pageControl().setFullPageMode(false, true);
            int page = pageControl().pageNumber();
            // The page control's current page number is used directly as the index to remove.
            appDelegate().scrapbook().removePageAtIndex(page);

            if (canZoomPages)
            {
                pageControl().setFullPageMode(false, true);
            }
            else if (thumbnailControl()  != null)
            {
                thumbnailControl().setHidden(true);
            }
            // Reopening rebuilds the data source and pane manager so the removed page disappears,
            // and returns to page 0.
            openScrapbook(currentScrapbook());

            KGAnalyticsManager.sharedInstance().trackRemoveFromScrapbook(currentScrapbook());
        }
    }

    private boolean showAllPanesForScrapbook(Scrapbook scrapbook)
    {
        // All panes are shown only for scrapbooks whose pages vote Horizontal.
        PPPaneModel paneModel = paneModelForDataSource(scrapbook.dataSource());
        return paneModel == PPPaneModel.Horizontal;
    }

    private Class paneManagerForScrapbook(Scrapbook scrapbook)
    {
        PPPaneModel paneModel = paneModelForDataSource(scrapbook.dataSource());

        // Horizontal maps to VariablePanePartitioning, Vertical to
        // VerticalVariablePanePartitioning, and anything else to SinglePanePartitioning.
        Class paneManagerClass = paneModel == PPPaneModel.Horizontal ? VariablePanePartitioning.class
                               : paneModel == PPPaneModel.Vertical ? VerticalVariablePanePartitioning.class
                               : SinglePanePartitioning.class;

        return paneManagerClass;
    }

    private PPPaneModel paneModelForDataSource(DocumentDataSource dataSource)
    {
        int horizontalPages = 0;
        int verticalPages = 0;
        // The data source must also implement DocumentExtendedDataSource or the cast below throws.
        // Scrolling pages count toward neither total.
        for (int pageNumber = 0; pageNumber < dataSource.numberOfPages(); pageNumber++)
        {
            PPPaneModel model = paneModelForPage(pageNumber, (DocumentExtendedDataSource)dataSource);
            if (model == PPPaneModel.Horizontal)
            {
                horizontalPages++;
            }
            else if (model == PPPaneModel.Vertical)
            {
                verticalPages++;
            }
        }

        // Vertical needs a strict majority, so ties go to Horizontal: 3 vertical and 2 horizontal
        // give Vertical, 2 and 2 give Horizontal, and 0 and 0 give Scrolling.
        PPPaneModel paneModel = verticalPages > horizontalPages ? PPPaneModel.Vertical : horizontalPages > 0 ? PPPaneModel.Horizontal : PPPaneModel.Scrolling;

        return paneModel;
    }

    private PPPaneModel paneModelForPage(int pageNumber, DocumentExtendedDataSource dataSource)
    {
        // Only the first value of the property is used; a missing or empty list means Scrolling.
        ArrayList values = dataSource.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/pane_model");
        String paneModelStr = (values == null || values.size() == 0) ? null : (String)values.get(0);

        PPPaneModel paneModel = PPPaneModel.Scrolling;
        if (paneModelStr != null)
        {
            // Matching ignores case and uses Locale.ROOT so the result does not depend on the
            // device language; unknown values stay Scrolling.
            if (paneModelStr.toUpperCase(Locale.ROOT).equals("HORIZONTAL"))
            {
                paneModel = PPPaneModel.Horizontal;
            }
            else if (paneModelStr.toUpperCase(Locale.ROOT).equals("VERTICAL"))
            {
                paneModel = PPPaneModel.Vertical;
            }
        }

        return paneModel;
    }

    @Override
    public boolean documentDidClickLink(PagedDocControl doc, URL url)
    {
        // Every clicked link is counted as an external link opening, whatever its host.
        KGAnalyticsManager.sharedInstance().trackExternalLinkOpened(url.toString());
        return false;
    }

    @Override
    public void documentDidExecuteCommand(PagedDocControl doc, URL url)
    {
        // The browseProductList command is ignored on this screen; all other commands go to the
        // superclass.
        if (!url.getHost().equals("browseProductList"))
        {
            super.documentDidExecuteCommand(doc, url);
        }
    }

    @Override
    void closeViewController()
    {
        // Back is handled in steps. Without zoom, a reader on page 4 is first scrolled to page 0.
        // With zoom, a full page returns to the thumbnails. Otherwise this screen finishes if a
        // DocumentViewController is running, or falls back to the superclass.
        if (!canZoomPages && pageControl() != null && pageControl().pageNumber() > 0)
        {
            // go back to the start page
            pageControl().setPageNumber(0, true);
        }
        else if (canZoomPages && pageControl() != null && pageControl().isFullPageMode())
        {
            returnToThumbnailView();
        }
        else if (appDelegate().runningActivityOfType(DocumentViewController.class) != null)
        {
            this.finish();
        }
        else
        {
            super.closeViewController();
        }
    }

    private Scrapbook currentScrapbook(){
        return _currentScrapbook;
    }
    private Scrapbook _currentScrapbook;

    private PPScrapbookDetailsView scrapbookDetailsView(){
        return _scrapbookDetailsView;
    }
    private PPScrapbookDetailsView _scrapbookDetailsView;



    @Override
    public void viewDidUnload()
    {
        // The details view is destroyed and cleared before the superclass unloads, so
        // openScrapbook skips its view work until the next load.
        if (_scrapbookDetailsView != null)
        {
            _scrapbookDetailsView.destroy();
            _scrapbookDetailsView = null;
        }

        super.viewDidUnload();
    }

    public boolean showScrapbookIcon()
    {
        // The icon is shown only for a scrapbook whose data source exists and holds at least one
        // page.
        return currentScrapbook() != null && currentScrapbook().dataSource() != null && currentScrapbook().dataSource().numberOfPages() > 0;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results are passed straight to the shared permission helper.
        PPPermissionUtils.permissionResult(requestCode, permissions, grantResults);
    }
}
