/*
 * Bridges app events to a KGAnalytics backend. It watches each document's "state" to report
 * download start, end and failure, adding an automatic-download event for documents whose uuid is
 * in the pending list. It watches a page control's "pageNumber" to report page views, and turns
 * auth change notifications into purchase or subscription tracking.
 * createSharedInstanceWithAnalytics builds the shared instance, which registers for notifications,
 * schedules the first observer sync and reloads the pending uuids saved in the caches directory.
 * Marking, the state observer and the resign or terminate handlers all share that list, and the
 * handlers write it back to disk.
 */
package com.altero.pugpig.net.analytics;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.net.auth.KGMultipleStoreAuthorisation;
import com.altero.pugpig.net.auth.KGMultipleStoreSubscriptionAuthorisation;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.util.ArrayUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.NotImplementedException;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

public class KGAnalyticsHelper
{
    /**
     * Set only by createSharedInstanceWithAnalytics, so sharedInstance() returns null before that
     * call; each later call replaces the reference with a new helper.
     */
    private static KGAnalyticsHelper sharedInstance;

    /**
     * Documents this helper is registered on for "state". updateTrackedDocumentDownloads keeps it
     * matched to DocumentManager's documents so that each document is observed at most once.
     */
    private final HashSet<Document>     observedDocuments  = new HashSet<Document>();
    /**
     * Holds document uuids marked as automatic downloads. Being a list, marking one document twice
     * stores two entries, and each remove drops only one of them.
     */
    private final ArrayList<String>     pendingAutomaticDownloadDocuments  = new ArrayList<String>();
    private KGAnalytics                 analytics;
    private String                      automaticDownloadsCachePath;
    private PagedDocControl             pageControl;
    private String                      slideshowSourceScreen;
    private ViewController              slideshow;
    private Document                    currentDocument;
    /**
     * The one document whose state changes are ignored. The asserts in mute and unmute allow only
     * one muted document at a time.
     */
    private Document                    mutedObserverDocument;
    private boolean                     tracking;

    public static KGAnalyticsHelper     sharedInstance  ()                                  { return sharedInstance; }
    public static KGAnalyticsHelper     createSharedInstanceWithAnalytics(KGAnalytics inAnalytics)
                                                                                            { sharedInstance = (KGAnalyticsHelper)new KGAnalyticsHelper().initWithAnalytics(inAnalytics); return sharedInstance; }

    protected Object init() { return this; }

    private Object initWithAnalytics(KGAnalytics inAnalytics)
    {
        // Each string names a private handler method below that this notification should reach.
        NotificationCenter.addObserver(this, "appWillResignActive", Application.WillResignActiveNotification, null);
        NotificationCenter.addObserver(this, "appWillTerminate", Application.WillTerminateNotification, null);
        NotificationCenter.addObserver(this, "paymentQueueUpdatedTransactions", "KGAuthChangeNotification", null);

        automaticDownloadsCachePath = StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(),
                "KGAnalyticsPendingAutomaticDownloads");
        FileManager.createDirectoryAtPath(automaticDownloadsCachePath, true);

        analytics = inAnalytics;

        // With a zero delay, the first observer sync is queued rather than run inside
        // initialisation.
        PPDispatchUtils.performNewSelectorAfterDelay(this, "updateTrackedDocumentDownloads", null, 0);

        // restore the automatic downloads persisted when the app last went inactive
        ArrayList<String> persistedAutoDownloads = ArrayUtils.withContentsOfFile(automaticDownloadsCachePath);
        // When nothing could be read from the cache file, an empty list keeps the restore below
        // uniform.
        if (persistedAutoDownloads == null)
        {
            persistedAutoDownloads = new ArrayList<String>();
        }

        // The list is cleared before copying, so the restored contents replace whatever the list
        // held.
        this.pendingAutomaticDownloadDocuments.clear();
        this.pendingAutomaticDownloadDocuments.addAll(persistedAutoDownloads);

        return this;
    }

    // Main screen analytics
    public void startUpdatingScreensForPageControl(PagedDocControl pageControl, Document document)
    {
        // Detaches any earlier control first, so only one control is observed at a time.
        stopUpdatingScreensForPageControl();

        this.currentDocument = document;
        this.pageControl = pageControl;
        // Each later pageNumber change reaches observeValueForKeyPath and is reported as a page
        // view for currentDocument.
        this.pageControl.addObserver(this, "pageNumber", 0, null);
    }

    public void stopUpdatingScreensForPageControl()
    {
        if (this.pageControl != null)
        {
            this.pageControl.removeObserver(this, "pageNumber");
            this.pageControl = null;
        }

        // Cleared even when no control was set, so no stale document is reported later.
        this.currentDocument = null;
    }

    // Slideshow analytics
    public void startUpdatingScreensForSlideshow(ViewController slideshow)
    {
        throw new NotImplementedException();
    }

    public void stopUpdatingScreensForSlideshow()
    {
        throw new NotImplementedException();
    }

    // Auto download analytics
    public void updateTrackedDocumentDownloads()
    {
        // Copying the manager's documents into a set removes duplicates and gives the removeAll
        // below set semantics.
        final HashSet<Document> documents = new HashSet<Document>();
        documents.addAll(DocumentManager.sharedManager().documents());

        for (Document document : documents)
        {
            // Only documents not yet observed get an observer, so repeated syncs never register
            // twice.
            if (!this.observedDocuments.contains(document))
            {
                document.addObserver(this, "state", 0, null);
                this.observedDocuments.add(document);
            }
        }

        // Works on a clone so observedDocuments can be changed while looping. For example, if
        // {A,B} are observed and the manager now has {B,C}, C is added, the clone {A,B,C} minus
        // {B,C} leaves {A}, and A is unobserved.
        @SuppressWarnings("unchecked")
        final HashSet<Document>     oldDocuments = (HashSet<Document>)observedDocuments.clone();

        oldDocuments.removeAll(documents);
        for (Document document : oldDocuments)
        {
            document.removeObserver(this, "state");
            this.observedDocuments.remove(document);
        }
    }

    public void removeAllObservedDocuments()
    {
        // The pending uuid list and the muted document are left as they are.
        for (Document document : this.observedDocuments)
            document.removeObserver(this, "state");

        this.observedDocuments.clear();
    }

    public void markAutomaticDocumentDownload(Document document)
    {
        // No duplicate check is made, and the document must be non-null because uuid() is called
        // on it.
        this.pendingAutomaticDownloadDocuments.add(document.uuid());
    }

    public void unmarkAutomaticDocumentDownload(Document document)
    {
        this.pendingAutomaticDownloadDocuments.remove(document.uuid());
    }

    // Muting updates
    public void muteUpdatesForDocument(Document document)
    {
        // Assertions run only with -ea. Without it, a second mute simply replaces the first
        // document.
        assert(mutedObserverDocument == null): "Analytics error: muting an unexpected document";

        mutedObserverDocument = document;
    }

    public void unmuteUpdatesForDocument(Document document)
    {
        // Documents are matched by uuid rather than by identity, so a different instance of the
        // same document unmutes it.
        assert(document != null && mutedObserverDocument != null && document.uuid().equals(mutedObserverDocument.uuid())):
                "Analytics error: unmuting an unexpected document";

        mutedObserverDocument = null;
    }

    public void observeValueForKeyPath(String key, Object object, Dictionary change, Object context)
    {
        // Subclasses of Document match too. The object must be non-null, because getClass() is
        // called on it.
        if (Document.class.isAssignableFrom(object.getClass()))
        {
            Document document = (Document)object;

            // A muted document also skips the pending-list cleanup below, so its uuid stays
            // pending.
            if (mutedObserverDocument != null && document.uuid().equals(mutedObserverDocument.uuid()))
            {
                return;
            }

            // State 3 is reported as a download start. An automatic download fires both the auto
            // event and the generic event.
            if(document.state() == 3)
            {
                if (this.pendingAutomaticDownloadDocuments.contains(document.uuid()))
                {
                    // this is an automatic download
                    this.analytics.trackAutoDownloadStart(document);
                }

                this.analytics.trackDownloadStart(document);
            }
            else if(document.state() == 5)
            {
                if (this.pendingAutomaticDownloadDocuments.contains(document.uuid()))
                {
                    // this is an automatic download
                    this.analytics.trackAutoDownloadEnd(document);
                }

                this.analytics.trackDownloadEnd(document);

                // After an end is reported, the uuid is dropped, so a later download of the same
                // document counts as manual unless it is marked again.
                this.pendingAutomaticDownloadDocuments.remove(document.uuid());
            }
            else if (document.state() == 0)
            {
                // State 0 is reported only when PPDocumentUtils says the download failed;
                // otherwise no event is sent.
                if (PPDocumentUtils.downloadFailed(document))
                {
                    if (this.pendingAutomaticDownloadDocuments.contains(document.uuid()))
                    {
                        // this is an automatic download
                        this.analytics.trackAutoDownloadFailed(document);
                    }

                    this.analytics.trackDownloadFailed(document);
                }

                // In either case the document is no longer a pending auto download
                this.pendingAutomaticDownloadDocuments.remove(document.uuid());
            }
        }
        else if (object == this.pageControl)
        {
            // page view
            analytics.setPageViewInPageControl(this.pageControl, this.currentDocument);
        }
        else if (object == this.slideshow)
        {
            throw new NotImplementedException();
        }
    }

    private void paymentQueueUpdatedTransactions(Notification n)
    {
        // Notifications without userInfo are ignored entirely.
        if (n != null && n.userInfo() != null)
        {
            final String storeProvider = (String)n.userInfo().objectForKey("provider");
            final Authorisation.ChangeType changeType = (Authorisation.ChangeType)n.userInfo().objectForKey("type");
            final String identifier = (String)n.userInfo().objectForKey("identifier");
            final Object extra = n.userInfo().objectForKey("extra");

            // Purchase and subscription events take their currency and price from the matching
            // store authorisation, keyed by identifier, and the transaction id from the "extra"
            // value.
            if (changeType == Authorisation.ChangeType.purchase)
            {
                KGMultipleStoreAuthorisation storeAuthorisation = PPPurchasesManager.sharedManager().appStoreSingleAuth;

                if (storeAuthorisation != null)
                {
                    PPLog.Log("KGAnalyticsHelper: paymentQueueUpdatedTransactions - purchase tracked (%s) (%s)", identifier, storeProvider);
                    analytics.trackSingleIssuePurchase(identifier,
                            storeAuthorisation.getPriceCurrency(identifier),
                            storeAuthorisation.getPriceValue(identifier),
                            storeAuthorisation.getTransactionId(extra),
                            storeProvider);
                }
                else
                {
                    PPLog.Log("KGAnalyticsHelper: paymentQueueUpdatedTransactions - no purchase store found (%s) (%s)", identifier, storeProvider);
                }
            }
            else if (changeType == Authorisation.ChangeType.subscribe)
            {
                KGMultipleStoreSubscriptionAuthorisation storeAuthorisation = PPPurchasesManager.sharedManager().appStoreSubsAuth;

                if (storeAuthorisation != null)
                {
                    PPLog.Log("KGAnalyticsHelper: paymentQueueUpdatedTransactions - subscription tracked (%s) (%s)", identifier, storeProvider);
                    analytics.trackSubscriptionPurchase(identifier,
                            storeAuthorisation.getPriceCurrency(identifier),
                            storeAuthorisation.getPriceValue(identifier),
                            storeAuthorisation.getTransactionId(extra),
                            storeProvider);
                }
                else
                {
                    PPLog.Log("KGAnalyticsHelper: paymentQueueUpdatedTransactions - no subscription store found (%s) (%s)", identifier, storeProvider);
                }
            }
            else
            {
                // Any other change type, including a missing "type" entry (null), syncs subscriber
                // state and is then logged.
                analytics.syncSubscriberState();
                PPLog.Log("KGAnalyticsHelper: paymentQueueUpdatedTransactions - unhandled changeType %s (%s) (%s)", changeType, identifier, storeProvider);
            }
        }
    }

    private void appWillResignActive()
    {
        // Saving on resign, not only on terminate, keeps the marks if the app is killed while
        // inactive; initWithAnalytics reloads them.
        ArrayUtils.writeToFile(this.pendingAutomaticDownloadDocuments, this.automaticDownloadsCachePath);
    }

    private void appWillTerminate()
    {
        // Termination saves the same pending list as resigning active.
        appWillResignActive();
    }

    public static KGAnalytics customAnalyticsClass(String className, Dictionary analyticsConfig)
    {
        KGAnalytics custom = null;

        try
        {
            // The class is looked up by name, with the analytics package also passed, and must be
            // a KGAnalytics.
            custom = (KGAnalytics)PPCustomClassHelper.instanceFromName(className, "com.altero.pugpig.net.analytics", KGAnalytics.class);
            custom.init(analyticsConfig);
        }
        catch (Exception e)
        {
            // Any exception, including a bad cast or a failure inside init, ends up here. If
            // lookup failed, null is returned; if init threw, the instance that was created is
            // still returned.
            String errorMessage = String.format(Locale.US, "%s -> %s",className, e.getLocalizedMessage());
            PPConfig.showDevelopmentOnlyWarning(errorMessage);
        }

        return custom;
    }
}
