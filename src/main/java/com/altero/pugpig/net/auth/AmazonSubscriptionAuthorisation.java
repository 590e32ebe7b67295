/*
 * Obtains access credentials for products covered by one parent store subscription. It checks
 * login and purchase state through an AmazonManager, then asks a server for the credentials.
 * Requests are queued as product and handler pairs in one list and served one product at a time.
 * requestCredentialsForProductIdentifier enqueues a pair and starts processing when idle;
 * processPendingCredentialRequests takes the head product; validateAccess downloads
 * asynchronously, and its callback answers the matching handlers and moves on to the next head.
 * The processingRequests flag stops a second chain from starting while one is running.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.XMLDOMParser;

import java.net.URL;
import java.util.ArrayList;

public class AmazonSubscriptionAuthorisation implements Authorisation {
    private boolean processingRequests;
    /**
     * A flat list of alternating entries: each even index holds a product identifier String and
     * the next odd index holds its AuthCompletionHandler. The helpers below always remove both
     * entries together so that this alignment holds.
     */
    private ArrayList pendingCredentialsRequests = new ArrayList();
    
    AmazonManager manager = AmazonManager.registerInstance();
    private String endPoint;
    private String parentSubscriptionSku;
    
    public AmazonSubscriptionAuthorisation(String endPoint, String parentSubscriptionSku, String deviceIdentity) {
        // Builds a format template whose four %s slots are filled in validateAccess, in this
        // order, with the encoded user id, product identifier, parent SKU and token.
        this.endPoint = endPoint + "?user_id=%s&product_sku=%s&subs_sku=%s&token=%s";
        if (deviceIdentity != null && deviceIdentity.length() != 0) {
            // The device identity is added only when it is non-empty. It sits after the four
            // slots, so it is not one of the format arguments.
            this.endPoint += "&uuid=" + DeprecatedUtils.urlEncode(deviceIdentity);
        }
        this.parentSubscriptionSku = parentSubscriptionSku;
    }
    
    
    public String price(String childSubscriptionSku) {
        return manager.price(childSubscriptionSku);
    }
    
    public boolean isSubscribed() {
        // Subscription state is judged by the parent SKU alone; the child SKUs passed to price and
        // subscribe are never checked here.
        return manager.hasPurchased(parentSubscriptionSku);
    }
    
    public void subscribe(String childSubscriptionSku) {
        manager.subscribe(childSubscriptionSku, parentSubscriptionSku);
    }

    @Override
    public boolean hasPurchasedProductIdentifier(String productIdentifier) {
        // The product identifier is ignored: any product counts as purchased while the parent
        // subscription is held.
        return isSubscribed();
    }
    
    @Override
    public void requestCredentialsForProductIdentifier (String productIdentifier, final AuthCompletionHandler completion) {
        // Both failures answer at once without queueing: -1 when no user is logged in, -4 when the
        // parent subscription is not held.
        if (!manager.isLoggedIn()) {
            completion.run(productIdentifier, null, null, null, new AuthError(-1));
        } else {
            if (!isSubscribed()) {
                completion.run(productIdentifier, null, null, null, new AuthError(-4));
            } else {
                pendingCredentialsRequests.add(productIdentifier);
                pendingCredentialsRequests.add(completion);
                // Only an idle instance starts a chain. Otherwise the running chain reaches this
                // pair after the pairs ahead of it are answered.
                if (!processingRequests) {
                    processPendingCredentialRequests();
                }
            }
        }
    }
    
    @Override
    public String key() {
        return null;
    }
    
    private void processPendingCredentialRequests() {
        if (pendingCredentialsRequests.size() > 0) {
            processingRequests = true;
            final String productIdentifier = (String) pendingCredentialsRequests.get(0);
            // Purchase state is checked again because it can change while requests wait. On
            // failure, code -4 makes sendFailedNotifications answer every queued pair, whatever
            // its product, with display suppressed.
            if (manager.hasPurchased(this.parentSubscriptionSku)) {
                validateAccess(productIdentifier);
            } else {
                sendFailedNotifications(-4, null, true);
                NotificationCenter.postNotification("KGAuthChangeNotification", this, AmazonManager.buildNotificationDictionary(ChangeType.error, productIdentifier, null));
            }
        } else {
            // The queue is empty, so the flag is cleared and the next request starts a new chain.
            processingRequests = false;
        }
    }
    
    private void validateAccess(final String productIdentifier) {
        String token = manager.tokenForSku(this.parentSubscriptionSku);
        
        URL url = URLUtils.URLWithString(String.format(endPoint, DeprecatedUtils.urlEncode(manager.activeUserId()), DeprecatedUtils.urlEncode(productIdentifier), DeprecatedUtils.urlEncode(this.parentSubscriptionSku), DeprecatedUtils.urlEncode(token)));
        URLRequest request = new URLRequest(url);
        AsynchronousDownloader downloader = new AsynchronousDownloader();
        downloader.initWithRequest(request, new AsynchronousDownloadCompletionHandler() {
            public void run(URLResponse response, byte[] responseData, Exception error) {
                boolean success = false;
                // Defaults: -2 when no data arrived or the download failed, and -1 once a body is
                // received. A status of PurchaseCancelled narrows this to -3 and
                // SubscriptionExpired to -4.
                int errorCode = -2;
                String errorMessage = null;
                if (responseData != null && error == null) {
                    errorCode = -1;
                    XMLDOMParser parser = (XMLDOMParser) new XMLDOMParser().initWithData(responseData);
                    // The status is read from a root error element first, then from one nested
                    // under credentials. The message is read only from the nested element.
                    String errorStatus = parser.stringFromQuery("/error/@status");
                    if (errorStatus == null) {
                        errorStatus = parser.stringFromQuery("/credentials/error/@status");
                    }
                    errorMessage = parser.stringFromQuery("/credentials/error/@message");
                    if (errorStatus != null && errorStatus.length() > 0) {
                        if (errorStatus.equalsIgnoreCase("PurchaseCancelled")) {
                            errorCode = -3;
                        } else if (errorStatus.equalsIgnoreCase("SubscriptionExpired")) {
                            errorCode = -4;
                        }
                    }
                    String userId = parser.stringFromQuery("/credentials/userid");
                    String password = parser.stringFromQuery("/credentials/password");
                    Dictionary header = parser.dictionaryFromQuery("/credentials/header", "@name");
                    // Success needs either a non-empty userid and password, or at least one header
                    // entry. Valid credentials succeed even when an error status was also present.
                    if ((userId != null && password != null && userId.length() > 0 && password.length() > 0) || (header != null && header.count() > 0)) {
                        sendSuccessfulNotifications(userId, password, header);
                        success = true;
                    }
                }
                if (!success) {
                    sendFailedNotifications(errorCode, errorMessage, false);
                    NotificationCenter.postNotification("KGAuthChangeNotification", AmazonSubscriptionAuthorisation.this, AmazonManager.buildNotificationDictionary(ChangeType.error, productIdentifier, null));
                }
                // Runs whatever the outcome. Each download callback starting the next one is what
                // drains the queue.
                processPendingCredentialRequests();
            }
        });
    }
    
    /**
     * Answers every queued pair whose product equals the head product. Removing twice at the same
     * index drops the pair, so the index advances only past pairs that do not match. Example:
     * [A,h1,B,h2,A,h3] gives credentials to h1 and h3 and leaves [B,h2].
     */
    private void sendSuccessfulNotifications(String userId, String password, Dictionary headers) {
        if (pendingCredentialsRequests.size() > 0) {
            String productIdentifier = (String) pendingCredentialsRequests.get(0);
            int index = 0;
            while (index < pendingCredentialsRequests.size()) {
                String prodIndent = (String) pendingCredentialsRequests.get(index);
                if (prodIndent.equals(productIdentifier)) {
                    AuthCompletionHandler completion = (AuthCompletionHandler) pendingCredentialsRequests.get(index + 1);
                    completion.run(prodIndent, userId, password, headers, null);
                    pendingCredentialsRequests.remove(index);
                    pendingCredentialsRequests.remove(index);
                } else {
                    index += 2;
                }
            }
        }
    }
    
    
    /**
     * With code -4 every pair is failed, whatever its product; otherwise only pairs matching the
     * head product. Index 0 is read without a size check, so at least one pair must be queued.
     */
    private void sendFailedNotifications(int errorCode, String message, boolean supressDisplay) {
        AuthError _error = new AuthError(errorCode, message, null, supressDisplay);
        String _productIdentifier = (String) pendingCredentialsRequests.get(0);
        int _index = 0;
        while (_index < pendingCredentialsRequests.size()) {
            String productIdentifier = (String) pendingCredentialsRequests.get(_index);
            if (errorCode == -4 || productIdentifier.equals(_productIdentifier)) {
                AuthCompletionHandler completion = (AuthCompletionHandler) pendingCredentialsRequests.get(_index + 1);
                completion.run(productIdentifier, null, null, null, _error);
                pendingCredentialsRequests.remove(_index);
                pendingCredentialsRequests.remove(_index);
            } else {
                _index += 2;
            }
        }
    }
    
    public Boolean storeIsAvailable() {
        // Returns a boxed Boolean; KGMultipleStoreAuthorisation treats TRUE, FALSE and null
        // differently.
        return manager.storeIsAvailableFlag;
    }
}
