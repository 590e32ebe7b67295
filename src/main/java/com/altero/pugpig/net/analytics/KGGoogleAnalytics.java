/*
 * Sends the app's analytics to Google Analytics through one Tracker created in init, so init must
 * run before any other method. Most overrides first hand the call to KGAnalyticsContext and then
 * send a hit. User actions use the current screen as the event category, while background and
 * internal work uses /Internal. Custom dimensions live in one shared map that syncContext rebuilds
 * from the context, the custom screen properties and the custom user properties. Screen views send
 * that shared map, and document events send a per-document copy. Building dimensions clears the
 * pending custom screen properties, so only the first hit built after they are set carries them.
 */
package com.altero.pugpig.net.analytics;

import android.net.Uri;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.StringUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class KGGoogleAnalytics extends KGAnalyticsContext
{
    /**
     * Created in init and used by every send; any call made before init reaches a null tracker.
     */
    private Tracker _tracker;
    /**
     * Shared dimension map, keyed by dimension slot. syncContext replaces it as a whole, and
     * screen views and the plain trackEvent overloads send it.
     */
    private HashMap<Integer, String> _customDimensions;

    /**
     * Screen name set on the tracker for purchase hits. It stays set on the tracker until the next
     * setScreenName call.
     */
    private static final String KGTransactionScreen = "/Transaction";
    /**
     * Event category for background and internal hits, which keeps them apart from hits
     * categorised by the current screen.
     */
    private static final String KGInternalCategory = "/Internal";

    /**
     * Sentinel returned by indexForCustomDimension when a property key does not map to a usable
     * slot; Integer.MIN_VALUE can never be a valid slot.
     */
    private static final int NotFound = Integer.MIN_VALUE;

    /**
     * Fixed slot numbers 1 to 13 for the built-in dimensions. indexForCustomDimension rejects any
     * index below 18, so custom properties can never land on these slots.
     */
    class KGGACustomDimensions {
        public static final int Feed = 1;
        public static final int Orientation = 2;
        public static final int Connectivity = 3;
        public static final int SubscriberStatus = 4;
        public static final int EditionName = 5;
        public static final int EditionCost = 6;
        public static final int PageType = 7;
        public static final int PageNumber = 8;
        public static final int PageName = 9;
        public static final int Section = 10;
        public static final int Author = 11;
        public static final int URL = 12;
        public static final int Error = 13;
    }

    // Interface

    public Object init(Dictionary configuration) {
        // The cast assumes the tracking ID is stored as a String.
        String accountId = (String)configuration.objectForKey("Google Analytics Tracking ID");
        // Anonymize IP defaults to on: it is off only when the key is present and false.
        boolean anonymizeIP = configuration.objectForKey("Anonymize IP") == null || configuration.boolForKey("Anonymize IP");
        // -1 marks an absent Dispatch Period, and the check further down then leaves the library's
        // own dispatch period unchanged.
        int dispatchPeriod = configuration.objectForKey("Dispatch Period") != null ? configuration.integerForKey("Dispatch Period") : -1;
        // Advertising features default to off and are on only when the key is present and true.
        boolean enableAdvertisingFeatures = configuration.objectForKey("Enable Advertising Features") != null && configuration.boolForKey("Enable Advertising Features");

        GoogleAnalytics analytics = GoogleAnalytics.getInstance(Application.context());
        _tracker = analytics.newTracker(accountId);
        _tracker.setAnonymizeIp(anonymizeIP);
        _tracker.enableAdvertisingIdCollection(enableAdvertisingFeatures);
        // Starts empty; the first syncContext call fills it.
        _customDimensions = new HashMap<>();

        // The Advertising ID lookup blocks, so it runs on its own thread. Its result is only
        // logged and is not used for tracking.
        new Thread(new Runnable() {
            public void run() {
                try {
                    AdvertisingIdClient.Info advertisingIDInfo = AdvertisingIdClient.getAdvertisingIdInfo(Application.context());

                    PPLog.Log("GoogleAnalytics: Advertising ID (IDFA): %s (limited ? %s)",
                            advertisingIDInfo.getId(), advertisingIDInfo.isLimitAdTrackingEnabled());
                }
                catch (Exception e) {
                    PPLog.Log("GoogleAnalytics: Failed to get Advertising ID (IDFA): %s",
                            e.getLocalizedMessage());
                }
            }
        }).start();

        // A period of 0 is still applied, because only the -1 default is skipped.
        if (dispatchPeriod >= 0) analytics.setLocalDispatchPeriod(dispatchPeriod);

        // The reporter wraps whatever handler was installed before, so crashes are sent as
        // exception hits and then passed on to that handler. It must be built after _tracker
        // exists.
        ExceptionReporter exceptionReporter = new ExceptionReporter(
                _tracker,
                Thread.getDefaultUncaughtExceptionHandler(),
                Application.context());

        Thread.setDefaultUncaughtExceptionHandler(exceptionReporter);

        return super.init(configuration);
    }

    @Override
    public void setVersion(String version) {
        super.setVersion(version);

        // Set on the tracker itself, so every later hit carries the version without each builder
        // adding it.
        _tracker.setAppVersion(version);
    }

    @Override
    public void setAppName(String appName) {
        super.setAppName(appName);

        // Set on the tracker so every later hit carries the name.
        _tracker.setAppName(appName);
    }

    @Override
    public void setFeedName(String feedName) {
        super.setFeedName(feedName);
        // Feed, connectivity, orientation and user properties feed the shared dimensions, so each
        // setter that changes them resyncs at once, and the next hit sees the new values.
        syncContext();
    }

    @Override
    public void updateConnectivity() {
        super.updateConnectivity();
        syncContext();
    }

    @Override
    public void updateDeviceOrientation(Notification notification) {
        super.updateDeviceOrientation(notification);
        syncContext();
    }

    @Override
    public void trackSubscriptionPurchase(String productID, String currency, double price, String transactionID, String storeProvider) {
        super.trackSubscriptionPurchase(productID, currency, price, transactionID, storeProvider);
        // Synced before sending so the event and the transaction hit both see the latest
        // subscriber status.
        syncContext();

        trackEvent("SubscriptionPurchase", productID);

        // Sends a second, e-commerce hit after the plain event; the category string marks it as a
        // subscription product.
        trackPurchaseForTransaction(KGTransactionScreen, productID, currency, price, transactionID, storeProvider, "Subscription");
    }

    @Override
    public void trackSingleIssuePurchase(String productID, String currency, double price, String transactionID, String storeProvider) {
        super.trackSingleIssuePurchase(productID, currency, price, transactionID, storeProvider);
        syncContext();

        trackEvent("SingleIssuePurchase", productID);

        // Same two-hit pattern as a subscription, with the product category "Single Issue".
        trackPurchaseForTransaction(KGTransactionScreen, productID, currency, price, transactionID, storeProvider, "Single Issue");
    }

    @Override
    public void setCustomUserProperties(Dictionary properties) {
        super.setCustomUserProperties(properties);
        syncContext();
    }

    /**
     * Rebuilds the shared dimension map. It starts from customDimensionsForContext, which copies
     * the current map and adds edition, page and screen-property values. It then always overwrites
     * slots 1 to 4 from the context. Last, it lays any custom user property with a valid slot on
     * top, so a user property wins over a screen property on the same slot.
     */
    public void syncContext() {
        HashMap<Integer, String> dimensions = customDimensionsForContext(this.context());

        if (dimensions == null) {
            dimensions = new HashMap<Integer, String>();
        }

        // These four slots are written on every sync, even when the context has no value for them.
        dimensions.put(KGGACustomDimensions.Feed, (String) this.context().objectForKey("KGAnalyticsContextFeed"));
        dimensions.put(KGGACustomDimensions.Orientation, (String) this.context().objectForKey("KGAnalyticsContextOrientation"));
        dimensions.put(KGGACustomDimensions.Connectivity, (String) this.context().objectForKey("KGAnalyticsContextConnectivity"));
        dimensions.put(KGGACustomDimensions.SubscriberStatus, (String) this.context().objectForKey("KGAnalyticsContextSubscriberStatus"));

        // Stays null unless a UserID property is found, and that null is still passed to the
        // tracker.
        String UID = null;
        Object valueObj;
        Integer idx;
        String value;

        // Only keys that resolve to a slot are read. The UserID key therefore also needs a '#'
        // index of 18 or more to be picked up.
        for (Object key : this.customUserProperties().allKeys()) {
            idx = indexForCustomDimension((String) key);

            if (idx != NotFound) {
                valueObj = this.customUserProperties().objectForKey((String) key);
                value = null;

                // A list value gives its first element, and an empty list gives no value, so that
                // key is skipped. Any type other than a list or a String is also skipped.
                if (valueObj instanceof ArrayList) {
                    if (((ArrayList) valueObj).size() > 0) {
                        value = (String) ((ArrayList) valueObj).get(0);
                    }
                }
                else if (valueObj instanceof String) {
                    value = (String) valueObj;
                }

                if (value != null) {
                    dimensions.put(idx, value);

                    if (((String) key).contains("http://schema.pugpig.com/custom_analytics/UserID")) {
                        UID = value;
                    }
                }
            }
        }

        // Set on the tracker, not on a builder, so the user ID goes with every later hit.
        _tracker.set("&uid", UID);
        setCustomDimensions(dimensions);
    }

    Integer indexForCustomDimension(String dimension) {
        Integer idx = NotFound;

        if (dimension.startsWith("http://schema.pugpig.com/custom_analytics/")) {
            // replace removes every occurrence of the prefix, not only the leading one; the
            // startsWith check above guarantees it appears at least once.
            dimension = dimension.replace("http://schema.pugpig.com/custom_analytics/", "");

            int hashIndex = dimension.indexOf('#');

            if (hashIndex != -1) {
                dimension = dimension.substring(hashIndex + 1);
                try {
                    // Integer.decode also accepts hex and octal forms, so "#0x14" gives 20 and
                    // "#024" gives 20 as well.
                    idx = Integer.decode(dimension);
                } catch (NumberFormatException e) {
                    idx = NotFound;
                }
                // Any index below 18, including negative ones, is rejected.
                if (idx < 18) {
                    idx = NotFound;
                }
            }
        }

        return idx;
    }

    @Override
    public void setScreen(String screen) {
        super.setScreen(screen);
        // sendScreenViewEvent syncs first, so the screen view carries dimensions from the context
        // that super.setScreen just updated.
        sendScreenViewEvent(screen);
    }

    @Override
    public void setScreen(String screen, Document document) {
        super.setScreen(screen, document);
        sendScreenViewEvent(screen);
    }

    @Override
    public void setScreen(String screen, Scrapbook scrapbook) {
        super.setScreen(screen, scrapbook);
        sendScreenViewEvent(screen);
    }

    @Override
    public void setPageViewInPageControl(PagedDocControl control) {
        // Delegates with no document; the cast picks the Document overload.
        setPageViewInPageControl(control, (Document) null);
    }

    @Override
    public void setPageViewInPageControl(PagedDocControl control, Document document) {
        super.setPageViewInPageControl(control, document);
        // The screen name comes from screenNameForPage, after super has updated the page context.
        sendScreenViewEvent(screenNameForPage(control, document));
    }

    /**
     * The public overloads use the current screen as category and the shared dimensions, not any
     * per-document context.
     */
    public void trackEvent(String action) {
        trackEvent(action, currentScreen(), null, null, customDimensions());
    }

    public void trackEvent(String action, String label, Number value) {
        trackEvent(action, currentScreen(), label, value, customDimensions());
    }

    public void trackEvent(String action, String label) {
        trackEvent(action, currentScreen(), label, null, customDimensions());
    }

    // Analytics Interface

    @Override
    public void trackArchive(Document item) {
        super.trackArchive(item);
        // Per-document events build their dimensions from the document's page context, which adds
        // its edition values to a copy of the shared map. The label is the document's uuid, so
        // item must not be null.
        trackEvent("ArchiveClicked", currentScreen(), item.uuid(), null, customDimensionsForContext(contextForPage(null, item)));
    }

    @Override
    public void trackDownloadAction(Document item) {
        super.trackDownloadAction(item);
        trackEvent("DownloadClicked", currentScreen(), item.uuid(), null, customDimensionsForContext(contextForPage(null, item)));
    }

    @Override
    public void trackUpdateAction(Document item) {
        super.trackUpdateAction(item);
        trackEvent("UpdateClicked", currentScreen(), item.uuid(), null, customDimensionsForContext(contextForPage(null, item)));
    }

    @Override
    public void trackDocumentOpen(Document item) {
        super.trackDocumentOpen(item);
        trackEvent("EditionOpened", currentScreen(), item.uuid(), null, customDimensionsForContext(contextForPage(null, item)));
    }

    @Override
    public void trackBuyAction(Document item) {
        super.trackBuyAction(item);
        trackEvent("BuyClicked", currentScreen(), item.uuid(), null, customDimensionsForContext(contextForPage(null, item)));
    }

    @Override
    public void trackPreviewAction(Document item) {
        super.trackPreviewAction(item);
        trackEvent("PreviewClicked", currentScreen(), item.uuid(), null, customDimensionsForContext(contextForPage(null, item)));
    }

    @Override
    public void trackPreviewOpen(Document item) {
        super.trackPreviewOpen(item);
        trackEvent("PreviewOpened", currentScreen(), item.uuid(), null, customDimensionsForContext(contextForPage(null, item)));
    }

    @Override
    public void trackRefreshAction(Document item) {
        super.trackRefreshAction(item);
        trackEvent("RefreshClicked", currentScreen(), item.uuid(), null, customDimensionsForContext(contextForPage(null, item)));
    }

    @Override
    public void trackSubscriptionAction() {
        super.trackSubscriptionAction();
        // Events without an item go through the public overloads, so they carry only the shared
        // dimensions.
        trackEvent("SubscriptionClicked");
    }

    @Override
    public void trackSubscriptionChosen(String productID) {
        super.trackSubscriptionChosen(productID);
        trackEvent("SubscriptionChosen", productID);
    }

    @Override
    public void trackExternalLinkOpened(String URLString) {
        super.trackExternalLinkOpened(URLString);
        trackEvent("ExternalLinkOpened", URLString);
    }

    @Override
    public void trackFullScreenImage(String imageHash) {
        super.trackFullScreenImage(imageHash);
        trackEvent("FullScreenImage", imageHash);
    }

    @Override
    public void trackTableOfContentsHidden(boolean hidden) {
        super.trackTableOfContentsHidden(hidden);
        // Builds "TableOfContentsClosed" or "TableOfContentsOpened" as the action; Locale.US keeps
        // the formatting independent of the device locale.
        trackEvent(String.format(Locale.US, "TableOfContents%s", hidden ? "Closed" : "Opened"));
    }

    @Override
    public void trackTableOfContentsItemClicked() {
        super.trackTableOfContentsItemClicked();
        trackEvent("TableOfContentsItemClicked");
    }

    @Override
    public void trackNavigatorHidden(boolean hidden) {
        super.trackNavigatorHidden(hidden);
        trackEvent(String.format(Locale.US, "Navigator%s", hidden ? "Closed" : "Opened"));
    }

    @Override
    public void trackNavigatorItemClicked() {
        super.trackNavigatorItemClicked();
        trackEvent("NavigatorItemClicked");
    }

    @Override
    public void trackShareOpened() {
        super.trackShareOpened();
        trackEvent("ShareOpened");
    }

    @Override
    public void trackAddToScrapbook(Scrapbook scrapbook) {
        super.trackAddToScrapbook(scrapbook);
        // The label is the page name currently held in the context. contextForPage(null, null)
        // adds no document, so the dimensions come from the shared map and any pending screen
        // properties.
        trackEvent("AddToScrapbook", currentScreen(), (String) this.context().objectForKey("KGAnalyticsContextPageName"), null, customDimensionsForContext(contextForPage(null, null)));
    }

    @Override
    public void trackRemoveFromScrapbook(Scrapbook scrapbook) {
        super.trackRemoveFromScrapbook(scrapbook);
        trackEvent("RemoveFromScrapbook", currentScreen(), (String) this.context().objectForKey("KGAnalyticsContextPageName"), null, customDimensionsForContext(contextForPage(null, null)));
    }

    @Override
    public void trackNotificationsChanged(boolean enabled) {
        super.trackNotificationsChanged(enabled);
        // The flag is sent as the label "YES" or "NO", in the same way as the two download-setting
        // events below.
        trackEvent("NotificationsAllowed", enabled ? "YES" : "NO");
    }

    @Override
    public void trackMobileDownloadsChanged(boolean enabled) {
        super.trackMobileDownloadsChanged(enabled);
        trackEvent("AutoMobileDownloadsAllowed", enabled ? "YES" : "NO");
    }

    @Override
    public void trackWifiDownloadsChanged(boolean enabled) {
        super.trackWifiDownloadsChanged(enabled);
        trackEvent("AutoWifiDownloadsAllowed", enabled ? "YES" : "NO");
    }

    @Override
    public void trackFirstRun() {
        // Unlike the other overrides, this one does not call super. With null dimensions the hit
        // carries no custom dimensions at all.
        trackEvent("FirstRun", KGInternalCategory, null, null, null);
    }

    @Override
    public void trackApplicationReset() {
        super.trackApplicationReset();
        trackEvent("ApplicationReset");
    }

    @Override
    public void trackAutoArchiveDurationChanged(int duration) {
        super.trackAutoArchiveDurationChanged(duration);
        trackEvent("AutoArchiveDuration", Integer.toString(duration));
    }

    @Override
    public void trackNightModeChanged(boolean enabled) {
        super.trackNightModeChanged(enabled);
        trackEvent("NightMode", enabled ? "ON" : "OFF");
    }

    @Override
    public void trackTextResize(String type) {
        super.trackTextResize(type);
        trackEvent("TextResize", type);
    }

    @Override
    public void trackFilterClicked(String filter) {
        super.trackFilterClicked(filter);
        trackEvent("Filter", currentScreen(), filter, null, customDimensionsForContext(contextForPage(null, null)));
    }

    @Override
    public void trackLogin() {
        super.trackLogin();
        syncContext();
        trackEvent("Login");
    }

    @Override
    public void trackLoginFailedWithError(AuthError error) {
        String errorString = null;

        // Maps the auth error codes listed here to names. Any other code leaves errorString null,
        // so the event has no label.
        if (error.code() == -2) {
            errorString = "KGAuthErrorNetworkFailure";
        } else if (error.code() == -4) {
            errorString = "KGAuthErrorSubscriptionExpired";
        } else if (error.code() == -7) {
            errorString = "KGAuthErrorSignIn";
        } else if (error.code() == -9) {
            errorString = "KGAuthErrorNoInternetConnection";
        } else if (error.code() == -1) {
            errorString = "KGAuthErrorUnknown";
        }

        super.trackLoginFailedWithError(error);
        trackEvent("LoginFailed", errorString);
    }

    @Override
    public void trackLogout() {
        super.trackLogout();
        trackEvent("Logout");
    }

    @Override
    public void trackBackgroundPushReceived() {
        super.trackBackgroundPushReceived();
        // Internal events pass null dimensions, so they carry none of the shared custom
        // dimensions.
        trackEvent("BackgroundPushReceived", KGInternalCategory, null, null, null);
    }

    @Override
    public void trackBackgroundDownloadDeferred() {
        super.trackBackgroundDownloadDeferred();
        trackEvent("BackgroundDownloadDeferred", KGInternalCategory, null, null, null);
    }

    @Override
    public void trackBackgroundPushFailed(String error) {
        super.trackBackgroundPushFailed(error);
        trackEvent("BackgroundPushFailed", KGInternalCategory, error, null, null);
    }

    @Override
    public void trackDeepLinkOpened(Uri url) {
        super.trackDeepLinkOpened(url);
        // A null Uri is sent as an empty label.
        trackEvent("DeepLinkOpened", KGInternalCategory, url != null ? url.toString() : "", null, null);
    }

    @Override
    public void trackOPDSFeedChecked(String URL) {
        super.trackOPDSFeedChecked(URL);
        trackEvent("OPDSFeedChecked", KGInternalCategory, URL, null, null);
    }

    @Override
    public void trackOPDSFeedError(String error) {
        super.trackOPDSFeedError(error);
        trackEvent("OPDSFeedError", KGInternalCategory, error, null, null);
    }

    @Override
    public void trackDownloadStart(Document item) {
        super.trackDownloadStart(item);
        // Download lifecycle hits use the /Internal category but still carry the document's
        // dimensions.
        trackEvent("DownloadStarted", KGInternalCategory, item.uuid(), null, customDimensionsForContext(contextForPage(null, item)));
    }

    @Override
    public void trackDownloadEnd(Document item) {
        super.trackDownloadEnd(item);
        trackEvent("DownloadCompleted", KGInternalCategory, item.uuid(), null, customDimensionsForContext(contextForPage(null, item)));
    }

    @Override
    public void trackDownloadFailed(Document item) {
        super.trackDownloadFailed(item);

        // A copy is made so that the Error dimension goes only on this hit. The copy keeps it out
        // of the shared map, so it is not attached to later hits.
        HashMap<Integer, String> dimensions = new HashMap<>(customDimensionsForContext(contextForPage(null, item)));
        // The failure reason goes in the Error slot, replacing any Error value copied from the
        // shared map.
        dimensions.put(KGGACustomDimensions.Error, failureReasonForDocument(item));

        trackEvent("DownloadFailed", KGInternalCategory, item.uuid(), null, dimensions);
    }

    @Override
    public void trackDownloadError(Document item, String error, URL URL) {
        super.trackDownloadError(item, error, URL);

        // Without an item nothing is sent here, because both the dimensions and the uuid label
        // need it.
        if (item != null) {
            HashMap<Integer, String> dimensions = new HashMap<>(customDimensionsForContext(contextForPage(null, item)));
            dimensions.put(KGGACustomDimensions.Error, error);

            if (URL != null) {
                // The URL slot is filled only when a URL is given; otherwise any URL value copied
                // from the shared map stays.
                dimensions.put(KGGACustomDimensions.URL, URL.toExternalForm());
            }

            trackEvent("DownloadError", KGInternalCategory, item.uuid(), null, dimensions);
        }
    }

    @Override
    public void trackDownloadCancelled(Document item) {
        super.trackDownloadCancelled(item);
        // Unlike the other download events, a cancel is categorised by the current screen rather
        // than /Internal.
        trackEvent("DownloadCancelled", currentScreen(), item.uuid(), null, customDimensionsForContext(contextForPage(null, item)));
    }

    @Override
    public void trackAutoDownloadStart(Document item) {
        super.trackAutoDownloadStart(item);
        trackEvent("BackgroundDownloadStarted", KGInternalCategory, item.uuid(), null, customDimensionsForContext(contextForPage(null, item)));
    }

    @Override
    public void trackAutoDownloadEnd(Document item) {
        super.trackAutoDownloadEnd(item);
        trackEvent("BackgroundDownloadCompleted", KGInternalCategory, item.uuid(), null, customDimensionsForContext(contextForPage(null, item)));
    }

    @Override
    public void trackAutoDownloadFailed(Document item) {
        super.trackAutoDownloadFailed(item);

        // The same per-hit copy as trackDownloadFailed, so this failure's Error value stays off
        // later hits.
        HashMap<Integer, String> dimensions = new HashMap<>(customDimensionsForContext(contextForPage(null, item)));
        dimensions.put(KGGACustomDimensions.Error, failureReasonForDocument(item));

        trackEvent("BackgroundDownloadFailed", KGInternalCategory, item.uuid(), null, dimensions);
    }

    @Override
    public void trackCustomHTMLInteraction(String category) {
        super.trackCustomHTMLInteraction(category);

        // The category string is treated as "name=value". The first token becomes the event label.
        ArrayList<String> tokens = StringUtils.componentsSeparatedByString(category, "=");
        String customEventName = (tokens != null && tokens.size() > 0) ? tokens.get(0) : null;
        Integer customEventValue = null;
        // Only a second token that parses as an int becomes the value. For example, a second token
        // "5" gives 5, while "abc" leaves the value null.
        if (tokens.size() > 1 && tokens.get(1) != null) {
            try {
                customEventValue = Integer.parseInt(tokens.get(1));
            } catch (NumberFormatException e) {
                // Don't set the event value
            }
        }
        trackEvent("CustomHTMLInteraction", customEventName, customEventValue);
    }

    @Override
    public void trackShare(PagedDocControl pagedDocControl, String type, boolean success) {
        super.trackShare(pagedDocControl, type, success);
        // A null share type sends nothing here; otherwise the action is fixed as "Post".
        if (type != null) {
            String action = "Post";
            trackShare(pagedDocControl, type, action, success);
        }
    }

    /**
     * The control's data source must be a DocumentExtendedDataSource, or the cast throws. The
     * label is "type:action", for example "mail:Post". The current page's external URL goes in the
     * URL slot of a copy of the shared map. success picks between the Share and ShareFailed
     * actions.
     */
    public void trackShare(PagedDocControl pagedDocControl, String type, String action, boolean success) {
        DocumentExtendedDataSource dataSource = (DocumentExtendedDataSource) pagedDocControl.dataSource();

        String pageURL = dataSource.externalURLForPageNumber(pagedDocControl.pageNumber()).toExternalForm();
        String shareType = String.format(Locale.US, "%s:%s", type, action);
        HashMap<Integer, String> dimensions = new HashMap<>(this.customDimensions());
        dimensions.put(KGGACustomDimensions.URL, pageURL);
        if (success) {
            trackEvent("Share", currentScreen(), shareType, null, dimensions);
        } else {
            trackEvent("ShareFailed", currentScreen(), shareType, null, dimensions);
        }
    }

    @Override
    public void trackSearchOpened() {
        super.trackSearchOpened();
        trackEvent("SearchOpened");
    }

    @Override
    public void trackSearchPerformed(SearchControl searchControl) {
        super.trackSearchPerformed(searchControl);
        // The label is the search term read from the control after super has run.
        trackEvent("SearchPerformed", searchControl.searchTerm());
    }

    @Override
    public void trackSoundPlayerOpened() {
        super.trackSoundPlayerOpened();
        trackEvent("SoundPlayerOpened");
    }

    @Override
    public void trackSoundStarted(String hash) {
        super.trackSoundStarted(hash);
        trackEvent("SoundStarted", hash);
    }

    @Override
    public void trackSoundStopped(String hash) {
        super.trackSoundStopped(hash);
        trackEvent("SoundStopped", hash);
    }

    @Override
    public void trackPromoClicked(String promoID) {
        super.trackPromoClicked(promoID);
        trackEvent("PromoClicked", promoID);
    }

    @Override
    public void trackProductShared(String productSKU) {
        super.trackProductShared(productSKU);
        trackEvent("ProductShare", productSKU);
    }

    @Override
    public void trackProductShopped(String productSKU) {
        super.trackProductShopped(productSKU);
        trackEvent("ProductShop", productSKU);
    }

    @Override
    public void trackProductTapped(String productSKU) {
        super.trackProductTapped(productSKU);
        trackEvent("ProductTapped", productSKU);
    }

    @Override
    public void trackWishlistAdd(String productSKU) {
        super.trackWishlistAdd(productSKU);
        trackEvent("WishlistAdd", productSKU);
    }

    @Override
    public void trackWishlistRemove(String productSKU) {
        super.trackWishlistRemove(productSKU);
        trackEvent("WishlistRemove", productSKU);
    }

    @Override
    public void trackWishlistClear(String productSKU) {
        super.trackWishlistClear(productSKU);
        trackEvent("WishlistClear", productSKU);
    }

    @Override
    public void trackWishlistShare(String productSKU) {
        super.trackWishlistShare(productSKU);
        trackEvent("WishlistShare", productSKU);
    }

    @Override
    public void trackUserDataCapture() {
        super.trackUserDataCapture();
        trackEvent("UserDataCapture");
    }

    @Override
    public void trackUserDataCaptureSkipped() {
        super.trackUserDataCaptureSkipped();
        trackEvent("UserDataCaptureSkipped");
    }

    @Override
    public void trackUserDataCaptureFailedWithError(Exception error) {
        super.trackUserDataCaptureFailedWithError(error);
        trackEvent("UserDataCaptureFailed");
    }

    @Override
    public void trackCurrentScreenEvent(String name, String category, ArrayList<String> parameters) {
        super.trackCurrentScreenEvent(name, category, parameters);
        // This overload uses the given category instead of the current screen.
        trackEvent(name, category, labelForParameters(parameters), null, customDimensions());
    }

    @Override
    public void trackCurrentScreenEvent(String name, ArrayList<String> parameters) {
        super.trackCurrentScreenEvent(name, parameters);
        trackEvent(name, labelForParameters(parameters));
    }

    @Override
    public void trackBackgroundEvent(String name, Document forDocument, ArrayList<String> parameters) {
        super.trackBackgroundEvent(name, forDocument, parameters);

        // The document's dimensions are attached only when a document is given; otherwise the hit
        // has none.
        HashMap<Integer, String> dimensions = forDocument != null ? customDimensionsForContext(contextForPage(null, forDocument)) : null;
        trackEvent(name, KGInternalCategory, labelForParameters(parameters), null, dimensions);
    }

    /**
     * Builds a label from the first parameter only. The text after the last ':' is kept and
     * trimmed, and a null or empty list gives a null label.
     */
    String labelForParameters(ArrayList<String> parameters) {
        String label = null;

        if (parameters != null && parameters.size() > 0) {
            String paramString = parameters.get(0);

            ArrayList<String> split = StringUtils.componentsSeparatedByString(paramString, ":");
            // If the split returns null the label becomes an empty string rather than null.
            paramString = split != null ? split.get(split.size() - 1) : "";

            label = StringUtils.stringByTrimmingWhitespaceCharacters(paramString);
        }

        return label;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Opt-out is set on the GoogleAnalytics instance, so it covers every tracker in the app,
        // not just this one. It does not call super.
        GoogleAnalytics.getInstance(Application.context()).setAppOptOut(!enabled);
    }

    HashMap<Integer, String> customDimensions() {
        return _customDimensions;
    }

    void setCustomDimensions(HashMap<Integer, String> dimensions) {
        _customDimensions = dimensions;
    }

    /**
     * Returns the shared dimensions plus the edition and page values found in dictionary, with
     * custom screen properties applied last. A context key with no value leaves the copied slot as
     * it was.
     */
    private HashMap<Integer, String> customDimensionsForContext(Dictionary dictionary) {
        // This returns a copy of the shared _customDimensions map. The puts below therefore only
        // change the shared dimensions when syncContext stores the returned map.
        HashMap<Integer, String> dimensions = new HashMap<>(customDimensions());

        if (dictionary.objectForKey("KGAnalyticsContextEditionName") != null) {
            dimensions.put(KGGACustomDimensions.EditionName, (String) dictionary.objectForKey("KGAnalyticsContextEditionName"));
        }

        if (dictionary.objectForKey("KGAnalyticsContextEditionCost") != null) {
            dimensions.put(KGGACustomDimensions.EditionCost, (String)dictionary.objectForKey("KGAnalyticsContextEditionCost"));
        }

        if (dictionary.objectForKey("KGAnalyticsContextPageType") != null) {
            dimensions.put(KGGACustomDimensions.PageType, (String)dictionary.objectForKey("KGAnalyticsContextPageType"));
        }

        if (dictionary.objectForKey("KGAnalyticsContextPageNumber") != null) {
            dimensions.put(KGGACustomDimensions.PageNumber, (String)dictionary.objectForKey("KGAnalyticsContextPageNumber"));
        }

        if (dictionary.objectForKey("KGAnalyticsContextPageName") != null) {
            dimensions.put(KGGACustomDimensions.PageName, (String)dictionary.objectForKey("KGAnalyticsContextPageName"));
        }

        if (dictionary.objectForKey("KGAnalyticsContextSection") != null) {
            dimensions.put(KGGACustomDimensions.Section, (String)dictionary.objectForKey("KGAnalyticsContextSection"));
        }

        if (dictionary.objectForKey("KGAnalyticsContextAuthor") != null) {
            dimensions.put(KGGACustomDimensions.Author, (String)dictionary.objectForKey("KGAnalyticsContextAuthor"));
        }

        Integer index;

        // Screen property values are cast straight to String, so they must be Strings; list values
        // are not unwrapped here as user properties are.
        for (Object key : this.customScreenProperties().allKeys()) {
            index = indexForCustomDimension((String)key);

            if (index != NotFound) {
                dimensions.put(index, (String)this.customScreenProperties().objectForKey((String)key));
            }
        }

        // Clearing here makes screen properties one-shot: the first dimension build after they are
        // set consumes them, whether that build comes from syncContext or from an event.
        this.setCustomScreenProperties(null);

        return dimensions;
    }

    /**
     * A null map gives a builder with no custom dimensions, which is how the /Internal events send
     * none.
     */
    private HitBuilders.EventBuilder createEventBuilder(HashMap<Integer, String> dimensions) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();

        if (dimensions != null) {
            for (Map.Entry<Integer, String> entry : dimensions.entrySet()) {
                builder.setCustomDimension(entry.getKey(), entry.getValue());
            }
        }

        return builder;
    }

    /**
     * Screen-view hits always use the shared map, so callers sync before building.
     */
    private HitBuilders.ScreenViewBuilder createScreenViewBuilder() {
        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();

        for (Map.Entry<Integer, String> entry : customDimensions().entrySet()) {
            builder.setCustomDimension(entry.getKey(), entry.getValue());
        }

        return builder;
    }

    private void sendScreenViewEvent(String screen) {
        // Sync comes first so the builder below reads the refreshed shared map.
        syncContext();

        // The screen name is set on the tracker, not on the builder, so it stays on every later
        // hit until it is changed again.
        _tracker.setScreenName(screen);

        _tracker.send(createScreenViewBuilder().build());
    }

    /**
     * Sends one screen-view hit that carries a purchase product action: one product with quantity
     * 1, and transaction revenue equal to the price. For example, a price of 4.99 gives a product
     * price and a revenue of 4.99. The store provider is sent as the affiliation.
     */
    private void trackPurchaseForTransaction(String screen, String productID, String currency, double price,
                                             String transactionID, String storeProvider, String category) {
        syncContext();

        HitBuilders.ScreenViewBuilder builder = createScreenViewBuilder();

        Product product = new Product();
        ProductAction action = new ProductAction("purchase");

        product.setId(productID)
                .setQuantity(1)
                .setPrice(price)
                .setCategory(category);

        action.setTransactionId(transactionID)
                .setTransactionAffiliation(storeProvider)
                .setTransactionRevenue(price);

        builder.addProduct(product)
                .setProductAction(action);

        // This leaves the tracker's screen name as /Transaction after the purchase, until the next
        // screen view sets it again.
        _tracker.setScreenName(screen);

        String template = "Sending e-commerce transaction (%s Purchase) event with data:\n\tStore Provider %s\n\tProduct ID: %s\n\tTransaction ID: %s\n\tPrice: %f\n\tCurrency: %s";
        PPLog.Log(template, screen, storeProvider, productID, transactionID, price, currency);

        _tracker.send(builder.build());
    }

    /**
     * Every event hit passes through here. The category, action and label come from the arguments,
     * and the dimensions come from createEventBuilder.
     */
    private void trackEvent(String action, String category, String label, Number value, HashMap<Integer, String> dimensions) {
        HitBuilders.EventBuilder builder = createEventBuilder(dimensions);
        _tracker.send(builder.setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

}
