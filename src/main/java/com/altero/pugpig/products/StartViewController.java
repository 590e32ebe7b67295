/*
 * Drives the splash screen shown before content opens. updateSplashScreen runs a fixed chain of
 * gates: reset, first-run help, permissions, feed picking, network and feed refresh. It stops at
 * the first gate that must wait, and a later callback (notification, network change, activity or
 * permission result, retry button) runs the chain again. When every gate passes, finishSplash
 * routes a pending deep link, returns to the document picker, or opens the first document from
 * DocumentManager. While that document downloads, its downloadProgress and state keys are observed
 * to drive the label and progress bar, and the observers are moved whenever latestDocument
 * changes.
 */
package com.altero.pugpig.products;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.slideshow.SlideshowActivity;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPDeepLinkUtils;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPPermissionUtils;
import com.altero.pugpig.util.PPStringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class StartViewController extends AppCompatViewController implements AppCompatViewController.OnBackPressedHandler {
    public StartViewController() {
        super(R.layout.startview);
    }

    /**
     * View references are assigned in viewDidLoad; the show helpers null-check them so the chain
     * can run before the view exists.
     */
    private TextView label;
    private ProgressBar progress;
    private ProgressBar deepLinkProgress;
    private Button refreshButton;
    private ImageView settingsIcon;

    private AppDelegate appDelegate;
    /**
     * The document whose downloadProgress and state keys this controller observes; replace or
     * clear it only after removeLatestDocumentObservers, or observers stay attached to the old
     * document.
     */
    private Document latestDocument;
    /**
     * Set alongside the observers and cleared with them; here it is read only to log an unexpected
     * state in openLatestDocument.
     */
    private boolean observingLatestDocument = false;
    private boolean observingNetworkAvailability = false;
    /**
     * While true, showLabel hides the label whatever key it is given; finishedContentDeepLink sets
     * it back to false.
     */
    private boolean waitingForContentDeepLink = false;

    /**
     * Both links are package-visible and consumed by finishSplash, whose handlers set them to null
     * so each is handled at most once.
     */
    Uri contentDeepLink;
    Uri delayedDeepLink;

    /**
     * Gate order matters: a gate returning true leaves the splash waiting, and startSplash first
     * resets the UI so every pass begins from the checking message.
     */
    void updateSplashScreen() {
        startSplash();

        if (appIsResetting()) return;

        if (showingHelp()) return;

        if (checkingPermissions()) return;

        if (pickingFeed()) return;

        if (requiresNetwork()) return; // Return and wait for network to change to be connected

        // Reached offline only when a document is already known, because requiresNetwork stops the
        // chain when offline with no document.
        if (checkingOPDS()) return;

        // OK - unpause and continue
        finishSplash();
    }

    @Override
    public void init() {
        super.init();

        // Orientation comes from the theme key, so the lock can be changed without code.
        PPTheme.currentTheme().setOrientation(this, "Splash.LockOrientation");
        setOnBackPressedHandler(this);
    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();
        PPLog.Log("SVC: viewDidLoad");

        PPTheme theme = PPTheme.currentTheme();

        int bgColour = theme.colorForKey("Splash.BackgroundColor");

        // Fall back to the picker background colour when the splash colour is unset
        if (bgColour == 65793) {
            bgColour = theme.colorForKey("Picker.BackgroundColor");
        }

        int progressBarColour = theme.colorForKey("Splash.ProgressBarColor");

        RelativeLayout psl = (RelativeLayout)findViewById(R.id.splashScreenLayout);

        // The same value is tested again after the fallback; if the picker colour also returns it,
        // the layout falls back to white.
        if (bgColour != 65793) {
            psl.setBackgroundColor(bgColour);
        }
        else {
            psl.setBackgroundColor(Color.WHITE);
        }

        // Replace label with themed label
        label = (TextView)findViewById(R.id.loadingMessage);
        // Layout params and child index are captured before removal so the themed label takes the
        // same slot and keeps the XML positioning.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)label.getLayoutParams();
        ViewGroup vg = (ViewGroup)label.getParent();
        int index = vg.indexOfChild(label);
        vg.removeView(label);
        label = theme.labelWithName("Splash.ProgressMessage", 14, bgColour);
        label.setMaxLines(5);
        label.setGravity(Gravity.CENTER);
        showLabel("pugpig_label_loading_checking_feed", "Checking for new content\u2026");
        // The old id is reused so later findViewById calls for loadingMessage find the
        // replacement.
        label.setId(R.id.loadingMessage);
        label.setLayoutParams(lp); // Needed to keep styling from XML
        vg.addView(label, index);

        progress = (ProgressBar)findViewById(R.id.loadingProgress);
        progress.setBackgroundColor(bgColour);
        // Tints the determinate bar used for download percentage; the deep-link bar below is an
        // indeterminate spinner.
        progress.getProgressDrawable().setColorFilter(progressBarColour, PorterDuff.Mode.SRC_ATOP);

        deepLinkProgress = (ProgressBar)findViewById(R.id.deepLinkProgress);
        deepLinkProgress.setBackgroundColor(Color.TRANSPARENT);
        deepLinkProgress.getIndeterminateDrawable().setColorFilter(progressBarColour, PorterDuff.Mode.SRC_ATOP);

        refreshButton = (Button)findViewById(R.id.loadingRetry);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Retry reruns the whole gate chain rather than only the download.
                updateSplashScreen();
            }
        });

        settingsIcon = (ImageView)findViewById(R.id.settingsIcon);
        settingsIcon.getDrawable().setColorFilter(progressBarColour, PorterDuff.Mode.SRC_ATOP);

        settingsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settings is reached through the app's internal URI router, the same path used by
                // routed deep links.
                appDelegate().routeInternalAppUri(Uri.parse("pugpig://settings"));
            }
        });
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Intentionally does nothing
    }

    @Override
    public void viewDidUnload() {
        PPLog.Log("SVC: viewDidUnload");

        // Cancels pending delayed requests targeted at this controller, such as the
        // showSettingsIcon call scheduled in pickingFeed.
        Dispatch.cancelPreviousPerformRequest(this);
        stopObservingNetwork();
        removeLatestDocumentObservers();
        Dispatch.cancelPreviousPerformRequest(deepLinkProgress);

        super.viewDidUnload();
    }

    @Override
    public void viewWillAppear() {
        super.viewWillAppear();

        // Observers are bound by method name, so opdsUpdated and dataSourceIsAvailable must keep
        // these names; both are removed again in viewWillDisappear.
        NotificationCenter.addObserver(this, "opdsUpdated", "PPDocumentSetChanged", null);
        NotificationCenter.addObserver(this, "dataSourceIsAvailable", "KGIssueDataSourceReadyNotification", null);

        updateSplashScreen();
    }

    @Override
    public void viewWillDisappear() {
        super.viewWillDisappear();

        // Only the network and notification observers go here; document observers remain until
        // viewDidUnload or until a document is opened.
        stopObservingNetwork();

        NotificationCenter.removeObserver(this, "PPDocumentSetChanged", null);
        NotificationCenter.removeObserver(this, "KGIssueDataSourceReadyNotification", null);
    }

    // key = null hides the label
    private void showLabel(String key, String defaultString) {
        if (label != null) {
            // A null key or an active content deep-link wait hides the label instead of changing
            // its text.
            if (key != null && !waitingForContentDeepLink) {
                PPLog.Log("SVC: showLabel: %s", defaultString);
                label.setVisibility(View.VISIBLE);
                PPStringUtils.setHTML(label, key, defaultString);
            }
            else {
                label.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void showProgress(boolean showing, int percentComplete) {
        if (progress != null) {
            progress.setVisibility(showing ? View.VISIBLE : View.INVISIBLE);
            // A negative percentage changes only visibility and leaves the bar's last value in
            // place.
            if (percentComplete >= 0) {
                progress.setProgress(percentComplete);
            }
        }
    }

    private void showRefreshButton(boolean showing) {
        if (refreshButton != null) {
            refreshButton.setVisibility(showing ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void showSettingsIcon() {
        if (settingsIcon != null) {
            settingsIcon.setVisibility(View.VISIBLE);
        }
    }

    private AppDelegate appDelegate() {
        // Lazily cached; the cast assumes the application delegate is an AppDelegate.
        if (appDelegate == null) { appDelegate = (AppDelegate)Application.delegate(); }
        return appDelegate;
    }

    /**
     * Ends the wait started in handlingContentDeepLink; the document opened by the link replaces
     * any pending open of the latest document.
     */
    public void finishedContentDeepLink() {
        PPLog.Log("SVC: Finished content deep link");

        // The linked edition is open: the splash no longer opens the latest one when it downloads.
        removeLatestDocumentObservers();
        latestDocument = null;
        waitingForContentDeepLink = false;
        dismissViewController();
    }

    private void opdsUpdated() {
        ArrayList<Document> list = DocumentManager.sharedManager().documents();
        // Online with an empty list means the feed gave nothing; offline or with documents the
        // chain reruns, so requiresNetwork can show the offline message instead.
        if (NetworkReachability.isNetworkReachable() && (list == null || list.size() == 0)) {
            PPLog.Log("SVC: Failed to download any content");
            showLabel("pugpig_label_loading_error", "Failed to download any content.");
        }
        else {
            updateSplashScreen();
        }
    }

    void dataSourceIsAvailable(Notification notification) {
        updateSplashScreen();
    }

    private void startObservingNetwork() {
        // Make sure we don't break if context is null, or we're already observing
        if (!observingNetworkAvailability && Application.context() != null) {
            NetworkReachability.addObserver(this, "networkChange");
            observingNetworkAvailability = true;
        }
    }

    private void stopObservingNetwork() {
        if (observingNetworkAvailability) {
            NetworkReachability.removeObserver(this);
            observingNetworkAvailability = false;
        }
    }

    private void networkChange() {
        // Documents are refreshed before the chain reruns, so checkingOPDS sees a refresh already
        // in progress.
        appDelegate().refreshDocuments();
        updateSplashScreen();
    }

    private void setLatestDocument() {
        if (DocumentManager.sharedManager().documents() != null &&
                DocumentManager.sharedManager().documents().size() > 0) {
            // The first entry of the manager's list is treated as the latest document.
            Document firstDocument = DocumentManager.sharedManager().documents().get(0);
            // Identity comparison; an unchanged document keeps its existing observers, so repeated
            // passes don't register twice.
            if (latestDocument != firstDocument) { // Has it changed?
                removeLatestDocumentObservers();
                latestDocument = firstDocument;
                if (latestDocument != null) {
                    observingLatestDocument = true;
                    latestDocument.addObserver(this, "downloadProgress", 0, null);
                    latestDocument.addObserver(this, "state", 0, null);
                }
            }
        }
    }

    private void downloadLatestDocument() {
        showLabel("pugpig_label_loading_downloading", "Downloading new content\u2026");
        // Sets visibility directly on progress, so this needs viewDidLoad to have run.
        progress.setVisibility(View.VISIBLE);
        PPDocumentUtils.previewDocument(latestDocument);
    }

    private void openLatestDocument() {
        setLatestDocument();

        if (latestDocument != null) {
            // Decision by state: online with state 0 or 1 downloads. State 5, or offline with
            // state 1, opens. Any other case waits for a state notification, after clearing
            // content when the state is 6. For example, offline with state 0 gives true for state
            // != 5 and true for state != 1, so it waits; offline with state 1 gives false for the
            // second test, so it opens.
            if (NetworkReachability.isNetworkReachable() &&
                    (latestDocument.state() == 0 || latestDocument.state() == 1)) {
                downloadLatestDocument();
            }
            else if (latestDocument.state() != 5 &&
                    (NetworkReachability.isNetworkReachable() || latestDocument.state() != 1)) {
                if (latestDocument.state() == 6) {
                    // Only clears content; nothing is opened on this pass.
                    latestDocument.clearContent();
                }
                else if (!observingLatestDocument) {
                    PPLog.Log("SVC: UNEXPECTED STATE: latestDocument not being observed: uuid:%s state:%s", latestDocument.uuid(), latestDocument.state());
                }
            }
            else {
                openDocument(latestDocument);
            }
        }
        else {
            // No document exists at all, so there is nothing to download or open.
            PPLog.Log("SVC: Failed to download any content");
            showLabel("pugpig_label_loading_error", "Failed to download any content.");
        }
    }

    private void openDocument(Document document) {
        PPLog.Log("SVC: openDocument %s", document != null ? document.uuid() : "(null)");
        // Observers are dropped before handing off so later state changes can't re-enter
        // openLatestDocument after dismissal.
        removeLatestDocumentObservers();
        latestDocument = null;
        appDelegate().openDocument(document);
        dismissViewController();
    }

    /**
     * Callback for the two keys registered in setLatestDocument; notifications after
     * latestDocument is cleared fall through to the log branch.
     */
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
        if (object instanceof Document && latestDocument != null) {
            if (keyPath.equals("downloadProgress")) {
                // Clamps to 0..1, scales and truncates: 0.456 gives 45, 1.3 gives 100, -0.2 gives
                // 0.
                int percentComplete = (int)(100.0f * Math.min(Math.max(0.0f, latestDocument.downloadProgress()), 1.0f));
                showProgress(true, percentComplete);
            }
            else if (keyPath.equals("state")) {
                // State 4 pins the bar at 100 while the unpacking message shows.
                if (latestDocument.state() == 4) {
                    showProgress(true, 100);
                    showLabel("pugpig_label_loading_unpacking", "Unpacking\u2026");
                }
                else if (latestDocument.state() == 5 ||
                        latestDocument.state() == 0) {
                    showProgress(false, -1);
                    if (latestDocument.state() == 5) {
                        // Reentering openLatestDocument with state 5 reaches the openDocument
                        // branch.
                        openLatestDocument();
                    }
                    else { // Not downloaded
                        // Online, the retry button is offered instead of rerunning the chain
                        // automatically.
                        showLabel(null, null);
                        showProgress(false, -1);
                        if (!NetworkReachability.isNetworkReachable()) {
                            // Offline: run the splash checks again
                            updateSplashScreen();
                        }
                        else {
                            showRefreshButton(true);
                        }
                    }
                }
            }
        }
        else {
            PPLog.Log("SVC: observeValueForKeyPath %s", keyPath);
        }
    }

    private void removeLatestDocumentObservers() {
        // The flag is cleared only when a document exists; with no document there is nothing to
        // detach.
        if (latestDocument != null) {
            observingLatestDocument = false;
            latestDocument.removeObserver(this, "downloadProgress");
            latestDocument.removeObserver(this, "state");
        }
    }

    private boolean showingHelp() {
        boolean needHelp = false;

        SharedPreferences prefs = getSharedPreferences("config", 0);
        // The flag is written false on the first check, so help is offered at most once, and never
        // later if no slideshow images existed then.
        if (prefs.getBoolean("is_first_time", true)) {
            prefs.edit().putBoolean("is_first_time", false).apply();
            if (SlideshowActivity.assetImages().length > 0) { needHelp = true; }
        }

        if (needHelp) {
            PPLog.Log("SVC: showingHelp");

            // Show help
            Intent slideshowActivityIntent = new Intent(this.getContext(), SlideshowActivity.class);
            // This request code is matched in onActivityResult to resume the chain when the
            // slideshow ends.
            startActivityForResult(slideshowActivityIntent, 45329);
        }

        return needHelp;
    }

    private boolean checkingPermissions() {
        boolean checkingPermissions = PPPermissionUtils.checkingPermissions(this);

        if (checkingPermissions) {
            PPLog.Log("SVC: checkingPermissions");
        }
        return checkingPermissions;
    }

    private boolean pickingFeed() {
        // Without a document picker, the settings icon is revealed only after a delay of 10.0,
        // giving an escape route if the splash stalls.
        if (!appDelegate().hasDocumentPicker) {
            PPDispatchUtils.performNewSelectorAfterDelay(this, "showSettingsIcon", null, 10.0);
        }

        // Short-circuit: pickEndpoint is called only when no endpoint is active, and its result
        // decides whether to wait.
        boolean pickingFeed = appDelegate().activeEndpoint() == null && appDelegate().pickEndpoint();
        if (pickingFeed) {
            PPLog.Log("SVC: pickingFeed");
        }
        return pickingFeed;
    }

    private boolean checkingOPDS() {
        // Refresh starts only when none has completed and none is loading, so repeated passes
        // don't issue duplicate requests; the chain waits until PPDocumentSetChanged reaches
        // opdsUpdated.
        if (!appDelegate().hasUpdatedOPDS() && !appDelegate().isLoading()) {
            appDelegate().refreshDocuments();
        }

        boolean checkingOPDS = !appDelegate().hasUpdatedOPDS();
        if (checkingOPDS) {
            PPLog.Log("SVC: checkingOPDS");
        }
        return checkingOPDS;
    }

    private boolean handlingDelayedDeepLink() {
        boolean handled = false;

        if (delayedDeepLink != null) {
            handled = appDelegate().routeInternalAppUri(delayedDeepLink);
        }

        if (handled) {
            PPLog.Log("SVC: handlingDelayedDeepLink: %s", delayedDeepLink);
        }
        // Cleared whether or not routing succeeded, so a link that fails to route is dropped
        // rather than retried.
        delayedDeepLink = null;
        return handled;
    }

    private boolean handlingContentDeepLink() {
        // A true result from loadDeepLink starts the wait, with a weak reference to this
        // controller passed to the loader.
        if (contentDeepLink != null && PPDeepLinkUtils.loadDeepLink(contentDeepLink, new WeakReference<>(this))) {
            deepLinkProgress.setVisibility(View.VISIBLE);
            waitingForContentDeepLink = true;
            showLabel(null, null);
        }

        if (waitingForContentDeepLink) {
            PPLog.Log("SVC: handlingContentDeepLink: %s", contentDeepLink);
        }

        contentDeepLink = null;
        // Also returns true when an earlier pass started a wait that hasn't finished, keeping
        // finishSplash from opening other content.
        return waitingForContentDeepLink;
    }

    private boolean appIsResetting() {
        boolean appIsResetting = false;

        // Assignment inside the condition both stores and tests the delegate's flag.
        if ((appIsResetting = appDelegate().isResetting())) {
            PPLog.Log("SVC: appIsResetting");
            showLabel("pugpig_label_loading_clearing", "Clearing content, please do not close the app\u2026");
        }

        return appIsResetting;
    }

    private boolean requiresNetwork() {
        boolean requiresNetwork = false;

        if (latestDocument == null) {
            setLatestDocument();
        }

        // Blocks only when offline with no known document; offline with a cached document the
        // chain continues.
        if (!NetworkReachability.isNetworkReachable() && latestDocument == null) {
            PPLog.Log("SVC: requiresNetwork");
            showLabel("pugpig_label_loading_offline", "This app requires a network connection for the first run. Please connect your device to the internet.");
            startObservingNetwork();
            requiresNetwork = true;
        }

        return requiresNetwork;
    }

    private void startSplash() {
        // Passing -1 hides the bar without resetting its value.
        showProgress(false, -1);
        showLabel("pugpig_label_loading_checking_feed", "Checking for new content\u2026");
        showRefreshButton(false);
    }

    private void finishSplash() {
        // Priority: routed delayed link, then content deep link, then picker mode, then opening
        // the latest document.
        if (handlingDelayedDeepLink()) {
            dismissViewController();
        }
        else if (handlingContentDeepLink()) {
            PPLog.Log("SVC: Waiting for content deep link");
        }
        else if (appDelegate().hasDocumentPicker) {
            PPLog.Log("SVC: FM mode");
            appDelegate().returnToDocumentPicker();
            dismissViewController();
        }
        else {
            PPLog.Log("SVC: CP mode");
            openLatestDocument();
        }
    }

    @Override
    public boolean hasHandledBackPress() {
        // Pending delayed requests are cancelled before closing so none fire on a closing app.
        Dispatch.cancelPreviousPerformRequest(this);
        appDelegate().closeApp();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // App Intro has finished, now refresh splash screen to continue
        if (requestCode == 45329) {
            updateSplashScreen();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results are forwarded first, then the chain reruns so checkingPermissions can be
        // evaluated again.
        PPPermissionUtils.permissionResult(requestCode, permissions, grantResults);
        updateSplashScreen();
    }
}
