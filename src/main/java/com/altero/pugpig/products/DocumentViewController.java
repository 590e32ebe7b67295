/*
 * Drives the reading screen for one document: it binds a document, builds a filtered page data
 * source from it, opens that source in the page control, and keeps analytics, the table of
 * contents, the saved reading position and a paywall overlay in step with the pages shown.
 * setCurrentDocument observes the document's state, coverImage and downloadProgress keys, and
 * addObservers adds page control keys, so observeValueForKeyPath is the hub through which page
 * moves and document changes arrive. Navigation by URL or page token first tries the open data
 * source and, failing that, rebuilds a source from a predicate and reopens it. Reading position is
 * written to a per-document file and read back when a document opens with no target page.
 */
package com.altero.pugpig.products;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.View;

import com.android.internal.util.Predicate;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.datasource.PPPredicate;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.OnlineSearch;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPDataSource;
import com.altero.pugpig.util.PPDataSourceUtils;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.Search;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

public class DocumentViewController extends ContentViewController {

    /**
     * Name of the file, inside the document's configuration path, that saveState writes and
     * restoreState reads.
     */
    private static final String kPageControlFileName = "pageControlState.plist";
    /**
     * Key for the save time, which restoreState uses to decide whether the saved position is too
     * old to reuse.
     */
    private static final String kPageControlStateTimestampKey = "timestamp";
    /**
     * Key for the serialised unique token of the page that was showing.
     */
    private static final String kPageControlStateTokenKey = "token";

    /**
     * Target page kept when a target is requested before a data source can be opened; used when
     * updateDocumentDataSourceWithTargetPage is later called with no target, and cleared once a
     * source opens.
     */
    private URL delayedTargetPage_ = null;
    /**
     * Whole page number last recorded by the fractionalPaneNumber handler; openDataSource sets it
     * to -1, so the first fractional change on a page 0 or later gives a delta of at least 1 and
     * registers as a move.
     */
    private int trackedVisiblePage;
    /**
     * Subscriber flag captured when the controller is constructed; subscriptionStateChanged
     * compares it with the purchases manager and acts only when the two differ.
     */
    private boolean isSubscriber_ = PPPurchasesManager.sharedManager().isSubscriber();

    public void init() {
        super.init();
        themePrefix = "Document";
        // Orientation locking is taken from the theme's Document.LockOrientation setting.
        PPTheme.currentTheme().setOrientation(this, "Document.LockOrientation");
    } 
    
    public void viewDidLoad() {
        super.viewDidLoad();
        PPTheme theme = PPTheme.currentTheme();
        theme.styleSearchControl(_searchControl, "Document");
        // Shuffle-gap tracking starts at -1; openDataSource resets it to 0, and the pane handler
        // only counts it down while it is above 0.
        trackedPageShuffleGap = -1;
    }
    
    public void viewDidUnload() {
        // Position is saved before the superclass unloads the view; saveState itself returns early
        // if the page control, data source or pane manager are already gone.
        saveState();
        super.viewDidUnload();
    }
    
    ////////////////////////////////////////////////////////////////////////////
    // View Set up
    ////////////////////////////////////////////////////////////////////////////

    public void closeViewController() {
        // Back steps through levels: full-page mode (with a picker or zoomable pages) returns to
        // thumbnails, otherwise a later page returns to page 0, and only from page 0 or with no
        // page control is the controller dismissed.
        if (hasPicker || (canZoomPages && pageControl().isFullPageMode())) {
            returnToThumbnailView();
        }
        else if (pageControl() != null && pageControl().pageNumber() > 0) {
            pageControl().setPageNumber(0, true);
        }
        else {
            dismissViewController();
        }
    }
    
    protected void returnToDocumentPicker() {
        // Without a picker, returning to the picker means going to page 0 of this document;
        // otherwise the superclass handles it.
        if (!hasPicker && pageControl() != null) {
            pageControl().setPageNumber(0);
        }
        else {
            super.returnToDocumentPicker();
        }
    }

    protected void addObservers() {
        super.addObservers();
        // subscriptionStateChanged is registered by name and runs when the auth change
        // notification is posted.
        NotificationCenter.addObserver(this, "subscriptionStateChanged", "KGAuthChangeNotification", null);
        // fractionalPaneNumber has a case in observeValueForKeyPath; fractionalPageNumber has none
        // there and only reaches the superclass and the default branch.
        pageControl().addObserver(this, "fractionalPaneNumber", 0, null);
        pageControl().addObserver(this, "fractionalPageNumber", 0, null);
    }

    protected void removeObservers() {
        super.removeObservers();
        // Clearing the current document goes through setCurrentDocument, which also removes this
        // controller's observers from the old document.
        setCurrentDocument(null);
        NotificationCenter.removeObserver(this, "KGAuthChangeNotification", null);
        // The page control may already be gone at teardown, so its observers are removed only when
        // it exists.
        if (pageControl() != null) {
            pageControl().removeObserver(this, "fractionalPaneNumber");
            pageControl().removeObserver(this, "fractionalPageNumber");
        }
    }

    /** Override from abstract class to actually open the DataSource in the PageControl*/
    void openDataSource(DocumentDataSource dataSource, DocumentImageStore imageStore, DocumentPaneManagement paneManager) {
        // A fresh data source restarts page tracking: -1 forces the next pane change to count as a
        // move, and the shuffle gap restarts at 0.
        trackedVisiblePage = -1;
        trackedPageShuffleGap = 0;
        
        if (documentActionsView() != null) {
            // The actions view needs the extended interface, so a data source passed here while
            // the actions view exists must be a DocumentExtendedDataSource or the cast throws.
            documentActionsView().setDataSource((DocumentExtendedDataSource)dataSource);
        }
        
        super.openDataSource(dataSource, imageStore, paneManager);     
        // Panes laid out for the previous source are reset only after the superclass has opened
        // the new one.
        paneManager.resetAllPages();    
        
        refreshToolbarIcons();      

        if (dataSource != null) {
            // Moves the contents selection to the page now showing, identified by a token built
            // from the current page number and the new source.
            tableOfContentsProvider().updateContentsSelectionForPageWithToken(
                    PPUniquePageToken.uniquePageTokenForPageNumber(pageControl().pageNumber(), dataSource));
        }
    }
    
    private void prioritisePageNumber(int pageNumber) {

    }
    
    ////////////////////////////////////////////////////////////////////////////
    // Handle Updates
    ////////////////////////////////////////////////////////////////////////////

    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
        // Superclass handling runs first for every key; the branches below add reactions for the
        // page control and the current document.
        super.observeValueForKeyPath(keyPath, object, change, context);
        if (object == pageControl()) {
            switch (keyPath) {
            case "pageNumber":
                // Each page change persists the reading position at once.
                this.saveState();
                prioritisePageNumber(pageControl().pageNumber());

                // Page views go to analytics only in full-page mode, so moving through thumbnails
                // is not reported.
                if (pageControl().isFullPageMode()) {
                    KGAnalyticsManager.sharedInstance().setPageViewInPageControl(pageControl().innerPagedDocControlEx(), currentDocument());
                }

                this.updatePaywallAsync();
                break;

            case "thumbPageNumber":
                if (documentActionsView() != null) {
                    // The thumbnail position is cast to int, so a value such as 3.7 becomes 3.
                    documentActionsView().setCurrentPageNumber((int) pageControl().thumbPageNumber());
                }
                break;
                
            case "fullPageMode":
                // Switching between full-page and thumbnail mode reports a new screen and rechecks
                // the paywall.
                this.becomeScreen();

                this.updatePaywallAsync();
                break;

            case "fractionalPaneNumber": {
                // The fractional page is rounded to the nearest page, e.g. 4.6 gives 5.
                float pageNumber = Math.round(pageControl().fractionalPageNumber());
                float trackingDelta = pageControl().fractionalPageNumber() - trackedVisiblePage;

                // Only a move of nearly a whole page from the tracked page counts: with
                // trackedVisiblePage 4, a fractional page of 4.9 gives delta 0.9 and is ignored,
                // while 5.0 gives 1.0 and sets tracking to 5.
                if (trackingDelta < -0.95f || trackingDelta > 0.95f) {
                    // This must always be a valid page, only updating tracking information for fractionalChanges
                    trackedVisiblePage = (int) pageNumber;

                    if (pageControl().dataSource() instanceof PPDataSource) {
                        int pg = pageControl().pageNumber();

                        if (pg >= 0) {
                            int shuffleGap;

                            // A gap other than -1 marks the page as a shuffle point and records
                            // its URL; otherwise a positive gap counts down by one per page moved,
                            // e.g. 3 becomes 2, and stops once it reaches 0.
                            shuffleGap = ((PPDataSource)pageControl().dataSource()).shuffleGapForPageNumber(pg);

                            if (shuffleGap != -1) {
                                // Most URLs are going to return -1
                                trackedPageShuffleGap = shuffleGap;
                                trackedShuffleUrl = pageControl().dataSource().urlForPageNumber(pg);
                            }
                            else if (trackedPageShuffleGap > 0) {
                                trackedPageShuffleGap--;
                            }
                        }
                    }
                }
                // The paywall is rechecked on every pane notification, including small fractional
                // moves below the tracking threshold.
                this.updatePaywallAsync();
                break;
            } 
            default:
            }
        }
        else if (object == currentDocument()) {
            switch (keyPath) {
            case "state":
                // In state 6 a synopsis screen is reported and the page control's data source is
                // cleared.
                if (currentDocument().state() == 6) {
                    KGAnalyticsManager.sharedInstance().setScreenDocumentSynopsis(currentDocument());
                    this.clearDataSource();
                } else if (currentDocument().state() == 5 || currentDocument().state() == 0) {
                    // States 5 and 0 rebuild the data source aimed at the page under the thumbnail
                    // position, so the reader stays where it was; with no page control or source
                    // the target is null and the delayed or saved position applies.
                    updateDocumentDataSourceWithTargetPage(pageControl() != null && pageControl().dataSource() != null ? pageControl().dataSource().urlForPageNumber((int) pageControl().thumbPageNumber()) : null);
                }

                // The navigator screen is reported for state 5 when the page control is not in
                // full-page mode.
                if (currentDocument() != null && currentDocument().state() == 5 && pageControl() != null && !pageControl().isFullPageMode()) {
                    KGAnalyticsManager.sharedInstance().setScreenDocumentNavigator(currentDocument());
                }

                // Contents are hidden with no document or page control or in states 6 and 0, and
                // opened for states 5 and 1 only when shouldAutomaticallyOpenTOC is set; any other
                // state leaves them as they are.
                if (currentDocument() == null || pageControl() == null || currentDocument().state() == 6 || currentDocument().state() == 0) {
                    this.hideTableOfContents(true);
                } else if (currentDocument() != null && pageControl() != null && shouldAutomaticallyOpenTOC && (currentDocument().state() == 5 || currentDocument().state() == 1)) {
                    this.hideTableOfContents(false);
                }

                // Each state change also rechecks whether this document's notifications should be
                // cancelled.
                cancelCompletedNotifications();
                break;

            case "coverImage":
                PPLog.Log("CVC: observeValueForKeyPath: document, coverImage");
                // A newly arrived cover image is shown at once if the page control has a cover
                // view.
                Bitmap coverImage = currentDocument().coverImage();
                if (coverImage != null && pageControl() != null && pageControl().coverView() != null) {
                    pageControl().coverView().setImageBitmap(coverImage);
                }
                break;

            // downloadProgress is observed, but changes to it have no effect here.
            case "downloadProgress":
                break;

            default:
            }
        }
    }
    
    public boolean documentDidClickLink(PagedDocControl doc, URL url) {
        // A link to a page in this document navigates in the reader with animation; any other link
        // is reported as external and opened in the browser. The method returns true in both
        // cases.
        if (!goToPageForUrl(url, true)) {
            KGAnalyticsManager.sharedInstance().trackExternalLinkOpened(url.toString());
            PPBrowserHelper.openURL(url);
        }
        return true;
    }
    
    public void documentDidExecuteCommand(PagedDocControl doc, URL command) {
        // Only commands whose host is pugpigPredicate are handled here: the predicate and url
        // query parameters build a filtered source opened at that URL. The superclass still
        // receives every command, these included.
        if (command.getHost().equals("pugpigPredicate")){      
            Dictionary params = URLUtils.URLQueryParameters(command);
            Predicate<Dictionary> predicate = PPPredicate.predicateWithPugpigPredicateCommandString((String)params.objectForKey("predicate"));
            URL url = URLUtils.URLWithString((String)params.objectForKey("url"));
            
            goToPageForUrlWithPredicate(url, predicate, true);
        }
        super.documentDidExecuteCommand(doc, command);
    }
    
    ////////////////////////////////////////////////////////////////////////////
    // Document downloading and opening / closing
    ////////////////////////////////////////////////////////////////////////////
    
    private void updateDocumentDataSourceWithTargetPage(URL targetPage) {
        // Setting null before the document makes the manager's value change even when the same
        // document was already set.
        DocumentManager.sharedManager().setCurrentlyReadingDocument(null);
        DocumentManager.sharedManager().setCurrentlyReadingDocument(currentDocument());

        // A target saved by an earlier call that could not open a source is used when no target is
        // given.
        if (targetPage == null && delayedTargetPage_ != null) {
            targetPage = delayedTargetPage_;
        }
        
        DocumentDataSource documentDataSource = null;
        DocumentImageStore pagedImageStore = null;
        
        // A source is built only when the document is downloaded and has a data source; custom
        // sources are handed to the app delegate and the method returns, skipping the notification
        // check and the full-page update below.
        if (currentDocumentIsDownloaded() && currentDocument().dataSource() != null) {
            if (PPDataSourceUtils.isCustomDataSource(currentDocument().dataSource())) {
                appDelegate().openDocument(currentDocument(), targetPage);
                return;
            }
            
            // Create defaults, if these do not exist, then infrastructure will default to all
            Predicate<Dictionary> filter = PPPredicate.defaultPredicateForDocument(currentDocument());

            PPDataSource filteredDataSource;
                
            // The filtered source is positioned on the target page and carries the shuffle gap and
            // URL tracked from pane changes.
            filteredDataSource = PPDataSource.dataSourceWithPredicateAndTargetPage(currentDocument().dataSource(), filter, targetPage, trackedPageShuffleGap, trackedShuffleUrl);
            
            documentDataSource = filteredDataSource;
            // The image store is filtered to match the pages kept in the filtered source.
            pagedImageStore = filteredDataSource.filteredImageStoreFromOriginal(currentDocument().imageStore());
            
        } else {
            // Without a usable source the target is kept for a later call, and in state 0 the page
            // control is emptied.
            delayedTargetPage_ = targetPage;
            if (currentDocument().state() == 0) {
                this.clearDataSource();
            }
        }

        // An empty filtered source is never opened, so the page control keeps what it showed
        // before.
        if (documentDataSource != null && documentDataSource.numberOfPages() > 0) {
            openDataSource(documentDataSource, pagedImageStore, _paneManager);
            // The contents list is fed the document's unfiltered source, which must be a
            // DocumentExtendedDataSource.
            setTableOfContentsDataSource((DocumentExtendedDataSource) currentDocument().dataSource());

            // With no target the saved position is restored; a target that is not found opens the
            // first page.
            if (targetPage == null) {
                restoreState();
            }
            else if (!goToPageForUrl(targetPage, false)) {
                pageControl().setPageNumber(0, false);
            }

            // The pending target is consumed once a source has opened, whether or not the page was
            // found.
            delayedTargetPage_ = null;
            
            if (!hasPicker) {
                // Without a picker, a synthetic fullPageMode change from the page control is sent
                // to the superclass only, so its full-page handling runs for the new source
                // without this class's own fullPageMode case.
                super.observeValueForKeyPath("fullPageMode", pageControl(), new Dictionary(), null);
            }
        }
        
        this.cancelCompletedNotifications();
        // Full-page mode is switched on exactly when the document is in state 5 and off in every
        // other state.
        pageControl().setFullPageMode(currentDocument().state() == 5);
    }

    private void cancelCompletedNotifications() {
        // Cancel notifications on active docs
        if (Application.topActivity() instanceof DocumentViewController 
                && (currentDocument().state() == 0
                || currentDocument().state() == 1
                || currentDocument().state() == 5)) {
            // Notifications are cancelled only while a DocumentViewController is the top activity
            // and the document is in state 0, 1 or 5.
            DocumentNotificationManager.sharedManager().cancel(currentDocument());
        }
    }

    public void openDocument(Document document, URL pageUrl) {
        // Returns without doing anything when there is no page control.
        if (pageControl() == null) {
            return;
        }
        
        // Order matters: the old source is cleared and the new document bound, moving observers,
        // before contents, cover, panes and pane manager are set up and the source is built for
        // pageUrl.
        this.clearDataSource();
        this.setCurrentDocument(document);

        if (documentActionsView() != null) {
            documentActionsView().setCurrentDocument(this.currentDocument());
        }

        this.setTableOfContentsForDocument(document);

        this.loadCoverImage();
        
        // Clear the autoshow TOC flag if we're navigating to a specific page
        shouldAutomaticallyOpenTOC = shouldAutomaticallyOpenTOC && pageUrl == null;
        // Shuffle-gap tracking restarts at -1 for the new document.
        trackedPageShuffleGap = -1;
        
        pageControl().setShowAllPanes(showAllPanesForDocument(document));
        // The pane manager class is chosen per document from the shared config.
        this._paneManager = document.paneManagerWithClass(PPConfig.sharedConfig().paneManagerClassForDocument(document));
        this.refreshProducts();

        updateDocumentDataSourceWithTargetPage(pageUrl);
        
        // Opening a document that has a preview and is not purchased is tracked as a preview open;
        // every other open is tracked as a document open.
        if (PPDocumentUtils.hasPreview(document) && !document.isPurchased()) {
            KGAnalyticsManager.sharedInstance().trackPreviewOpen(document);
        } else {
            KGAnalyticsManager.sharedInstance().trackDocumentOpen(document);
        }
    }

    private void loadCoverImage() {
        // Load document cover image
        if (pageControl() != null && pageControl().coverView() != null) {
            try {
                Bitmap coverImage = currentDocument().coverImage();
                if (coverImage != null) {
                    pageControl().coverView().setImageBitmap(coverImage);
                }                
            } catch (OutOfMemoryError e) {                
                PPLog.Log("Out of memory error, cover image for %s (%s)", currentDocument().uuid(), e.getMessage());
            }
        }
    }
    
    private void showNewlyOpenedDocumentAsync() {
        // Schedules showNewlyOpenedDocument by name after a delay of 1.0.
        PPDispatchUtils.performNewSelectorAfterDelay(this, "showNewlyOpenedDocument", null, 1.0);
    }

    private void showNewlyOpenedDocument() {
        // Waits until both the page control and its inner control have data sources, then enters
        // animated full-page mode and starts snapshotting; while either is missing it reschedules
        // itself again.
        if (pageControl() != null && pageControl().dataSource() != null && pageControl().innerPagedDocControlEx() != null && pageControl().innerPagedDocControlEx().dataSource() != null) {
            pageControl().setFullPageMode(true, true);
            pageControl().startSnapshotting();
        }
        else {
            showNewlyOpenedDocumentAsync();
        }
    }

    private void setCurrentDocument(Document doc) {
        // Does nothing for the same document, so observers are never added twice; otherwise
        // observers move from the old document to the new one, and zooming is reapplied when the
        // new one is not null.
        if (doc != _currentDocument) {
            if (_currentDocument != null) {
                _currentDocument.removeObserver(this, "state");
                _currentDocument.removeObserver(this, "coverImage");
                _currentDocument.removeObserver(this, "downloadProgress");
            }
            
            _currentDocument = doc;
            
            if (_currentDocument != null) {
                _currentDocument.addObserver(this, "state", 0, null);
                _currentDocument.addObserver(this, "coverImage", 0, null);
                _currentDocument.addObserver(this, "downloadProgress", 0, null);                
                setZoomable();
            }
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////
    // Save State
    ////////////////////////////////////////////////////////////////////////////
    
    private void saveState() {
        // Without a document, page control, data source or pane manager there is no position to
        // save.
        if (currentDocument() == null || pageControl() == null || pageControl().dataSource() == null || _paneManager == null) {
            return; 
        }

        String path = StringUtils.stringByAppendingPathComponent(currentDocument().configurationPath(), kPageControlFileName);
        Dictionary savedState = new Dictionary();
        
        // The timestamp lets restoreState treat an old position as stale.
        savedState.setObject(new Date(), kPageControlStateTimestampKey);
        // The file is written only when a current-page token exists; if the token cannot be
        // serialised the file holds just the timestamp, and restoreState then falls back to page
        // 0.
        if (pageControl().uniqueTokenForCurrentPage() != null) {
            Dictionary tokenDictionary = pageControl().uniqueTokenForCurrentPage().serialisableDictionaryWithCache(currentDocument().cache());
            if (tokenDictionary != null) {
                savedState.setObject(tokenDictionary, kPageControlStateTokenKey);
            }
            savedState.writeToFile(path);
        }
    }
    
    private void restoreState()
    {
        // Returns early with no page control or document; every other path ends on the saved page
        // or on page 0.
        if (pageControl() == null || currentDocument() == null) {
            return;
        }
        
        String path = StringUtils.stringByAppendingPathComponent(currentDocument().configurationPath(), kPageControlFileName);
        Dictionary savedState = Dictionary.withContentsOfFile(path);
        
        if (savedState != null) {
            // A timeout of 0 or less turns the age check off.
            int timeout = PPConfig.sharedConfig().returnToFrontPageTimeoutInSeconds();
            
            // Get staleness of the saved state
            Date oldDate = (Date) savedState.objectForKey(kPageControlStateTimestampKey);  
            PPUniquePageToken uniquePageToken = PPUniquePageToken.uniqueTokenWithSerialisedDictionary((Dictionary) savedState.objectForKey(kPageControlStateTokenKey), currentDocument().cache());
            // range is the age in seconds as a negative number: a state saved 600 seconds ago
            // gives -600, and a missing timestamp gives 0, which never counts as stale.
            long range = oldDate == null ? 0 : ((oldDate.getTime() - (new Date()).getTime()) / 1000L);
            
            // Page 0 is shown when the state is older than a positive timeout (timeout 300 with
            // range -600), when the token is missing, or when navigating to it fails.
            if (((timeout > 0 && range < -timeout) || uniquePageToken == null || !goToPageForUniqueToken(uniquePageToken, false))        
                ) {
                pageControl().setPageNumber(0, false);
            }
        } else {
            // With no saved file the document opens on page 0.
            pageControl().setPageNumber(0, false);
        }
    }   
    
    
    ////////////////////////////////////////////////////////////////////////////
    // Paywall
    ////////////////////////////////////////////////////////////////////////////
    
    boolean pageNumberIsFree(int pageNumber) {
        // A page is free when the whole document is purchased or the data source marks that page
        // free; with no document purchase and no page control it is not free.
        return (_currentDocument != null && PPPurchasesManager.sharedManager().hasPurchasedDocument(_currentDocument)) ||
                (pageControl() != null && PPDataSourceUtils.isPageFree(pageControl().dataSource(), pageNumber));
    }

    private boolean goToPageForUrl(URL url, boolean allowAnimated) {
        
        // The URL is looked up in the document's unfiltered source; -1 means not found and returns
        // false without navigating.
        int pageNumber = currentDocument().dataSource().pageNumberForURL(url);

        if (pageNumber != -1) {
            // The match is turned into a URL-based token so the token path, with its filtered
            // fallback, can find it.
            PPUniquePageToken pageToken = PPUniquePageToken.uniqueURLPageTokenForPageNumber(pageNumber, currentDocument().dataSource());
            return goToPageForUniqueToken(pageToken, allowAnimated);
        }
        else {
            return false;
        }
    }

    boolean goToPageForUniqueToken(PPUniquePageToken uniquePageToken, boolean allowAnimated) {
        boolean success = false;

        // Animation needs both the caller's permission and a target page that the data source does
        // not flag as one not to animate to.
        boolean animate = allowAnimated && !PPDataSourceUtils.shouldNotAnimateToPageNumber(_currentDocument.dataSource(), PPUniquePageToken.pageNumberForUniquePageToken(uniquePageToken, _currentDocument.dataSource()));

        // Try current data source
        success = super.goToPageForUniqueToken(uniquePageToken, animate);

        // Try predicted skipped pages as a fallback
        if (!success) {
            // The fallback builds a predicate that takes in this page with the document's default
            // categories; on success it replaces the open source with a newly filtered one.
            Predicate<Dictionary> predicate           = PPPredicate.predicateForPageWithDefaultCategoriesFromDocument(uniquePageToken, currentDocument());

            success = goToPageForUniqueTokenWithPredicate(uniquePageToken, predicate, animate);
        }

        return success;
    }
    
    private boolean goToPageForUniqueTokenWithPredicate(PPUniquePageToken uniquePageToken, Predicate<Dictionary> predicate, boolean allowAnimated) {
        boolean success = false;
        // The token is resolved against the unfiltered source first; a page missing there fails at
        // once.
        int pageNumber = PPUniquePageToken.pageNumberForUniquePageToken(uniquePageToken, currentDocument().dataSource());
        
        if (pageNumber != -1) {
            // Create the new filtered data source           
            PPDataSource filteredDataSource = PPDataSource.dataSourceWithPredicateAndTargetPage(currentDocument().dataSource(), 
                predicate, currentDocument().dataSource().urlForPageNumber(pageNumber), trackedPageShuffleGap, trackedShuffleUrl);
            // The token is checked again in the filtered source, and only when the predicate kept
            // the page is that source opened and the page shown.
            int newPageNumber = PPUniquePageToken.pageNumberForUniquePageToken(uniquePageToken, filteredDataSource);

            if (newPageNumber != -1) {
                // New data source has url
                openDataSource(filteredDataSource, filteredDataSource.filteredImageStoreFromOriginal(currentDocument().imageStore()), _paneManager);
                pageControl().setPageNumber(newPageNumber, allowAnimated);
                success = true;
            }
        }      
        
        return success;
    }
    
    private boolean goToPageForUrlWithPredicate(URL url, Predicate<Dictionary> predicate, boolean allowAnimated) {
        boolean success = false;
        
        PPDataSource filteredDataSource = PPDataSource.dataSourceWithPredicateAndTargetPage(currentDocument().dataSource(), 
                predicate, url, trackedPageShuffleGap, trackedShuffleUrl);
        // The URL must be present in the filtered source; otherwise the open source is left in
        // place and false is returned.
        int newPageNumber = filteredDataSource.pageNumberForURL(url);
        if (newPageNumber != -1) {
            // New data source has url
            openDataSource(filteredDataSource, filteredDataSource.filteredImageStoreFromOriginal(currentDocument().imageStore()), _paneManager);
            pageControl().setPageNumber(newPageNumber, allowAnimated);
            success = true;
        }
        
        return success;
    }

    protected void updatePaywallForCurrentPane() {
        if (pageControl() != null) {
            // The fractional pane is rounded to the nearest pane, e.g. 2.5 gives 3 and 2.4 gives
            // 2.
            this.updatePaywall(Math.round(pageControl().fractionalPaneNumber()));
        }
    }

    private void updatePaywall(int paneNumber) { 
        if (_paywall != null) {
            // Any pending showPaywall is cancelled so a show scheduled for an earlier page cannot
            // appear after this decision.
            Dispatch.cancelPreviousPerformRequestsWithSelector(this, "showPaywall", null);
            _paywall.setDocument(_currentDocument);

            this.refreshToolbarIconStates();
    
            // The paywall can appear only in full-page mode over a DocumentExtendedDataSource; any
            // other case hides it.
            if ((pageControl().dataSource() instanceof DocumentExtendedDataSource) && pageControl().isFullPageMode()) {
                DocumentExtendedDataSource ds = (DocumentExtendedDataSource)pageControl().dataSource();
                int pageNumber = pageControl().pageNumber();
                boolean free = this.pageNumberIsFree(pageNumber);
                // Hidden when the page is free or the pane is outside 0 to numberOfPanes minus 1,
                // e.g. pane 5 with 5 panes.
                Boolean hidePaywall = free || (paneNumber < 0) || (paneNumber >= pageControl().numberOfPanes());
    
                if (hidePaywall) {
                    _paywall.setVisibility(View.GONE);
                } else {
                    if (pageNumber > -1) {
                        // A paywall not yet visible is made INVISIBLE while its content is filled
                        // in; the deferred showPaywall then makes it visible.
                        if (_paywall.getVisibility() != View.VISIBLE) {
                            _paywall.setVisibility(View.INVISIBLE);
                        }

                        _paywall.setTitle(ds.titleForPageNumber(pageNumber));
                        AtomEntry entry = PPDataSourceUtils.entryForPageNumber(ds, pageNumber);
                        
                        // With an Atom entry, section and title become the formatted intent info
                        // and authors come from the entry; otherwise authors come from the data
                        // source.
                        if (entry != null) {
                            String section = ds.sectionForPageNumber(pageNumber);
                            String pageTitle = ds.titleForPageNumber(pageNumber);
                            _paywall.setFormattedIntentInfo(new String[] { section, pageTitle });
                            _paywall.setAuthors(entry.author());
                        } else {
                            _paywall.setAuthors(ds.authorForPageNumber(pageNumber));
                        }
                        
                        _paywall.setSummary(ds.summaryForPageNumber(pageNumber));
                        _paywall.refreshButtons();

                        this.setPaywallSnapshot();
                    }
                    // showPaywall is scheduled with zero delay once the paywall is not hidden,
                    // even when the page number is -1 and no content was set.
                    PPDispatchUtils.performNewSelectorAfterDelay(this, "showPaywall", null, 0.0); 
                }
            }
            else {
                _paywall.setVisibility(View.GONE);
            }
    
            // Web view interaction is updated after every decision, whether the paywall ends up
            // shown or hidden.
            _paywall.setWebViewUserInteraction(pageControl().innerPagedDocControlEx());
        }
    }

    private void setPaywallSnapshot() {
        if (_paywall != null && pageControl() != null && pageControl().paneManager() != null) {
            // Need to specifically update image here, not just reposition the layout's placeholder
            Bitmap bmp = null;
            // The snapshot comes from the page's icon link and is decoded only for file URLs;
            // otherwise null is passed as the snapshot.
            URL iconURL = ((DocumentExtendedDataSource)pageControl().dataSource()).linkForPageNumber(pageControl().pageNumber(), "icon");
            
            if (iconURL != null  && iconURL.getProtocol().equals("file")) {
                bmp = BitmapUtils.decodeFile(iconURL.getPath());
            }
            _paywall.setSnapshot(bmp);
            _paywall.layoutSubviews();
        }
    }
    
    private void showPaywall() {
        if (_paywall != null) {
            if (_addToLayout != null) {
                // Showing the paywall hides the add-to layout and calls hideToolbar with false
                // before making the paywall visible.
                _addToLayout.setVisibility(View.GONE);
            }

            this.hideToolbar(false, true);
            _paywall.setVisibility(View.VISIBLE);

            if (pageControl() != null) {
                _paywall.setWebViewUserInteraction(pageControl().innerPagedDocControlEx());
            }
        }
    }

    private void updatePaywallAsync() {
        if (_paywall != null) {
            // The refresh runs only when a paywall exists, after a delay of 0.5, and reads the
            // pane number at that later time.
            PPDispatchUtils.performNewSelectorAfterDelay(this, "updatePaywallForCurrentPane", null, 0.5);
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////
    // Subscription changes
    ////////////////////////////////////////////////////////////////////////////

    private void subscriptionStateChanged() {
        // Acts only when a page control exists and the stored flag differs from the manager;
        // toggling the flag brings the two back in step.
        if (pageControl() != null && isSubscriber_ != PPPurchasesManager.sharedManager().isSubscriber()) {

            isSubscriber_ = !isSubscriber_;

            // Toggle the pp-is-subscribed class
            if (isSubscriber_) {
                // The pp-is-subscribed body class is added or removed on the page content to match
                // subscriber status.
                pageControl().addBodyClass("pp-is-subscribed");
            } else {
                pageControl().removeBodyClass("pp-is-subscribed");
            }

            // Sources with subscription attributes are rebuilt, aimed at the URL of the page now
            // showing so the reader keeps its place.
            if (currentDocument() != null && PPDataSourceUtils.dataSourceHasSubsAttributes(currentDocument().dataSource()) && pageControl().dataSource() != null) {
                updateDocumentDataSourceWithTargetPage(pageControl().dataSource().urlForPageNumber(pageControl().pageNumber()));
            }

            // The custom data is read, given the user info map under ppUserInfo or stripped of
            // that key when there is none, and written back.
            Dictionary customDataDictionary = pageControl().customDataDictionary();
            Dictionary userDict = PPPurchasesManager.sharedManager().userInfo();
            if (userDict != null) {
                customDataDictionary.setObject(userDict.map(), "ppUserInfo");
            }
            else {
                customDataDictionary.removeObjectForKey("ppUserInfo");
            }
            pageControl().setCustomDataDictionary(customDataDictionary);
            this.updatePaywall(pageControl().paneNumber());
            
            if (_audioControl != null) {
                _audioControl.refreshTracklist();
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Configuration changes
    ////////////////////////////////////////////////////////////////////////////
    
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change schedules a paywall refresh.
        updatePaywallAsync();
    }
    
    private void setZoomable() {
        if (currentDocument() != null && pageControl() != null) {
            // Zooming follows the document's own zoomable setting.
            pageControl().setZoomable(PPDocumentUtils.documentIsZoomable(currentDocument()));
        }
    }
    
    protected void configureSearchMode() {
        // Online search is set up only when enabled in config, an active endpoint exists and
        // parses as a URL, and the document has a link with rel search; any failure returns and
        // leaves the search factory as it was.
        if (!PPConfig.sharedConfig().enableOnlineSearch() || appDelegate().activeEndpoint() == null) {
            return;
        }
        
        URL activeUrl = URLUtils.URLWithString(appDelegate().activeEndpoint());
        
        if (activeUrl == null) {
            return;
        }
        
        String searchFormat = null;
        
        for (Dictionary d : (ArrayList<Dictionary>) currentDocument().links()) {
            String rel = (String)d.objectForKey("rel");
            if (rel != null && rel.equals("search")) {
                searchFormat = (String)d.objectForKey("href");
                break;
            }
        }
        
        if (searchFormat == null) {
            return;
        }
        
        // {query} is swapped for a marker before resolving the href against the endpoint, and the
        // marker then becomes %s, giving an absolute URL template with one %s where the query
        // goes.
        URL relative = URLUtils.URLWithString(searchFormat.replace("{query}", "PP______query______PP"), activeUrl);
        
        if (relative == null) {
            return;
        }
        
        final String finalEndpointTemplate = relative.toExternalForm().replace("PP______query______PP", "%s");
        
        // Each search builds an OnlineSearch from the term, the data source and this template.
        searchControl().searchFactory = new SearchControl.SearchFactory() {
            @Override
            public Search buildSearch(String searchTerm, DocumentDataSource dataSource) {
                Search search = (OnlineSearch) new OnlineSearch().initWithSearchTerm(searchTerm, dataSource, finalEndpointTemplate);
                return search;
            }
        };
    }      
}
