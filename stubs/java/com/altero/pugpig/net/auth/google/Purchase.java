/*
 * Billing stand-in for the Google Play in-app billing helper's Purchase (an order the store
 * reports as owned). The stand-in store reports none; only a test may make one (see
 * IabHelper.setTestPurchase).
 */
package com.altero.pugpig.net.auth.google;

/**
 * An owned product: its SKU, the store's order id, and the signed purchase data with its signature,
 * which the publisher's server checks.
 */
public class Purchase {
    private final String mSku;
    private final String mOrderId;
    private final String mOriginalJson;
    private final String mSignature;

    /**
     * Test use only: the stand-in store itself never creates a purchase.
     */
    Purchase(String sku, String orderId, String originalJson, String signature) {
        mSku = sku;
        mOrderId = orderId;
        mOriginalJson = originalJson;
        mSignature = signature;
    }

    public String getSku() {
        return mSku;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
