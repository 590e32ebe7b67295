/*
 * Billing stand-in for the Google Play in-app billing helper's Inventory (the products looked up in
 * the store and the purchases it reports). See IabHelper.
 */
package com.altero.pugpig.net.auth.google;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Store listings and purchases by SKU (SKUs in lower case, as GoogleAuthorisation uses them), and
 * the SKUs already looked up.
 */
public class Inventory {
    ArrayList<String> mSkuLookups = new ArrayList<String>();
    private final HashMap<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    private final HashMap<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    /**
     * Whether the SKU has been looked up (listed or not).
     */
    public boolean hasSku(String sku) {
        return mSkuMap.containsKey(sku) || mSkuLookups.contains(sku);
    }

    public String getPrice(String sku) {
        SkuDetails details = mSkuMap.get(sku);
        return details == null ? null : details.mPrice;
    }

    public double getPriceValue(String sku) {
        SkuDetails details = mSkuMap.get(sku);
        return details == null ? 0.0 : details.mPriceValue;
    }

    public String getPriceCurrency(String sku) {
        SkuDetails details = mSkuMap.get(sku);
        return details == null ? null : details.mPriceCurrency;
    }

    public void addPurchase(Purchase purchase) {
        if (purchase != null) {
            mPurchaseMap.put(purchase.getSku(), purchase);
        }
    }

    public void erasePurchase(String sku) {
        mPurchaseMap.remove(sku);
    }

    /**
     * Takes in the listings and purchases of another inventory.
     */
    public void addInventory(Inventory inventory) {
        mSkuMap.putAll(inventory.mSkuMap);
        mPurchaseMap.putAll(inventory.mPurchaseMap);
    }

    public void addLookups(List<String> skus) {
        for (String sku : skus) {
            if (!mSkuLookups.contains(sku)) {
                mSkuLookups.add(sku);
            }
        }
    }
}
