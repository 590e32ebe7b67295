/*
 * Routes analytics events from the app to a list of registered KGAnalytics delegates, through a
 * singleton that sharedInstance() creates and initialises on first use. Delegates are registered
 * with addAnalytics and removed with removeAnalytics. Most tracking methods loop over the
 * delegates in registration order. The screen and page-view methods first go through
 * screenAlreadyRecorded, which keeps the last screen, object and page number so repeated reports
 * of the same view are dropped. The enabled flag lives in the instance, is pushed to each delegate
 * and is persisted inverted, as a "disabled" boolean in UserDefaults.
 */
package com.altero.pugpig.net.analytics;

import android.app.Activity;
import android.content.ComponentCallbacks;
import android.content.res.Configuration;
import android.net.Uri;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.products.settings.AccountViewController;
import com.altero.pugpig.products.settings.Callbacks;
import com.altero.pugpig.products.settings.DetailViewController;
import com.altero.pugpig.products.settings.MenuOptions;
import com.altero.pugpig.products.settings.SettingsViewController;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.UserDefaults;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class KGAnalyticsManager implements KGAnalytics, ComponentCallbacks {

	/**
	 * Set on the first call to sharedInstance(); being protected static, the package or a subclass
	 * can also read or assign it.
	 */
	protected static KGAnalyticsManager sharedInstance;

	/**
	 * Stays null until delegates() first runs, so always reach it through that method rather than
	 * the field.
	 */
	private ArrayList<KGAnalytics> _delegates;
	/**
	 * Starts true, but init() overwrites it from the stored flag before the instance is handed out
	 * by sharedInstance().
	 */
	private boolean _enabled = true;
	/**
	 * Declared as Object because it holds either a String screen path or the PagedDocControl of a
	 * page view; strings are matched by equals, controls by identity.
	 */
	private Object lastScreenName = null;
	/**
	 * The Document or Scrapbook (or null) that came with the last recorded screen, always compared
	 * by identity, never by equals.
	 */
	private Object lastScreenObject = null;
	/**
	 * Page number of the last recorded page view; -1 marks that the last recorded screen was a
	 * String path rather than a page.
	 */
	private int lastPageNumber = -1;

	public Object init() {
		// Registers this instance with the application context so that configuration changes reach
		// onConfigurationChanged; done in init() because sharedInstance() calls init() once when
		// it creates the instance.
		Application.context().registerComponentCallbacks(this);
		// The stored key holds the inverse of the flag, matching what setEnabled writes.
		_enabled = ! new UserDefaults().boolForKey("KGAnalyticsManagerDisabled");
		return this;
	}

	public Object init(Dictionary context) {
		// The context dictionary is ignored; both entry points do the same setup.
		return init();
	}

	private ArrayList<KGAnalytics> delegates() {
		if (_delegates == null) {
			_delegates = new ArrayList<>();
		}
		return _delegates;
	}

	/**
	 * Main singleton method
	 */
	public static KGAnalyticsManager sharedInstance() {
		// Created lazily with no locking; the first caller pays for init(), including the
		// UserDefaults read and the callback registration.
		if (sharedInstance == null) {
			sharedInstance = (KGAnalyticsManager) new KGAnalyticsManager().init();
		}
		return sharedInstance;
	}

	/**
	 * Register an KGAnalytics delegate.
	 */
	public void addAnalytics(KGAnalytics delegate) {
		// The list accepts duplicates, so adding the same delegate twice makes it receive every
		// event twice. Adding or removing while a forwarding loop is iterating makes that for-each
		// loop throw ConcurrentModificationException, so delegates must not register or deregister
		// from inside a forwarded call.
		delegates().add(delegate);
		// The reflection check only logs, so registration continues whatever it finds.
		testAnalyticsImplementation(delegate);
		// Pushes the current state so that a delegate added after setEnabled(false) also starts
		// disabled.
		delegate.setEnabled(isEnabled());
	}

	/**
	 * Deregister an KGAnalytics delegate.
	 */
	public void removeAnalytics(KGAnalytics delegate) {
		// ArrayList.remove(Object) matches by equals and takes out only the first matching entry;
		// a delegate that was never added is ignored.
		delegates().remove(delegate);
	}

	/**
	 * This is due to the usage of this class as ComponentCallbacks.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		// Application configuration changed. Update all our delegates
		// with the new device orientation
		for (KGAnalytics delegate : delegates()) {
			((KGAnalyticsContext)delegate).updateDeviceOrientation(null);
		}
	}

	/**
	 * Present only to satisfy ComponentCallbacks; nothing is released here.
	 */
	public void onLowMemory() {
	}

	//
	// Delegated KGAnalytics methods
	//

	@Override
	public void setVersion(String version) {
		// Like every forwarding method in this class, this does not check _enabled. The enabled
		// state reaches each delegate through setEnabled and addAnalytics instead, and delegates
		// are called in the order they were added.
		for (KGAnalytics delegate : delegates()) {
			delegate.setVersion(version);
		}
	}

	@Override
	public void setAppName(String appName) {
		for (KGAnalytics delegate : delegates()) {
			delegate.setAppName(appName);
		}
	}

	@Override
	public void setFeedName(String feedName) {
		for (KGAnalytics delegate : delegates()) {
			delegate.setFeedName(feedName);
		}
	}

	@Override
	public void setCustomUserProperties(Dictionary customProperties) {
		for (KGAnalytics delegate : delegates()) {
			delegate.setCustomUserProperties(customProperties);
		}
	}

	@Override
	public void syncSubscriberState() {
		for (KGAnalytics delegate : delegates()) {
			delegate.syncSubscriberState();
		}
	}

	/**
	 * Returns true when this report repeats the last recorded screen; otherwise it records the
	 * report as the new last screen. For a page control, a match needs the same control instance,
	 * the same pageNumber() and the same object. Example: control C on page 3 with document D,
	 * then C on page 3 with D again, returns true. C on page 4 returns false and stores 4.
	 */
	private boolean screenAlreadyRecorded(Object screenName, Object screenObject) {

		if (screenName instanceof PagedDocControl) {
			// Page views are compared by page number as well as by control and object
			int pageNumber = ((PagedDocControl)screenName).pageNumber();
			if (lastScreenName == screenName
				&& lastPageNumber == pageNumber
				&& lastScreenObject == screenObject) {
				return true;
			} else {
				lastPageNumber = pageNumber;
			}

		} else {
			// Skip the screen if it is the one already recorded

			if (screenName instanceof String) {
				// Resetting before the comparison keeps -1 as the marker for a string screen,
				// whether or not the string turns out to be a repeat.
				lastPageNumber = -1;
				// Equal paths built separately still match, but the object must be the identical
				// instance. Example: setScreen("/Storefront", (Document) null) twice forwards only
				// once. Because setScreen(String) also passes null, a following
				// setScreen("/Storefront") is dropped as well.
				if (screenName.equals(lastScreenName) && lastScreenObject == screenObject) {
					return true;
				}
			}
		}
		// Also reached for a null screen name, which fails both instanceof tests and so is never
		// treated as a repeat.
		lastScreenName = screenName;
		lastScreenObject = screenObject;
		return false;
	}

	@Override
	public void setScreen(String screenName) {
		// Passes null as the object, so it shares the repeat check with two-argument calls that
		// carry a null object.
		if (!screenAlreadyRecorded(screenName, null)) {
			for (KGAnalytics delegate : delegates()) {
				delegate.setScreen(screenName);
			}
		}
	}

	@Override
	public void setScreen(String screenName, Document document) {
		// Only the identical Document instance counts as the same; an equal but separate Document
		// object is forwarded again.
		if (!screenAlreadyRecorded(screenName, document)) {
			for (KGAnalytics delegate : delegates()) {
				delegate.setScreen(screenName, document);
			}
		}
	}

	@Override
	public void setScreen(String screenName, Scrapbook scrapbook) {
		if (!screenAlreadyRecorded(screenName, scrapbook)) {
			for (KGAnalytics delegate : delegates()) {
				delegate.setScreen(screenName, scrapbook);
			}
		}
	}

	@Override
	public void setPageViewInPageControl(PagedDocControl pagedDocControl) {
		// Keyed on the page number the control reports at the moment of this call, so a page turn
		// within the same control is forwarded.
		if (!screenAlreadyRecorded(pagedDocControl, null)) {
			for (KGAnalytics delegate : delegates()) {
				delegate.setPageViewInPageControl(pagedDocControl);
			}
		}
	}

	@Override
	public void setPageViewInPageControl(PagedDocControl pagedDocControl, Scrapbook scrapbook) {
		if (!screenAlreadyRecorded(pagedDocControl, scrapbook)) {
			for (KGAnalytics delegate : delegates()) {
				delegate.setPageViewInPageControl(pagedDocControl, scrapbook);
			}
		}
	}

	@Override
	public void setPageViewInPageControl(PagedDocControl pagedDocControl, Document document) {
		if (!screenAlreadyRecorded(pagedDocControl, document)) {
			for (KGAnalytics delegate : delegates()) {
				delegate.setPageViewInPageControl(pagedDocControl, document);
			}
		}
	}

	@Override
	public void trackBackgroundPushReceived() {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackBackgroundPushReceived();
		}
	}

	@Override
	public void trackBackgroundDownloadDeferred() {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackBackgroundDownloadDeferred();
		}
	}

	@Override
	public void trackBackgroundPushFailed(String error) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackBackgroundPushFailed(error);
		}
	}

	@Override
	public void trackDeepLinkOpened(Uri uri) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackDeepLinkOpened(uri);
		}
	}

	@Override
	public void trackOPDSFeedChecked(String url) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackOPDSFeedChecked(url);
		}
	}

	@Override
	public void trackOPDSFeedError(String error) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackOPDSFeedError(error);
		}
	}

	/**
	 * Download start, end, failure and cancellation are forwarded independently; nothing here
	 * checks that they arrive in order or in pairs.
	 */
	@Override
	public void trackDownloadStart(Document document) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackDownloadStart(document);
		}
	}

	@Override
	public void trackDownloadEnd(Document document) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackDownloadEnd(document);
		}
	}

	@Override
	public void trackDownloadFailed(Document document) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackDownloadFailed(document);
		}
	}

	@Override
	public void trackDownloadCancelled(Document document) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackDownloadCancelled(document);
		}
	}

	@Override
	public void trackAutoDownloadStart(Document document) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackAutoDownloadStart(document);
		}
	}

	@Override
	public void trackAutoDownloadEnd(Document document) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackAutoDownloadEnd(document);
		}
	}

	@Override
	public void trackAutoDownloadFailed(Document document) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackAutoDownloadFailed(document);
		}
	}

	@Override
	public void trackTextResize(String setting) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackTextResize(setting);
		}
	}

	@Override
	public void trackFilterClicked(String name) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackFilterClicked(name);
		}
	}

	@Override
	public void trackLogin() {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackLogin();
		}
	}

	@Override
	public void trackLoginFailedWithError(AuthError authError) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackLoginFailedWithError(authError);
		}
	}

	@Override
	public void trackLogout() {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackLogout();
		}
	}

	@Override
	public void trackSubscriptionAction() {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackSubscriptionAction();
		}
	}

	@Override
	public void trackSubscriptionChosen(String productIdentifier) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackSubscriptionChosen(productIdentifier);
		}
	}

	/**
	 * The arguments reach each delegate unchanged; the amount is not converted or rounded here.
	 */
	@Override
	public void trackSubscriptionPurchase(String productIdentifier,
										  String currency,
										  double amount,
										  String transactionId,
										  String storeProvider) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackSubscriptionPurchase(productIdentifier, currency, amount, transactionId, storeProvider);
		}
	}

	@Override
	public void trackSingleIssuePurchase(String productIdentifier,
										 String currency,
										 double amount,
										 String transactionId,
										 String storeProvider) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackSingleIssuePurchase(productIdentifier, currency, amount, transactionId, storeProvider);
		}
	}

	@Override
	public void trackArchive(Document document) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackArchive(document);
		}
	}

	@Override
	public void trackDownloadAction(Document document) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackDownloadAction(document);
		}
	}

	@Override
	public void trackUpdateAction(Document document) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackUpdateAction(document);
		}
	}

	@Override
	public void trackDocumentOpen(Document document) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackDocumentOpen(document);
		}
	}

	@Override
	public void trackBuyAction(Document document) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackBuyAction(document);
		}
	}

	@Override
	public void trackRefreshAction(Document document) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackRefreshAction(document);
		}
	}

	@Override
	public void trackPreviewAction(Document document) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackPreviewAction(document);
		}
	}

	@Override
	public void trackPreviewOpen(Document document) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackPreviewOpen(document);
		}
	}

	@Override
	public void trackExternalLinkOpened(String url) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackExternalLinkOpened(url);
		}
	}

	@Override
	public void trackFullScreenImage(String image) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackFullScreenImage(image);
		}
	}

	@Override
	public void trackTableOfContentsHidden(boolean hidden) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackTableOfContentsHidden(hidden);
		}
	}

	@Override
	public void trackTableOfContentsItemClicked() {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackTableOfContentsItemClicked();
		}
	}

	@Override
	public void trackNavigatorHidden(boolean hidden) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackNavigatorHidden(hidden);
		}
	}

	@Override
	public void trackNavigatorItemClicked() {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackNavigatorItemClicked();
		}
	}

	@Override
	public void trackAddToScrapbook(Scrapbook scrapbook) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackAddToScrapbook(scrapbook);
		}
	}

	@Override
	public void trackRemoveFromScrapbook(Scrapbook scrapbook) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackRemoveFromScrapbook(scrapbook);
		}
	}

	@Override
	public void trackCustomHTMLInteraction(String value) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackCustomHTMLInteraction(value);
		}
	}

	@Override
	public void trackShareOpened() {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackShareOpened();
		}
	}

	@Override
	public void trackShare(PagedDocControl pageController, String platform, boolean success) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackShare(pageController, platform, success);
		}
	}

	@Override
	public void trackSearchOpened() {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackSearchOpened();
		}
	}

	@Override
	public void trackSearchPerformed(SearchControl searchControl) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackSearchPerformed(searchControl);
		}
	}

	@Override
	public void trackSoundPlayerOpened() {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackSoundPlayerOpened();
		}
	}

	@Override
	public void trackSoundStarted(String filename) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackSoundStarted(filename);
		}
	}

	@Override
	public void trackSoundStopped(String filename) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackSoundStopped(filename);
		}
	}

	@Override
	public void trackPromoClicked(String code) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackPromoClicked(code);
		}
	}

	@Override
	public void trackProductShared(String tag) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackProductShared(tag);
		}
	}

	@Override
	public void trackProductShopped(String tag) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackProductShopped(tag);
		}
	}

	@Override
	public void trackProductTapped(String tag) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackProductTapped(tag);
		}
	}

	@Override
	public void trackWishlistAdd(String tag) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackWishlistAdd(tag);
		}
	}

	@Override
	public void trackWishlistRemove(String tag) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackWishlistRemove(tag);
		}
	}

	@Override
	public void trackWishlistClear(String tag) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackWishlistClear(tag);
		}
	}

	@Override
	public void trackWishlistShare(String tag) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackWishlistShare(tag);
		}
	}

	@Override
	public void trackUserDataCapture() {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackUserDataCapture();
		}
	}

	@Override
	public void trackUserDataCaptureSkipped() {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackUserDataCaptureSkipped();
		}
	}

	@Override
	public void trackUserDataCaptureFailedWithError(Exception error) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackUserDataCaptureFailedWithError(error);
		}
	}

	/**
	 * Neither event form goes through screenAlreadyRecorded, so repeated events are always
	 * forwarded.
	 */
	@Override
	public void trackCurrentScreenEvent(String event, String category, ArrayList<String> params) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackCurrentScreenEvent(event, category, params);
		}
	}

	/**
	 * The raw ArrayList is forwarded as is; the element types are left to the delegates.
	 */
	@Override
	public void trackCurrentScreenEvent(String label, ArrayList params) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackCurrentScreenEvent(label, params);
		}
	}

	@Override
	public void trackBackgroundEvent(String label, ArrayList params) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackBackgroundEvent(label, params);
		}
	}

	@Override
	public void trackBackgroundEvent(String label, Document document, ArrayList params) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackBackgroundEvent(label, document, params);
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Skipping an unchanged value avoids re-notifying delegates and rewriting the stored flag
		// on repeated calls.
		if (enabled != _enabled) {
			_enabled = enabled;
			for (KGAnalytics delegate : delegates()) {
				// Delegates are updated before the new value is written to UserDefaults.
				delegate.setEnabled(_enabled);
			}

			UserDefaults settings = new UserDefaults();
			// Stored inverted, as the disabled state, matching the read in init().
			settings.setBool(!enabled, "KGAnalyticsManagerDisabled");
			settings.synchronize();
		}
	}

	@Override
	public boolean isEnabled() {
		return _enabled;
	}

	/**
	 * Foreground and background events do not reset the last recorded screen. If the app returns
	 * to the same screen, the first setScreen for it is still dropped as a repeat.
	 */
	@Override
	public void trackApplicationWillEnterForeground() {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackApplicationWillEnterForeground();
		}
	}

	@Override
	public void trackApplicationDidEnterBackground() {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackApplicationDidEnterBackground();
		}
	}

	@Override
	public void trackViewWillAppear(ViewController viewController) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackViewWillAppear(viewController);
		}
	}

	@Override
	public void trackViewWillDisappear(ViewController viewController) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackViewWillDisappear(viewController);
		}
	}

	//
	// View setScreen helpers
	//

	public void setScreenFeedPicker() {
		// The cast picks the Document overload; a bare null would be ambiguous between the
		// Document, Scrapbook and String two-argument setScreen methods.
		setScreen("/Feedpicker", (Document)null);
	}

	public void setScreenStorefront() {
		setScreen("/Storefront", (Document)null);
	}

	public void setScreenDocumentSynopsis(Document document) {
		setScreen("/Edition/Synopsis", document);
	}

	public void setScreenDocumentNavigator(Document document) {
		setScreen("/Edition/Navigator", document);
	}

	/**
	 * Builds a two-level title from the activity type and the identifier, then reports it as
	 * "/First/Second" through setScreen(String, String). For DetailViewController the identifier
	 * is matched by substring, with "settings" tested before "account", so the identifier must be
	 * non-null there.
	 */
	public void setScreenDetail(Activity activity, String identifier) {
		String firstLevelTitle = null;
		String secondLevelTitle = null;

		if (activity instanceof DetailViewController) {
			if (identifier.contains("settings")) {
				firstLevelTitle = StringUtils.getLocalizedString("pugpig_title_settings", "Settings");
				// An identifier containing both "general" and "webcontent" gets the General title,
				// because this test comes first.
				if (identifier.contains("general")) {
					secondLevelTitle = StringUtils.getLocalizedString("pugpig_title_settings_general", "General");

				} else if (identifier.contains("webcontent")
						|| identifier.contains("custom")) {
					// Uses the last underscore-separated part, lowercased, as the key suffix.
					// Example: "settings_webcontent_About" splits into 3 parts, so the part at
					// index 2 gives the key "pugpig_title_settings_about", with "Unknown" passed
					// as the fallback.
					int count = identifier.split("_").length;
					secondLevelTitle = StringUtils.getLocalizedString("pugpig_title_settings_" + identifier.split("_")[count -1].toLowerCase(Locale.getDefault()), "Unknown");
				}
				else if (identifier.contains("privacy")) {
					secondLevelTitle = StringUtils.getLocalizedString("pugpig_title_settings_privacy", "Privacy");
				}
			} else if (identifier.contains("account")) {
				firstLevelTitle = StringUtils.getLocalizedString("pugpig_title_account", "Account");
				// An account identifier matching neither test leaves the second level null; it
				// becomes "Unknown" further down.
				if (identifier.contains("existing_subscribers")) {
					secondLevelTitle = StringUtils.getLocalizedString("pugpig_title_account_thirdparty", "Existing Subscriptions");
				} else if (identifier.contains("inapp_purchases")) {
					secondLevelTitle = StringUtils.getLocalizedString("pugpig_title_account_appstore", "App Store Purchases");
				}
			}
		} else if (activity instanceof AccountViewController) {
			firstLevelTitle = StringUtils.getLocalizedString("pugpig_title_account", "Account");
		} else if (activity instanceof SettingsViewController) {
			firstLevelTitle = StringUtils.getLocalizedString("pugpig_title_settings", "Settings");
		}

		// Check if the current callback implements an option, synced with settings list
		if (activity instanceof Callbacks) {
			try {
				// A menu item found for this identifier overrides any second-level title chosen
				// above. If the lookup throws, the exception is swallowed and the earlier title
				// stays.
				MenuOptions menuOptions = ((Callbacks) activity).menuOptions();
				MenuOptions.Item menuItem = menuOptions.get(identifier);
				if (menuItem != null) {
					secondLevelTitle = menuItem.toString();
				}
			} catch (Exception ignored) {}
		}

		// Without a first-level title, the second is forced to an empty string, so an unrecognised
		// activity reports "/Unknown/". With a first level, a missing second level becomes
		// "Unknown", as in "/Account/Unknown".
		if (firstLevelTitle == null) {
			firstLevelTitle = "Unknown";
			secondLevelTitle = "";
		} else {
			if (secondLevelTitle == null) {
				secondLevelTitle = "Unknown";
			}
		}

		setScreen(firstLevelTitle, secondLevelTitle);
	}

	public void setScreenScrapbookNavigator(Scrapbook scrapbook) {
		setScreen("/Scrapbook/Navigator", scrapbook);
	}

	public void setScreen(String firstLevelTitle, String secondLevelTitle) {
		// Spaces are removed from both parts so the titles become path segments: ("Account", "App
		// Store Purchases") gives "/Account/AppStorePurchases". Both titles must be non-null,
		// since replace is called on each.
		setScreen(PPStringUtils.machineFormat("/%s/%s", firstLevelTitle.replace(" ", ""), secondLevelTitle.replace(" ", "")), (Document) null);
	}

	public void setScreenSlideshow(int pageNumber) {
		// Goes through the one-argument setScreen, so the path is checked for repeats with a null
		// object. Example: page 5 gives "/Slideshow/5", and reporting page 5 again straight after
		// is dropped.
		setScreen(PPStringUtils.machineFormat("/Slideshow/%d", pageNumber));
	}

	//
	// Misc tracking to be used by the application
	//

	public void trackFirstRun() {
		// These methods carry no @Override here, but each calls a method that KGAnalytics declares
		// and forwards it in the same way.
		for (KGAnalytics delegate : delegates()) {
			delegate.trackFirstRun();
		}
	}

	public void trackDownloadError(Document document, String reason, URL url) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackDownloadError(document, reason, url);
		}
	}

	public void trackNotificationsChanged(boolean enabled) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackNotificationsChanged(enabled);
		}
	}

	public void trackMobileDownloadsChanged(boolean enabled) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackMobileDownloadsChanged(enabled);
		}
	}

	public void trackWifiDownloadsChanged(boolean enabled) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackWifiDownloadsChanged(enabled);
		}
	}

	public void trackApplicationReset() {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackApplicationReset();
		}
	}

	public void trackAutoArchiveDurationChanged(int threshold) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackAutoArchiveDurationChanged(threshold);
		}
	}

	public void trackNightModeChanged(boolean enabled) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackNightModeChanged(enabled);
		}
	}

	public void trackDeveloperEvent(String text) {
		for (KGAnalytics delegate : delegates()) {
			delegate.trackDeveloperEvent(text);
		}
	}

	//
	// Check for any KGAnalytics method not implemented if "Test Analytics"
	// is turned on in the config
	//

	private void testAnalyticsImplementation(KGAnalytics delegate) {
		String configParameterName = "Test Analytics";
		PPConfig config = PPConfig.sharedConfig();
		// Runs only when the "Test Analytics" config flag is true; otherwise registration does no
		// reflection at all.
		if (config.booleanForKey(configParameterName)) {
			PPLog.Log("KGAnalyticsManager: Testing implementation of %s", delegate.getClass().getName());

			// Only methods that KGAnalytics itself declares are required. The delegate side also
			// uses getDeclaredMethods, so a method the delegate inherits from a superclass is not
			// found and is logged as not implemented.
			Method[] analyticsMethods = KGAnalytics.class.getDeclaredMethods();
			Method[] delegateMethods = delegate.getClass().getDeclaredMethods();
			for (Method requiredMethod : analyticsMethods) {
				// Non-public methods and any name containing "$" are left out of the check. A
				// match needs the same name and exactly the same parameter types in the same
				// order; return types are not compared.
				if (Modifier.isPublic(requiredMethod.getModifiers()) && !requiredMethod.getName().contains("$")) {
					Method foundMethod = null;
					for (Method method : delegateMethods) {
						// Compare method name and parameter list
						if (method.getName().equals(requiredMethod.getName())
								&& Arrays.equals(method.getParameterTypes(), requiredMethod.getParameterTypes())) {
							foundMethod = method;
							break;
						}
					}

					// Only log missing methods on the KGAnalytics delegate, not
					// for routing methods in the KGAnalytics parent or its KGAnalyticsContext parent.
					if (foundMethod == null
							|| foundMethod.getDeclaringClass().equals(KGAnalytics.class)
							|| foundMethod.getDeclaringClass().equals(KGAnalyticsContext.class)) {
						PPLog.Log("KGAnalyticsManager: Not implemented : %s.%s(%s)",
							delegate.getClass().getSimpleName(),
							requiredMethod.getName(),
							parameterTypes(requiredMethod));
					}
				}
			}
		}
	}

	/**
	 * Joins the simple names of the parameter types with ", ", giving for example "Document,
	 * Scrapbook". A method with no parameters yields an empty string, so the log reads like
	 * trackLogin().
	 */
	private String parameterTypes(Method method) {
		String params = "";
		for (Class clazz : method.getParameterTypes()) {
			if (! params.isEmpty()) {
				params += ", ";
			}
			params += clazz.getSimpleName();
		}
		return params;
	}
}
