package com.altero.pugpig.shopping;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.sharing.ShareManager;
import com.altero.pugpig.sharing.ShoppingSharing;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Set of tools to help with e-commerce
 */
public class ShoppingUtils {

	/**
	 * Searches the product data structure to find the information requested.
	 * 
	 * @param product JSON product definition
	 * @param key     name of the property you want to find
	 * @return	the value of the property
	 */
	public static String getProductItem(JSONObject product, String key) {
		// Returns "" when the key is missing or the value is not a string. product must not be
		// null, because a NullPointerException is not caught here.
		String item = "";
		try {
			item = (String) product.get(key);
		}
		catch (JSONException | ClassCastException error) {
			PPLog.Log("Product share exception: %s -> %s", key, error.getMessage());
		}
		return item;
	}
	
	/**
	 * Searches the variation on a product JSON structure and returns the information requested.
	 * 
	 * @param product product JSON dictionary
	 * @param variantKey which variant we are interested in
	 * @param key the name of the property we want to find
	 * @return the value of the property
	 */
	public static String getProductVariantItem(JSONObject product, String variantKey, String key) {
		String item = "";
		try {
			// A null or empty variant key returns "" without touching the product, so callers can
			// fall back to product-level values.
			if (variantKey != null && !variantKey.isEmpty()) {
				JSONObject variants = (JSONObject) product.get("variants");
				if (variants != null) {
					JSONObject variant = (JSONObject) variants.get(variantKey);
					if (variant != null) {
						item = (String) variant.get(key);
					}
				}
			}
		}
		catch (JSONException | ClassCastException error) {
			PPLog.Log("Product share exception: %s -> %s", key, error.getMessage());
		}
		return item;
	}
	
	/**
	 * Returns an item in an array stored on the product JSON.
	 * 
	 * @param product JSON product dictionary
	 * @param key name of property to get
	 * @param index index of property in array to get
	 * @return the value of the item
	 */
	public static String getProductArrayItem(JSONObject product, String key, int index) {
		String item = "";
		try {
			JSONArray array = product.getJSONArray(key);
			// An out-of-range index or a non-array value throws inside the try, and the result is
			// "".
			item = (String) array.get(index);
		}
		catch (JSONException | ClassCastException error) {
			PPLog.Log("Product share exception: %s -> %s", key, error.getMessage());
		}
		return item;
	}
	
	/**
	 * Called when share button is pressed to create a share action. 
	 * 
	 * @param ID a unique ID of the product
	 * @param variantKey which variant we are interested in
	 * @param product JSON product definition
	 * @param documentBaseURL base URL of the product (used to get resources such as an image)
	 */
	public static void shareProduct(String ID, String variantKey, JSONObject product, URL documentBaseURL) {

		ShareManager sharing = new ShareManager("Share via");
		
		ShoppingSharing share = new ShoppingSharing(product, variantKey, documentBaseURL);
		share.setTitleFormat(PPStringUtils.getLocalizedString("pugpig_sharing_shopping_titleformat", ""));
		share.setTextFormat(PPStringUtils.getLocalizedString("pugpig_sharing_shopping_textformat", ""));
		sharing.addSharingService(share);
		
		sharing.share();

		// Recorded on every call, after share() returns.
		KGAnalyticsManager.sharedInstance().trackProductShared(ID);
	}
}
