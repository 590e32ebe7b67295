/*
 * Background service that refreshes the OPDS feed and then drives a single edition's download to
 * the end. It is started with a URI whose editionID query picks the edition (the most recent one
 * when absent) and whose triggered_by_push flag marks push-started runs. Push runs first check the
 * delegate's mobile and wifi auto-download settings against the current network. Once the feed
 * callback picks a document that can be downloaded automatically, exitAfterDocumentDownload polls
 * it every 500 ms. It starts the download once, watches for stalled progress, and stops the
 * service on completion, clearing or failure; each outcome of a push run is reported to analytics.
 */
package com.altero.pugpig.products;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.Date;

public class DownloadService extends Service {

    /**
     * Seconds that download progress may stay unchanged before the run is abandoned.
     */
    private static final int NO_PROGRESS_TIMEOUT = 60;
    /**
     * Download requests allowed per chosen document; with 1, a document seen back in state 0 or 1
     * after the first request makes startedDownloadingDocument fail and the run end.
     */
    private static final int MAX_DOWNLOAD_ATTEMPTS = 1;

    /**
     * Latest start id; stopSelf with it only stops the service if no newer start has arrived
     * since.
     */
    private int startId;

    /**
     * Polling state for the document being downloaded; all of it is reset together when a new
     * document is chosen.
     */
    private Document document = null;
    private int downloadAttempts = 0;
    /**
     * Bumped for each chosen document so that polls scheduled for an earlier one stop themselves.
     */
    private int pollGeneration = 0;
    /**
     * Time progress was first seen unchanged; null while progress keeps moving.
     */
    private Date lastProgressUnchanged = null;
    /**
     * Starts at -1 so the first poll of a document normally counts as a change in progress.
     */
    private float lastProgress = -1;
    /**
     * Read from each start's URI; picks the analytics calls and the auto-download path over the
     * normal one.
     */
    private boolean triggeredByPush = false;

    public DownloadService() {
    }

    @Override
    public void onCreate() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.startId = startId;
        PPLog.Log("DownloadService[%d]: Service started", startId);

        Uri url = intent == null ? null : intent.getData();
        downloadDocument(url);

        // If the process is killed, the system restarts the service with the same intent, so the
        // same edition is tried again.
        return START_REDELIVER_INTENT;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void downloadDocument(Uri url) {
        // Captured for the async feed callback, because a later start can overwrite the field
        // before the feed responds.
        final int startId = this.startId;
        String editionID = url == null ? null : url.getQueryParameter("editionID");
        triggeredByPush = url != null && url.getBooleanQueryParameter("triggered_by_push", false);
        final AppDelegate appDelegate = (AppDelegate) Application.delegate();

        if (triggeredByPush) {
            PPLog.Log("DownloadService[%d]: Triggered by push: NetworkReachability:%s AllowMobile:%s AllowWifi:%s",
                    startId, NetworkReachability.networkReachabilityState(),
                    (appDelegate.allowMobileAutomaticDownloads() ? "Y":"N"),
                    (appDelegate.allowWifiAutomaticDownloads() ? "Y":"N"));

            // Allowed when both network types are permitted, whatever the current state, or when
            // the current network is the permitted one; e.g. wifi-only permission on a mobile
            // connection is refused and counted as deferred.
            boolean allowed = (appDelegate.allowMobileAutomaticDownloads() && appDelegate.allowWifiAutomaticDownloads()) ||
                    (appDelegate.allowMobileAutomaticDownloads() && NetworkReachability.networkReachabilityState() == NetworkReachability.State.Mobile) ||
                    (appDelegate.allowWifiAutomaticDownloads() && NetworkReachability.networkReachabilityState() == NetworkReachability.State.Wifi);
            if (!allowed) {
                PPLog.Log("DownloadService[%d]: Not allowed to use network, aborting", startId);
                KGAnalyticsManager.sharedInstance().trackBackgroundDownloadDeferred();
                stopSelf(startId);
                return;
            }
        }

        // Without a usable endpoint URL the run stops before any network work.
        final URL endpoint = URLUtils.URLWithString(appDelegate.activeEndpoint());
        if (endpoint == null) {
            PPLog.Log("DownloadService[%d]: No endpoint found, aborting", startId);
            if (triggeredByPush) {
                KGAnalyticsManager.sharedInstance().trackBackgroundPushFailed("NoEndpoint");
            }
            stopSelf(startId);
        } else {
            final String finalEditionID = editionID;
            PPLog.Log("DownloadService[%d]: Updating OPDS %s", startId, endpoint.toString());
            // All remaining work happens in this callback after the feed update, whether or not it
            // reported an error.
            DocumentManager.sharedManager().addDocumentsFromOPDSFeedURL(endpoint, true, new DocumentManager.OPDSResponseHandler() {
                @Override
                public void apply(int newAdditions, Exception error) {
                    PPLog.Log("DownloadService[%d]: OPDS updated", startId);

                    appDelegate.setOPDSUpdated(endpoint, error);

                    Document doc = null;

                    DocumentManager.sharedManager().resumeDownloads();

                    // An explicit edition ID wins; otherwise the most recent document is used, and
                    // an empty library leaves doc null.
                    if (finalEditionID != null) {
                        doc = DocumentManager.sharedManager().documentWithUuid(finalEditionID);
                    } else if (DocumentManager.sharedManager().documents().size() > 0) {
                        PPLog.Log("DownloadService[%d]: No edition ID specified, fetching latest document", startId);
                        doc = DocumentManager.sharedManager().mostRecentDocument();
                    }

                    // When this refuses, the branches below only log and report the reason before
                    // the run stops.
                    if (PPDocumentUtils.canDownloadAutomatically(doc)) {
                        PPLog.Log("DownloadService[%d]: Automatically downloading edition '%s'", startId, doc.uuid());

                        // Resetting attempts and progress tracking and bumping the generation
                        // start a clean poll loop for this document and silence any earlier loop.
                        document = doc;
                        downloadAttempts = 0;
                        lastProgress = -1;
                        lastProgressUnchanged = null;
                        pollGeneration++;
                        exitAfterDocumentDownload();

                    } else {

                        if (doc == null) {
                            PPLog.Log("DownloadService[%d]: Document '%s' %s",
                                    startId,
                                    (finalEditionID != null) ? (finalEditionID) : "(null)",
                                    "could not be found");
                            if (triggeredByPush) {
                                KGAnalyticsManager.sharedInstance().trackBackgroundPushFailed("NoDocument");
                            }

                        } else if (doc.state() == 5) {
                            // State 5 is the index of the downloaded text, so there is nothing new
                            // to fetch.
                            PPLog.Log("DownloadService[%d]: Document '%s' %s",
                                    startId, doc.uuid(), "is already downloaded");
                            if (triggeredByPush) {
                                KGAnalyticsManager.sharedInstance().trackBackgroundPushFailed("NoNewDocument");
                            }

                        } else if (doc.requiresAuthorisation()) {
                            PPLog.Log("DownloadService[%d]: Document '%s' %s (%s preview)",
                                    startId, doc.uuid(),
                                    "access denied",
                                    PPDocumentUtils.hasPreview(doc) ? "has" : "no");

                            if (triggeredByPush) {
                                KGAnalyticsManager.sharedInstance().trackBackgroundPushFailed("FailedToAuth");
                            }

                        } else {
                            PPLog.Log("DownloadService[%d]: Document '%s' %s", startId, doc.uuid(), "unknown error");

                            if (triggeredByPush) {
                                KGAnalyticsManager.sharedInstance().trackBackgroundPushFailed("Unknown");
                            }
                        }

                        // Every branch that does not start polling ends the run here.
                        stopSelf(startId);
                    }
                }
            });
        }
    }

    /**
     * Checks the document once and either stops the service with an outcome or schedules itself
     * again in 500 ms. The checks run in order, so a finished or clearing document stops before
     * any download is requested, and stall detection runs only once a download is under way.
     */
    private void exitAfterDocumentDownload() {

        if (document == null) {

            PPLog.Log("DownloadService[%d]: No document, aborting", startId);

            if (triggeredByPush) {
                KGAnalyticsManager.sharedInstance().trackBackgroundPushFailed("DownloadAborted");
            }

            stopSelf(startId);

        } else if (document.state() == 5) {

            // State 5 is the downloaded state and ends the run successfully.
            PPLog.Log("DownloadService[%d]: Downloaded %s, finished", startId, document.uuid());

            if (triggeredByPush) {
                KGAnalyticsManager.sharedInstance().trackAutoDownloadEnd(document);
            }

            stopSelf(startId);

        } else if (document.state() == 6) {

            // State 6 is the clearing state, which the run treats as a failure.
            PPLog.Log("DownloadService[%d]: Document %s is clearing, aborting", startId, document.uuid());

            if (triggeredByPush) {
                KGAnalyticsManager.sharedInstance().trackAutoDownloadFailed(document);
            }

            stopSelf(startId);

        } else if (!startedDownloadingDocument()) {

            PPLog.Log("DownloadService[%d]: Unable start downloading document %s, aborting", startId, document.uuid());

            if (triggeredByPush) {
                KGAnalyticsManager.sharedInstance().trackAutoDownloadFailed(document);
            }

            stopSelf(startId);

        } else if (!makingProgress()) {

            PPLog.Log("DownloadService[%d]: Failed to make any download progress before timeout (%s), aborting", startId, document.uuid());

            if (triggeredByPush) {
                KGAnalyticsManager.sharedInstance().trackAutoDownloadFailed(document);
            }

            stopSelf(startId);

        } else {

            PPLog.Log("DownloadService[%d]: Downloading %s, state: %d, progress: %f", startId, document.uuid(), document.state(), document.downloadProgress());

            // Poll again until the download finishes or fails
            final int generation = pollGeneration;
            // A Handler created this way uses the current thread's Looper, so each following poll
            // runs on the same thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A poll queued before a newer document was chosen sees a different generation
                    // and stops without rescheduling.
                    if (generation == pollGeneration) {
                        exitAfterDocumentDownload();
                    }
                }
            }, 500);

        }
    }

    /**
     * Returns true when the document is already past states 0 and 1, or when a download was just
     * requested. In state 0 or 1 a request is made only while attempts remain, and any exception
     * thrown counts as failure.
     */
    private boolean startedDownloadingDocument() {

        boolean downloaded = false;

        try {
            if (document.state() == 0 || document.state() == 1) {
                if (downloadAttempts < MAX_DOWNLOAD_ATTEMPTS) {

                    downloadAttempts++;
                    PPLog.Log("DownloadService[%d]: Downloading %s", startId, document.uuid());

                    downloaded = true;
                    if (triggeredByPush) {
                        // Push runs use the auto-download path and other runs the normal one; the
                        // attempt is counted before either call.
                        PPDocumentUtils.autoDownloadDocument(document);
                    } else {
                        PPDocumentUtils.downloadDocument(document);
                    }

                } else {
                    PPLog.Log("DownloadService[%d]: Reached max download attempts (%d) for %s ", startId, downloadAttempts, document.uuid());
                }
            } else {
                // Any state other than 0 or 1 counts as already downloading, so no request is
                // made.
                downloaded = true;
            }

        } catch (Exception e) {
            downloaded = false;
        }

        return downloaded;
    }

    /**
     * Returns false only after progress has stayed equal across polls for NO_PROGRESS_TIMEOUT
     * seconds; any change resets the timer.
     */
    private boolean makingProgress() {
        if (lastProgress != document.downloadProgress()) {
            lastProgressUnchanged = null;
            lastProgress = document.downloadProgress();
        } else {
            // The first unchanged poll only records the time; e.g. stuck at 0.4 from t=10 s, polls
            // pass until t=70 s, where the elapsed 60 s fails the check.
            if (lastProgressUnchanged == null) {
                lastProgressUnchanged = new Date();
            } else {
                // Integer division truncates to whole seconds, so 59.9 s counts as 59 and does not
                // yet reach the timeout.
                long timeSinceUpdatedSeconds = (new Date().getTime() - lastProgressUnchanged.getTime()) / 1000;
                if (timeSinceUpdatedSeconds >= NO_PROGRESS_TIMEOUT) {

                    PPLog.Log("DownloadService[%d]: Reached no progress download timeout (%d seconds) for %s ", startId, timeSinceUpdatedSeconds, document.uuid());

                    return false;
                }
            }
        }
        return true;
    }
}
