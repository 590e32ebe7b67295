/*
 * Keeps a shared analytics context dictionary of app, edition, page, connectivity, orientation and
 * subscriber-status values, and gives default bodies for the KGAnalytics tracking calls so a
 * partner subclass overrides only what it needs. Screen, page, download and edition events all
 * lead into updateContextForPage. That method merges a freshly built edition/page dictionary into
 * the context and then strips keys that no longer apply. Subscription events lead into
 * syncSubscriberState, which derives a status label from the purchases manager and persists it in
 * UserDefaults. init must run first to reset the context and seed status, connectivity and
 * orientation. Connectivity, orientation and status updates end by calling syncContext, which has
 * an empty body here.
 */
package com.altero.pugpig.net.analytics;

import android.app.Activity;
import android.content.res.Configuration;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.UserDefaults;

import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Superclass for partner-specific analytics libraries.
 * <p>
 * Provides default implementations of methods in the KGAnalytics interface.
 * <p>
 * This class collects common analytics data that is
 * (mostly) common to all partners. The values collected here are passed
 * to implementations of the sync... methods for every event logged via the
 * KGAnalytics interface, thus making it possible to create context-aware user stories.
 * <p>
 * This class also utilises the methods in the API group
 * of the KGAnalytics interface to populate a 'context' dictionary of
 * default key/value pairs. Partner-specific implementations can use this
 * data as they see fit.
 */
public class KGAnalyticsContext implements KGAnalytics
{
    /**
     * UserDefaults key under which trackSingleIssuePurchase records the last single-issue product
     * ID. syncSubscriberState treats any non-empty value stored there as a single-purchase
     * customer.
     */
    static final String PPLastPurchasedSingleProductID = "PPLastPurchasedSingleProductID";

    /**
     * Subscriber status labels chosen by syncSubscriberState. The Store and Single values are
     * suffixes appended to a product name from the purchases manager, so the stored label can be,
     * for example, "MonthlySubscriber" rather than the bare constant.
     */
    static final String KGSubscriberTypeNone = "None";
    static final String KGSubscriberTypeStore = "Subscriber";
    static final String KGSubscriberTypeExisting = "ExistingSubscriber";
    static final String KGSubscriberTypeSingle = "SinglePurchase";
    static final String KGSubscriberTypeInactive = "InactiveSubscriber";

    /**
     * Key names for entries in the context dictionary. The subscriber status key also serves as
     * the UserDefaults key that keeps the status across launches.
     */
    public class KGAnalyticsStrings {
        static final String KGAnalyticsCustomScheme = "http://schema.pugpig.com/custom_analytics/";

        static final String KGAnalyticsContextAppName = "KGAnalyticsContextAppName";
        static final String KGAnalyticsContextAppVersion = "KGAnalyticsContextAppVersion";
        static final String KGAnalyticsContextAuthor = "KGAnalyticsContextAuthor";
        static final String KGAnalyticsContextConnectivity = "KGAnalyticsContextConnectivity";
        static final String KGAnalyticsContextEditionCost = "KGAnalyticsContextEditionCost";
        static final String KGAnalyticsContextEditionName = "KGAnalyticsContextEditionName";
        static final String KGAnalyticsContextEditionUuid = "KGAnalyticsContextEditionUuid";
        static final String KGAnalyticsContextFeed = "KGAnalyticsContextFeed";
        static final String KGAnalyticsContextOrientation = "KGAnalyticsContextOrientation";
        static final String KGAnalyticsContextPageName = "KGAnalyticsContextPageName";
        static final String KGAnalyticsContextPageNumber = "KGAnalyticsContextPageNumber";
        static final String KGAnalyticsContextPageType = "KGAnalyticsContextPageType";
        static final String KGAnalyticsContextSection = "KGAnalyticsContextSection";
        static final String KGAnalyticsContextSubscriberStatus = "KGAnalyticsContextSubscriberStatus";
    }

    /**
     * Cached subscriber status. An empty or null value means it is not loaded yet, so
     * activeSubscriberType reads it lazily from UserDefaults on first use.
     */
    private String _activeSubscriberType = "";

    /**
     * @return A context-aware dictionary that is presented
     * as part of analytics data
     */
    public Dictionary context()
    {
        // Never null, because the field starts as an empty Dictionary and setContext swaps null
        // for a new one. Callers receive the field itself, so anything written through the result
        // changes the shared context.
        return _context;
    }

    void setContext(Dictionary context)
    {
        // A null argument becomes an empty Dictionary. This keeps context() non-null for the many
        // callers that write into it without checking.
        _context = context != null ? context : new Dictionary();;
    }

    private Dictionary _context = new Dictionary();

    /**
     * Never null, because the field starts empty and setCustomUserProperties replaces null with an
     * empty Dictionary.
     */
    public Dictionary customUserProperties()
    {
        return _customUserProperties;
    }

    private Dictionary _customUserProperties = new Dictionary();;

    /**
     * Besides recording the screen name, this retries observer registration, since an Activity may
     * have become the application context by the time a screen is shown.
     */
    public void setCurrentScreen(String currentScreen) {
        _currentScreen = currentScreen;
        addObservers();
    }

    public String currentScreen()
    {
        return _currentScreen;
    }

    /**
     * Null until setCurrentScreen is first called.
     */
    private String _currentScreen;

    public Dictionary customScreenProperties()
    {
        return _customScreenProperties;
    }

    void setCustomScreenProperties (Dictionary customScreenProperties) {
        // Null becomes an empty Dictionary, so customScreenProperties() never returns null.
        _customScreenProperties = customScreenProperties != null ? customScreenProperties : new Dictionary();
    }

    private Dictionary _customScreenProperties = new Dictionary();

    /**
     * Maps the document's download failure cause to a short label. Codes without a case of their
     * own, such as 0 or -1, fall through to "unknown".
     */
    protected String failureReasonForDocument(Document doc)
    {
        String reason;
        switch (doc.downloadFailureCause()) {
            case -5:
                reason = "cancelled";
                break;
            case -4:
                reason = "malformed";
                break;
            // Appends the pending error's message when there is one. A message "timeout" gives
            // "download (timeout)", while a missing error or a null message gives "download
            // (???)".
            case -2:
                String endStr = null;
                if (doc.pendingDownloadError != null) {
                    endStr = doc.pendingDownloadError.getMessage();
                }
                if (endStr == null) {
                    endStr = "???";
                }

                reason = PPStringUtils.machineFormat("download (%s)", new Object[] { endStr });
                break;
            case -3:
                reason = "unpacking failed";
                break;
            case -9:
                reason = "no internet connection";
                break;
            default:
                reason = "unknown";
                break;
        }
        return reason;
    }

    // ================================================================================================================
    //region KGAnalytics methods
    // ----------------------------------------------------------------------------------------------------------------

    public Object init() {
        // Replaces any earlier context, so values given to setVersion, setAppName or setFeedName
        // before init are lost; make those calls afterwards.
        setContext(new Dictionary());
        // Seeds the status from the cache or from UserDefaults, so a status saved in an earlier
        // session is present before any purchase check runs.
        this.context().setObject(activeSubscriberType(), KGAnalyticsStrings.KGAnalyticsContextSubscriberStatus);
        // Registration fails quietly when no Activity is the application context yet; later calls
        // try again.
        addObservers();
        updateConnectivity();
        // Passes null because updateDeviceOrientation never reads its notification argument.
        updateDeviceOrientation(null);
        syncContext();
        return this;
    }

    /**
     * Guards against registering with NetworkReachability more than once. It is set only after a
     * registration actually happens.
     */
    private boolean addedObservers = false;
    private void addObservers () {
        // Registration is skipped until Application.context() is an Activity. The flag then stays
        // false, so init, setCurrentScreen, trackApplicationWillEnterForeground and
        // trackViewWillAppear each try again.
        if (!addedObservers && Application.context() != null && Application.context() instanceof Activity) {
            // The observer callback is named by the string "updateConnectivity", which matches the
            // method of that name in this class; renaming one means changing the other.
            NetworkReachability.addObserver(this, "updateConnectivity");
            addedObservers = true;
        }
    }
    /**
     * The options dictionary is not read; this behaves exactly like init().
     */
    public Object init(Dictionary options) {
        return init();
    }

    /**
     * Returns the cached status, loading it on first use from UserDefaults. When nothing is stored
     * or the stored value is empty it falls back to "None", so the result is never null or empty.
     */
    @NonNull
    private String activeSubscriberType() {
        if (_activeSubscriberType == null || _activeSubscriberType.length() == 0) {
            UserDefaults defaults = new UserDefaults();
            String subscriberType = defaults.stringForKey(KGAnalyticsStrings.KGAnalyticsContextSubscriberStatus);
            if (subscriberType == null || subscriberType.length() <= 0) {
                subscriberType = KGSubscriberTypeNone;
            }
            _activeSubscriberType = subscriberType;
        }
        return _activeSubscriberType;
    }

    /**
     * Acts only when the status changes: the new value is cached, written to UserDefaults and
     * synchronised, put into the context, and followed by syncContext. Testing for null first
     * keeps equals from being called on null, and a null argument always takes the write path.
     * Repeating the same status does nothing.
     */
    private void setActiveSubscriberType(String newActiveSubscriberType) {
        if (newActiveSubscriberType == null || !newActiveSubscriberType.equals(_activeSubscriberType)) {
            _activeSubscriberType = newActiveSubscriberType;
            UserDefaults defaults = new UserDefaults();
            defaults.setObject(_activeSubscriberType, KGAnalyticsStrings.KGAnalyticsContextSubscriberStatus);
            defaults.synchronize();
            this.context().setObject(_activeSubscriberType, KGAnalyticsStrings.KGAnalyticsContextSubscriberStatus);
            syncContext();
        }
    }

    /**
     * Substitutes def only for null; an empty string is passed through unchanged.
     */
    static String defaultedString(String str, String def) {
        return str == null ? def : str;
    }
    /**
     * Builds a path such as "/Edition/PageView/abc/p3" for uuid "abc" and page ID "p3". With no
     * document the uuid segment is left out. An out-of-range page yields an empty page ID, which
     * leaves a trailing slash.
     */
    public String screenNameForPage(PagedDocControl pageControl, Document doc) {
        StringBuilder screenName = new StringBuilder("/Edition/PageView");
        if (doc != null) {
            screenName.append(String.format(Locale.US, "/%s", doc.uuid()));
        }
        String pageID = uniqueNameForPage(pageControl);
        screenName.append(String.format(Locale.US, "/%s", pageID));
        return screenName.toString();
    }

    /**
     * Prefers the data source's own unique ID for the page. Returns "" when the page number lies
     * outside 0 to numberOfPages-1, or when the fallback URL is null.
     */
    public String uniqueNameForPage(PagedDocControl pageControl) {
        DocumentDataSource ds = pageControl.dataSource();
        int page = pageControl.pageNumber();
        String pageID = "";
        if (page > -1 && page < ds.numberOfPages()) {
            if (ds instanceof DocumentExtendedDataSource) {
                pageID = ((DocumentExtendedDataSource) ds).uniqueIdForPageNumber(page);
            }
            // The URL fallback is used when the extended data source has no unique ID for this
            // page.
            if (pageID == null) {
                URL url = ds.urlForPageNumber(page);
                pageID = url == null ? "" : lastPathComponent(url.getPath());
            }
        }
        return pageID;
    }

    /**
     * Returns null for a null path. Otherwise it takes the text from the last slash found at or
     * before end. end steps back one place when the path ends in a slash, so the search skips that
     * trailing slash.
     */
    private static String lastPathComponent(String path) {
        if (path == null) {
            return null;
        }
        int end = path.length() - 1;
        if (end > 0 && path.endsWith("/")) {
            end--;
        }
        int start = path.lastIndexOf('/', end);
        // A slash at index 0, or none at all (-1), moves start to 1 or 0 so no slash is returned.
        // For example, "/p3.html" gives "p3.html" and "p3.html" is returned whole; an empty path
        // gives "".
        if (start <= 0) {
            start++;
        }
        return path.substring(start);
    }

    /**
     * True when any of the document's links carries the OPDS sample acquisition relation. Each
     * link is cast to a Dictionary, and links without a rel are skipped. A document with null
     * links is never a sample.
     */
    static boolean isSampleEdition(Document doc) {
        if (doc.links() != null) {
            for (Object link : doc.links()) {
                String rel = (String)((Dictionary) link).objectForKey("rel");
                if (rel != null && rel.equals("http://opds-spec.org/acquisition/sample")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds a new dictionary of edition and page values for updateContextForPage to merge. It
     * leaves the shared context untouched except for the page type, which is written straight into
     * context() rather than into the result.
     */
    Dictionary contextForPage(PagedDocControl pageControl, Document doc)
    {
        Dictionary result = new Dictionary();

        if (doc != null) {
            result.setObject(doc.name(), KGAnalyticsStrings.KGAnalyticsContextEditionName);
            String isSample;
            // Sample takes precedence: a sample edition that also requires authorisation is still
            // labelled "Sample". Any other edition is "Paid" when it requires authorisation and
            // "Free" otherwise.
            if (isSampleEdition(doc)) { 
                isSample = "Sample";
            }
            else {
                isSample = (doc.requiresAuthorisation()) ? "Paid" : "Free";
            }
            result.setObject(isSample, KGAnalyticsStrings.KGAnalyticsContextEditionCost);
            result.setObject(doc.uuid(), KGAnalyticsStrings.KGAnalyticsContextEditionUuid);
            result.setObject(doc.author(), KGAnalyticsStrings.KGAnalyticsContextAuthor);
        }

        if (pageControl != null) {
            // The cast expects the page control's data source to be a DocumentExtendedDataSource.
            DocumentExtendedDataSource ds = (DocumentExtendedDataSource) pageControl.dataSource();
            int pageIndex = pageControl.pageNumber();
            // Page values are added only for an index from 0 to numberOfPages-1. Outside that
            // range none are added, and updateContextForPage removes none either because the page
            // control is not null, so the previous page's values stay in the context.
            if (pageIndex > -1 && ds != null && pageIndex < ds.numberOfPages()) {
                context().setObject(defaultedString(ds.pageTypeForPageNumber(pageIndex), "None"), KGAnalyticsStrings.KGAnalyticsContextPageType);
                // Page numbers are 1-based and zero-padded to four digits: index 0 gives "0001"
                // and index 11 gives "0012".
                result.setObject(String.format(Locale.US, "%04d", pageIndex + 1), KGAnalyticsStrings.KGAnalyticsContextPageNumber);
                // The edition name is read from the shared context, not from result, so it is
                // whatever an earlier update stored there, or "None". A page titled "Contents"
                // under edition "Spring" gives "Spring: Contents", and an untitled page gives
                // "Spring: None".
                String documentName = defaultedString((String) context().objectForKey(KGAnalyticsStrings.KGAnalyticsContextEditionName), "None");
                String finalPageTitle = String.format(Locale.US, "%s: %s", documentName, defaultedString(ds.titleForPageNumber(pageIndex), "None"));
                result.setObject(finalPageTitle, KGAnalyticsStrings.KGAnalyticsContextPageName);
                result.setObject(defaultedString(ds.sectionForPageNumber(pageControl.pageNumber()), "None"), KGAnalyticsStrings.KGAnalyticsContextSection);
                // Set after the document's author under the same key, so the page author, or
                // "None", replaces the edition author in the result.
                result.setObject(defaultedString(ds.authorForPageNumber(pageIndex), "None"), KGAnalyticsStrings.KGAnalyticsContextAuthor);
            }
        }
        return result;
    }

    // ----------------------------------------------------------------------------------------------------------------
    //endregion
    // ================================================================================================================

    // ================================================================================================================
    //region Context Management
    // ----------------------------------------------------------------------------------------------------------------

    void syncContext() {
        // This method is deliberately empty.
    }

    /**
     * Also the method named when registering with NetworkReachability.
     */
    void updateConnectivity() {
        context().setObject(KGAnalyticsUtils.nameForConnection(), KGAnalyticsStrings.KGAnalyticsContextConnectivity);
        syncContext();
    }

    /**
     * Any orientation other than portrait, including an undefined one, is recorded as "Landscape".
     * The notification argument is not read.
     */
    void updateDeviceOrientation(Notification notification) {
        int screenOrientation = Application.orientation();
        String orientation = (screenOrientation == Configuration.ORIENTATION_PORTRAIT ?  "Portrait" : "Landscape");
        context().setObject(orientation, KGAnalyticsStrings.KGAnalyticsContextOrientation);
        syncContext();
    }

    /**
     * Copies every entry of b into a, overwriting matching keys, and returns a. Keys that exist
     * only in a are kept, which is why updateContextForPage must remove stale keys itself.
     */
    private static Dictionary mergeDictionaries(Dictionary a, Dictionary b) {
        for (Object key : b.allKeys()) {
            a.setObject(b.objectForKey((String)key), (String)key);
        }
        return a;
    }

    /**
     * Unlike the connectivity and orientation updates, this does not call syncContext.
     */
    void updateContextForPage(PagedDocControl pageControl, Document doc) {
        mergeDictionaries(context(), contextForPage(pageControl, doc));
        // Without a document the edition keys are dropped, so a screen that has no edition does
        // not report the last edition seen.
        if (doc == null) {
            context().removeObjectForKey(KGAnalyticsStrings.KGAnalyticsContextEditionUuid);
            context().removeObjectForKey(KGAnalyticsStrings.KGAnalyticsContextEditionName);
            context().removeObjectForKey(KGAnalyticsStrings.KGAnalyticsContextEditionCost);
        }
        // Without a page control the page keys are removed. The author key is among them, so only
        // page views keep an author in the context, even when a document has just supplied one.
        if (pageControl == null) {
            context().removeObjectForKey(KGAnalyticsStrings.KGAnalyticsContextPageType);
            context().removeObjectForKey(KGAnalyticsStrings.KGAnalyticsContextPageNumber);
            context().removeObjectForKey(KGAnalyticsStrings.KGAnalyticsContextPageName);
            context().removeObjectForKey(KGAnalyticsStrings.KGAnalyticsContextSection);
            context().removeObjectForKey(KGAnalyticsStrings.KGAnalyticsContextAuthor);
        }
    }

    // ----------------------------------------------------------------------------------------------------------------
    //endregion
    // ================================================================================================================

    // ================================================================================================================
    //region Settings / API
    // ----------------------------------------------------------------------------------------------------------------

    /**
     * Set the version that will be tracked with each partner analytics library
     * @param version the version identifier of the APP
     */
    public void setVersion(String version)
    {
        // Stored only in the context, so a later init, which replaces the context, discards it.
        context().setObject(version, KGAnalyticsStrings.KGAnalyticsContextAppVersion);
    }

    /**
     * Set the logical application name that will be tracked with each partner analytics library
     * @param appName Name of the APP
     */
    public void setAppName(String appName)
    {
        // Like setVersion, the value is neither persisted nor followed by syncContext.
        context().setObject(appName, KGAnalyticsStrings.KGAnalyticsContextAppName);
    }

    /**
     * Set the current feed name that will be tracked with each partner analytics library
     * @param feedName name of the current feed
     */
    public void setFeedName(String feedName)
    {
        // updateContextForPage never removes this key, so the feed name stays until it is set
        // again or init runs.
        context().setObject(feedName, KGAnalyticsStrings.KGAnalyticsContextFeed);
    }

    /**
     * Set a dictionary of custom metrics and dimensions that each partner analytics library
     * should track for the current user.
     */
    public void setCustomUserProperties(Dictionary userProperties)
    {
        // Null becomes an empty Dictionary so customUserProperties() never returns null.
        _customUserProperties = userProperties != null ? userProperties: new Dictionary();
    }

    // ----------------------------------------------------------------------------------------------------------------
    //endregion
    // ================================================================================================================

    // ================================================================================================================
    //region Screen Tracking
    // ----------------------------------------------------------------------------------------------------------------

    /**
     * Track that a screen has been viewed.
     * This method should be called whenever a particular
     * screen is seen by the user.
     * @param screenName name of the screen
     */
    public void setScreen(String screenName)
    {
        // Clearing both edition and page keys first means the new screen reports only app-wide
        // values plus its name.
        updateContextForPage(null, null);
        setCurrentScreen(screenName);
    }

    /**
     * Track that a screen has been viewed.
     * This method should be called whenever a particular
     * screen is seen by the user - and should be supplied
     * with a screen name and a document.
     *
     * The context of this screen can then be tracked
     * for all subsequent reporting to analytics services.
     * @param screenName name of the screen
     */
    public void setScreen(String screenName, Document document)
    {
        // Keeps edition values for the given document but drops every page value.
        updateContextForPage(null, document);
        setCurrentScreen(screenName);
    }

    /**
     * Track that a screen has been viewed.
     * This method should be called whenever a particular
     * screen is seen by the user - and should be supplied
     * with a set of scrapbook information.
     *
     * The context of this screen can then be tracked
     * for all subsequent reporting to analytics services.
     * @param screenName name of the screen
     */
    public void setScreen(String screenName, Scrapbook post)
    {
        // The post is not read; the context is cleared exactly as for a plain screen.
        updateContextForPage(null, null);
        setCurrentScreen(screenName);
    }

    /**
     * Track that the user is trying to view a particular page.
     * This method should be called whenever a PagedDocControl page
     * changes - and should be supplied with a reference to the
     * particular Paged Doc Control.
     */
    public void setPageViewInPageControl(PagedDocControl pageControl)
    {
        // Passes no document, so the edition keys are removed. Unlike the two-argument form, this
        // leaves the current screen unchanged.
        updateContextForPage(pageControl, null);
    }

    /**
     * Track that the user is trying to view a particular page.
     * This method should be called whenever a PagedDocControl page
     * changes - and should be supplied with a reference to the
     * particular Paged Doc Control and its document.
     */
    public void setPageViewInPageControl(PagedDocControl pageControl, Document document)
    {
        updateContextForPage(pageControl, document);
        // Uses the same prefix that screenNameForPage builds on, without the uuid or page
        // segments.
        setCurrentScreen("/Edition/PageView");
    }

    public void setPageViewInPageControl(PagedDocControl pageControl, Scrapbook post) {
        // The page control's current index picks the matching document out of the scrapbook post
        // before delegating to the document form.
        int index = pageControl.pageNumber();
        Document page = post.documentForIndex(index);
        setPageViewInPageControl(pageControl, page);
    }

    // ----------------------------------------------------------------------------------------------------------------
    //endregion
    // ================================================================================================================

    // ================================================================================================================
    //region Download Tracking
    //region Background downloads
    // ----------------------------------------------------------------------------------------------------------------

    public void trackBackgroundPushReceived() {
    }

    /**
     * Empty in this class, like the other background download hooks; a subclass can override it.
     */
    public void trackBackgroundDownloadDeferred() {
    }

    public void trackBackgroundPushFailed(String error) {
    }

    // ----------------------------------------------------------------------------------------------------------------
    //endregion

    public void trackDeepLinkOpened (Uri url) { }

    /**
     * Empty here; the feed URL is not recorded in the context.
     */
    public void trackOPDSFeedChecked(String url)
    {
    }

    public void trackOPDSFeedError(String error)
    {
    }

    /**
     * Each download, auto-download and preview event only refreshes edition values from the
     * document and clears page values. Nothing else happens in this class.
     */
    public void trackDownloadStart(Document document)
    {
        updateContextForPage(null, document);
    }

    public void trackDownloadEnd(Document document)
    {
        updateContextForPage(null, document);
    }

    public void trackDownloadFailed(Document document)
    {
        updateContextForPage(null, document);
    }

    /**
     * Unlike the other download events, this leaves the context unchanged.
     */
    public void trackDownloadCancelled(Document document)
    {
    }

    public void trackAutoDownloadStart(Document document)
    {
        updateContextForPage(null, document);
    }

    public void trackAutoDownloadEnd(Document document)
    {
        updateContextForPage(null, document);
    }

    public void trackAutoDownloadFailed(Document document)
    {
        updateContextForPage(null, document);
    }

    public void trackPreviewAction(Document document)
    {
        updateContextForPage(null, document);
    }

    public void trackPreviewOpen(Document document)
    {
        updateContextForPage(null, document);
    }

    // ----------------------------------------------------------------------------------------------------------------
    //endregion
    // ================================================================================================================

    // ================================================================================================================
    //region Downloads / Other
    // ----------------------------------------------------------------------------------------------------------------

    public void trackTextResize(String sizeName)
    {
    }

    /**
     * Empty here, as is trackTextResize; neither touches the context.
     */
    public void trackFilterClicked(String filterName)
    {
    }

    // ----------------------------------------------------------------------------------------------------------------
    //endregion
    // ================================================================================================================

    // ================================================================================================================
    //region Subscription
    // ----------------------------------------------------------------------------------------------------------------

    public void syncSubscriberState()
    {
        // Checks run in a fixed order and the first match wins: Pugpig subscriber, then app store
        // subscriber, then a recorded single purchase, then logged in. When none of these hold,
        // the status stays "None".
        String subscriberType = KGSubscriberTypeNone;
        if (PPPurchasesManager.sharedManager().isPugpigSubscriber()) {
            subscriberType = KGSubscriberTypeExisting;
        }
        else if (PPPurchasesManager.sharedManager().isAppStoreSubscriber()) {
            // The store subscription's name is prefixed, so a name "Monthly" gives
            // "MonthlySubscriber".
            subscriberType = PPPurchasesManager.sharedManager().nameOfSubscriptionAppStore();
            subscriberType = String.format("%s%s", subscriberType, KGSubscriberTypeStore);
        }
        else {
            UserDefaults defaults = new UserDefaults();
            // Written by trackSingleIssuePurchase. Because it persists in UserDefaults, a single
            // purchase keeps this status in later sessions unless one of the subscription checks
            // matches first.
            String lastProductID = defaults.stringForKey(PPLastPurchasedSingleProductID);
            if (lastProductID != null && !lastProductID.isEmpty()) {
                String nameOfSingle = PPPurchasesManager.sharedManager().nameOfSingleItemAppStore();
                // A single-item name "Issue" gives "IssueSinglePurchase".
                subscriberType = String.format("%s%s", nameOfSingle, KGSubscriberTypeSingle);
            }
            else if (PPPurchasesManager.sharedManager().isLoggedIn()) {
                subscriberType = KGSubscriberTypeInactive;
            }
        }
        // Only a changed status is persisted, put into the context and synced.
        setActiveSubscriberType(subscriberType);
    }

    public void trackLogin()
    {
        // Login can change entitlement, so the status is recomputed from the purchases manager.
        syncSubscriberState();
    }

    public void trackLoginFailedWithError(AuthError error)
    {
    }

    public void trackLogout()
    {
        // Recomputed for the same reason as on login; a logged-out user with no subscription or
        // recorded single purchase falls back to "None".
        syncSubscriberState();
    }

    public void trackSubscriptionAction()
    {
    }

    public void trackSubscriptionChosen(String productIdentifier)
    {
    }

    public void trackSingleIssuePurchase(String productIdentifier, String currencyCode, double price, String transactionID, String appStoreIdentifier)
    {
        UserDefaults defaults = new UserDefaults();
        // Recorded before the recompute so that the single-purchase branch in syncSubscriberState
        // can see it.
        defaults.setObject(productIdentifier, PPLastPurchasedSingleProductID);
        defaults.synchronize();
        syncSubscriberState();
    }

    public void trackSubscriptionPurchase(String productIdentifier, String currencyCode, double price, String transactionID, String appStoreIdentifier)
    {
        // The product details are not read; the status is recomputed from the purchases manager
        // alone.
        syncSubscriberState();
    }

    // ----------------------------------------------------------------------------------------------------------------
    //endregion
    // ================================================================================================================

    // ================================================================================================================
    //region Edition actions
    // ----------------------------------------------------------------------------------------------------------------

    public void trackArchive(Document document)
    {
        // Edition actions, like download events, refresh edition values from the document and
        // clear page values.
        updateContextForPage(null, document);
    }

    public void trackDownloadAction(Document document)
    {
        updateContextForPage(null, document);
    }

    public void trackUpdateAction(Document document)
    {
        updateContextForPage(null, document);
    }

    public void trackDocumentOpen(Document document)
    {
        updateContextForPage(null, document);
    }

    public void trackBuyAction(Document document)
    {
        updateContextForPage(null, document);
    }

    public void trackRefreshAction(Document document)
    {
        updateContextForPage(null, document);
    }

    // ----------------------------------------------------------------------------------------------------------------
    //endregion
    // ================================================================================================================

    // ================================================================================================================
    //region Menu/Screen
    // ----------------------------------------------------------------------------------------------------------------

    public void trackExternalLinkOpened(String url)
    {
    }

    // ----------------------------------------------------------------------------------------------------------------
    //endregion
    // ================================================================================================================

    // ================================================================================================================
    //region Document/Page Events
    // ----------------------------------------------------------------------------------------------------------------

    public void trackFullScreenImage(String url)
    {
    }

    /**
     * Empty in this class, like the other document and page event hooks in this region.
     */
    public void trackTableOfContentsHidden(boolean hidden) { }

    public void trackTableOfContentsItemClicked()
    {
    }

    public void trackNavigatorHidden(boolean isHidden)
    {
    }

    public void trackNavigatorItemClicked()
    {
    }

    public void trackSearchOpened()
    {
    }

    public void trackSearchPerformed(SearchControl searchControl)
    {
    }

    public void trackAddToScrapbook(Scrapbook post)
    {
    }

    public void trackRemoveFromScrapbook(Scrapbook post)
    {
    }

    public void trackCustomHTMLInteraction(String identifier)
    {
    }

    // ----------------------------------------------------------------------------------------------------------------
    //endregion
    // ================================================================================================================

    // ================================================================================================================
    //region Sharing
    // ----------------------------------------------------------------------------------------------------------------

    public void trackShareOpened()
    {
    }

    /**
     * Empty in this class; the page control, mode and success flag are not read.
     */
    public void trackShare(PagedDocControl pagedDocControl, String mode, boolean success)
    {
    }

    // ----------------------------------------------------------------------------------------------------------------
    //endregion
    // ================================================================================================================

    // ================================================================================================================
    //region Sound
    // ----------------------------------------------------------------------------------------------------------------

    public void trackSoundPlayerOpened()
    {
    }

    public void trackSoundStarted(String media)
    {
    }

    public void trackSoundStopped(String media)
    {
    }

    // ----------------------------------------------------------------------------------------------------------------
    //endregion
    // ================================================================================================================

    // ================================================================================================================
    //region Promotions
    // ----------------------------------------------------------------------------------------------------------------

    public void trackPromoClicked(String promoID)
    {
    }

    // ----------------------------------------------------------------------------------------------------------------
    //endregion
    // ================================================================================================================

    // ================================================================================================================
    //region Products
    // ----------------------------------------------------------------------------------------------------------------

    public void trackProductShared(String sku)
    {
    }

    public void trackProductShopped(String sku)
    {
    }

    public void trackProductTapped(String sku)
    {
    }

    // ----------------------------------------------------------------------------------------------------------------
    //endregion
    // ================================================================================================================

    // ================================================================================================================
    //region Wishlist
    // ----------------------------------------------------------------------------------------------------------------

    public void trackWishlistAdd(String product)
    {
    }

    public void trackWishlistRemove(String sku)
    {
    }

    public void trackWishlistClear(String sku)
    {
    }

    public void trackWishlistShare(String product)
    {
    }

    // ----------------------------------------------------------------------------------------------------------------
    //endregion
    // ================================================================================================================

    // ================================================================================================================
    //region User Data
    // ----------------------------------------------------------------------------------------------------------------

    public void trackUserDataCapture()
    {
    }

    public void trackUserDataCaptureSkipped()
    {
    }

    public void trackUserDataCaptureFailedWithError(Exception error)
    {
    }

    // ----------------------------------------------------------------------------------------------------------------
    //endregion
    // ================================================================================================================

    // ================================================================================================================
    //region Custom Stuff
    // ----------------------------------------------------------------------------------------------------------------

    public void trackCurrentScreenEvent(String label, String category, ArrayList<String> keysAndValues)
    {
    }

    public void trackCurrentScreenEvent(String action, ArrayList<String> keysAndValues)
    {
    }

    public void trackBackgroundEvent(String action, ArrayList<String> keysAndValues)
    {
        // Passes a null document, so the three-argument form clears the edition keys.
        trackBackgroundEvent(action, null, keysAndValues);
    }

    public void trackBackgroundEvent(String action, Document document, ArrayList<String> keysAndValues) {
        // The action and keysAndValues are not read here; only the context is refreshed.
        updateContextForPage(null, document);
    }

    // ----------------------------------------------------------------------------------------------------------------
    //endregion
    // ================================================================================================================

    // ================================================================================================================
    //region Dynamic Settings
    // ----------------------------------------------------------------------------------------------------------------

    public void setEnabled(boolean enabled)
    {
    }

    public boolean isEnabled()
    {
        // Always false in this class, and setEnabled does not change it.
        return false;
    }

    public void trackApplicationWillEnterForeground()
    {
        // Coming to the foreground is another chance to register the reachability observer if
        // earlier tries found no Activity.
        addObservers();
    }

    public void trackApplicationDidEnterBackground()
    {
    }

    public void trackViewWillAppear(ViewController viewController)
    {
        // Same retry as on foreground, so the first view shown under an Activity can complete the
        // registration.
        addObservers();
    }

    public void trackViewWillDisappear(ViewController viewController)
    {
    }

    public void trackFirstRun()
    {
    }

    public  void trackDownloadError(Document document, String error, URL url)
    {
    }

    public void trackNotificationsChanged(boolean enable)
    {
    }

    public void trackMobileDownloadsChanged (boolean enabled)
    {
    }

    public void trackWifiDownloadsChanged (boolean enabled)
    {
    }

    /**
     * Empty here, so neither the context nor the stored subscriber status is cleared by a reset.
     */
    public void trackApplicationReset()
    {
    }

    public void trackAutoArchiveDurationChanged(int autoArchiveDays)
    {
    }

    public void trackNightModeChanged(boolean isNightMode)
    {
    }

    public void trackDeveloperEvent(String message)
    {
    }

    // ----------------------------------------------------------------------------------------------------------------
    //endregion
    // ================================================================================================================

}
