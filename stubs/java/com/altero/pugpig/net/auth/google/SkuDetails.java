/*
 * Billing stand-in for the Google Play in-app billing helper's SkuDetails (a product's listing in
 * the store). The stand-in store lists nothing, so none is ever made; see IabHelper.
 */
package com.altero.pugpig.net.auth.google;

/**
 * A product as the store lists it: its SKU, price string, price value and currency code.
 */
public class SkuDetails {
    final String mSku;
    final String mPrice;
    final double mPriceValue;
    final String mPriceCurrency;

    SkuDetails(String sku, String price, double priceValue, String priceCurrency) {
        mSku = sku;
        mPrice = price;
        mPriceValue = priceValue;
        mPriceCurrency = priceCurrency;
    }
}
