package com.altero.pugpig.net.auth;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.RunnableWith;

import java.util.HashMap;
import java.util.HashSet;

/**
 * The one listener of the Amazon Appstore's in-app purchasing service, shared by the Amazon
 * authorisations. It keeps the signed-in Amazon user, the receipts the store reports (by SKU) and
 * the product data (prices) it has looked up.
 *
 * storeIsAvailableFlag is null until the store has answered the user data request, TRUE when it
 * has a user, FALSE when it answered without one (not supported or failed).
 */
public class AmazonManager implements PurchasingListener {

    /**
     * Created by the first registerInstance call and kept from then on.
     */
    private static AmazonManager sharedInstance;

    Boolean storeIsAvailableFlag = null;

    private String activeUserId;
    private final HashMap<String, Receipt> receipts = new HashMap<String, Receipt>();
    private final HashMap<String, Product> products = new HashMap<String, Product>();
    /**
     * SKUs already asked for. Entries are never removed, so a lookup that failed is not retried.
     */
    private final HashSet<String> productLookups = new HashSet<String>();
    /** Pending purchases: request id to the SKU the receipt is filed under. */
    private final HashMap<RequestId, String> purchaseSkus = new HashMap<RequestId, String>();
    /**
     * Only single purchases put a completion here. Its absence is how onPurchaseResponse
     * recognises a subscription.
     */
    private final HashMap<RequestId, RunnableWith<PurchaseResponse>> purchaseCompletions = new HashMap<RequestId, RunnableWith<PurchaseResponse>>();

    /**
     * The shared manager, registered with the purchasing service on first use, which then asks for
     * the user and the purchases already made.
     */
    public static AmazonManager registerInstance() {
        if (sharedInstance == null) {
            sharedInstance = new AmazonManager();
            try {
                // The listener is registered before the two requests so that their responses have
                // somewhere to go.
                PurchasingService.registerListener(Application.context(), sharedInstance);
                PurchasingService.getUserData();
                PurchasingService.getPurchaseUpdates(true);
            } catch (Exception e) {
                PPLog.Log("AmazonManager: in-app purchasing not available: %s", e.getLocalizedMessage());
                // With the service unreachable, availability reads false at once instead of
                // staying null.
                sharedInstance.storeIsAvailableFlag = false;
            }
        }
        return sharedInstance;
    }

    public boolean isLoggedIn() {
        return activeUserId != null;
    }

    public String activeUserId() {
        return activeUserId;
    }

    /**
     * Whether a receipt that is not cancelled is held for the SKU.
     */
    public boolean hasPurchased(String sku) {
        // Cancelled receipts stay in the map but do not count as purchased.
        Receipt receipt = sku == null ? null : receipts.get(sku);
        return receipt != null && !receipt.isCanceled();
    }

    /**
     * The receipt id for the SKU, which the publisher's server checks with Amazon, or null.
     */
    public String tokenForSku(String sku) {
        Receipt receipt = sku == null ? null : receipts.get(sku);
        return receipt == null ? null : receipt.getReceiptId();
    }

    /**
     * The store's price string for the SKU, or null until (and unless) the store has reported it.
     * An unknown SKU is looked up once.
     */
    public String price(String sku) {
        if (sku == null) return null;
        Product product = products.get(sku);
        // Even when a lookup starts, this call still returns null. onProductDataResponse later
        // posts a restore notification, so callers can ask again.
        if (product == null && !productLookups.contains(sku)) {
            productLookups.add(sku);
            try {
                HashSet<String> skus = new HashSet<String>();
                skus.add(sku);
                PurchasingService.getProductData(skus);
            } catch (Exception e) {
                PPLog.Log("AmazonManager: getProductData: %s", e.getLocalizedMessage());
            }
        }
        return product == null ? null : product.getPrice();
    }

    /**
     * Buys a single item. The completion gets the store's response.
     */
    public void purchase(String sku, RunnableWith<PurchaseResponse> completion) {
        // Exceptions from the service are not caught here and reach the caller.
        RequestId requestId = PurchasingService.purchase(sku);
        purchaseSkus.put(requestId, sku);
        purchaseCompletions.put(requestId, completion);
    }

    /**
     * Buys the subscription term childSku; the receipt is filed under the parent SKU. Posts
     * "KGAuthChangeNotification" (subscribe or error) when the store answers.
     */
    public void subscribe(String childSku, String parentSku) {
        try {
            RequestId requestId = PurchasingService.purchase(childSku);
            // No completion is stored, so the response is reported only by notification.
            purchaseSkus.put(requestId, parentSku);
        } catch (Exception e) {
            PPLog.Log("AmazonManager: subscribe: %s", e.getLocalizedMessage());
            NotificationCenter.postNotification("KGAuthChangeNotification", this, buildNotificationDictionary(Authorisation.ChangeType.error, childSku, null));
        }
    }

    /*                       PurchasingListener                       */

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        // A successful answer without user data counts as no user, and the store as unavailable.
        if (response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL && response.getUserData() != null) {
            activeUserId = response.getUserData().getUserId();
            storeIsAvailableFlag = true;
        } else {
            PPLog.Log("AmazonManager: user data: %s", response.getRequestStatus());
            activeUserId = null;
            storeIsAvailableFlag = false;
        }
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        if (response.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL && response.getProductData() != null) {
            // New products are merged in, and earlier ones are kept.
            products.putAll(response.getProductData());
            NotificationCenter.postNotification("KGAuthChangeNotification", this, buildNotificationDictionary(Authorisation.ChangeType.restore, null, null));
        } else {
            PPLog.Log("AmazonManager: product data: %s", response.getRequestStatus());
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            if (response.getUserData() != null) {
                activeUserId = response.getUserData().getUserId();
            }
            for (Receipt receipt : response.getReceipts()) {
                // A later receipt for the same SKU replaces the earlier one, even if the later one
                // is cancelled.
                receipts.put(receipt.getSku(), receipt);
            }
            if (response.hasMore()) {
                // Each page posts its own restore notification, and this asks for the next one.
                PurchasingService.getPurchaseUpdates(false);
            }
            NotificationCenter.postNotification("KGAuthChangeNotification", this, buildNotificationDictionary(Authorisation.ChangeType.restore, null, null));
        } else {
            PPLog.Log("AmazonManager: purchase updates: %s", response.getRequestStatus());
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        // Both entries are removed so each request id is answered once. An unknown id leaves sku
        // and completion null.
        String sku = purchaseSkus.remove(response.getRequestId());
        RunnableWith<PurchaseResponse> completion = purchaseCompletions.remove(response.getRequestId());

        Receipt receipt = response.getReceipt();
        if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL && receipt != null) {
            if (response.getUserData() != null) {
                activeUserId = response.getUserData().getUserId();
            }
            // For a subscription the SKU is the parent, so hasPurchased(parent) sees the receipt.
            // Without a recorded SKU, the receipt's own SKU is used.
            receipts.put(sku != null ? sku : receipt.getSku(), receipt);
            // The purchase is reported fulfilled as soon as the receipt is held, before any
            // credentials are fetched for it.
            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
        } else {
            PPLog.Log("AmazonManager: purchase %s: %s", sku, response.getRequestStatus());
        }

        if (completion != null) {
            completion.run(response);
        } else {
            // A subscription: nobody waits for it but the listeners
            boolean subscribed = response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL;
            NotificationCenter.postNotification("KGAuthChangeNotification", this,
                    buildNotificationDictionary(subscribed ? Authorisation.ChangeType.subscribe : Authorisation.ChangeType.error,
                            receipt != null && receipt.getTermSku() != null ? receipt.getTermSku() : sku, response));
        }
    }

    /*                       Utilities                       */

    static Dictionary buildNotificationDictionary(Authorisation.ChangeType type, String identifier, Object extra) {
        // Identifier and extra are left out when null; provider and type are always set.
        Dictionary dict = new Dictionary();
        dict.setObject("Amazon", "provider");
        if (identifier != null) {
            dict.setObject(identifier, "identifier");
        }
        dict.setObject(type, "type");
        if (extra != null) {
            dict.setObject(extra, "extra");
        }
        return dict;
    }
}
