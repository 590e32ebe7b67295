/*
 * Acts as the application-wide delegate. On launch it registers URL schemes, document types, push
 * and analytics providers and persisted preferences, then requests the OPDS feed of the active
 * endpoint. After that it routes the user between the start, picker, reader, settings, account,
 * scrapbook and feed-picker activities, and handles deep links. State shared across these calls
 * includes the loading and opdsUpdated flags, the cached active endpoint and forced country code,
 * the global auth credentials, and a weak-reference stack of live activities that
 * resetActivityStack prunes before most screens are started. Font-size and night-mode changes are
 * queued and applied one at a time, half a second apart.
 */
package com.altero.pugpig.products;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationManagerCompat;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ApplicationDelegate;
import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.app.ViewLauncher;
import com.altero.pugpig.container.OPDSFeed;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.documentfilters.PPAllDocumentFilter;
import com.altero.pugpig.documentfilters.PPDocumentFilter;
import com.altero.pugpig.documentfilters.PPDownloadedDocumentFilter;
import com.altero.pugpig.documentfilters.PPGroupedDocumentFilter;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.GarbageCollector;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.PPFileURLCache;
import com.altero.pugpig.net.analytics.KGAnalytics;
import com.altero.pugpig.net.analytics.KGAnalyticsHelper;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.PPPugpigAuthorisation;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.documenttype.EPUBDocumentType;
import com.altero.pugpig.net.documenttype.OPFPackageDocumentType;
import com.altero.pugpig.net.documenttype.PPCAtomFeedDocumentType;
import com.altero.pugpig.net.documenttype.PPCHTMLManifestDocumentType;
import com.altero.pugpig.net.documenttype.PugpigPackageDocumentType;
import com.altero.pugpig.net.documenttype.SingleFileDocumentType;
import com.altero.pugpig.net.newsstand.Library;
import com.altero.pugpig.net.newsstand.PPDownloadDelegate;
import com.altero.pugpig.net.pushnotification.KGPushProvider;
import com.altero.pugpig.net.pushnotification.KGPushProviderManager;
import com.altero.pugpig.net.userdata.PPUserData;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.AccountViewController;
import com.altero.pugpig.products.settings.DetailViewController;
import com.altero.pugpig.products.settings.SettingsViewController;
import com.altero.pugpig.promoslots.PromoSlot;
import com.altero.pugpig.promoslots.PromoSlotsManager;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.AlertView;
import com.altero.pugpig.ui.FeedPickerViewController;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPDocumentPickerFilterManager;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.userdetailscapture.UserCaptureRulesManager;
import com.altero.pugpig.ui.userdetailscapture.UserDetailsViewController;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPDummyStreamHandler;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PPUserDefaults;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Receives the lifecycle callbacks of ApplicationDelegate and is also called directly by view
 * controllers and notification observers. Several private methods are reached by their name string
 * through performNewSelectorAfterDelay or NotificationCenter, so renaming them needs the strings
 * changed too.
 */
public class AppDelegate implements ApplicationDelegate {

    /**
     * Copied from the config in init. It decides whether returnToDocumentPicker shows the picker
     * or opens the newest document directly, and whether opening a document or getting a new feed
     * stamps the "last updated" time.
     */
    public boolean hasDocumentPicker;
    public static boolean isAutomatedTesting = false;
    /**
     * Rewritten every 10 seconds by updateRefreshedAgoLabel. updateCurrentDocument sets it to null
     * so the timer stops writing to a label that belongs to a reader being replaced.
     */
    public TextView refreshedAgoLabel;

    /**
     * Set to false when a feed request starts and to true by setOPDSUpdated when the response
     * arrives; read through hasUpdatedOPDS.
     */
    private boolean opdsUpdated;
    /**
     * Set to true only if the network is reachable when a request starts, and cleared by
     * finishedLoadingOPDS 15 seconds after the response. While it is true, new feed requests are
     * skipped.
     */
    private boolean loading;
    /**
     * Guards init so that a second call does nothing. willEnterForeground refreshes the feed only
     * once this flag is set.
     */
    private boolean initialised = false;
    /**
     * Created only when the config enables scrapbooking and null otherwise, so every render-state
     * reset checks it before use.
     */
    private Scrapbook _scrapbook;

    /**
     * UserDefaults key for the UUID of the primary document found in the latest feed.
     * setOPDSUpdated writes it, newDocument reads it, and openDocument removes it once that
     * document is opened.
     */
    private static final String newDocumentKey = "PPNewDocumentUUID";
    /**
     * Key under which setLastUpdated stores the current time in epoch milliseconds, for the
     * "refreshed ago" label.
     */
    private static final String kLastUpdatedAtKey = "lastUpdatedAt";

    // State vars for document picker.
    private int _docPickerFilterIndex = 0;
    /**
     * Opaque position data the picker hands back to be restored later; it is only stored and
     * returned here.
     */
    private Dictionary _docPickerPosition;
    /**
     * Loaded lazily from UserDefaults by lastOpenedDateForDocument. It maps a document UUID to a
     * list whose first element is the open time in milliseconds, kept as a string.
     */
    private Dictionary documentLastOpenedDates;
    /**
     * True from the start of reset() until finishReset has removed every document.
     */
    private boolean resetting = false;
    /**
     * Toggled by the onResume and onPause observers. The delayed auto-open of a document checks it
     * so that a backgrounded app does not jump into the reader.
     */
    private boolean isAppInForeground = false;

    /**
     * Built from the class named in the config's push dictionary. It stays null when no class is
     * configured or the class cannot be created.
     */
    public KGPushProvider pushProvider;

    /**
     * Null means the value has not been read from UserDefaults yet. An empty string means it has
     * been read and no code is stored, so defaults are not read again.
     */
    private String cachedActiveForcedNetworkCountryCode;
    /**
     * Held so that authChangeNotification can detect a change. authorisedURLfromURL also splices
     * it into endpoint URLs when it has the form user:password.
     */
    private String activeGlobalAuthCredentials;
    /**
     * One-shot flag. It is cleared the first time a document is opened automatically and restored
     * from the config at the end of a reset.
     */
    private boolean shouldAutomaticallyOpenLatestDocument;

    public WeakReference<Document> documentBeingCancelled = new WeakReference<Document>(null) ;

    @Override
    public void didFinishLaunching() {
        // Observers are registered by method name. The two activity notifications drive
        // appIsInForeground, the feed notification updates purchases, and the auth notification
        // can trigger a feed refresh.
        PPAppUtils.handleRestartingFromCrash();
        NotificationCenter.addObserver(this, "authChangeNotification", "KGAuthChangeNotification", null);
        NotificationCenter.addObserver(this, "feedChangedNotification", DocumentManager.OPDSChangedNotification, null);
        NotificationCenter.addObserver(this, "onResume", Application.DidBecomeActiveNotification, null);
        NotificationCenter.addObserver(this, "onPause", Application.WillResignActiveNotification, null);
    }

    /**
     * Used by the delayed auto-open runnable in refreshDocumentsAndDownload to skip opening a
     * document while the app is in the background.
     */
    public boolean appIsInForeground() {
        // Only covers launching and backgrounding, doesn't cover transitions between activities
        return isAppInForeground;
    }
    protected void onResume() {
        isAppInForeground = true;
    }

    protected void onPause() {
        isAppInForeground = false;
    }

    /**
     * Runs the one-time setup in dependency order. Document types and schemes are registered
     * before the feed refresh at the end, analytics is enabled before first-run and notification
     * tracking, and the download delegate is set before downloads resume. The flag is set only on
     * the last line, so an exception part-way through lets a later call run the whole setup again.
     */
    public void init() {
        if (!initialised) {

            Application.registerProtocolHandler("internal-http", PPDummyStreamHandler.class);
            Application.registerProtocolHandler("internal-https", PPDummyStreamHandler.class);
            Application.registerProtocolHandler("external-http", PPDummyStreamHandler.class);
            Application.registerProtocolHandler("external-https", PPDummyStreamHandler.class);
            PPAppUtils.registerProtocolHandler("tel");
            PPAppUtils.registerProtocolHandler("mailto");
            PPAppUtils.registerProtocolHandler("pugpig");
            DocumentManager.setCacheClass(PPFileURLCache.class);
            // Each supported document format is registered before refreshDocuments below reads the
            // feed, so the feed's entries can be matched to a type.
            SingleFileDocumentType.register();
            PPCAtomFeedDocumentType.register();
            PPCHTMLManifestDocumentType.register();
            PugpigPackageDocumentType.register();
            EPUBDocumentType.register();
            OPFPackageDocumentType.register();

            PPConfig config = PPConfig.sharedConfig();

            // hasDocumentPicker and the auto-open flag are read once here. Changing the config
            // later has no effect until the next launch, apart from a reset restoring the
            // auto-open flag.
            hasDocumentPicker = PPConfig.sharedConfig().enableDocPicker();
            shouldAutomaticallyOpenLatestDocument = PPConfig.sharedConfig().enableAutoDocumentOpen();

            PPLog.Log("Pugpig %s",PPConfig.versionName());
            PPLog.Log("App %s",PPConfig.appVersionExpanded());

            KGPushProviderManager pushManager = KGPushProviderManager.sharedInstance();

            Dictionary pushClasses = config.pushProviderDictionary();
            // The "Class" entry names the provider class. It is trimmed and removed from the
            // dictionary, so only the remaining entries reach the provider's init as parameters. A
            // null or empty name, or a failed instantiation, leaves pushProvider null and
            // registers nothing.
            if (null != pushClasses && !pushClasses.map().isEmpty()) {
                String className = (String)pushClasses.objectForKey("Class");
                if (null != className && !className.equals("")) {
                    className = StringUtils.stringByTrimmingWhitespaceCharacters(className);
                    pushClasses.removeObjectForKey("Class");

                    pushProvider = (KGPushProvider) PPCustomClassHelper.instanceFromName(className,
                            "com.altero.pugpig.net.pushnotification",
                            KGPushProvider.class);
                    if (pushProvider != null) {
                        pushProvider.init(pushClasses);
                        pushManager.addPushProvider(pushProvider);
                    }
                }
            }

            // Point the user defaults at the global preferences name
            resetUserPreferencesToGlobalName();

            KGAnalyticsManager am = KGAnalyticsManager.sharedInstance();
            // Analytics is switched on automatically only when the config does not offer opt-out.
            // When opt-out is offered, the manager's enabled state is left as it is.
            if (!config.enableAnalyticsOptOut())
            {
                am.setEnabled(true);          // auto enable them
            }

            PPTheme.currentTheme().registerContentFonts();

            if (config.enableScrapbooking())
                _scrapbook = (Scrapbook) new Scrapbook().initWithPath("scrapbook");

            // The helper is created around the shared manager before any custom analytics classes
            // are added. Each key of the analytics dictionary is taken as a class name, trimmed,
            // and given its own value dictionary as parameters. A null result adds nothing.
            KGAnalyticsHelper.createSharedInstanceWithAnalytics(KGAnalyticsManager.sharedInstance());
            Dictionary analyticsClasses = config.analyticsDictionary();
            if (analyticsClasses != null && !analyticsClasses.map().isEmpty()) {
                Collection analyticsKeys = analyticsClasses.allKeys();
                for (Object key : analyticsKeys) {
                    String name = (String)key;
                    name = StringUtils.stringByTrimmingWhitespaceCharacters(name);

                    KGAnalytics analytics = KGAnalyticsHelper.customAnalyticsClass(name, (Dictionary)analyticsClasses.objectForKey(name));
                    if (null != analytics) {
                        am.addAnalytics(analytics);
                    }
                }
            }

            // User-detail capture rules are added as an analytics sink only when the config has
            // user details and the push provider also implements PPUserData. The rules come from
            // the "Rules" entry.
            if (config.userDetails().count() > 0 && pushProvider instanceof PPUserData) {
                am.addAnalytics(new UserCaptureRulesManager().initWithParameters((Dictionary)config.userDetails().objectForKey("Rules")));
            }

            KGAnalyticsManager.sharedInstance().setAppName(Application.context().getString(R.string.app_name));
            // The reported version combines the app's version name with the library version string
            // and build number, in a fixed machine-formatted pattern.
            KGAnalyticsManager.sharedInstance().setVersion(PPStringUtils.machineFormat("%s (Android PP %s rev %s)",
                    PPAppUtils.versionName(),
                    PPConfig.versionString(),
                    PPConfig.versionBuild()));

            GarbageCollector.sharedGarbageCollector();

            // Registers authorisation object before library is populated with documents
            PPPurchasesManager.sharedManager().setup();
            // Read right after the purchases manager is set up, so that later auth-change
            // notifications compare against the credentials in force at launch.
            activeGlobalAuthCredentials = PPPurchasesManager.sharedManager().globalAuthCredentials();

            // Sets up promoslots
            PromoSlotsManager.sharedInstance();

            // Set global DownloadDelegate
            DocumentManager.setUseCacheAge(true);
            // The library's limit is set through reflection, and a failure is only printed, so
            // downloads keep the library's own limit in that case.
            setSimultaneousConnectionLimit(8);
            DocumentManager.sharedManager().setDownloadDelegate(new PPDownloadDelegate());
            // Appends " on phone" or " on tablet" to the manager's current user agent. For
            // example, an agent "X" on a tablet becomes "X on tablet".
            DocumentManager.sharedManager().setUserAgent(String.format("%s on %s", DocumentManager.sharedManager().userAgent(), PPTheme.currentTheme().isPhone()?"phone":"tablet"));

            // The download delegate is set before resuming downloads
            DocumentManager.sharedManager().resumeDownloads();

            PPBrowserHelper.linksOpenInExternalBrowser = config.openLinksInExternalBrowser();

            // Check whether this is the first run, and set up the preference
            UserDefaults defaults = new UserDefaults();

            // The flag is written at once, so only the very first init on a device sees firstRun
            // as true and tracks it.
            boolean firstRun = !defaults.boolForKey("PPHasRunOnce");
            defaults.setBool(true, "PPHasRunOnce");
            defaults.synchronize();
            if (firstRun) {
                KGAnalyticsManager.sharedInstance().trackFirstRun();
            }

            // Check whether notifications (push) are enabled at the device level and pass on the setting to analytics
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(Application.context());
            boolean notificationsEnabled = notificationManager.areNotificationsEnabled();
            PPLog.Log("Notifications are %s", notificationsEnabled ? "Enabled" : "Disabled");

            // Does the stored state differ (unknown counts as enabled)
            if (notificationsEnabled != (!defaults.keyExists("PPNotificationsEnabled") || defaults.boolForKey("PPNotificationsEnabled"))) {
                // Example: on a first launch with notifications off, the missing key counts as
                // enabled, the values differ, so false is stored and one change is tracked. On a
                // first launch with notifications on, nothing is stored or tracked.
                defaults.setBool(notificationsEnabled, "PPNotificationsEnabled");
                defaults.synchronize();
                KGAnalyticsManager.sharedInstance().trackNotificationsChanged(notificationsEnabled);
            }

            // update the OPDS feed
            refreshDocuments();

            // Enable WebView debugging
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // setWebContentsDebuggingEnabled exists only from KitKat on. It is turned on here
                // only in development mode.
                if (PPConfig.isDevelopmentMode()) {
                    WebView.setWebContentsDebuggingEnabled(true);
                }
            }

            // Set last so that an exception above leaves init able to run again.
            initialised = true;
        }
    }

    /**
     * Replaces the static "preferences" field of Application through reflection with a fixed
     * private SharedPreferences file, so that preferences read and written through UserDefaults
     * later use that file. If the field is missing or inaccessible, the exception is swallowed and
     * the existing preferences stay in use.
     */
    private void resetUserPreferencesToGlobalName() {
        try {
            Field preferences = Application.class.getDeclaredField("preferences");
            preferences.setAccessible(true);
            preferences.set(null, Application.context().getSharedPreferences("Pugpig.Application", Context.MODE_PRIVATE));
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }
    }

    @Override
    public void didBecomeActive() {
        // Nothing to do here
    }

    @Override
    public void willResignActive() {
        // Nothing to do here
    }

    @Override
    public void didEnterBackground() {
        // Only tracked. Feed refreshes happen on foregrounding, not on backgrounding.
        KGAnalyticsManager.sharedInstance().trackApplicationDidEnterBackground();
    }

    @Override
    public void willEnterForeground() {
        KGAnalyticsManager.sharedInstance().trackApplicationWillEnterForeground();
        // Refreshes only after init has completed and when no feed request is in flight, so quick
        // foreground switches do not stack requests.
        if (initialised && !isLoading()) {
            PPLog.Log("AppDelegate: Foreground: OPDS refresh");
            refreshDocuments();
        }
    }

    /**
     * Returns the document whose UUID setOPDSUpdated last stored. It returns null when nothing is
     * stored or the manager no longer knows that UUID.
     */
    public Document newDocument() {
        UserDefaults userDefaults = new UserDefaults();
        String newDocumentUUID = userDefaults.stringForKey(newDocumentKey);

        Document document = null;
        if (newDocumentUUID != null) {
            document = DocumentManager.sharedManager().documentWithUuid(newDocumentUUID);
        }
        return document;
    }

    /**
     * Also reached by name, 2 seconds after a change of auth credentials.
     */
    public void refreshDocuments() {
        refreshDocumentsAndDownload(false);
    }

    /**
     * Requests the active endpoint's feed and, in the response, stores the primary document, may
     * auto-open it, may download the newest document, and re-evaluates the state of every
     * already-downloaded document. An alert appears only when the config lists no endpoints and
     * the active URL has no host. With endpoints configured but none active, url is null and the
     * call does nothing.
     */
    public void refreshDocumentsAndDownload(boolean download) {
        String activeEndpoint = activeEndpoint();

        URL url = URLUtils.URLWithString(activeEndpoint);

        if ((PPConfig.sharedConfig().endpoints() != null && PPConfig.sharedConfig().endpoints().size() != 0) ||
                (url != null && url.getHost().length() != 0) ) {

            if (url != null && !loading) {
                // loading becomes true only when the network is reachable. The request below is
                // issued either way, so an offline attempt does not block the next one.
                loading = NetworkReachability.isNetworkReachable(); // Only execute this block if we are connected.
                opdsUpdated = false;

                PPLog.Log("AppDelegate: Requesting OPDS");

                // record updated dates of downloaded documents so we can work out if they changed later
                ArrayList<HashMap<String, Object>> docPropsToMonitor = new ArrayList<HashMap<String, Object>>();
                // Snapshots the UUID and updatedDate of each downloaded document before the feed
                // is read. The response handler compares against this to decide whether each
                // document's content has changed. A document without an updatedDate is stored
                // without that key.
                for (final Document doc : DocumentManager.sharedManager().documents()) {
                    if (PPDocumentUtils.isDownloaded(doc)) {
                        HashMap<String, Object> docProperties = new HashMap<String, Object>();
                        docProperties.put("uuid", doc.uuid());
                        if (null != doc.updatedDate()) {
                            docProperties.put("updatedDate", doc.updatedDate());
                        }
                        docPropsToMonitor.add(docProperties);
                    }
                }

                DocumentManager.sharedManager().addDocumentsFromOPDSFeedURL(url, true, new DocumentManager.OPDSResponseHandler() {
                    @Override
                    public void apply(int newAdditions, Exception error) {

                        PPLog.Log("AppDelegate: OPDS response");
                        // Runs first in the handler because it stores the primary document's UUID,
                        // which newDocument() reads on the next lines.
                        AppDelegate.this.setOPDSUpdated(url, error);

                        // Loading is a bit optimistic, so turn it off if nothing happens after 15s
                        PPDispatchUtils.performNewSelectorAfterDelay(AppDelegate.this, "finishedLoadingOPDS", null, 15.0d);

                        final Document doc = AppDelegate.this.newDocument();
                        // Auto-open needs the one-shot flag, a reachable network and a stored
                        // primary document. Clearing the flag at once means later refreshes never
                        // auto-open again until a reset restores it.
                        boolean openDocumentImmediately = shouldAutomaticallyOpenLatestDocument && NetworkReachability.isNetworkReachable() && doc != null;
                        if (openDocumentImmediately) {
                            shouldAutomaticallyOpenLatestDocument = false;
                            PPLog.Log("AppDelegate: openDocumentImmediately %s", doc.uniqueName());
                            // Posted 100 ms later, and the foreground check is repeated inside the
                            // runnable, so a document is not opened if the app went to the
                            // background in the meantime.
                            Dispatch.mainQueue().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (appIsInForeground()) {
                                        PPDocumentUtils.previewDocument(doc);
                                        AppDelegate.this.openDocument(doc);
                                    }
                                }
                            }, 100);
                        }

                        if (download) {
                            DocumentManager.sharedManager().downloadMostRecentDocument();
                        }            

                        for (HashMap<String, Object> docProperties : docPropsToMonitor) {
                            Document monitoredDoc = DocumentManager.sharedManager().documentWithUuid((String) docProperties.get("uuid"));
                            // Only documents still known to the manager and in state 0 are
                            // re-checked; documents in any other state are left alone.
                            if (monitoredDoc != null && monitoredDoc.state() == 0) {
                                final HashMap<String, Object> finalDocProperties = docProperties;
                                final Document downloadedDoc = monitoredDoc;
                                Dispatch.mainQueue().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The state is tested again on the main queue because it
                                        // may have changed between posting and running. The change
                                        // is made between mute and unmute calls on the analytics
                                        // helper.
                                        if (downloadedDoc.state() == 0 &&
                                            PPDocumentUtils.dataSource(downloadedDoc) != null) {
                                            KGAnalyticsHelper.sharedInstance().muteUpdatesForDocument(downloadedDoc);
                                            Date newUpdatedDate = downloadedDoc.updatedDate();
                                            Date updatedDate = (Date) finalDocProperties.get("updatedDate");
                                            // A missing old date, or a new date later than the old
                                            // one, gives state 1; anything else gives state 5.
                                            // Example: old 10:00 and new 11:00 gives 1; equal
                                            // dates, or an old date with a null new one, give 5.
                                            if (null == updatedDate || (null != newUpdatedDate && newUpdatedDate.compareTo(updatedDate) > 0)) {
                                                PPDocumentUtils.setState(downloadedDoc, 1);
                                            } else {
                                                PPDocumentUtils.setState(downloadedDoc, 5);
                                            }
                                            KGAnalyticsHelper.sharedInstance().unmuteUpdatesForDocument(downloadedDoc);
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }
        else
        {
            // Reached only when the config lists no endpoints and the active endpoint has no
            // usable host.
            AlertView alert = new AlertView("No OPDS Feed", "The config seems to be missing an OPDS endpoint.", null,
                    PPStringUtils.getLocalizedString("pugpig_button_ok","OK"), (String) null);
            alert.show();
        }
    }

    /**
     * Set an ISO 3166 country code to be used as the "forced network country code"
     * in https traffic that fetches OPDS feeds or downloads issues.
     * Note: can be set to null, but must be a valid code if set to any other value.
     * @param countryCode
     */
    public void setActiveForcedNetworkCountryCode(String countryCode) {
        // The cache is updated before defaults, so activeForcedNetworkCountryCode returns the new
        // value without reading storage. After a null, the next read finds no key and caches "",
        // which is reported as null.
        cachedActiveForcedNetworkCountryCode = countryCode;

        UserDefaults userDefaults = new UserDefaults();
        if (countryCode != null)
            userDefaults.setObject(countryCode, "KGPPForcedNetworkCountryCode");
        else
            userDefaults.remove("KGPPForcedNetworkCountryCode");

        userDefaults.synchronize();
    }

    /**
     * Fetch any currently active forced network country code.
     * @return An ISO 3166 country code or null if none is set.
     */
    public String activeForcedNetworkCountryCode() {
        // Defaults are read once. Example: a stored "GB" is cached and returned as "GB", while a
        // missing key caches "" and returns null on this and every later call until the setter
        // runs.
        if (cachedActiveForcedNetworkCountryCode == null) {
            UserDefaults userDefaults = new UserDefaults();
            String code = userDefaults.stringForKey("KGPPForcedNetworkCountryCode");
            cachedActiveForcedNetworkCountryCode = (code != null) ? code : "";
        }
        return cachedActiveForcedNetworkCountryCode.length() > 0 ? cachedActiveForcedNetworkCountryCode : null;
    }

    @SuppressWarnings("unused")
    private void finishedLoadingOPDS() {
        loading = false;
    }

    /**
     * Handles a completed feed request. It stores the primary document for auto-open, refreshes
     * analytics tracking and reports the check and any error, tells tiles and the picker that
     * documents may have changed, reports the endpoint name, and asks each auth provider to update
     * its subscription state. url must not be null, since its string form is used twice.
     */
    public void setOPDSUpdated(URL url, Exception error) {
        opdsUpdated = true;

        //save the primary document just loaded in OPDS. This may be set to auto open.
        Document primaryDoc = primaryDocument();
        if (primaryDoc != null) {
            UserDefaults userDefaults = new UserDefaults();
            userDefaults.setObject(primaryDoc.uuid(), newDocumentKey);
            userDefaults.synchronize();
        }

        KGAnalyticsHelper.sharedInstance().updateTrackedDocumentDownloads();   //  there may be new documents to be added to the analytics observer tracking

        KGAnalyticsManager.sharedInstance().trackOPDSFeedChecked(url.toString());
        if (error != null) {
            KGAnalyticsManager.sharedInstance().trackOPDSFeedError(error.getLocalizedMessage());
        }

        // tell tiles etc, that not-downloaded docs *might* have changed state to Downloading, and should be updated
        DocumentNotificationManager.sharedManager().notifyAllDownloading();

        // tell the doc picker to reload because the set of docs may have changed
        NotificationCenter.postNotification("PPDocumentSetChanged", null);

        setActiveEndpointName(url.toString());

        // Update subscription status
        for (PPPugpigAuthorisation pugpigAuth : PPPurchasesManager.sharedManager().pugpigAuths) {
            pugpigAuth.updateSubscriptionStateIfPossible();
        }
    }

    /**
     * Picks the first document whose attributes category parses to a dictionary with a "primary"
     * key, whatever its value. Without such a document, the first document in the list is used
     * only when the picker is disabled. With the picker enabled, or with a null or empty list, the
     * result is null.
     */
    private Document primaryDocument() {
        Document primaryDoc = null;
        ArrayList<Document> docs = DocumentManager.sharedManager().documents();

        if (docs != null && docs.size() > 0) {
            for (Iterator<Document> iterator = docs.iterator(); iterator.hasNext(); ) {
                Document document = iterator.next();
                String attStr = document.categoryWithScheme("http://schema.pugpig.com/attributes");
                if (attStr != null && !attStr.isEmpty()) {
                    Dictionary attDict = PPStringUtils.dictionaryFromPugpigPropertyString(attStr);
                    if (null != attDict.objectForKey("primary")) {
                        primaryDoc = document;
                        break;
                    }
                }
            }
            if (!PPConfig.sharedConfig().enableDocPicker() && primaryDoc == null)
                primaryDoc = docs.get(0);
        }
        return primaryDoc;
    }

    public void openDocument(final Document doc) {
        openDocument(doc, null);
    }

    /**
     * Finishes every activity except the start, picker and reader screens, then records the open
     * time. It clears the stored new-document UUID when this is that document, so it is not
     * treated as new again.
     */
    public void openDocument(final Document doc, final URL pageURL) {
        resetActivityStack(StartViewController.class, DocumentPickerViewController.class, DocumentViewController.class);
        //open the document
        updateLastOpenedDateForDocument(doc);

        UserDefaults userDefaults = new UserDefaults();
        String newDocumentUUID = userDefaults.stringForKey(newDocumentKey);
        if (doc.uuid().equals(newDocumentUUID)) {
            userDefaults.remove(newDocumentKey);
            userDefaults.synchronize();
        }

        //if custom data source... do not open Pugpig but just open the data source webpage
        if (PPDocumentUtils.hasCustomDataSource(doc)) {
            final DocumentDataSource ds = doc.dataSource();
            returnToDocumentPicker(new RunnableWith<ViewController>() {
                @Override
                public void run(ViewController vc) {
                                    PPBrowserHelper.openURL(ds.urlForPageNumber(0));
                                }
            });
        }
        else {
            // Opens the document in the reader once it has started. Without a picker, the reader
            // acts as the library, so a reachable network also stamps the last-updated time and
            // refreshes the label.
            PPAppUtils.startViewController(DocumentViewController.class, new RunnableWith<DocumentViewController>() {
                @Override
                public void run(DocumentViewController vc) {
                    vc.openDocument(doc, pageURL);
                    if (!hasDocumentPicker && NetworkReachability.isNetworkReachable()) {
                        setLastUpdated();
                        updateRefreshedAgoLabel();
                    }
                }
            });
        }
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean hasUpdatedOPDS() {
        return opdsUpdated;
    }

    /**
     * Rebuilds the picker's filters while keeping the selected index. Without configured filters
     * it adds "all", "downloaded" and the dynamic grouped filters. With configured filters, each
     * "Class" entry is trimmed and instantiated, and classes that fail to load are skipped. If
     * nothing was added in the end, a single "all" filter is added, so the manager never ends up
     * empty.
     */
    public void addFiltersToManager(PPDocumentPickerFilterManager manager) {

        int currentFilterIndex = manager.currentFilterIndex();
        manager.reset();
        boolean added = false;

        // read from pp_config
        ArrayList<Dictionary> filters = PPConfig.sharedConfig().filterProviders();
        if (null == filters) {
            // create default filtering options
            PPAllDocumentFilter allDocumentFilter = new PPAllDocumentFilter();
            manager.addFilter(allDocumentFilter);

            PPDocumentFilter filter = new PPDownloadedDocumentFilter();
            manager.addFilter(filter);

            PPGroupedDocumentFilter.addDynamicFiltersToManager(manager);

            added = true;
        }
        else {
            for (Dictionary filterDict : filters) {

                boolean localAdd;
                String className = (String)filterDict.objectForKey("Class");
                if (null != className) {
                    className = className.trim();
                }
                PPDocumentFilter filter = (PPDocumentFilter) PPCustomClassHelper.instanceFromName(className, PPDocumentFilter.class);
                if (null != filter) {

                    // A grouped filter whose dictionary holds only its "Class" entry has no
                    // parameters, so it expands into the dynamic grouped filters instead of being
                    // initialised as a single filter.
                    if ((filter instanceof PPGroupedDocumentFilter) && (filterDict.count() == 1)) {
                        //create as dynamic filters
                        localAdd = PPGroupedDocumentFilter.addDynamicFiltersToManager(manager);
                    }
                    else {
                        filter.initWithParameters(filterDict);
                        manager.addFilter(filter);
                        localAdd = true;
                    }
                    // Non-short-circuit OR: once any filter has been added, added stays true.
                    added = (added | localAdd);
                }
            }
        }

        if (!added) {
            //add default filter condition
            manager.addFilter(new PPAllDocumentFilter());
        }
        manager.setCurrentFilterIndex(currentFilterIndex);
    }

    public String activeGlobalAuthCredentials() {
        return activeGlobalAuthCredentials;
    }

    public int docPickerFilterIndex() {
        return _docPickerFilterIndex;
    }

    public Dictionary docPickerPosition() {
        return _docPickerPosition;
    }

    /**
     * Inserts the global credentials as user info, but only for URLs on the active endpoint's host
     * and only when that endpoint has no user info of its own. The credentials must split on ':'
     * into exactly two parts. "a:b" qualifies; "a:b:c" does not, and neither does "a:", because
     * split drops the trailing empty part. In both of those cases the URL is returned unchanged.
     */
    public URL authorisedURLfromURL(URL url) {
        if (activeGlobalAuthCredentials != null) { // We have auth credentials
            URL activeEndpointURL = URLUtils.URLWithString(activeEndpoint());

            // Check auth provider is active and the url matches the active endpoint
            // so links from Articles, Pages and Feeds don't try and use AuthCredentials.
            if (activeEndpointURL != null && activeEndpointURL.getUserInfo() == null && url.getHost().equals(activeEndpointURL.getHost())) {

                String[] splitParts = activeGlobalAuthCredentials.split(":");
                if (splitParts.length == 2) { // Ensure active auth credentials are in username:password form
                    // The URL is rebuilt as scheme, credentials and host, then port, file (path
                    // plus query) and fragment. Any user info the incoming URL had is replaced.
                    String newUrl = url.getProtocol() + "://"+activeGlobalAuthCredentials + "@" + url.getHost();

                    // Re-apply the custom port.
                    if (url.getPort() != -1) {
                        newUrl = newUrl + ":" + url.getPort();
                    }

                    newUrl = newUrl + url.getFile();

                   // Re-apply any hash anchor
                   if (url.getRef() != null)
                       newUrl = newUrl + "#" + url.getRef();

                    url = URLUtils.URLWithString(newUrl);
                }
            }
        }
        return url;
    }

    /**
     * Intent extra keys that tell the settings and account screens which option to open. The
     * no-argument overloads pass an index of -1.
     */
    private static final String MENU_OPTION_INDEX = "MENU_OPTION_INDEX";
    private static final String MENU_OPTION_TITLE = "MENU_OPTION_TITLE";

    public boolean showSettings() {
        return showSettings(-1);
    }

    public boolean showSettings(int menuOptionIndex) {
        Intent intent = PPAppUtils.getViewControllerIntent(ViewLauncher.launcherForClass(SettingsViewController.class));
        intent.putExtra(MENU_OPTION_INDEX, menuOptionIndex);
        return showSettings(intent);
    }

    @SuppressWarnings("WeakerAccess")
    private boolean showSettingsTitle(String title) {
        Intent intent = PPAppUtils.getViewControllerIntent(ViewLauncher.launcherForClass(SettingsViewController.class));
        intent.putExtra(MENU_OPTION_TITLE, title);
        return showSettings(intent);
    }

    private boolean showSettings(Intent intent) {
        showSettingsActivity(SettingsViewController.class, intent);
        return true;
    }

    /**
     * Finishes any detail screen first. If an activity of exactly the target class is already
     * tracked, it only receives the new intent through setIntent, which changes what getIntent
     * returns but does not restart the activity. Otherwise the stack is trimmed to the start,
     * picker, reader and scrapbook screens and a new activity is added. Because the class match is
     * exact, a running settings screen is not reused to show the account screen.
     */
    private void showSettingsActivity(Class<? extends SettingsViewController> cls, Intent intent) {

        Activity activity;

        activity = runningActivityOfType(DetailViewController.class);
        if (activity != null) {
            activity.finish();
        }

        activity = runningActivityOfType(cls);
        if (activity != null) {
            activity.setIntent(intent); // This gives it a new intent.
        } else {
            resetActivityStack(StartViewController.class, DocumentPickerViewController.class, DocumentViewController.class, ScrapbookingViewController.class);
            PPAppUtils.addViewController(intent); // This give it a new activity.
        }
    }

    public boolean showAccount() {
        return showAccount(-1);
    }

    private boolean showAccount(Intent intent) {
        showSettingsActivity(AccountViewController.class, intent);
        return true;
    }

    private boolean showAccount(int menuOptionIndex) {
        Intent intent = PPAppUtils.getViewControllerIntent(ViewLauncher.launcherForClass(AccountViewController.class));
        intent.putExtra(MENU_OPTION_INDEX, menuOptionIndex);
        return showAccount(intent);
    }

    @SuppressWarnings("WeakerAccess")
    private boolean showAccountForTitle(String title) {
        Intent intent = PPAppUtils.getViewControllerIntent(ViewLauncher.launcherForClass(AccountViewController.class));
        intent.putExtra(MENU_OPTION_TITLE, title);
        return showAccount(intent);
    }

    /**
     * Shows the account page at the index of the first auth provider whose name matches
     * case-insensitively. Example: providers A, B and C with "b" give showAccount(1). A null name
     * or no match falls back to showAccount() with index -1.
     */
    public void showAccountForProvider(String providerName) {
        if (providerName != null) {
            int index = 0;
            for (PPPugpigAuthorisation pugpigAuth : PPPurchasesManager.sharedManager().pugpigAuths) {
                if (providerName.equalsIgnoreCase(pugpigAuth.name())) {
                    showAccount(index);
                    return;
                }
                index++;
            }
        }
        // Default action if corresponding provider is not found.
        showAccount();
    }

    /**
     * Keeps the start, picker, reader and scrapbook screens and passes _scrapbook to the scrapbook
     * screen. It is null when scrapbooking is disabled in the config.
     */
    public boolean openScrapbook() {

        resetActivityStack(StartViewController.class, DocumentPickerViewController.class, DocumentViewController.class, ScrapbookingViewController.class);
        PPAppUtils.startViewController(ScrapbookingViewController.class, new RunnableWith<ScrapbookingViewController>() {
            @Override
            public void run(ScrapbookingViewController vc) {
                vc.openScrapbook(_scrapbook);
            }
        });

        return true;
    }

    public Scrapbook scrapbook() {
        return _scrapbook;
    }

    public boolean returnToDocumentPicker() {
        return returnToDocumentPicker(null);
    }

    /**
     * In picker mode the stack is trimmed to the start and picker screens. The runnable runs on a
     * running picker's UI thread, or when a new picker starts. Without a picker, the first
     * document in the manager's list is opened if it is in state 5 or 1, and otherwise
     * updateCurrentDocument refreshes the feed. The runnable is used only in picker mode, and the
     * method always returns true.
     */
    public boolean returnToDocumentPicker(final RunnableWith<ViewController> runnable) {
        if (hasDocumentPicker) {

            resetActivityStack(StartViewController.class, DocumentPickerViewController.class);

            final DocumentPickerViewController documentPickerViewController = (DocumentPickerViewController)runningActivityOfType(DocumentPickerViewController.class);

            if (documentPickerViewController == null) {
                PPAppUtils.startViewController(DocumentPickerViewController.class, runnable);
            }
            else {
                if (runnable != null) {
                    documentPickerViewController.runOnUiThread(new Runnable() {
                        public void run() {
                            runnable.run(documentPickerViewController);
                        }
                    });
                }
            }
        }
        else {

            resetActivityStack(StartViewController.class, DocumentViewController.class);
            // Use Doc Reader to switch docs.
            // Set a doc reader to the latest
            // Lock to the latest edition.
            Document currentDoc = null;
            if (DocumentManager.sharedManager().documents() != null && DocumentManager.sharedManager().documents().size() > 0) {
                currentDoc = DocumentManager.sharedManager().documents().get(0);
            }

            if (currentDoc != null && (currentDoc.state() == 5 || currentDoc.state() == 1)) {
                openDocument(currentDoc);
            }
            else {
                updateCurrentDocument();
            }
        }
        return true;
    }

    public void setDocPickerFilterIndex(int docPickerFilterIndex) {
        _docPickerFilterIndex = docPickerFilterIndex;
    }

    public void setDocPickerPosition(Dictionary docPickerPosition) {
        _docPickerPosition = docPickerPosition;
    }

    // Updates "Refreshed X time ago" in top left.
    public void updateRefreshedAgoLabel() {
        PPDispatchUtils.performNewSelectorAfterDelay(this, "updateRefreshedAgoLabel", null, 10.0d);
        if (refreshedAgoLabel != null) {
            PPUserDefaults userDefaults = new PPUserDefaults();
            long lastUpdatedInMillis = userDefaults.longForKey(kLastUpdatedAtKey);
            String refreshed = PPStringUtils.getRelativeStringSince(lastUpdatedInMillis);
            refreshedAgoLabel.setText(refreshed);
        }
    }

    /**
     * Without a valid active endpoint, this defers to pickEndpoint. Otherwise it tracks the
     * refresh for the document being read, clears the currently reading document and the label,
     * requests the feed again and returns to the splash screen.
     */
    public boolean updateCurrentDocument() {
        URL url = URLUtils.URLWithString(activeEndpoint());
        if (url == null) {
            pickEndpoint();
        } else {
            Document doc = DocumentManager.sharedManager().currentlyReadingDocument();

            if(doc != null) {
                KGAnalyticsManager.sharedInstance().trackRefreshAction(doc);
            }

            DocumentManager.sharedManager().setCurrentlyReadingDocument(null);

            refreshedAgoLabel = null;

            refreshDocuments();

            showSplashScreen();
        }

        return true;
    }

    /**
     * Stores the current time in milliseconds; it is read back by updateRefreshedAgoLabel.
     */
    private void setLastUpdated() {
        PPUserDefaults userDefaults = new PPUserDefaults();
        userDefaults.setLong(new Date().getTime(), kLastUpdatedAtKey);
        userDefaults.synchronize();
    }

    /**
     * Calls a non-public method of the shared library through reflection. Any exception is printed
     * and ignored.
     */
    private static void setSimultaneousConnectionLimit(int count) {
        try
        {
            Method method = Library.class.getDeclaredMethod("setActiveConnectionCountLimit", int.class);
            method.setAccessible(true);
            method.invoke(Library.sharedLibrary(), count);
        }
        catch(Exception exp)
        {
            exp.printStackTrace();
        }
    }

    @SuppressWarnings("unused")
    protected void feedChangedNotification(Notification notification) {
        OPDSFeed feed = (OPDSFeed) notification.object();
        PPPurchasesManager.sharedManager().setupWithFeed(feed);

        if (!hasDocumentPicker) {
            setLastUpdated();
            updateRefreshedAgoLabel();
        }
    }

    @SuppressWarnings("unused")
    protected void authChangeNotification() {
        String available = PPPurchasesManager.sharedManager().globalAuthCredentials();
        if (!((available == null && activeGlobalAuthCredentials == null) || (available != null && activeGlobalAuthCredentials != null && available.equals(activeGlobalAuthCredentials)))) {
            activeGlobalAuthCredentials = available;
            PPDispatchUtils.performNewSelectorAfterDelay(this, "refreshDocuments", null, 2.0d);
        }
        KGAnalyticsManager.sharedInstance().setCustomUserProperties(PPPurchasesManager.sharedManager().userInfo());
    }

    /**
     * Prefers the SIM's country and falls back to the current locale's country when the SIM gives
     * null or an empty string, then upper-cases the result. Example: "gb" becomes "GB". A locale
     * without a country yields an empty string.
     */
    protected String deviceCountryCode() {
        String countryCode = null;

        TelephonyManager tm = (TelephonyManager) Application.context().
                getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
            countryCode = tm.getSimCountryIso();

        if (countryCode == null || countryCode.isEmpty()) {
            Locale l = currentLocale();
            countryCode = l.getCountry();
        }

        if (countryCode != null)
            countryCode = countryCode.toUpperCase(Locale.getDefault());

        return countryCode;
    }

    /**
     * From API 24 (N) on, the first locale of the configuration's list is used; before that, the
     * single deprecated locale field.
     */
    private Locale currentLocale() {
        Locale l;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            l = Application.context().getResources().getConfiguration().getLocales().get(0);
        } else {
            @SuppressWarnings("deprecation") Locale locale = Application.context().getResources().getConfiguration().locale;
            l = locale;
        }
        return l;
    }

    /**
     * Chooses an endpoint when none is active. A single configured endpoint is used directly. With
     * several, each entry's "Autoselect Conditions" text is scanned: the first one containing the
     * device country code wins at once, a "*" entry is remembered (a later one replaces an earlier
     * one), and a "firstrun:" marker limits an entry to before any endpoint was ever selected.
     * With no match the feed picker is shown. The result is true when an endpoint was active or
     * the config lists any.
     */
    public boolean pickEndpoint()
    {
        boolean endpointsFound = (activeEndpoint() != null);

        if(!endpointsFound)
        {
            ArrayList endPoints = PPConfig.sharedConfig().endpoints();

            if(endPoints != null && endPoints.size() > 0)
            {
                endpointsFound = true;

                if(endPoints.size() != 1)
                {
                    String countryCode = deviceCountryCode();
                    Dictionary autoSelectedEndpoint = null;
                    boolean isFirstRun = !new UserDefaults().boolForKey("PPEndpointWasSelected");

                    for(Object endPoint : endPoints)
                    {
                        Dictionary d = (Dictionary) endPoint;
                        String autoSelectText = (String)d.objectForKey("Autoselect Conditions");

                        if(autoSelectText == null)
                            continue;

                        boolean firstRunOK = !autoSelectText.contains("firstrun:") || isFirstRun;

                        // Example: entries A "GB,US" and B "*" with country "FR": A fails, B is
                        // remembered and chosen; with "US", A is chosen. An empty country code is
                        // contained in every string, so the first entry with conditions that
                        // passes the first-run check matches.
                        if(autoSelectText.contains(countryCode) && firstRunOK)
                        {
                            autoSelectedEndpoint = d;
                            break;
                        }
                        else if(autoSelectText.contains("*") && firstRunOK)
                        {
                            autoSelectedEndpoint = d;
                        }
                    }

                    if(autoSelectedEndpoint != null)
                    {
                        setActiveEndpoint((String) autoSelectedEndpoint.objectForKey("URL"));
                    }
                    else
                    {
                        showFeedPicker();
                    }
                }
                else
                {
                    setActiveEndpoint((String) ((Dictionary) endPoints.get(0)).objectForKey("URL"));
                }
            }
        }

        // Runs whether or not a new choice was made, so an already active endpoint also has its
        // name reported and the splash screen refreshed.
        if(activeEndpoint() != null) {
            setActiveEndpointName(activeEndpoint());
            showSplashScreen();
        }

        return endpointsFound;
    }

    public void resetActiveEndpoint(String withURL)
    {
        setActiveEndpoint(withURL);
        showSplashScreen();
    }

    /**
     * Persists the endpoint (null removes the choice), marks that an endpoint was chosen so
     * "firstrun:" conditions stop applying, updates the cache and requests the feed. A reset
     * passes null, which also sets that mark.
     */
    public void setActiveEndpoint(String endpoint) {
        UserDefaults userDefaults = new UserDefaults();
        userDefaults.setObject(endpoint, "KGActiveEndpoint");
        userDefaults.setBool(true, "PPEndpointWasSelected");
        userDefaults.synchronize();
        cachedActiveEndpoint = endpoint;

        refreshDocuments();
    }

    // Reports analytics name based on particular OPDS feed.
    private void setActiveEndpointName(String endpointURL)
    {
        ArrayList endPoints = PPConfig.sharedConfig().endpoints();
        String endpointName = null;

        if (endPoints.size() == 1) {
            endpointName = (String) ((Dictionary) endPoints.get(0)).objectForKey("Name");
        }
        else
        {
            for(Object endPoint : endPoints)
            {
                Dictionary d = (Dictionary) endPoint;
                String nextURL = (String)d.objectForKey("URL");

                if (nextURL.equals(endpointURL))
                {
                    endpointName = (String) d.objectForKey("Name");
                    break;
                }
            }
        }

        if (endpointName == null)
            endpointName = "Default";

        if (!activeEndpointName.equals(endpointName)) {
            KGAnalyticsManager.sharedInstance().setFeedName(endpointName);
            activeEndpointName = endpointName;
        }
    }

    /**
     * Null means the endpoint has not been loaded yet or was cleared. The name starts empty so
     * that the first setActiveEndpointName call always reports a name.
     */
    private String cachedActiveEndpoint = null;
    private String activeEndpointName = "";

    public String activeEndpoint()
    {

        // The stored endpoint is validated only when it is loaded. It is kept if it equals a
        // configured URL or its path is a preview-code path; otherwise setActiveEndpoint(null)
        // clears it, which also starts a refresh, and null is returned. A cached value is returned
        // without further checks.
        if (cachedActiveEndpoint == null) {

            UserDefaults userDefaults = new UserDefaults();
            cachedActiveEndpoint = userDefaults.stringForKey("KGActiveEndpoint");

            // Validate any user-managed endpoint against the config.
            if (cachedActiveEndpoint != null) {
                ArrayList<Dictionary> configEndpoints = PPConfig.sharedConfig().endpoints();
                if (configEndpoints != null) {
                    for (Dictionary endpoint : configEndpoints) {
                        String endpointURL = (String) endpoint.objectForKey("URL");
                        if (endpointURL != null && cachedActiveEndpoint.equals(endpointURL)) {
                           return cachedActiveEndpoint;
                        }
                    }
                }
                // Check if it's a preview feed.
                URL activeEndpointUrl = URLUtils.URLWithString(cachedActiveEndpoint);
                if (activeEndpointUrl != null && activeEndpointUrl.getPath().startsWith("/pugpig_previews/codes/")) {
                    return cachedActiveEndpoint;
                }

                // cachedActiveEndpoint was not valid, so null it.
                setActiveEndpoint(null);
            }
        }

        return cachedActiveEndpoint;
    }

    /**
     * Needs an active endpoint, because the preview path is absolute and is resolved against it,
     * keeping its scheme and host. The code is form-encoded, so a space becomes '+'. The resulting
     * path passes the preview check in activeEndpoint, so the preview feed survives validation.
     */
    public void setPreviewEndpointWithCode(String code) {
        URL activeEndpointUrl = URLUtils.URLWithString(activeEndpoint());
        if (activeEndpointUrl != null) {
            try {
                String previewEndpoint = String.format("/pugpig_previews/codes/%s/endpoint.xml", URLEncoder.encode(code, "UTF-8"));
                activeEndpointUrl = URLUtils.URLWithString(previewEndpoint, activeEndpointUrl);
                if (activeEndpointUrl != null) {
                    resetActiveEndpoint(activeEndpointUrl.toString());
                    returnToDocumentPicker();
                }
            } catch (UnsupportedEncodingException e) {
                // Unlikely so being ignored
            }
        }
    }

    /**
     * A pending display change. name selects the setting and doubles as the queue key; toggle
     * carries the night-mode value and integer the font-size index, and only the one matching name
     * is used.
     */
    private class PagedDocTask {
        PagedDocTask(String name, boolean on) {
            this.name = name;
            toggle = on;
        }

        PagedDocTask(String name, int integer) {
            this.name = name;
            this.integer = integer;
        }

        String name;
        boolean toggle;
        int integer;
    }

    /**
     * Keyed by task name, so a new request for a setting replaces one still pending. At most one
     * font-size and one night-mode task can wait at a time, and the order between the two follows
     * the map's key order, not the order they were added.
     */
    private ConcurrentHashMap<String, PagedDocTask> pagedDocTaskQueue = new ConcurrentHashMap<>();
    private boolean pagedDocTaskQueueRunning = false;

    /**
     * Starts processing at once when the queue is idle; otherwise the running loop picks the task
     * up on its next pass. Always returns true.
     */
    private boolean addPagedDocTaskToQueue(PagedDocTask task) {
        pagedDocTaskQueue.put(task.name, task);

        if (!pagedDocTaskQueueRunning)
            processPagedDocTaskQueue();

        return true;
    }

    @SuppressWarnings("unused")
    private void processPagedDocTaskQueue() {

        if (!pagedDocTaskQueue.isEmpty()) {
            pagedDocTaskQueueRunning = true;

            String nextKey = pagedDocTaskQueue.keys().nextElement();
            if (nextKey != null) {
                PagedDocTask task = pagedDocTaskQueue.remove(nextKey);
                if (task != null) {
                    switch (task.name) {
                        case "PPTextSizeChangeNotification":
                            setContentFontSizeImpl(task.integer); break;
                        case "PPNightModeChangeNotification":
                            setNightModeImpl(task.toggle); break;
                    }
                }
            }

            // Wait half a second, allow active doc VC time to respond to change (i.e. clear render state)
            PPDispatchUtils.performNewSelectorAfterDelay(this, "processPagedDocTaskQueue", null, 0.5d);
        }
        else
            pagedDocTaskQueueRunning = false;
    }

    public boolean isResetting() {
        return resetting;
    }

    /**
     * The order matters. The endpoint is cleared and analytics and auth are reset before the
     * splash screen appears, and document archiving starts 2 seconds later through
     * clearAllDocuments and finishReset. resetting stays true until those finish.
     */
    public void reset() {
        resetting = true;

        setActiveEndpoint(null);

        KGAnalyticsManager.sharedInstance().trackApplicationReset();

        KGAnalyticsHelper.sharedInstance().removeAllObservedDocuments();

        PPPurchasesManager.sharedManager().resetAuthorisationProviders();
        PPPurchasesManager.sharedManager().setup();

        setDocPickerFilterIndex(0);

        showSplashScreen();

        PPDispatchUtils.performNewSelectorAfterDelay(this, "clearAllDocuments", null, 2.0d);
    }

    @SuppressWarnings("unused")
    private void clearAllDocuments() {
        ArrayList documentList = (ArrayList)DocumentManager.sharedManager().documents().clone();

        for (int i = 0; i < documentList.size(); i++) {
            Document doc = (Document)documentList.get(i);
            PPDocumentUtils.archiveDocument(doc);
        }

        finishReset();
    }

    @SuppressWarnings("unused")
    private void finishReset() {

        if (clearingDocuments())
            PPDispatchUtils.performNewSelectorAfterDelay(this, "finishReset", null, 2.0d);
        else {
            DocumentManager.sharedManager().removeAllDocuments();

            PromoSlotsManager.sharedInstance().removeAllPromos();

            if (Application.topViewController() != null)
                PPDispatchUtils.performNewSelectorAfterDelay(this, "pickEndpoint", null, 2.0d);

            shouldAutomaticallyOpenLatestDocument = PPConfig.sharedConfig().enableAutoDocumentOpen();
            resetting = false;
        }
    }

    /**
     * True as soon as any document is in state 6; an empty list gives false.
     */
    private boolean clearingDocuments() {

        ArrayList documentList = (ArrayList)DocumentManager.sharedManager().documents().clone();
        for (int i = 0; i < documentList.size(); i++) {
            Document doc = (Document)documentList.get(i);
            if (doc.state() == 6)
                return true;
        }

        return false;
    }

    public void captureUserDetails() {

        // Starts the user-details screen from the application context rather than from an
        // activity.
        ViewLauncher viewLauncher = ViewLauncher.launcherForClass(UserDetailsViewController.class);
        Intent intent = PPAppUtils.getViewControllerIntent(viewLauncher);
        Application.context().startActivity(intent);
    }

    /**
     * Finishes every activity except the start screen and resets the shared parcelable intent
     * extra. It then either updates a running start screen or starts one and updates it once it is
     * created.
     */
    public void showSplashScreen() {

        resetActivityStack(StartViewController.class);

        PPAppUtils.resetParcelableIntentExtra();

        StartViewController startViewController = (StartViewController) runningActivityOfType(StartViewController.class);
        if (startViewController != null) {
            startViewController.updateSplashScreen();
        }
        else {
            PPAppUtils.startViewController(StartViewController.class, null, new RunnableWith<StartViewController>() {
                @Override
                public void run(StartViewController vc) {
                    vc.updateSplashScreen();
                }
            });
        }
    }

    /**
     * Returns to the picker first, then asks the purchases manager, by method name, to buy a
     * subscription 0.5 seconds later.
     */
    public void showSubscribe() {
        returnToDocumentPicker(new RunnableWith<ViewController>() {
            @Override
            public void run(ViewController parm) {
                PPDispatchUtils.performNewSelectorAfterDelay(PPPurchasesManager.sharedManager(), "buySubscription", null, 0.5d);
            }
        });
    }

    public void showFeedPicker() {
        resetActivityStack(StartViewController.class, FeedPickerViewController.class);
        PPAppUtils.startViewController(FeedPickerViewController.class);
    }

    /**
     * Maps the stored float size to the first index whose configured size is at least that large,
     * or the last index when the stored size is larger than all. Example: sizes [0.8, 1.0, 1.2]
     * with a stored 1.1 give 2, a stored 2.0 gives 2 and a stored 0.5 gives 0. An empty size list
     * gives -1.
     */
    public int contentFontSize() {
        // Convert float font size to index int
        UserDefaults userDefaults = new UserDefaults();
        float settingsFontSize = userDefaults.floatForKey("fontSize");
        ArrayList<Float> availableFontSizes = PPConfig.sharedConfig().fontSizes();

        for (int i = 0; i < availableFontSizes.size(); i++) {
            float p = availableFontSizes.get(i);
            if (settingsFontSize <= p)
                return i;
        }

        return availableFontSizes.size() - 1;
    }

    /**
     * contentFontSize must be a valid index into the configured font sizes. It is only queued
     * here, and an out-of-range index makes the later get throw inside the queue processing.
     */
    public boolean setContentFontSize(int contentFontSize) {
        addPagedDocTaskToQueue(new PagedDocTask("PPTextSizeChangeNotification", contentFontSize));
        return true;
    }

    public boolean setNightMode(boolean nightModeOn) {
        addPagedDocTaskToQueue(new PagedDocTask("PPNightModeChangeNotification", nightModeOn));
        return true;
    }

    /**
     * Does nothing when the size at that index equals the stored one. Otherwise the render state
     * of all documents and the scrapbook is cleared before the new size is stored, tracked with
     * two decimals (1.2 becomes "1.20") and announced.
     */
    private void setContentFontSizeImpl(int contentFontSize) {
        // Convert index int to float value for font size
        UserDefaults userDefaults = new UserDefaults();

        float settingsFontSize = userDefaults.floatForKey("fontSize");

        ArrayList<Float> availableFontSizes = PPConfig.sharedConfig().fontSizes();
        float targetFontSize = availableFontSizes.get(contentFontSize);

        if (settingsFontSize != targetFontSize) {
            DocumentManager.sharedManager().clearRenderState();
            if (_scrapbook != null)
                _scrapbook.clearRenderState();

            userDefaults.setFloat(targetFontSize, "fontSize");
            userDefaults.synchronize();
            KGAnalyticsManager.sharedInstance().trackTextResize(PPStringUtils.machineFormat("%.2f", targetFontSize));

            NotificationCenter.postNotification("PPTextSizeChangeNotification", null);
        }
    }

    /**
     * Does nothing when the value already matches. A change clears render state, stores the flag,
     * tracks it and notifies the UI, the same sequence as the font-size change.
     */
    private void setNightModeImpl(boolean on) {
        UserDefaults userDefaults = new UserDefaults();
        
        boolean isNightMode = userDefaults.boolForKey("KGNightMode");

        if (isNightMode != on) {
            DocumentManager.sharedManager().clearRenderState();
            if (_scrapbook != null)
                _scrapbook.clearRenderState();

            userDefaults.setBool(on, "KGNightMode");
            userDefaults.synchronize();
            KGAnalyticsManager.sharedInstance().trackNightModeChanged(on);
            // Post Notification to UI element
            NotificationCenter.postNotification("PPNightModeChangeNotification", null);
        }
    }

    // Auto archive duration in days
    public int autoArchiveDuration() {
        UserDefaults userDefaults = new UserDefaults();

        int days;
        if (userDefaults.keyExists("PPAutoArchiveDuration"))
            days = userDefaults.integerForKey("PPAutoArchiveDuration");
        else
            days = PPConfig.sharedConfig().defaultAutoArchiveDuration();

        return days;
    }

    public void setAutoArchiveDuration(int autoArchiveDuration) {
        UserDefaults userDefaults = new UserDefaults();
        userDefaults.setInteger(autoArchiveDuration, "PPAutoArchiveDuration");
        userDefaults.synchronize();

        KGAnalyticsManager.sharedInstance().trackAutoArchiveDurationChanged(autoArchiveDuration);
    }

    /**
     * The day count is multiplied by long literals, so the arithmetic is done in long. Example: 30
     * days is 2,592,000,000 ms, which is more than the int maximum of 2,147,483,647 and would
     * overflow in int arithmetic.
     */
    public void clearOldEditions() {
        int daysToKeepEditions = autoArchiveDuration();
        if (daysToKeepEditions > 0) {
            // Auto-archive is on
        } else
            return; // Auto-archive is off

        // Documents last used before this date get archived
        Date cutoffDate = new Date(System.currentTimeMillis() - daysToKeepEditions * 24l * 60l * 60l * 1000l);

                    ArrayList<Document> documents = DocumentManager.sharedManager().documents();
                    for(Document document : documents)
                    {
                        String documentUUID = document.uuid();
                        // Use the last downloaded date, unless the user has opened the document more recently
                        if (document.lastDownloadedDate() != null)
                        {
                            Date lastUsedDate = document.lastDownloadedDate();
                            Date lastOpenedDate = lastOpenedDateForDocument(document);
                            if (lastOpenedDate != null && lastOpenedDate.after(lastUsedDate))
                                lastUsedDate = lastOpenedDate;

                            if (lastUsedDate.before(cutoffDate))
                            {
                                // Clear the document content but keep the document in the library
                                PPLog.Log("Auto-archiving expired document %s, last accessed on %s", documentUUID, lastUsedDate.toString());
                                document.clearContent();
                            }
                        }
                    }
    }

    /**
     * Loads the map from defaults on first use and falls back to an empty map, so
     * documentLastOpenedDates is never null after this call. The first list element is parsed as
     * milliseconds; a missing entry, 0 or an unparsable string gives null.
     */
    private Date lastOpenedDateForDocument(Document doc) {
        Date lastOpened = null;

        if(documentLastOpenedDates == null) {
            UserDefaults userDefaults = new UserDefaults();
            documentLastOpenedDates = userDefaults.dictionaryForKey("PPDocumentLastOpenedDates");
        }

        if(documentLastOpenedDates == null)
           documentLastOpenedDates = new Dictionary();

        ArrayList ats = (ArrayList)documentLastOpenedDates.objectForKey(doc.uuid());
        if(ats != null && ats.size() > 0) {
            long ts = PPStringUtils.longFromString((String)ats.get(0),0L);
            lastOpened = ts == 0 ? null : new Date(ts);
        }

        return lastOpened;
    }

    /**
     * Calls lastOpenedDateForDocument first only to make sure the map is loaded. It then stores
     * the current time as a one-element string list, drops entries for UUIDs the manager no longer
     * holds, and persists the map.
     */
    private void updateLastOpenedDateForDocument(Document doc) {
        lastOpenedDateForDocument(doc);

        ArrayList ts = new ArrayList();
        ts.add(String.valueOf(new Date().getTime()));
        documentLastOpenedDates.setObject(ts, doc.uuid());

        HashSet<String> docUuids = new HashSet();
        ArrayList<Document> docs = DocumentManager.sharedManager().documents();
        for(Document d : docs)
            docUuids.add(d.uuid());

        ArrayList<String> uuids = documentLastOpenedDates.allKeys();
        for(String docUuid : uuids) {
            if(!docUuids.contains(docUuid))
                documentLastOpenedDates.removeObjectForKey(docUuid);
        }

        UserDefaults userDefaults = new UserDefaults();
        userDefaults.setObject(documentLastOpenedDates, "PPDocumentLastOpenedDates");
        userDefaults.synchronize();
    }

    /**
     * Allowed unless a false value has been stored; a missing key counts as allowed. The same rule
     * applies to Wi-Fi downloads below.
     */
    public boolean allowMobileAutomaticDownloads() {
        UserDefaults userDefaults = new UserDefaults();
        return !userDefaults.keyExists("PPMobileAutomaticDownloads") || userDefaults.boolForKey("PPMobileAutomaticDownloads");
    }

    public void setAllowMobileAutomaticDownloads(boolean allow) {
        UserDefaults userDefaults = new UserDefaults();
        userDefaults.setBool(allow, "PPMobileAutomaticDownloads");
        userDefaults.synchronize();
        KGAnalyticsManager.sharedInstance().trackMobileDownloadsChanged(allow);
    }

    public boolean allowWifiAutomaticDownloads() {
        UserDefaults userDefaults = new UserDefaults();
        return !userDefaults.keyExists("PPWifiAutomaticDownloads") || userDefaults.boolForKey("PPWifiAutomaticDownloads");
    }

    public void setAllowWifiAutomaticDownloads(boolean allow) {
        UserDefaults userDefaults = new UserDefaults();
        userDefaults.setBool(allow, "PPWifiAutomaticDownloads");
        userDefaults.synchronize();
        KGAnalyticsManager.sharedInstance().trackWifiDownloadsChanged(allow);
    }

    /**
     * Tracks the click and always returns true.
     */
    public boolean promoSlotClick(PromoSlot promoSlot) {
        KGAnalyticsManager.sharedInstance().trackPromoClicked(promoSlot.identifier());

        return true;
    }

    /**
     * Tracks the click, then routes the slot's link as an in-app URL; a null link is ignored by
     * routeInternalAppURL.
     */
    public void promoSlotExecute(PromoSlot promoSlot)
    {
        KGAnalyticsManager.sharedInstance().trackPromoClicked(promoSlot.identifier());
        routeInternalAppURL(promoSlot.link());
    }

    @SuppressWarnings("unused")
    public boolean handleDeepLink(URL deepLink) {
        // Converts to a Uri through its external form; a null link returns false without being
        // tracked.
        return (deepLink != null && handleDeepLink(Uri.parse(deepLink.toExternalForm())));
    }

    @SuppressWarnings("WeakerAccess")
    public boolean handleDeepLink(Uri deepLink) {
        // Tracked before routing, so links that fail to route are tracked too.
        KGAnalyticsManager.sharedInstance().trackDeepLinkOpened(deepLink);
        return routeInternalAppUri(deepLink);
    }

    @SuppressWarnings("unused")

    public boolean routeInternalAppURL(URL url) {
        // Same routing as handleDeepLink, but without tracking the link in analytics.
        return (url != null && routeInternalAppUri(Uri.parse(url.toExternalForm())));
    }

    @SuppressWarnings("WeakerAccess")
    public boolean routeInternalAppUri(Uri deepLink) {
        if (deepLink == null || deepLink.getHost() == null)
            return false;

        PPLog.Log("AppDelegate: routeInternalAppUri: %s", deepLink.toString());

        if (deepLink.getScheme().equals("http") || deepLink.getScheme().equals("https")) {
               String path = deepLink.getPath();
               if (path == null || path.length() == 0 || path.equals("/")) {
                   deepLink = Uri.parse("pugpig://storefront");
               }
               else {
                   // Handle content deep link. Need to do this after the UI is ready.
                   resetActivityStack(StartViewController.class);
                   final Uri contentDeepLink = deepLink;
                   PPAppUtils.startViewController(StartViewController.class, new RunnableWith<StartViewController>() {
                       @Override
                       public void run(StartViewController vc) {
                           vc.contentDeepLink = contentDeepLink;
                       }
                   });

                   return true;
               }

           }
        String host = deepLink.getHost();
        switch (host) {
            case "download": {
                // Hands the whole link to DownloadService as its intent data; this happens even
                // when no activity is running.
                Intent i = new Intent(Application.context(), DownloadService.class);
                i.setData(deepLink);
                Application.context().startService(i);
            } break;
            case "content": {
                // editionID is matched against document UUIDs, and pageURL is turned into the
                // document's cache URL because the reader knows its pages by cache URL. Returns
                // false when the app was not running (the link is kept for the start screen) or
                // the document is unknown.
                if (appAlreadyRunning(deepLink)) {
                    String editionID = deepLink.getQueryParameter("editionID");
                    String pageURL = deepLink.getQueryParameter("pageURL");
                        // book://shared?editionID=8&pageURL=page002.html
                    Document document = DocumentManager.sharedManager().documentWithUuid(editionID);
                    if (document != null) {
                        // The reader knows its pages by their cache URLs
                        URL pageUrl = URLUtils.URLWithString(pageURL);
                        openDocument(document, pageUrl == null ? null : document.cache().cacheURLForURL(pageUrl));
                    } else
                        return false;
                } else
                    return false;
            } break;
            case "login":
            case "account": {
                if (appAlreadyRunning(deepLink)) {
                    // https://login?index=0
                    // https://account?title=iTunes
                    // pugpig://account
                    // pugpig://login

                    int index = PPStringUtils.intFromString(deepLink.getQueryParameter("index"), -1);
                    String title = deepLink.getQueryParameter("title");
                    String providerName = deepLink.getQueryParameter("provider");

                    // When none of index, title or provider is given, the raw query is used as the
                    // provider name. Example: a query of just "Foo" looks up the provider "Foo".
                    if (index < 0 && title == null && providerName == null)
                        providerName = deepLink.getQuery();

                    // Precedence: index, then provider, then title, then for login with exactly
                    // one auth provider that provider, and otherwise the default account page.
                    if (index >= 0)
                        showAccount(index);
                    else if (providerName != null)
                        showAccountForProvider(providerName);
                    else if (title != null)
                        showAccountForTitle(title);
                    else if (host.equals("login") && PPPurchasesManager.sharedManager().pugpigAuths.size() == 1)
                        showAccount(0);
                    else
                        showAccount();
                }
            } break;
            case "settings": {
                if (appAlreadyRunning(deepLink)) {
//                    https://settings?index=0
//                    https://settings?title=About
//                    pugpig://settings

                    int index = PPStringUtils.intFromString(deepLink.getQueryParameter("index"), -1);
                    String title = deepLink.getQueryParameter("title");

                    // Precedence: a non-negative index, then a title, then the default settings
                    // page.
                    if (index >= 0)
                        showSettings(index);
                    else if (title != null)
                        showSettingsTitle(title);
                    else
                        showSettings();
                }
            } break;
            case "subscribe": {
                if (appAlreadyRunning(deepLink))
                    showSubscribe();
            } break;
            case "storefront": {
                if (appAlreadyRunning(deepLink))
                    returnToDocumentPicker();
            } break;
            case "scrapbook": {
                if (appAlreadyRunning(deepLink))
                    openScrapbook();
            } break;
            // A missing or empty code is ignored, but the link still counts as handled.
            case "previewfeed": {
                if (appAlreadyRunning(deepLink)) {
                    String previewFeedCode = deepLink.getQueryParameter("code");
                    if (previewFeedCode != null && previewFeedCode.length() > 0) {
                        setPreviewEndpointWithCode(previewFeedCode);
                    }
                }
            } break;
            default: {
                return false;
            }
        }

        return true;
    }

    // Will start the app if it isn't running.
    private Uri deepLink = null;
    /**
     * With no top activity, this starts the start screen carrying the link and returns false so
     * the caller skips acting on it now. Otherwise it returns true.
     */
    private boolean appAlreadyRunning(Uri deepLink) {

        boolean appRunning = true;

        if (Application.topActivity() == null) {
            this.deepLink = deepLink;

            resetActivityStack(StartViewController.class);
            PPAppUtils.startViewController(StartViewController.class, new RunnableWith<StartViewController>() {
                @Override
                public void run(StartViewController vc) {
                    vc.delayedDeepLink = AppDelegate.this.deepLink;
                    AppDelegate.this.deepLink = null;
                }
            });
            appRunning = false;
        }

        return appRunning;
    }

    private boolean isClosingApp = false;
    /**
     * Passing no classes to resetActivityStack finishes every tracked activity.
     */
    public void closeApp() {
        isClosingApp = true;
        resetActivityStack();
    }

    /**
     * Weak references in registration order, so the list does not keep finished activities alive.
     * Entries are removed by unregisterActivity and resetActivityStack; cleared references can
     * remain until one of those runs.
     */
    public final ConcurrentLinkedQueue<WeakReference<Activity>> activityStack = new ConcurrentLinkedQueue<>();

    public void registerActivity(@NonNull Activity activity) {
        activityStack.add(new WeakReference<>(activity));
    }

    /**
     * Removes every entry for this activity and every entry whose activity has been collected. The
     * queue's iterator tolerates these removals during iteration.
     */
    public void unregisterActivity(@NonNull Activity activity) {
        WeakReference<Activity> weakReference;
        Iterator<WeakReference<Activity>> iterator = activityStack.iterator();
        while (iterator.hasNext()) {
            weakReference = iterator.next();
            if (weakReference != null && weakReference.get() != null) {
                if (activity == weakReference.get())
                    activityStack.remove(weakReference);
            } else {
                activityStack.remove(weakReference);
            }
        }
    }

    /**
     * Returns the first live activity whose class equals classToFind exactly, so subclasses do not
     * match, or null.
     */
    Activity runningActivityOfType(Class<? extends Activity> classToFind) {

        WeakReference<Activity> weakReference;
        Iterator<WeakReference<Activity>> iterator = activityStack.iterator();
        while (iterator.hasNext()) {
            weakReference = iterator.next();
            if (weakReference != null && weakReference.get() != null) {
                Activity activity = weakReference.get();
                if (activity.getClass().equals(classToFind))
                    return activity;
            }
        }
        return null;
    }

    /**
     * Removes every entry whose activity is not of an allowed class, including cleared references,
     * since a null activity is never allowed. Live ones are collected newest first. Example: a
     * stack of start, picker, reader and settings keeping start and picker finishes settings, then
     * reader.
     */
    private void resetActivityStack(Class<? extends Activity>... classesNotToFinish) {
        ArrayList<Activity>activitiesToFinish = new ArrayList<>();

        WeakReference<Activity> weakReference;
        Iterator<WeakReference<Activity>> iterator = activityStack.iterator();
        while (iterator.hasNext()) {
            weakReference = iterator.next();
            if (weakReference != null) {
                Activity activity = weakReference.get();
                if (!activityClassIsAllowed(classesNotToFinish, activity)) {
                    activityStack.remove(weakReference);
                    if (activity != null)
                        activitiesToFinish.add(0, activity);
                }
            }
        }

        // Close all of the filtered activities in reverse order.
        for (Activity activity : activitiesToFinish) {
            activity.finish();
        }
    }

    /**
     * Exact class comparison; a null activity is never allowed.
     */
    private boolean activityClassIsAllowed(Class<? extends Activity>[] classesAllowed, Activity activity) {
        if (activity != null) {
            for (Class<? extends Activity> cls : classesAllowed) {
                if (cls.equals(activity.getClass()))
                    return true;
            }
        }
        return false;
    }
}
