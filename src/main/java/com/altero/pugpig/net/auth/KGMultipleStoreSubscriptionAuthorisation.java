/*
 * Registers the subscriptions each store offers and sends subscription questions and purchases to
 * the matching store object. The add methods run first: they fill three per-store lists of
 * KGMultipleStoreSubscription records and a per-SKU map of test-store authorisations. They also
 * set the inherited googleAuthorisation, amazonAuthorisation and testStoreAuthorisation to the
 * first one created. availableSubscriptions and subscribe follow findStoreToBuyFrom's choice.
 * isSubscribed and requestCredentialsForProductIdentifier instead check every store in a fixed
 * order: Amazon, then each Google Play SKU in the order added, then the test store.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.net.auth.google.GoogleAuthorisation;
import com.altero.pugpig.net.auth.google.GoogleSubscriptionAuthorisation;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.DeviceIdentity;
import com.altero.pugpig.util.PPLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The subscription twin of {@link KGMultipleStoreAuthorisation}: the subscriptions the feed
 * offers in each store, one {@link KGMultipleStoreSubscription} per SKU, sold by the store that
 * findStoreToBuyFrom chooses.
 *
 * Google Play gets one GoogleSubscriptionAuthorisation per SKU, Amazon one
 * AmazonSubscriptionAuthorisation for the parent SKU, the test store one TestStoreAuthorisation per
 * SKU. A subscription in any store covers every product.
 */
public class KGMultipleStoreSubscriptionAuthorisation extends KGMultipleStoreAuthorisation {

    /**
     * Each list keeps the order of the add calls, so availableSubscriptions returns entries in
     * that order and the first matching Google record wins. Only the chosen store's list is read
     * when listing or buying.
     */
    private final ArrayList<KGMultipleStoreSubscription> googleSubscriptions = new ArrayList<KGMultipleStoreSubscription>();
    private final ArrayList<KGMultipleStoreSubscription> amazonSubscriptions = new ArrayList<KGMultipleStoreSubscription>();
    private final ArrayList<KGMultipleStoreSubscription> testStoreSubscriptions = new ArrayList<KGMultipleStoreSubscription>();
    /**
     * Keyed by SKU so subscribe can look the test authorisation up directly; adding a SKU twice
     * replaces the map entry, while the list keeps both records.
     */
    private final HashMap<String, TestStoreAuthorisation> testStoreAuthorisations = new HashMap<String, TestStoreAuthorisation>();

    /**
     * The public key is set on every call, before the try. If the store object cannot be built,
     * the record is dropped, so every record in googleSubscriptions holds the authorisation
     * created for its SKU.
     */
    public void addGoogle(String endPoint, String productIdentifier, String description, boolean isAvailable) {
        KGMultipleStoreSubscription subscription = newSubscription(productIdentifier, description, isAvailable);
        GoogleAuthorisation.setPublicKey(PPConfig.sharedConfig().googlePlayPublicKey());
        // As for single issues, a store that cannot be set up is only logged.
        try {
            GoogleAuthorisation.setTestMode(PPConfig.isDevelopmentMode());
            subscription.googleSubscriptionAuthorisation = new GoogleSubscriptionAuthorisation(endPoint, productIdentifier, DeviceIdentity.deviceIdentity());
        } catch (Exception e) {
            PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: addGoogle: %s", e.getLocalizedMessage());
            return;
        }
        // Only the first SKU that sets up successfully becomes the inherited googleAuthorisation;
        // later SKUs never replace it.
        if (googleAuthorisation == null) {
            googleAuthorisation = subscription.googleSubscriptionAuthorisation;
        }
        googleSubscriptions.add(subscription);
    }

    public void addAmazon(String endPoint, String parentSubscriptionSku, String productIdentifier, String description, boolean isAvailable) {
        // Amazon sells every SKU under one parent subscription, so the authorisation is built only
        // on the first call and later endPoint and parentSubscriptionSku values are ignored. If
        // building it fails, this SKU is not listed and the next call tries again.
        if (amazonAuthorisation == null) {
            try {
                amazonAuthorisation = new AmazonSubscriptionAuthorisation(endPoint, parentSubscriptionSku, DeviceIdentity.deviceIdentity());
            } catch (Exception e) {
                PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: addAmazon: %s", e.getLocalizedMessage());
                return;
            }
        }
        amazonSubscriptions.add(newSubscription(productIdentifier, description, isAvailable));
    }

    public void addTestStore(String productIdentifier, String description, boolean isAvailable) {
        // Unlike Amazon, each test SKU gets its own authorisation; the first one added becomes the
        // inherited testStoreAuthorisation.
        TestStoreAuthorisation authorisation = new TestStoreAuthorisation(productIdentifier);
        testStoreAuthorisations.put(productIdentifier, authorisation);
        if (testStoreAuthorisation == null) {
            testStoreAuthorisation = authorisation;
        }
        testStoreSubscriptions.add(newSubscription(productIdentifier, description, isAvailable));
    }

    private KGMultipleStoreSubscription newSubscription(String sku, String description, boolean isAvailable) {
        KGMultipleStoreSubscription subscription = new KGMultipleStoreSubscription();
        subscription.sku = sku;
        subscription.description = description;
        subscription.available = isAvailable;
        return subscription;
    }

    /**
     * The subscriptions that can be bought now: those marked available in the store chosen to buy
     * from (for Google Play, only while Google Play is reachable).
     */
    public ArrayList<KGMultipleStoreSubscription> availableSubscriptions() {
        ArrayList<KGMultipleStoreSubscription> available = new ArrayList<KGMultipleStoreSubscription>();
        // Example: with Google Play chosen and two SKUs marked available, an unreachable Google
        // Play gives an empty list. A store outside these three cases also gives an empty list.
        switch (findStoreToBuyFrom()) {
        case AMAZON_STORE:
            for (KGMultipleStoreSubscription subscription : amazonSubscriptions) {
                if (subscription.available) available.add(subscription);
            }
            break;
        case GOOGLE_STORE:
            for (KGMultipleStoreSubscription subscription : googleSubscriptions) {
                if (subscription.available && subscription.googleStoreIsAvailable()) available.add(subscription);
            }
            break;
        case TEST_STORE:
            for (KGMultipleStoreSubscription subscription : testStoreSubscriptions) {
                if (subscription.available) available.add(subscription);
            }
            break;
        default:
            break;
        }
        return available;
    }

    /**
     * Whether any store holds one of the subscriptions.
     */
    public boolean isSubscribed() {
        // An exception from the Amazon check counts as not subscribed and the Google SKUs are
        // still checked. An exception inside the Google loop skips the remaining Google SKUs and
        // moves on to the test store.
        try {
            if (amazonAuthorisation != null && ((AmazonSubscriptionAuthorisation) amazonAuthorisation).isSubscribed()) {
                return true;
            }
        } catch (Exception e) {}

        try {
            for (KGMultipleStoreSubscription subscription : googleSubscriptions) {
                if (subscription.googleSubscriptionAuthorisation != null && subscription.googleSubscriptionAuthorisation.isSubscribed()) {
                    return true;
                }
            }
        } catch (Exception e) {}

        for (TestStoreAuthorisation authorisation : testStoreAuthorisations.values()) {
            if (authorisation.isSubscribed()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts buying the subscription from the store chosen to buy from. The store posts
     * "KGAuthChangeNotification" when it is done.
     */
    public void subscribe(String productIdentifier) {
        // Only the store chosen now is asked, even if another store is the one already holding a
        // subscription.
        switch (findStoreToBuyFrom()) {
        case AMAZON_STORE:
            ((AmazonSubscriptionAuthorisation) amazonAuthorisation).subscribe(productIdentifier);
            break;
        case GOOGLE_STORE:
            for (KGMultipleStoreSubscription subscription : googleSubscriptions) {
                // Matches by exact SKU; the first Google record with that SKU is the one bought.
                if (subscription.sku.equals(productIdentifier) && subscription.googleSubscriptionAuthorisation != null) {
                    subscription.googleSubscriptionAuthorisation.subscribe();
                    return;
                }
            }
            PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: subscribe: no Google subscription %s", productIdentifier);
            break;
        case TEST_STORE:
            // An SKU never added to the test store does nothing here, not even a log line.
            TestStoreAuthorisation authorisation = testStoreAuthorisations.get(productIdentifier);
            if (authorisation != null) {
                authorisation.subscribe();
            }
            break;
        default:
            PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: subscribe: no store found for %s", productIdentifier);
            break;
        }
    }

    @Override
    public boolean hasPurchasedProductIdentifier(String productIdentifier) {
        // The product id is not looked at: any held subscription in any store counts as owning
        // every product.
        return isSubscribed();
    }

    /**
     * Credentials come from the store whose subscription is held; without one the handler gets
     * error -4 (subscription expired).
     */
    @Override
    public void requestCredentialsForProductIdentifier(String productIdentifier, AuthCompletionHandler authCompletionHandler) {
        // Same order as isSubscribed, so credentials come from the first store found holding a
        // subscription. Here the Google loop has no try, so an exception from it reaches the
        // caller.
        try {
            if (amazonAuthorisation != null && ((AmazonSubscriptionAuthorisation) amazonAuthorisation).isSubscribed()) {
                amazonAuthorisation.requestCredentialsForProductIdentifier(productIdentifier, authCompletionHandler);
                return;
            }
        } catch (Exception e) {}

        for (KGMultipleStoreSubscription subscription : googleSubscriptions) {
            if (subscription.googleSubscriptionAuthorisation != null && subscription.googleSubscriptionAuthorisation.isSubscribed()) {
                subscription.googleSubscriptionAuthorisation.requestCredentialsForProductIdentifier(productIdentifier, authCompletionHandler);
                return;
            }
        }

        for (TestStoreAuthorisation authorisation : testStoreAuthorisations.values()) {
            if (authorisation.isSubscribed()) {
                authorisation.requestCredentialsForProductIdentifier(productIdentifier, authCompletionHandler);
                return;
            }
        }

        // Reached only when no store reports a subscription. The handler runs at once on the
        // calling thread with no custom message, so the AuthError text reads "Authorisation error
        // -4".
        authCompletionHandler.run(productIdentifier, null, null, null, new AuthError(-4));
    }
}
