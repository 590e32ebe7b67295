/*
 * Handles download events for newsstand issue assets: it decides whether a failed asset is
 * retried, tracks documents whose downloads failed authorisation, hides repeat error messages for
 * them, and adds headers to outgoing requests. Two maps hold the shared state. failedDownloadURLs
 * counts retries per asset URL path. authFailedDocuments maps a document UUID to 1 (authorisation
 * failed and flagged) or 2 (credential renewal already attempted). connectionDidFailWithError sets
 * state 1, shouldDisplayError reads it, and downloadCompleted moves it to 2 or clears it.
 */
package com.altero.pugpig.net.newsstand;

import android.os.Build;
import android.util.Base64;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.URLConnection;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.DomainError;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;

public class PPDownloadDelegate {
    private final Dictionary failedDownloadURLs = new Dictionary();
    private final Dictionary authFailedDocuments = new Dictionary();

    public PPDownloadDelegate() {
        // The string matches the downloadCompleted method below, so keep the two in step when
        // renaming it.
        NotificationCenter.addObserver(this, "downloadCompleted", Issue.DownloadCompletedNotification, null);
    }

    // Returns true if the failed asset is being retried, false if the failure is final
    public boolean connectionDidFailWithError(URLConnection connection, Exception error) {
        if (connection == null) {
            return false;
        }
        // The cast throws if a URLConnection of another subtype is passed in.
        final Document doc = documentForConnection((AssetURLConnection)connection);
        if (doc == null) {
            return false;
        }
        // check for auth errors and remember the document if so
        if (error != null && error instanceof DomainError) {
            DomainError dError = (DomainError) error;

            // Only HTTP 401 or 403 on a document that requires authorisation counts as an auth
            // failure. Only the first such failure is recorded and tracked. Execution then falls
            // through to the retry logic rather than returning.
            if (dError.domain().equals("HTTP") &&
               (dError.code() == 401 || dError.code() == 403) &&
                doc.requiresAuthorisation()) {
                // check if we've already failed auth for this document
                Object failCount = authFailedDocuments.objectForKey(doc.uuid());

                if (failCount == null) {
                    // State 1 is what shouldDisplayError uses to suppress the error and what
                    // downloadCompleted uses to start credential renewal.
                    authFailedDocuments.setInteger(1, doc.uuid());
                    PPLog.Log("Document %s did not authenticate", doc.uuid());
                    KGAnalyticsManager.sharedInstance().trackDownloadError(doc, "Document did not authenticate", null);
                }
            }
        }

        // Retry a failed asset up to MaxRetries times
        final URL assetURL = connection.originalRequest().URL();

        // Retry counts are keyed by path only, which excludes host and query string, so URLs with
        // the same path share one counter.
        final String badURLPath = assetURL.getPath();
        // With no network the failure is final and the retry count is left unchanged.
        if (!NetworkReachability.isNetworkReachable()) {
            PPLog.Log("No network, so asset failed: %s", badURLPath);
            return false;
        }

        if (PPDocumentUtils.downloadFailed(doc)) {
            PPLog.Log("Download already failed, so asset failed: %s", badURLPath);
            return false;
        }

        // The attempt count is read before the limit check and logged as-is.
        int failCount = failedDownloadURLs.integerForKey(badURLPath);
        PPLog.Log("Asset failing (attempt %d): %s (error: %s)", failCount, badURLPath, error != null ? error.getLocalizedMessage() : "(null)");

        int MaxRetries = 3;
        // A path whose stored count is 0, 1 or 2 is requeued and its count raised. At 3 the error
        // is reported to analytics and the failure is final.
        if (failCount >= MaxRetries) {
            KGAnalyticsManager.sharedInstance().trackDownloadError(doc, error != null ? error.getLocalizedMessage() : "(null)", assetURL);
            return false;
        }

        failedDownloadURLs.setInteger(failCount + 1, badURLPath);
        PPLog.Log("Asset retrying (attempt %d): %s", failCount + 1, badURLPath);

        // The requeue is posted to the main queue, so it runs after this method has already
        // returned true.
        Dispatch.mainQueue().post( new Runnable() {
            @Override
            public void run() {
                requeueAsset(assetURL, doc);
            }
        });

        return true;
    }

    private void requeueAsset(URL assetURL, Document doc) {
        // Guards against a document or URL that has become null by the time the posted task runs.
        if (doc != null && assetURL != null) {
            doc.downloadURL(assetURL);
        }
    }

    public boolean shouldDisplayError(Exception error, String title, String message) {
        if (error != null && error instanceof DomainError) {
            DomainError dError = (DomainError) error;

            // Only errors in this domain that carry userInfo are checked. Every other error is
            // displayed.
            if (dError.domain().equals("KGDocumentErrorDomain") && dError.userInfo() != null) {
                // return NO if this is an auth error
                String documentUUID = (String) dError.userInfo().objectForKey("KGDocumentUUID");

                if (documentUUID != null) {
                    // we've already flagged this as a failed auth, so don't show the error twice
                    Object failCount = authFailedDocuments.objectForKey(documentUUID);
                    // Only state 1 suppresses the error. After renewal has been attempted (state
                    // 2), errors are shown again.
                    if (failCount != null && ((Integer)failCount).intValue() == 1) {
                        return false;
                    }

                    // Don't show errors if the document is already being cancelled
                    Document docBeingCancelled = ((AppDelegate)Application.delegate()).documentBeingCancelled.get();
                    // Matches by UUID, so a cancel in progress for the same document suppresses
                    // its error.
                    if (docBeingCancelled != null && docBeingCancelled.uuid().equals(documentUUID)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    // Updates URL requests before submitting.
    public void willSendRequest(URLRequest request) {

        // Request uncompressed responses on older Android versions
        if (Build.VERSION.SDK_INT <= 19) {
            // API 19 and below ask the server for an uncoded response body.
            request.setHTTPHeaderField("Accept-Encoding", "identity");
        }

        AppDelegate delegate = (AppDelegate)Application.delegate();

        // put the global http auth username and password into the header
        if (delegate.activeGlobalAuthCredentials() != null && request.allHTTPHeaderFields().objectForKey("Authorization") == null && delegate.activeEndpoint() != null) {
            // only add credentials if it's the right host
            URL endpointURL = URLUtils.URLWithString(delegate.activeEndpoint());

            // Credentials are sent only to the host of the active endpoint, compared by exact
            // string equality. A request that already has an Authorization header is left alone.
            if (endpointURL != null && request.URL().getHost().equals(endpointURL.getHost())) {
                // NO_WRAP keeps the Base64 text on one line, since a line break would corrupt the
                // header value.
                String authHeader = Base64.encodeToString(StringUtils.stringDataUsingEncoding(delegate.activeGlobalAuthCredentials(), "UTF-8"), Base64.NO_WRAP);
                authHeader = PPStringUtils.machineFormat("Basic %s", authHeader);
                request.setHTTPHeaderField("Authorization", authHeader);
            }
        }

        // Unlike the auth header, the country override is added to every request whatever its
        // host.
        if (delegate.activeForcedNetworkCountryCode() != null) {
            request.setHTTPHeaderField("X-Pugpig-Force-Country", delegate.activeForcedNetworkCountryCode());
        }
    }

    /**
     * Returns null when the connection is not tied to an issue download. The issue's name serves
     * as the document UUID.
     */
    private Document documentForConnection(AssetURLConnection connection) {
        if (connection.newsstandAssetDownload == null || connection.newsstandAssetDownload.issue == null) {
            return null;
        }
        return DocumentManager.sharedManager().documentWithUuid(connection.newsstandAssetDownload.issue.name);
    }

    void downloadCompleted(Notification notification) {
        AppDelegate delegate = (AppDelegate)Application.delegate();

        // Old editions are cleared on every completed download, whether or not any auth failures
        // are pending.
        delegate.clearOldEditions();

        // If authFail code 1 we can retry, if we see this success then reset everything
        if (authFailedDocuments.count() > 0) {
            // The notification's object is assumed to be an Issue; any other type makes the cast
            // throw.
            final Issue issue = (Issue) notification.object();
            final Document doc = DocumentManager.sharedManager().documentWithUuid(issue.name());

            if (doc != null) {
                Object failCount = authFailedDocuments.objectForKey(doc.uuid());

                // Renewal runs at most once per failure cycle. For example, a 401 sets state 1,
                // the next completion unauthorises the document, sets 2 and posts a purchase. The
                // completion after that removes the entry, so a later failure starts again at 1.
                if (failCount != null && ((Integer)failCount).intValue() == 1) {
                    PPLog.Log("Attempting to renew credentials for %s", doc.uuid());

                    doc.unAuthorise();
                    authFailedDocuments.setInteger(2, doc.uuid());

                    Dispatch.mainQueue().post( new Runnable() {
                        @Override
                        public void run() {
                            PPDocumentUtils.purchaseDocument(doc);
                        }
                    });
                } else {
                    // Any state other than 1 is cleared here, ending the cycle for this document.
                    authFailedDocuments.removeObjectForKey(doc.uuid());
                }
            }
        }

    }
}
