/*
 * Declares the analytics hooks the app raises, grouped as setup, context, screens, application
 * lifecycle, downloads, settings, sign-in and purchases, editions, reading, promotions and
 * shopping, user details capture and custom events. Most hooks return nothing, so a caller fires
 * an event and moves on without waiting for a result; only the two init overloads and isEnabled
 * hand anything back. The interface carries no state and fixes no order of calls; any such rules
 * belong to the implementing classes.
 */
package com.altero.pugpig.net.analytics;

import android.net.Uri;

import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.Dictionary;

import java.net.URL;
import java.util.ArrayList;

/**
 * The events an analytics library is told about. KGAnalyticsManager passes each one on to every
 * registered KGAnalytics; KGAnalyticsContext gives every method a default implementation.
 */
public interface KGAnalytics
{
    // Setup

    Object init();

    /**
     * Takes the library's settings from the config (its entry under the analytics classes).
     */
    Object init(Dictionary options);

    // Context

    void setVersion(String version);

    void setAppName(String appName);

    void setFeedName(String feedName);

    void setCustomUserProperties(Dictionary customProperties);

    void syncSubscriberState();

    void setEnabled(boolean enabled);

    boolean isEnabled();

    // Screens

    void setScreen(String screenName);

    /**
     * The setScreen overloads differ only in what they pass alongside the screen name: nothing, a
     * Document or a Scrapbook, so a caller picks the one that matches what is on display.
     */
    void setScreen(String screenName, Document document);

    void setScreen(String screenName, Scrapbook scrapbook);

    void setPageViewInPageControl(PagedDocControl pagedDocControl);

    /**
     * As with setScreen, the page-view overloads add either a Scrapbook or a Document to the paged
     * control.
     */
    void setPageViewInPageControl(PagedDocControl pagedDocControl, Scrapbook scrapbook);

    void setPageViewInPageControl(PagedDocControl pagedDocControl, Document document);

    void trackViewWillAppear(ViewController viewController);

    void trackViewWillDisappear(ViewController viewController);

    // Application

    void trackApplicationWillEnterForeground();

    void trackApplicationDidEnterBackground();

    void trackFirstRun();

    void trackApplicationReset();

    void trackBackgroundPushReceived();

    void trackBackgroundDownloadDeferred();

    /**
     * Unlike the other background hooks, a failed push carries its error as a plain string.
     */
    void trackBackgroundPushFailed(String error);

    void trackDeepLinkOpened(Uri uri);

    void trackOPDSFeedChecked(String url);

    void trackOPDSFeedError(String error);

    // Downloads

    void trackDownloadStart(Document document);

    void trackDownloadEnd(Document document);

    void trackDownloadFailed(Document document);

    void trackDownloadCancelled(Document document);

    /**
     * Of the download hooks only this one carries detail beyond the document: a free-text reason
     * and the URL involved.
     */
    void trackDownloadError(Document document, String reason, URL url);

    /**
     * The auto-download hooks mirror start, end and failure of a manual download but have no
     * cancelled or error variant, so an implementation can tell the two kinds apart only by which
     * method was called.
     */
    void trackAutoDownloadStart(Document document);

    void trackAutoDownloadEnd(Document document);

    void trackAutoDownloadFailed(Document document);

    // Settings

    void trackTextResize(String setting);

    void trackFilterClicked(String name);

    void trackNotificationsChanged(boolean enabled);

    void trackMobileDownloadsChanged(boolean enabled);

    void trackWifiDownloadsChanged(boolean enabled);

    /**
     * The threshold is a plain int; its unit is fixed by the caller, not by this interface.
     */
    void trackAutoArchiveDurationChanged(int threshold);

    void trackNightModeChanged(boolean enabled);

    // Sign-in and purchases

    void trackLogin();

    void trackLoginFailedWithError(AuthError authError);

    void trackLogout();

    void trackSubscriptionAction();

    void trackSubscriptionChosen(String productIdentifier);

    /**
     * The subscription and single-issue purchase hooks take the same five values, with the amount
     * as a double, so one implementation can share their handling.
     */
    void trackSubscriptionPurchase(String productIdentifier, String currency, double amount, String transactionId, String storeProvider);

    void trackSingleIssuePurchase(String productIdentifier, String currency, double amount, String transactionId, String storeProvider);

    // Editions

    void trackArchive(Document document);

    void trackDownloadAction(Document document);

    void trackUpdateAction(Document document);

    void trackDocumentOpen(Document document);

    void trackBuyAction(Document document);

    void trackRefreshAction(Document document);

    void trackPreviewAction(Document document);

    void trackPreviewOpen(Document document);

    // Reading

    void trackExternalLinkOpened(String url);

    void trackFullScreenImage(String image);

    void trackTableOfContentsHidden(boolean hidden);

    void trackTableOfContentsItemClicked();

    void trackNavigatorHidden(boolean hidden);

    void trackNavigatorItemClicked();

    void trackAddToScrapbook(Scrapbook scrapbook);

    void trackRemoveFromScrapbook(Scrapbook scrapbook);

    void trackCustomHTMLInteraction(String value);

    void trackShareOpened();

    /**
     * Besides the platform name and whether sharing succeeded, it gets the paged control as
     * context.
     */
    void trackShare(PagedDocControl pageController, String platform, boolean success);

    void trackSearchOpened();

    void trackSearchPerformed(SearchControl searchControl);

    void trackSoundPlayerOpened();

    void trackSoundStarted(String filename);

    void trackSoundStopped(String filename);

    // Promotions and shopping

    void trackPromoClicked(String code);

    void trackProductShared(String tag);

    void trackProductShopped(String tag);

    void trackProductTapped(String tag);

    void trackWishlistAdd(String tag);

    void trackWishlistRemove(String tag);

    void trackWishlistClear(String tag);

    void trackWishlistShare(String tag);

    // User details capture

    void trackUserDataCapture();

    void trackUserDataCaptureSkipped();

    /**
     * Sign-in failures arrive as an AuthError, but a failed user details capture arrives as a
     * plain Exception.
     */
    void trackUserDataCaptureFailedWithError(Exception error);

    // Custom events

    void trackCurrentScreenEvent(String event, String category, ArrayList<String> params);

    /**
     * Two overloads report a custom event on the current screen: one with an event name and a
     * category, this one with a label alone; both pass extra values as a list of strings.
     */
    void trackCurrentScreenEvent(String label, ArrayList<String> params);

    void trackBackgroundEvent(String label, ArrayList<String> params);

    /**
     * The background-event overloads differ only by an optional Document the event concerns.
     */
    void trackBackgroundEvent(String label, Document document, ArrayList<String> params);

    void trackDeveloperEvent(String text);
}
