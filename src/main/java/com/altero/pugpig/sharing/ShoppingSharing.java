/*
 * Builds share intents for one shopping product. canShare stores the apps that take plain-text
 * ACTION_SEND, and getIntents, which must run after it, gives each app a subject, a body and, when
 * the product lists images, a stream URI for its first image. Subject and body come from format
 * strings whose %name% tokens are filled with product fields read through ShoppingUtils.
 */
package com.altero.pugpig.sharing;

import android.content.Intent;
import android.net.Uri;

import com.altero.pugpig.shopping.ShoppingUtils;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Share delegate handling a Shopping click
 */
public class ShoppingSharing extends DocumentSharingBase implements DocumentSharingDelegate {

	private final JSONObject product;
	private final String variant;
	private final URL documentBaseURL;

	/**
	 * Filled at most once per instance by getIntents and then attached to every intent; stays null
	 * when there is no usable first image or no shared file path.
	 */
	private Uri shareImageUri;
	private boolean hasPreparedImageToShare = false;

	private List<Intent> resolvedPackages;
	
	private String titleFormat = "%title%";
	private String textFormat = "%content%";
	
	public ShoppingSharing(JSONObject product, String variant, URL documentBaseURL) {
		super();
		this.product = product;
		this.variant = variant;
		this.documentBaseURL = documentBaseURL;
	}

	@Override
	public boolean canShare() {
		boolean shareable = false;

		if (product != null) {
			resolvedPackages = buildPackageList(Intent.ACTION_SEND, "text/plain");
		}
		
		if (resolvedPackages != null && resolvedPackages.size() > 0) {
			shareable = true;
		}
		
		return shareable;
	}
	
	@Override
	public List<Intent> getIntents() {
		ArrayList<Intent> intentList = new ArrayList<>();

		for (Intent intent : resolvedPackages) {
			String packageName = intent.getPackage();
			String className = intent.getComponent().getClassName();
			
			// The PluginShareFacebook activity of com.twidroid is left out of the returned list.
			if (packageName.equals("com.twidroid") && (className.equals("com.twidroid.activity.PluginShareFacebook"))) {
				continue;
			}
			
			intent.putExtra(Intent.EXTRA_SUBJECT, title());
			intent.putExtra(Intent.EXTRA_TEXT, text());

			// Strategy for getting the image to share:
			// 1. See if an image is defined
			// 2. If it is, copy to a location that android can share from
			// 3. Point to the file URL of the first image
			if (!hasPreparedImageToShare) {
				try {
					if (product.get("images") != null) {
						JSONArray images = (JSONArray)product.get("images");

						if (images.length() > 0) {
							String imageString = (String) images.get(0);
							if (imageString != null && !imageString.isEmpty()) {
								// The image name is resolved against documentBaseURL, and only the
								// path part of the result is passed on for copying.
								URL imageURL = URLUtils.URLByAppendingPathComponent(documentBaseURL, imageString);
								shareImageUri = getImageUri(imageURL.getPath());
							}
						}
					}
				}
				catch (JSONException | ClassCastException error) {
					PPLog.Log("Product share exception: %s -> %s", "images", error.getMessage());
				}
				// Set even when the lookup fails, so a missing or malformed images entry is not
				// retried for later intents or calls.
				hasPreparedImageToShare = true;
			}

			if (shareImageUri != null) {
				intent.putExtra(Intent.EXTRA_STREAM, shareImageUri);
			}

			intentList.add(intent);
		}
		
		return intentList;
	}
	
	public void setTitleFormat(String format) {
		titleFormat = format;
	}
	
	private String title() {
		String subject = titleFormat;
		String title  = ShoppingUtils.getProductItem(product, "title");
		subject = stringReplaceWithSizeLimit(subject, "title", title, 0);

		String extUrl = ShoppingUtils.getProductItem(product, "link");
		// The %url% token is replaced with a plain replace, not the size-limited helper used for
		// the title.
		subject = subject.replace("%url%", extUrl);

		return subject;
	}

	private Uri getImageUri(String filePath) {
		Uri imageURI = null;
		String sharing = FileSharingProvider.getSharedFilePath();
		if (sharing != null) {
			// Any earlier shared file is removed first so the copy takes its place, and the
			// provider's URI then points at this image; with no shared path the method returns
			// null and no stream is attached.
			FileManager.removeItemAtPath(sharing);
			FileManager.copyItemAtPath(filePath, sharing);
			imageURI = FileSharingProvider.getSharedFileUri();
		}
		return imageURI;
	}

	public void setTextFormat(String format) {
		textFormat = format;
	}
	
	private String text() {
		String text = textFormat;

		// Each token gets its own limit argument: 1024 for subtitle, 2048 for description and 0
		// for the rest. Missing fields come back from ShoppingUtils as empty strings.
		text = stringReplaceWithSizeLimit(text, "title", ShoppingUtils.getProductItem(product, "title"), 0);
		text = stringReplaceWithSizeLimit(text, "subtitle", ShoppingUtils.getProductItem(product, "subtitle"), 1024);
		text = stringReplaceWithSizeLimit(text, "description", ShoppingUtils.getProductItem(product, "description"), 2048);
		text = stringReplaceWithSizeLimit(text, "url", ShoppingUtils.getProductItem(product, "link"), 0);
		// Variant lookups return an empty string when variant is null or empty, so this token then
		// becomes empty.
		text = stringReplaceWithSizeLimit(text, "variant", ShoppingUtils.getProductVariantItem(product, variant, "description"), 0);

		String price = ShoppingUtils.getProductVariantItem(product, variant, "price");
		if (price == null || price.isEmpty()) {
			// Price is not mandatory for variants, fall back to the product's.
			price = ShoppingUtils.getProductItem(product, "price");
		}
		text = stringReplaceWithSizeLimit(text, "price", price, 0);
		String stock = ShoppingUtils.getProductVariantItem(product, variant, "stock");
		if (stock == null || stock.isEmpty()) {
			// Stock is not mandatory for variants, fall back to the product's.
			stock = ShoppingUtils.getProductItem(product, "stock");
		}
		text = stringReplaceWithSizeLimit(text, "stock", stock, 0);

		return text;
	}

}
