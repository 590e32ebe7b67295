/*
 * Billing stand-in for the Google Play in-app billing helper (IabHelper), which talks to the Play
 * Store's billing service. There is no Play Store here: this stand-in store is reachable but lists
 * no products and reports no purchases, and every purchase flow ends with "item unavailable"
 * (unpaid). Only a test's own call to setTestPurchase can make it report a purchase.
 *
 * Answers are posted to the main looper, as the real service answers asynchronously.
 */
package com.altero.pugpig.net.auth.google;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.altero.pugpig.app.ViewController;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

    private static final String TAG = "IabHelper";

    static boolean showLogs = false;

    /** Purchases a test has set; the stand-in store reports these and nothing else. */
    private static final ArrayList<Purchase> testPurchases = new ArrayList<Purchase>();

    boolean mSetupDone = false;
    boolean mAsyncInProgress = false;
    /** Non-null while "connected" to the billing service. */
    Object mServiceConn;
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Both arguments are ignored in this stub, unlike Google's helper, which keeps the key to
     * check purchase signatures.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    /**
     * Test use only: makes the stand-in store report this purchase (SKU in lower case) from the
     * next inventory query on, and complete a purchase flow for its SKU.
     */
    static void setTestPurchase(String sku, String orderId, String originalJson, String signature) {
        testPurchases.add(new Purchase(sku, orderId, originalJson, signature));
    }

    /**
     * Test use only: forgets the purchases set by setTestPurchase.
     */
    static void clearTestPurchases() {
        testPurchases.clear();
    }

    private static Purchase testPurchase(String sku) {
        for (Purchase purchase : testPurchases) {
            if (purchase.getSku().equals(sku)) {
                return purchase;
            }
        }
        return null;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = this;
        mHandler.post(new Runnable() {
            public void run() {
                if (mServiceConn == null) return;
                mSetupDone = true;
                listener.onIabSetupFinished(new IabResult(0, BILLING_RESPONSE_RESULT_OK, "Setup successful (billing stand-in)."));
            }
        });
    }

    public void dispose() {
        mSetupDone = false;
        mServiceConn = null;
        mPurchaseListener = null;
    }

    /**
     * Reports the purchases a test has set (when queryPurchases) and no listings: the stand-in
     * store sells nothing.
     */
    public void queryInventoryAsync(final boolean queryPurchases, List<String> moreItemSkus, List<String> moreSubsSkus,
            final QueryInventoryFinishedListener listener) {
        if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up.");
        if (mAsyncInProgress) throw new IllegalStateException("Another async operation is in progress.");
        mAsyncInProgress = true;
        mHandler.post(new Runnable() {
            public void run() {
                mAsyncInProgress = false;
                Inventory inventory = new Inventory();
                if (queryPurchases) {
                    for (Purchase purchase : testPurchases) {
                        inventory.addPurchase(purchase);
                    }
                }
                listener.onQueryInventoryFinished(new IabResult(0, BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    /**
     * The stand-in store sells nothing: the flow ends with "item unavailable", unless a test has
     * set a purchase for the SKU.
     */
    public void launchPurchaseFlow(ViewController viewController, final String sku, String itemType, final int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData, ViewController.IntentCompletionHandler resultHandler) {
        if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up.");
        if (mAsyncInProgress) throw new IllegalStateException("Another async operation is in progress.");
        mAsyncInProgress = true;
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        mHandler.post(new Runnable() {
            public void run() {
                finishPurchaseFlow(requestCode, testPurchase(sku));
            }
        });
    }

    /**
     * Ends a purchase flow still waiting for its result, unpaid.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Unlike Google's helper, this ignores resultCode and data, so a matching request always
        // ends unpaid.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        finishPurchaseFlow(requestCode, null);
        return true;
    }

    private void finishPurchaseFlow(int requestCode, Purchase purchase) {
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        mAsyncInProgress = false;
        if (listener == null) return;
        if (purchase != null) {
            listener.onIabPurchaseFinished(new IabResult(requestCode, BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else {
            listener.onIabPurchaseFinished(new IabResult(requestCode, BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE,
                    "Item unavailable: billing stand-in, nothing is sold."), null);
        }
    }

    /**
     * Consuming forgets a test purchase.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up.");
        // This stub does not check for an async operation in progress, whereas Google's helper
        // refuses a consume while another one runs.
        mHandler.post(new Runnable() {
            public void run() {
                testPurchases.remove(purchase);
                listener.onConsumeFinished(purchase, new IabResult(0, BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
            }
        });
    }

    static void logDebug(String format, Object... args) {
        if (showLogs) Log.d(TAG, args.length == 0 ? String.valueOf(format) : String.format(format, args));
    }

    static void logNote(String format, Object... args) {
        Log.i(TAG, args.length == 0 ? String.valueOf(format) : String.format(format, args));
    }

    static void logError(String message) {
        Log.e(TAG, "In-app billing error: " + message);
    }
}
