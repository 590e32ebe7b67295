/*
 * Writes every tracked analytics event, screen change and property change to the app log through
 * PPLog, after first handing it to the KGAnalyticsContext superclass. Most methods share one
 * shape: check the _enabled flag, call the matching super method, then log a line prefixed
 * "KGLogAnalytics:". When the flag is off, neither the superclass call nor the log line happens.
 * trackUpdateAction and the three user-data-capture methods are the only ones that step outside
 * that gate. Screen and page-view methods format the superclass's context() dictionary after super
 * has updated it, and two private helpers turn parameter lists and dictionaries into single log
 * strings.
 */
package com.altero.pugpig.net.analytics;

import android.net.Uri;
import android.util.Log;

import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;

import java.net.URL;
import java.util.ArrayList;

/**
 * Each override adds one log line on top of the superclass behaviour, so removing the super call
 * from any method would change what the superclass records, not just what is logged.
 */
public class KGLogAnalytics extends KGAnalyticsContext implements KGAnalytics{
	/**
	 * Starts true, so forwarding and logging are active from construction until setEnabled(false)
	 * is called; the methods below read it only through isEnabled().
	 */
	private boolean _enabled = true;
	
	@Override
	public Object init() {
		PPLog.Log("KGLogAnalytics: Log analytics running");
		// Returns whatever the superclass init returns, so callers that chain on init() get the
		// same object they would get from KGAnalyticsContext.
		return super.init();
	}
	
	@Override
	public void setAppName(String appName) {
		if (isEnabled()) {
			// When disabled, the name is not passed to the superclass either, so later context
			// built by super will not contain it.
			super.setAppName(appName);
			PPLog.Log("KGLogAnalytics: APP NAME: %s", appName);
		}
	}
	
	@Override
	public void setCustomUserProperties(Dictionary properties) {
		if (isEnabled()) {
			// A null argument is replaced with an empty Dictionary, so the comparison below always
			// has a receiver and clearing the properties is stored as an empty set.
			if (properties == null) properties = new Dictionary();
			// Compares the two map() views with equals, so only a change in contents is stored and
			// logged; passing the same two keys and values again does nothing.
			if (!properties.map().equals(customUserProperties().map())) {
				super.setCustomUserProperties(properties);
				PPLog.Log("KGLogAnalytics: CUSTOM USER PROPERTIES: %s", properties);
			}
		}
	}
	
	@Override
	public void setCustomScreenProperties(Dictionary properties) {
		if (isEnabled()) {
			if (properties == null) properties = new Dictionary();
			// Same change-only rule as the user properties: an equal dictionary is neither stored
			// nor logged.
			if (!properties.map().equals(customScreenProperties().map())) {
				super.setCustomScreenProperties(properties);
				PPLog.Log("KGLogAnalytics: CUSTOM SCREEN PROPERTIES: %s", properties);
			}
		}
	}
	
	@Override
	public void trackSingleIssuePurchase(String productIdentifier, String currencyCode, double price, String transactionID, String storeProvider) {
		if (isEnabled()) {
			super.trackSingleIssuePurchase(productIdentifier, currencyCode, price, transactionID, storeProvider);
			// Price is passed as a boxed double to %s, so 4.99 prints as "4.99"; the order in the
			// message differs from the parameter order, with price before currency.
			PPLog.Log("KGLogAnalytics: PURCHASE:%s | PRICE:%s | CURRENCY:%s | TRANSACTION_ID:%s | STORE:%s",
                    productIdentifier, price, currencyCode, transactionID, storeProvider);
		}
	}

    @Override
    public void trackSubscriptionPurchase(String productIdentifier, String currencyCode, double price, String transactionID, String storeProvider) {
        if (isEnabled()) {
            super.trackSubscriptionPurchase(productIdentifier, currencyCode, price, transactionID, storeProvider);
            // Uses the same message text as the single-issue purchase, so the log line alone does
            // not tell the two purchase kinds apart.
            PPLog.Log("KGLogAnalytics: PURCHASE:%s | PRICE:%s | CURRENCY:%s | TRANSACTION_ID:%s | STORE:%s",
                    productIdentifier, price, currencyCode, transactionID, storeProvider);
        }
    }

	@Override
	public void setFeedName(String feedName) {
		if (isEnabled()) {
			super.setFeedName(feedName);
			PPLog.Log("KGLogAnalytics: EVENT: OPDS Name: %s", feedName);
		}
	}
	
	@Override
	public void setScreen(String screenName) {
		if (isEnabled()) {
			super.setScreen(screenName);
			// super.setScreen runs first so that context() already reflects the new screen when it
			// is formatted into the log line.
			PPLog.Log("KGLogAnalytics: SCREEN: %s | SCREEN DETAILS: %s", screenName, stringFromDictionary(context()));
		}
    }
	
	@Override
	public void setScreen(String screenName, Document contextDoc) {
		if (isEnabled()) {
			// The document goes to the superclass, and the logged details are whatever context()
			// holds after that call.
			super.setScreen(screenName, contextDoc);
			PPLog.Log("KGLogAnalytics: SCREEN: %s | SCREEN DETAILS: %s", screenName, stringFromDictionary(context()));
		}
    }
	
	@Override
	public void setScreen(String screenName, Scrapbook contextScrapbook) {
		if (isEnabled()) {
			// Same order as the other setScreen overloads: super updates the context, then it is
			// read for the log.
			super.setScreen(screenName, contextScrapbook);
			PPLog.Log("KGLogAnalytics: SCREEN: %s | SCREEN DETAILS: %s", screenName, stringFromDictionary(context()));
		}
    }
    
	@Override
	public void setPageViewInPageControl(PagedDocControl pageControl) {
		if (isEnabled()) {
			// The cast picks the Document overload. That overload runs the enabled check again and
			// does the logging, so this method produces exactly one log line.
			setPageViewInPageControl(pageControl, (Document)null);
		}
	}
	
	@Override
	public void setPageViewInPageControl(PagedDocControl pageControl, Document doc) {
		if (isEnabled()) {
			super.setPageViewInPageControl(pageControl, doc);
			// The logged screen name is computed from the control and document by
			// screenNameForPage after super has run, not passed in by the caller.
			PPLog.Log("KGLogAnalytics: SCREEN: %s | SCREEN DETAILS: %s", screenNameForPage(pageControl, doc), stringFromDictionary(context()));
		}
	}
	
	@Override
	public void trackArchive(Document doc) {
		if (isEnabled()) {
			super.trackArchive(doc);
			// doc.name() dereferences doc, so the document events here require a non-null doc
			// whenever logging is enabled; when disabled, doc is never touched.
			PPLog.Log("KGLogAnalytics: EVENT: Archive: %s", doc.name());
		}
	}
	
	@Override
	public void trackDownloadAction(Document doc) {
		if (isEnabled()) {
			super.trackDownloadAction(doc);
			PPLog.Log("KGLogAnalytics: EVENT: Download Pressed: %s", doc.name());
		}
	}
	
	@Override
	public void trackUpdateAction(Document doc) {
		// Forwarded before the enabled check, so the superclass records update presses even while
		// this logger is disabled; only the log line is gated.
		super.trackUpdateAction(doc);
		if (isEnabled()) {
			PPLog.Log("KGLogAnalytics: EVENT: Update Pressed: %s", doc.name());
		}
	}
	
	@Override
	public void trackDocumentOpen(Document doc) {
		if (isEnabled()) {
			super.trackDocumentOpen(doc);
			PPLog.Log("KGLogAnalytics: EVENT: Edition Opened: %s", doc.name());
		}
	}
	
	@Override
	public void trackPreviewAction(Document doc) {
		if (isEnabled()) {
			super.trackPreviewAction(doc);
			PPLog.Log("KGLogAnalytics: EVENT: Preview Pressed: %s", doc.name());
		}
	}
	
	@Override
	public void trackPreviewOpen(Document doc) {
		if (isEnabled()) {
			super.trackPreviewOpen(doc);
			PPLog.Log("KGLogAnalytics: EVENT: Preview Opened: %s", doc.name());
		}
	}
	
	@Override
	public void trackBuyAction(Document doc) {
		if (isEnabled()) {
			super.trackBuyAction(doc);
			PPLog.Log("KGLogAnalytics: EVENT: Buy Pressed: %s", doc.name());
		}
	}
	
	@Override
	public void trackRefreshAction(Document doc) {
		if (isEnabled()) {
			super.trackRefreshAction(doc);
			PPLog.Log("KGLogAnalytics: EVENT: Refresh Pressed: %s", doc.name());
		}
	}
	
	@Override
	public void trackSubscriptionAction() {
		if (isEnabled()) {
			super.trackSubscriptionAction();
			// Takes no arguments, so the log line is a fixed message.
			PPLog.Log("KGLogAnalytics: EVENT: Subscription Pressed");
		}
	}
	
	@Override
	public void trackSubscriptionChosen(String productIdentifier) {
		if (isEnabled()) {
			super.trackSubscriptionChosen(productIdentifier);
			PPLog.Log("KGLogAnalytics: EVENT: Subscription Chosen: %s", productIdentifier);
		}
	}
	
	@Override
	public void trackExternalLinkOpened(String urlString) {
		if (isEnabled()) {
			super.trackExternalLinkOpened(urlString);
			PPLog.Log("KGLogAnalytics: EVENT: External Link Opened: %s", urlString);
		}
	}
	
	@Override
	public void trackFullScreenImage(String imagePath) {
		if (isEnabled()) {
			super.trackFullScreenImage(imagePath);
			PPLog.Log("KGLogAnalytics: EVENT: Full Screen Image: %s", imagePath);
		}
	}
	
	@Override
	public void trackTableOfContentsHidden(boolean hidden) {
		if (isEnabled()) {
			super.trackTableOfContentsHidden(hidden);
			// The boolean is shown as HIDDEN or SHOWN rather than true or false.
			PPLog.Log("KGLogAnalytics: EVENT: Table of Contents %s", hidden ? "HIDDEN" : "SHOWN");
		}
	}
	
	@Override
	public void trackTableOfContentsItemClicked() {
		if (isEnabled()) {
			super.trackTableOfContentsItemClicked();
			PPLog.Log("KGLogAnalytics: EVENT: Table Of Contents Item Clicked");
		}
	}
	
	@Override
	public void trackNavigatorHidden(boolean hidden) {
		if (isEnabled()) {
			super.trackNavigatorHidden(hidden);
			PPLog.Log("KGLogAnalytics: EVENT: Navigator %s", hidden ? "HIDDEN" : "SHOWN");
		}
	}
	
	@Override
	public void trackNavigatorItemClicked() {
		if (isEnabled()) {
			super.trackNavigatorItemClicked();
			PPLog.Log("KGLogAnalytics: EVENT: Navigator Item Clicked");
		}
	}
	
	@Override
	public void trackShareOpened() {
		if (isEnabled()) {
			super.trackShareOpened();
			PPLog.Log("KGLogAnalytics: EVENT: Shared Opened");
		}
	}
	
	@Override
	public void trackAddToScrapbook(Scrapbook scrapbook) {
		if (isEnabled()) {
			super.trackAddToScrapbook(scrapbook);
			PPLog.Log("KGLogAnalytics: EVENT: Add to Scrapbook");
		}
	}
	
	@Override
	public void trackRemoveFromScrapbook(Scrapbook scrapbook) {
		if (isEnabled()) {
			super.trackRemoveFromScrapbook(scrapbook);
			PPLog.Log("KGLogAnalytics: EVENT: Remove from Scrapbook");
		}
	}
	
	@Override
	public void trackCustomHTMLInteraction(String key) {
		if (isEnabled()) {
			super.trackCustomHTMLInteraction(key);
			PPLog.Log("KGLogAnalytics: EVENT: CustomHTMLInteraction - %s", key);
		}
	}

    @Override
    public void trackFilterClicked(String filter) {
        if (isEnabled()) {
            super.trackFilterClicked(filter);
            PPLog.Log("KGLogAnalytics: EVENT: Filter clicked - %s", filter);
        }
    }

    @Override
    public void trackTextResize(String direction) {
        if (isEnabled()) {
            super.trackTextResize(direction);
            PPLog.Log("KGLogAnalytics: EVENT: Text Resize: %s", direction);
        }
    }

	@Override
	public void trackLogin() {
		if (isEnabled()) {
			super.trackLogin();
			PPLog.Log("KGLogAnalytics: EVENT: Login");
		}
	}
	
	@Override
	public void trackLoginFailedWithError(AuthError error) {
		if (isEnabled()) {
			super.trackLoginFailedWithError(error);
			PPLog.Log("KGLogAnalytics: EVENT: Login Failed");
		}
	}
	
	@Override
	public void trackLogout() {
		if (isEnabled()) {
			super.trackLogout();
			PPLog.Log("KGLogAnalytics: EVENT: Logout");
		}
	}
	
	@Override
	public void trackBackgroundPushReceived() {
		if (isEnabled()) {
			super.trackBackgroundPushReceived();
			PPLog.Log("KGLogAnalytics: EVENT: Background Push Received");
		}
	}
	
	@Override
	public void trackBackgroundDownloadDeferred() {
		if (isEnabled()) {
			super.trackBackgroundDownloadDeferred();
			PPLog.Log("KGLogAnalytics: EVENT: Background Download Deferred");
		}
	}
	
	@Override
	public void trackBackgroundPushFailed(String error) {
		if (isEnabled()) {
			super.trackBackgroundPushFailed(error);
			PPLog.Log("KGLogAnalytics: EVENT: Background Push Failed: %s", error);
		}
	}
	
	@Override
	public void trackDeepLinkOpened(Uri uri) {
		if (isEnabled()) {
			super.trackDeepLinkOpened(uri);
			// The Uri is formatted through %s, so its string form appears in the log.
			PPLog.Log("KGLogAnalytics: EVENT: Deep-link opened: %s", uri);
		}
	}
    @Override
    public void trackOPDSFeedChecked(String url) {
        if (isEnabled()) {
            super.trackOPDSFeedChecked(url);
            PPLog.Log("KGLogAnalytics: EVENT: OPDS Feed Checked: %s", url);
        }
    }

    @Override
    public void trackOPDSFeedError(String error) {
        if (isEnabled()) {
            super.trackOPDSFeedError(error);
            PPLog.Log("KGLogAnalytics: EVENT: OPDS Feed Error: %s", error);
        }
    }

    @Override
	public void trackDownloadStart(Document doc) {
		if (isEnabled()) {
			super.trackDownloadStart(doc);
			PPLog.Log("KGLogAnalytics: EVENT: Download Start: %s", doc.name());
		}
	}
	
	@Override
	public void trackDownloadEnd(Document doc) {
		if (isEnabled()) {
			super.trackDownloadEnd(doc);
			PPLog.Log("KGLogAnalytics: EVENT: Download End: %s", doc.name());
		}
	}
	
	@Override
	public void trackDownloadFailed(Document doc) {
		if (isEnabled()) {
			super.trackDownloadFailed(doc);
			PPLog.Log("KGLogAnalytics: EVENT: Download Failed: %s", doc.name());
		}
	}
    
    @Override
	public void trackDownloadError(Document doc, String reason, URL downloadURL) {
        if (isEnabled()) {
            super.trackDownloadError(doc, reason, downloadURL);
            // Unlike the other download events, this tolerates nulls. A null doc prints as
            // "(null)", a null URL as an empty string, and reason is printed as is, so a null
            // reason shows as "null".
            PPLog.Log("KGLogAnalytics: EVENT: Download error: %s %s %s", (doc != null)?doc.name():"(null)", reason, (downloadURL != null)?downloadURL.toExternalForm():"");
        }
    }
	
	@Override
	public void trackDownloadCancelled(Document doc) {
		if (isEnabled()) {
			super.trackDownloadCancelled(doc);
			PPLog.Log("KGLogAnalytics: EVENT: Download Cancelled: %s", doc.name());
		}
	}
	
	@Override
	public void trackAutoDownloadStart(Document doc) {
		if (isEnabled()) {
			super.trackAutoDownloadStart(doc);
			PPLog.Log("KGLogAnalytics: EVENT: Background Download Start: %s", doc.name());
		}
	}
	
	@Override
	public void trackAutoDownloadEnd(Document doc) {
		if (isEnabled()) {
			super.trackAutoDownloadEnd(doc);
			PPLog.Log("KGLogAnalytics: EVENT: Background Download End: %s", doc.name());
		}
	}
	
	@Override
	public void trackAutoDownloadFailed(Document doc) {
		if (isEnabled()) {
			super.trackAutoDownloadFailed(doc);
			PPLog.Log("KGLogAnalytics: EVENT: Background Download Failed: %s", doc.name());
		}
	}
	
	@Override
	public void trackShare(PagedDocControl pageControl, String activityType, boolean success) {
		if (isEnabled()) {
			super.trackShare(pageControl, activityType, success);
			// Success is shown as YES or NO; the page control is passed to super but not logged.
			PPLog.Log("KGLogAnalytics: EVENT: Share via: %s Succeeded: %s", activityType, success ? "YES" : "NO");
		}
	}
	
	@Override
	public void trackSearchOpened() {
		if (isEnabled()) {
			super.trackSearchOpened();
			PPLog.Log("KGLogAnalytics: EVENT: Search Opened");
		}
	}
	
	@Override
	public void trackSearchPerformed(SearchControl searchControl) {
		if (isEnabled()) {
			super.trackSearchPerformed(searchControl);
			// searchControl.searchTerm() is called directly, so a null control fails here when
			// enabled.
			PPLog.Log("KGLogAnalytics: EVENT: Search Performed: %s", searchControl.searchTerm());
		}
	}
	
	@Override
	public void trackSoundPlayerOpened() {
		if (isEnabled()) {
			super.trackSoundPlayerOpened();
			PPLog.Log("KGLogAnalytics: EVENT: Sound Player Opened");
		}
	}
	
	@Override
	public void trackSoundStarted(String title) {
		if (isEnabled()) {
			super.trackSoundStarted(title);
			PPLog.Log("KGLogAnalytics: EVENT: Sound Started - %s", title);
		}
	}
	
	@Override
	public void trackSoundStopped(String title) {
		if (isEnabled()) {
			super.trackSoundStopped(title);
			PPLog.Log("KGLogAnalytics: EVENT: Sound Stopped - %s", title);
		}
	}
	
	@Override
	public void trackPromoClicked(String identifier) {
		if (isEnabled()) {
			super.trackPromoClicked(identifier);
			PPLog.Log("KGLogAnalytics: EVENT: Promo Clicked - %s", identifier);
		}
	}
	
	@Override
	public void trackProductShared(String SKU) {
		if (isEnabled()) {
			super.trackProductShared(SKU);
			PPLog.Log("KGLogAnalytics: EVENT: Product Shared - %s", SKU);
		}
	}
	
	@Override
	public void trackProductShopped(String SKU) {
		if (isEnabled()) {
			super.trackProductShopped(SKU);
			PPLog.Log("KGLogAnalytics: EVENT: Product Shopped - %s", SKU);
		}
	}
	
	@Override
	public void trackProductTapped(String SKU) {
		if (isEnabled()) {
			super.trackProductTapped(SKU);
			PPLog.Log("KGLogAnalytics: EVENT: Product Tapped - %s", SKU);
		}
	}
	
	@Override
	public void trackWishlistAdd(String SKU) {
		if (isEnabled()) {
			super.trackWishlistAdd(SKU);
			PPLog.Log("KGLogAnalytics: EVENT: Wishlist Add - %s", SKU);
		}
	}
	
	@Override
	public void trackWishlistRemove(String SKU) {
		if (isEnabled()) {
			super.trackWishlistRemove(SKU);
			PPLog.Log("KGLogAnalytics: EVENT: Wishlist Remove - %s", SKU);
		}
	}
	
	@Override
	public void trackWishlistClear(String SKU) {
		if (isEnabled()) {
			super.trackWishlistClear(SKU);
			PPLog.Log("KGLogAnalytics: EVENT: Wishlist Clear - %s", SKU);
		}
	}
	
	@Override
	public void trackWishlistShare(String SKU) {
		if (isEnabled()) {
			super.trackWishlistShare(SKU);
			PPLog.Log("KGLogAnalytics: EVENT: Wishlist Share - %s", SKU);
		}
	}

    @Override
    public void trackUserDataCapture() {
        // The three user-data-capture methods have no enabled check, so they always forward to
        // super and always log, even after setEnabled(false).
        super.trackUserDataCapture();
        PPLog.Log("KGLogAnalytics: EVENT: UserDataCapture");
    }

    @Override
    public void trackUserDataCaptureSkipped() {
        super.trackUserDataCaptureSkipped();
        PPLog.Log("KGLogAnalytics: EVENT: UserDataCaptureSkipped");
    }

    @Override
    public void trackUserDataCaptureFailedWithError(Exception error) {
        super.trackUserDataCaptureFailedWithError(error);
        // error.toString() requires a non-null exception.
        PPLog.Log("KGLogAnalytics: EVENT: UserDataCaptureFailed - %s", error.toString());
    }

    @Override
    public void trackCurrentScreenEvent(String eventTitle, String eventDetail, ArrayList<String> parameters) {
        if (isEnabled()) {
            super.trackCurrentScreenEvent(eventTitle, eventDetail, parameters);
            StringBuilder eventString = new StringBuilder();
            eventString.append("EVENT: ");
            eventString.append(eventTitle);
            if (eventDetail != null) eventString.append(" - ").append(eventDetail);
            // An empty list passes the null check, but parameterString returns null for it, and
            // StringBuilder appends that as the text "null".
            if (parameters != null) eventString.append(" - ").append(parameterString(parameters));
            eventString.append(" (custom)");
            PPLog.Log(eventString.toString());
        }
    }

	@Override
	public void trackCurrentScreenEvent(String eventTitle, ArrayList<String> parameters) {
		if(isEnabled()) {
            super.trackCurrentScreenEvent(eventTitle, parameters);
            // The same empty-list case applies here: a non-null empty list gives "EVENT: Play -
            // null (custom)", because %s formats the null result as "null".
            if (parameters != null) {
                PPLog.Log("KGLogAnalytics: EVENT: %s - %s (custom)", eventTitle, parameterString(parameters));
            } else {
                PPLog.Log("KGLogAnalytics: EVENT: %s (custom)", eventTitle);
            }
		}
	}

    @Override
    public void trackBackgroundEvent(String eventTitle, ArrayList<String> parameters) {
        if (isEnabled()) {
            super.trackBackgroundEvent(eventTitle, parameters);
            // Calls the overridable two-argument trackCurrentScreenEvent on this object, which
            // also calls super.trackCurrentScreenEvent. The superclass therefore sees both a
            // background event and a current-screen event, and only the second call produces a log
            // line.
            trackCurrentScreenEvent(eventTitle, parameters);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
		// Only the flag changes; nothing already forwarded or logged is affected, and later calls
		// are gated from the next method call on.
		_enabled = enabled;
	}
	
	@Override
	public boolean isEnabled() {
		return _enabled;
	}
	
	@Override
	public void trackApplicationWillEnterForeground() {
		if (isEnabled()) {
			super.trackApplicationWillEnterForeground();
			PPLog.Log("KGLogAnalytics: EVENT: trackApplicationWillEnterForeground");
		}
	}
	
	@Override
	public void trackApplicationDidEnterBackground() {
		if (isEnabled()) {
			super.trackApplicationDidEnterBackground();
			PPLog.Log("KGLogAnalytics: EVENT: trackApplicationDidEnterBackground");
		}
	}
	
	/**
	 * Joins the parameters with ", ", so ["x","y","z"] becomes "x, y, z". It returns null, not an
	 * empty string, for a null or empty list.
	 */
	private String parameterString(ArrayList<String> parameters) {
		String output = null;

        if (parameters != null && parameters.size() > 0) {
            StringBuilder parameterString = new StringBuilder();

            for (String parameter : parameters) {
                // The separator is decided by the builder length, not the index, so an empty first
                // element suppresses the next comma: ["", "b"] becomes "b".
                if (parameterString.length() > 0) parameterString.append(", ");

                parameterString.append(parameter);
            }

            output = parameterString.toString();
        }

		return output;
	}
	
	/**
	 * Formats as "key:value | key:value" in the order allKeys returns. An empty dictionary gives
	 * "", and dict must not be null.
	 */
	static protected String stringFromDictionary(Dictionary dict) {
		StringBuilder aString = new StringBuilder();

        for (Object key : dict.allKeys()) {
            // Same length-based rule as parameterString: an entry that adds nothing, such as an
            // empty key with an empty value, still has ":" appended, so the builder is never empty
            // after the first entry.
            if (aString.length() > 0) aString.append(" | ");

            // The value is looked up with key.toString(), so a non-string key is looked up by its
            // text form.
            aString.append(key).append(":").append(dict.objectForKey(key.toString()));
        }
		return aString.toString();
	}

	@Override
	public void trackViewWillAppear(ViewController viewController) {
		if (isEnabled()) {
			super.trackViewWillAppear(viewController);
			// A null controller prints as "(null)"; otherwise the controller's own toString is
			// logged.
			PPLog.Log("KGLogAnalytics: VIEW: Will appear %s", viewController == null ? "(null)" : viewController);
		}
	}
	
	@Override
	public void trackViewWillDisappear(ViewController viewController) {
		if (isEnabled()) {
			super.trackViewWillDisappear(viewController);
			PPLog.Log("KGLogAnalytics: VIEW: Will disappear %s", viewController == null ? "(null)" : viewController);
		}
	}
	
	@Override
	public void trackFirstRun() {
		if (isEnabled()) {
			super.trackFirstRun();
			PPLog.Log("KGLogAnalytics: EVENT: trackFirstRun");			
		}
	}
	
	@Override
	public void trackNotificationsChanged(boolean enabled) {
		if (isEnabled()) {
			super.trackNotificationsChanged(enabled);
			// The new setting is shown as YES or NO; the same pattern is used by the other
			// settings-change methods below.
			PPLog.Log("KGLogAnalytics: EVENT: trackNotificationsChanged: Enabled? %s", enabled ? "YES" : "NO");			
		}
	}
	
	@Override
	public void trackMobileDownloadsChanged(boolean enabled) {
		if (isEnabled()) {
			super.trackMobileDownloadsChanged(enabled);
			PPLog.Log("KGLogAnalytics: EVENT: trackMobileDownloadsChanged: Enabled? %s", enabled ? "YES" : "NO");			
		}
	}
	
	@Override
	public void trackWifiDownloadsChanged(boolean enabled) {
		if (isEnabled()) {
			super.trackWifiDownloadsChanged(enabled);
			PPLog.Log("KGLogAnalytics: EVENT: trackWifiDownloadsChanged: Enabled? %s", enabled ? "YES" : "NO");			
		}
	}
	
	@Override
	public void trackApplicationReset() {
		if (isEnabled()) {
			super.trackApplicationReset();
			PPLog.Log("KGLogAnalytics: EVENT: trackApplicationReset");			
		}
	}
	
	@Override
	public void trackAutoArchiveDurationChanged(int duration) {
		if (isEnabled()) {
			super.trackAutoArchiveDurationChanged(duration);
			// The int is boxed for %s and printed as a plain number.
			PPLog.Log("KGLogAnalytics: EVENT: trackAutoArchiveDurationChanged: Duration: %s", duration);			
		}
	}
	
	@Override
	public void trackNightModeChanged(boolean enabled) {
		if (isEnabled()) {
			super.trackNightModeChanged(enabled);
			PPLog.Log("KGLogAnalytics: EVENT: trackNightModeChanged: Enabled? %s", enabled ? "YES" : "NO");			
		}
	}

	@Override
	public void trackDeveloperEvent(String eventTitle) {
		if (isEnabled()) {
			super.trackDeveloperEvent(eventTitle);
			// Wraps the title in a new Throwable so the log holds the message plus the stack trace
			// at this call, showing where the developer event was raised. Log.getStackTraceString
			// from Android renders that trace as text.
			PPLog.Log("KGLogAnalytics: DEVELOPER EVENT: %s", Log.getStackTraceString(new Throwable(eventTitle)));
        }
	}
}
