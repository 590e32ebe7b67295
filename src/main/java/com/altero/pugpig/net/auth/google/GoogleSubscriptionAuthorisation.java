/*
 * Treats one Google subscription, identified by skuPrefix, as the only purchase that matters, so
 * every product counts as purchased exactly when that subscription is owned. Credential requests
 * are queued only for subscribers. subscribe() buys the subscription through the parent's purchase
 * path and then announces an auth change.
 */
package com.altero.pugpig.net.auth.google;

import com.altero.pugpig.net.auth.AuthCompletionHandler;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.AuthHelper;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;

public class GoogleSubscriptionAuthorisation extends GoogleAuthorisation {

    GoogleSubscriptionAuthorisation() {
        super();
    }

    public GoogleSubscriptionAuthorisation(String authEndPoint, String skuPrefix, String deviceIdentity) {
        super(authEndPoint, skuPrefix, deviceIdentity);
    }

    // hasPurchasedProductIdentifier does not apply for subscription based authorisation, so just return isSubscribed
    public boolean hasPurchasedProductIdentifier(String productIdentifier) {
        return isSubscribed();
    }

    public void requestCredentialsForProductIdentifier(String productIdentifier, AuthCompletionHandler completion) {
        final String productId = consistentProductId(productIdentifier);

        // A non-subscriber's completion runs at once with AuthError(-4), and nothing is queued.
        if (!isSubscribed()) {
            completion.run(productId, null, null, null, new AuthError(-4));
            return;
        }

        // The id and its handler are appended back to back in the shared pending list, so each id
        // is directly followed by its completion.
        pendingCredentialsRequests.add(productId);
        pendingCredentialsRequests.add(completion);

        // Draining starts only when processingRequests is false; otherwise the entry waits in the
        // queue for the run already under way.
        if (!processingRequests) {
            processPendingCredentialRequests();
        }
    }

    public String key() {
        return null;
    }

    /////////////////////////////////////////
    // Custom methods for subscription mode
    /////////////////////////////////////////

    public void subscribe() {
        // This calls the parent's version because this class's override would reject the purchase
        // with -4 while the user is not yet subscribed.
        super.requestCredentialsForProductIdentifier(skuPrefix, new AuthCompletionHandler() {
            public void run(String productIdentifier, String userID, String password, Dictionary callerData, AuthError error) {
                if (error!=null) {
                    AuthHelper.displayAuthError(error);
                }
                // The notification is posted after failures as well as successes.
                NotificationCenter.postNotification("KGAuthChangeNotification", GoogleSubscriptionAuthorisation.this);
            }
        });
    }

    public boolean isSubscribed() {
        return super.hasPurchasedProductIdentifier(skuPrefix);
    }

    public String price() {
        return super.price(skuPrefix);
    }

    boolean subscriptionMode() {
        return true;
    }

}
