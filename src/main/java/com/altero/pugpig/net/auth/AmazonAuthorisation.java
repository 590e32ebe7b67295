/*
 * Turns a product identifier into credentials by way of an Amazon Appstore purchase. Requests are
 * queued in pendingCredentialsRequests and handled one at a time: the head is bought through the
 * shared AmazonManager unless a live receipt is already held, then its receipt id is sent with the
 * Amazon user id and SKU to the configured endpoint, whose XML reply yields a user id and password
 * or HTTP headers. Each outcome is handed to every queued completion for that product, purchases
 * and most failures are also posted as KGAuthChangeNotification, and then the next request is
 * taken.
 */
package com.altero.pugpig.net.auth;

import com.amazon.device.iap.model.PurchaseResponse;
import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.XMLDOMParser;

import java.net.URL;
import java.util.ArrayList;

/**
 * Single-issue purchases from the Amazon Appstore, the twin of
 * {@link AmazonSubscriptionAuthorisation}: products whose SKU starts with the prefix are bought
 * through {@link AmazonManager}, then the receipt is exchanged for credentials at the endpoint.
 */
public class AmazonAuthorisation implements Authorisation {
    /**
     * True while a chain of processPendingCredentialRequests calls is running; each step ends by
     * calling it again from a callback or directly, and it is cleared only when the queue is found
     * empty.
     */
    private boolean processingRequests;
    /**
     * Entries come in pairs: a product identifier followed by its AuthCompletionHandler.
     */
    private ArrayList pendingCredentialsRequests = new ArrayList();

    /**
     * registerInstance hands back the single shared manager, so the first authorisation built
     * registers the store listener and later ones reuse it.
     */
    AmazonManager manager = AmazonManager.registerInstance();
    private String endPoint;
    private String skuPrefix;

    public AmazonAuthorisation(String endPoint, String skuPrefix, String deviceIdentity) {
        // The three %s slots are filled in order by validateAccess with user id, product SKU and
        // token.
        this.endPoint = endPoint + "?user_id=%s&product_sku=%s&token=%s";
        // An empty or null identity adds no uuid parameter; otherwise it is URL-encoded once here,
        // since validateAccess encodes only the three slots.
        if (deviceIdentity != null && deviceIdentity.length() != 0) {
            this.endPoint += "&uuid=" + DeprecatedUtils.urlEncode(deviceIdentity);
        }
        // A null prefix becomes empty, and every string starts with the empty string, so the
        // prefix checks then accept any non-null identifier.
        this.skuPrefix = skuPrefix == null ? "" : skuPrefix;
    }

    public String price(String productIdentifier) {
        return manager.price(productIdentifier);
    }

    /**
     * True once the store has reported the product (with its price).
     */
    public boolean canPurchaseProductIdentifier(String productIdentifier) {
        // The first call for an unknown SKU makes the manager ask the store for product data, so
        // this is false at least until onProductDataResponse has stored the product.
        return productIdentifier != null && productIdentifier.startsWith(skuPrefix) && manager.price(productIdentifier) != null;
    }

    @Override
    public boolean hasPurchasedProductIdentifier(String productIdentifier) {
        return productIdentifier != null && productIdentifier.startsWith(skuPrefix) && manager.hasPurchased(productIdentifier);
    }

    @Override
    public void requestCredentialsForProductIdentifier(String productIdentifier, AuthCompletionHandler completion) {
        // Rejected requests fail at once with code -1 and are never queued, so the completion runs
        // before this method returns.
        if (productIdentifier == null || !productIdentifier.startsWith(skuPrefix) || !manager.isLoggedIn()) {
            completion.run(productIdentifier, null, null, null, new AuthError(-1));
            return;
        }
        // The identifier and its completion go in as adjacent entries, keeping the pair layout the
        // send loops rely on; a second request for the same product is queued too and is answered
        // together with the first.
        pendingCredentialsRequests.add(productIdentifier);
        pendingCredentialsRequests.add(completion);
        // Only an idle queue is started here; a running chain reaches this entry once the earlier
        // ones are done.
        if (!processingRequests) {
            processPendingCredentialRequests();
        }
    }

    @Override
    public String key() {
        return "http://schema.pugpig.com/productid/amazon";
    }

    public Boolean storeIsAvailable() {
        return manager.storeIsAvailableFlag;
    }

    /**
     * Handles the head of the queue: an owned product is validated, any other is bought first.
     */
    private void processPendingCredentialRequests() {
        if (pendingCredentialsRequests.size() == 0) {
            processingRequests = false;
            return;
        }
        processingRequests = true;
        // The head stays in the queue while it is worked on; it leaves only when a send method
        // answers every pair for its identifier.
        final String productIdentifier = (String) pendingCredentialsRequests.get(0);
        // An owned product skips the store and goes straight to the endpoint; the callback in
        // validateAccess continues the chain.
        if (manager.hasPurchased(productIdentifier)) {
            validateAccess(productIdentifier);
            return;
        }

        RunnableWith<PurchaseResponse> purchaseCompletion = new RunnableWith<PurchaseResponse>() {
            public void run(PurchaseResponse response) {
                switch (response.getRequestStatus()) {
                case SUCCESSFUL:
                case ALREADY_PURCHASED:
                    // The store can report success while the manager still has no live receipt
                    // under this SKU, so ownership is checked again; without it the request fails
                    // with -1.
                    if (manager.hasPurchased(productIdentifier)) {
                        NotificationCenter.postNotification("KGAuthChangeNotification", AmazonAuthorisation.this,
                                AmazonManager.buildNotificationDictionary(ChangeType.purchase, productIdentifier, response));
                        validateAccess(productIdentifier);
                        return;
                    }
                    sendFailedNotifications(productIdentifier, -1, null, false);
                    break;
                case INVALID_SKU:
                    sendFailedNotifications(productIdentifier, -5, null, false);
                    break;
                case NOT_SUPPORTED:
                    sendFailedNotifications(productIdentifier, -8, null, false);
                    break;
                default:
                    // FAILED also stands for a purchase the user cancelled
                    sendFailedNotifications(productIdentifier, -3, null, true);
                    break;
                }
                // Reached by every purchase outcome except a validated one, which returned above,
                // so each store failure is posted as an error with the store's response attached.
                NotificationCenter.postNotification("KGAuthChangeNotification", AmazonAuthorisation.this,
                        AmazonManager.buildNotificationDictionary(ChangeType.error, productIdentifier, response));
                processPendingCredentialRequests();
            }
        };
        try {
            manager.purchase(productIdentifier, purchaseCompletion);
        } catch (Exception e) {
            // The purchasing service is not there to ask
            sendFailedNotifications(productIdentifier, -8, null, false);
            processPendingCredentialRequests();
        }
    }

    private void validateAccess(final String productIdentifier) {
        String token = manager.tokenForSku(productIdentifier);
        URL url = URLUtils.URLWithString(String.format(endPoint, DeprecatedUtils.urlEncode(manager.activeUserId()), DeprecatedUtils.urlEncode(productIdentifier), DeprecatedUtils.urlEncode(token)));
        URLRequest request = new URLRequest(url);
        new AsynchronousDownloader().initWithRequest(request, new AsynchronousDownloadCompletionHandler() {
            public void run(URLResponse response, byte[] responseData, Exception error) {
                boolean success = false;
                // Codes, as set below: -2 when no data came back or the download failed, -1 when a
                // reply came but gave no credentials, -3 for a PurchaseCancelled status and -4 for
                // SubscriptionExpired; the status is read from /error first, then from
                // /credentials/error.
                int errorCode = -2;
                String errorMessage = null;
                if (responseData != null && error == null) {
                    errorCode = -1;
                    XMLDOMParser parser = (XMLDOMParser) new XMLDOMParser().initWithData(responseData);
                    String errorStatus = parser.stringFromQuery("/error/@status");
                    if (errorStatus == null) {
                        errorStatus = parser.stringFromQuery("/credentials/error/@status");
                    }
                    errorMessage = parser.stringFromQuery("/credentials/error/@message");
                    if ("PurchaseCancelled".equalsIgnoreCase(errorStatus)) {
                        errorCode = -3;
                    } else if ("SubscriptionExpired".equalsIgnoreCase(errorStatus)) {
                        errorCode = -4;
                    }
                    String userId = parser.stringFromQuery("/credentials/userid");
                    String password = parser.stringFromQuery("/credentials/password");
                    Dictionary headers = parser.dictionaryFromQuery("/credentials/header", "@name");
                    // Credentials count if both user id and password are non-empty or at least one
                    // header came back; a user id with an empty password and no headers fails with
                    // the code found above.
                    if ((userId != null && password != null && userId.length() > 0 && password.length() > 0) || (headers != null && headers.count() > 0)) {
                        sendSuccessfulNotifications(productIdentifier, userId, password, headers);
                        success = true;
                    }
                }
                if (!success) {
                    sendFailedNotifications(productIdentifier, errorCode, errorMessage, false);
                    NotificationCenter.postNotification("KGAuthChangeNotification", AmazonAuthorisation.this,
                            AmazonManager.buildNotificationDictionary(ChangeType.error, productIdentifier, null));
                }
                // Called on success and failure alike, so the next queued product is handled
                // either way.
                processPendingCredentialRequests();
            }
        });
    }

    private void sendSuccessfulNotifications(String productIdentifier, String userId, String password, Dictionary headers) {
        // Answers every queued pair for the product, not just the head: with [A, h1, B, h2, A,
        // h3], a success for A runs h1 and h3 and leaves [B, h2].
        for (int i = 0; i < pendingCredentialsRequests.size(); ) {
            if (pendingCredentialsRequests.get(i).equals(productIdentifier)) {
                AuthCompletionHandler completion = (AuthCompletionHandler) pendingCredentialsRequests.get(i + 1);
                // Both removals use index i because the first shifts the completion down into i; i
                // is not advanced, so the entry that moves into i is checked next.
                pendingCredentialsRequests.remove(i);
                pendingCredentialsRequests.remove(i);
                completion.run(productIdentifier, userId, password, headers, null);
            } else {
                i += 2;
            }
        }
    }

    private void sendFailedNotifications(String productIdentifier, int errorCode, String message, boolean suppressDisplay) {
        AuthError error = new AuthError(errorCode, message, null, suppressDisplay);
        // Same pair walk as the success path, with one AuthError built up front and given to every
        // matching completion.
        for (int i = 0; i < pendingCredentialsRequests.size(); ) {
            if (pendingCredentialsRequests.get(i).equals(productIdentifier)) {
                AuthCompletionHandler completion = (AuthCompletionHandler) pendingCredentialsRequests.get(i + 1);
                pendingCredentialsRequests.remove(i);
                pendingCredentialsRequests.remove(i);
                completion.run(productIdentifier, null, null, null, error);
            } else {
                i += 2;
            }
        }
    }
}
