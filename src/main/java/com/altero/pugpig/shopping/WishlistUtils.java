/*
 * Provides two actions on the whole wishlist: emailing it and clearing it after a confirmation.
 * shareListByEmail logs the share to analytics, then builds a plain-text body with one dashed
 * block per item and localized labels. It takes the subject and recipients from the manager's
 * metadata when present and hands everything to the email composer. confirmClearAll shows a dialog
 * on the top activity whose positive button clears the manager's list.
 */
package com.altero.pugpig.shopping;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPSharingUtils;
import com.altero.pugpig.util.PPStringUtils;

import org.json.JSONObject;

public class WishlistUtils {


    public static void shareListByEmail() {

        // Analytics receives the items joined with ", ", each turned into text by its toString.
        KGAnalyticsManager.sharedInstance().trackWishlistShare(TextUtils.join(", ", WishlistManager.sharedManager().wishlist()));

        String wishlistString = PPStringUtils.getLocalizedString("pugpig_wishlist_share_title", "My wishlist");
        String productNameString = PPStringUtils.getLocalizedString("pugpig_wishlist_share_productname", "Product name");
        String productSKUString = PPStringUtils.getLocalizedString("pugpig_wishlist_share_sku", "SKU");
        String productPriceString = PPStringUtils.getLocalizedString("pugpig_wishlist_share_price", "Price");
        String productStringQuantity = PPStringUtils.getLocalizedString("pugpig_wishlist_share_quantity", "Quantity");

        StringBuilder sharedString = new StringBuilder(PPStringUtils.userFormat("%s\n\n", wishlistString));

        for (ProductVariant product : WishlistManager.sharedManager().wishlist()) {

            // A null title or price becomes empty so that its line is left out below; productID
            // has no such guard.
            final String productName = product.title != null ? product.title : "";
            final String productSKU = product.productID;
            final String price = product.price != null ? product.price : "";

            // For example, title "Shirt" with variant "Blue" gives "Product name: Shirt (Blue)\n";
            // with neither a title nor a variant, the name line is dropped.
            String name = productName;
            if (product.variantDescription != null && !product.variantDescription.isEmpty()) {
                name = PPStringUtils.userFormat("%s (%s)", name, product.variantDescription);
            }
            if (!name.isEmpty()) {
                name = PPStringUtils.userFormat("%s: %s\n", productNameString, name);
            }
            String sku = productSKU;
            if (!sku.isEmpty()) {
                sku = PPStringUtils.userFormat("%s: %s\n", productSKUString, sku);
            }
            String priceString = price;
            if (!price.isEmpty()) {
                priceString = PPStringUtils.userFormat("%s: %s\n", productPriceString, price);
            }
            // Each block is a dashed separator followed by the non-empty label lines, each ending
            // in its own newline, then the quantity label with a fixed ":1", such as "Quantity:1".
            sharedString.append(PPStringUtils.userFormat(
                    "-----------------------------\n%s%s%s%s:1\n",
                    name, sku, priceString, productStringQuantity)
            );

        }

        // Get the subject line for the email, default to a field from the app name
        String subject = PPStringUtils.getLocalizedString("pugpig_wishlist_share_subject", "Wishlist shared from ___PACKAGENAME___");
        // Empty by default, and "".split(",") yields one empty entry unless the metadata supplies
        // an address.
        String recipients = "";

        // Check the metadata for a recipient address and subject, which override the above defaults
        JSONObject metaData = WishlistManager.sharedManager().metaData();
        // An optional ProductEmail object overrides the subject and the address; if reading it
        // fails, any value read before the error is kept.
        if (metaData.has("ProductEmail")) {
            try {
                JSONObject productEmail = metaData.getJSONObject("ProductEmail");
                if (productEmail.has("subject")) {
                    subject = productEmail.getString("subject");
                }
                if (productEmail.has("address")) {
                    recipients = productEmail.getString("address");
                }
            } catch (Exception e) {
                PPLog.Log("WishlistUtils: Failed to read ProductEmail");
            }
        }

        // Several recipients may be given separated by commas; no trimming is done, so "a, b"
        // yields " b" with a leading space.
        PPSharingUtils.composeEmail(recipients.split(","), subject, sharedString.toString());
    }

    public static void confirmClearAll() {
        // Needs a foreground activity from Application.topActivity(); because it is not
        // cancelable, back or an outside tap leaves it open and only the buttons close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(Application.topActivity())
                .setTitle(PPStringUtils.getLocalizedString("pugpig_wishlist_clear_all_title", "Clear your wishlist?"))
                .setMessage(PPStringUtils.getLocalizedString("pugpig_wishlist_clear_all_warning", "This will remove all items from your wishlist."))
                .setCancelable(false)
                .setPositiveButton(PPStringUtils.getLocalizedString("pugpig_wishlist_clear_list", "Clear all"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        WishlistManager.sharedManager().clearAll();
                    }
                })
                .setNegativeButton(PPStringUtils.getLocalizedString("pugpig_button_cancel", ""), new DialogInterface.OnClickListener() {
                    // The empty listener relies on AlertDialog dismissing itself when a button is
                    // pressed.
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
