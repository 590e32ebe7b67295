package com.altero.pugpig.shopping;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.PPJSONUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shopping wishlist management.
 */
public class WishlistManager {

	private static WishlistManager sharedInstance;

	/**
	 * In-memory mirror of index.json, one entry per (product, variant). wishlist() hands out this
	 * same list.
	 */
	private final ArrayList<ProductVariant> wishlistItems = new ArrayList<>();
	private final ArrayList<Runnable> onChangeDelegates = new ArrayList<>();

	private String saveRootFolder;
	private URL indexFile;
	private URL cacheFile;
	private URL metaDataFile;


	/**
	 * If we are constructing then we are interested in loading the saved
	 * wishlist from file and populating the wishlistItems cache.
	 */
	public WishlistManager(String folder) {
		saveRootFolder = folder;

		if (!FileManager.isDirectoryAtPath(saveRootFolder)) {
			FileManager.createDirectoryAtPath(saveRootFolder, true);
		}

		// Layout under the root: index.json holds the ordered {product, variant} pairs, cache.json
		// maps each productID to its product JSON, metadata.json keeps selected wishlist fields,
		// and each product's images sit in a folder named by its ID.
		indexFile = URLUtils.fileURLWithPath(StringUtils.stringByAppendingPathComponent(saveRootFolder,"index.json"));
		cacheFile = URLUtils.fileURLWithPath(StringUtils.stringByAppendingPathComponent(saveRootFolder,"cache.json"));
		metaDataFile = URLUtils.fileURLWithPath(StringUtils.stringByAppendingPathComponent(saveRootFolder,"metadata.json"));

		loadWishlist();
	}

	public static WishlistManager sharedManager() {
		if (sharedInstance == null) {
			sharedInstance = new WishlistManager(StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(),"KGWishlist"));
		}
		return sharedInstance;
	}

	/**
	 * Populates wishlistItems by loading the index and cache, and notifies any delegates.
	 */
	private void loadWishlist() {
		wishlistItems.clear();

		JSONArray wishlistIndex = loadProductsIndex();
		JSONObject wishlistCache = loadProductsCache();

		for (int i = 0; i < wishlistIndex.length(); i++) {
			try {
				JSONObject indexItem = wishlistIndex.getJSONObject(i);
				// optString("variant", null) keeps a missing variant as null, which matches only
				// other null variants.
				ProductVariant item = new ProductVariant(indexItem.optString("product"), indexItem.optString("variant", null));

				// If a variant does not exist in the cache then this is an error
				// build state and that item should be ignored
				if (item.productID == null || item.productID.isEmpty()) {
					continue;
				}
				// getJSONObject throws when the product is absent from the cache. The catch then
				// drops this entry, and loading carries on with the next.
				JSONObject productJSON = wishlistCache.getJSONObject(item.productID);
				if (productJSON != null) {
					populateProductVariant(item, productJSON);
					wishlistItems.add(item);
				}
			}
			catch (Exception error) {
				PPLog.Log("Wishlist items deserialise item (%s) error: %s", i, error.getMessage());
			}
		}

		notifyOnChangeDelegates();
	}

	/**
	 * Never null: a missing or unreadable index yields an empty array.
	 */
	@NonNull
	public JSONArray loadProductsIndex() {
		JSONArray result;
		try {
			String contents = StringUtils.stringWithContentsOfURL(indexFile);
			result = new JSONArray(contents);
		}
		catch (Exception error) {
			PPLog.Log("Wishlist failed to load products index");
			result = new JSONArray();
		}
		return result;
	}

	private void saveProductsIndex(JSONArray wishlistIndex) {
		DataUtils.writeToURL(StringUtils.stringDataUsingEncoding(wishlistIndex.toString(), "UTF-8"), indexFile);
	}

	@NonNull
	private JSONObject loadProductsCache() {
		JSONObject result;
		try {
			String contents = StringUtils.stringWithContentsOfURL(cacheFile);
			result = new JSONObject(contents);
		}
		catch (Exception error) {
			PPLog.Log("Wishlist failed to loadProductsCache");
			result = new JSONObject();
		}
		return result;
	}

	private void saveProductsCache(JSONObject wishlistCache) {
		DataUtils.writeToURL(StringUtils.stringDataUsingEncoding(wishlistCache.toString(), "UTF-8"), cacheFile);
	}

	public JSONObject metaData() {
		JSONObject result;
		try {
			String contents = StringUtils.stringWithContentsOfURL(metaDataFile);
			result = new JSONObject(contents);
		}
		catch (Exception error) {
			PPLog.Log("Wishlist failed to metaData");
			result = new JSONObject();
		}
		return result;
	}

	/**
	 * Keeps only RefreshURL, Comments and ProductEmail, and only when they are JSON objects,
	 * because putOpt skips nulls. The file is rewritten even when none is present.
	 */
	private void saveMetaData(JSONObject wishlist) {
		JSONObject metaData = new JSONObject();

		try {
			metaData.putOpt("RefreshURL", wishlist.optJSONObject("RefreshURL"));
			metaData.putOpt("Comments", wishlist.optJSONObject("Comments"));
			metaData.putOpt("ProductEmail", wishlist.optJSONObject("ProductEmail"));
		}
		catch (Exception error) {
			PPLog.Log("Wishlist failed to saveMetaData");
		}

		DataUtils.writeToURL(StringUtils.stringDataUsingEncoding(metaData.toString(),"UTF-8"), metaDataFile);
	}


	/**
	 * Add a product variant (productID, variant) to the wishlist. If the variant is already in
	 * the wishlist then it is ignored. If the product is new then it is added to the saved index and
	 * cache files.
	 *
	 * @param productID the ID of the product
	 * @param variant the variant string of the product
	 * @param product the JSON product structure
	 * @param documentBaseURL the document base URL for product images
	 */
	public void addToWishlist(String productID, String variant, JSONObject product, URL documentBaseURL) {
		// A null productID is ignored. A null variant is allowed and stored as null.
		if (productID == null) {
			return;
		}

		ProductVariant item = new ProductVariant();
		item.productID = productID;
		item.variant = variant;
		populateProductVariant(item, product);

		boolean productIsCached = false;

		// An exact (product, variant) duplicate returns here with no write and no notification.
		// Another variant of the same product means its JSON and images are already cached, so
		// only the index grows.
		for (ProductVariant anItem : wishlistItems) {
			if (anItem.equals(item)) {
				return;
			}
			if (item.productID.equals(anItem.productID)) {
				productIsCached = true;
			}
		}

		try {
			JSONObject productAdded = new JSONObject();
			productAdded.put("product", item.productID);
			productAdded.put("variant", item.variant);

			// The index is re-read from disk and appended, so index.json keeps the same order as
			// wishlistItems.
			JSONArray wishlistIndex = loadProductsIndex();
			wishlistIndex.put(productAdded);
			saveProductsIndex(wishlistIndex);

			if (!productIsCached) {
				JSONObject wishlistCache = loadProductsCache();
				updateProductCacheContents(wishlistCache, item.productID, product, documentBaseURL);
				saveProductsCache(wishlistCache);
			}

			// Added to memory only after the index write. If anything above throws, memory is
			// unchanged, but listeners and analytics still run.
			wishlistItems.add(item);
		}
		catch (Exception error) {
			PPLog.Log("Wishlist items deserialise error: %s", error.getMessage());
		}

		notifyOnChangeDelegates();

		KGAnalyticsManager.sharedInstance().trackWishlistAdd(item.toString());
	}

	/**
	 * Remove a product variant from the wishlist. If it is not found in the wishlist
	 * then it is ignored. If the productID has no remaining variants then it is
	 * removed from the saved cache files.
	 * @param productID the ID of the product to remove
	 * @param variant the variant string of the product to remove
	 */
	public void removeFromWishlist(String productID, String variant) {
		// Nothing is written or notified when the pair is not in memory.
		if (!inWishlist(productID, variant)) {
			return;
		}
		ProductVariant item = new ProductVariant(productID, variant);

		// First we update the memory wishlist
		wishlistItems.remove(item);

		// Now we update the json index
		try {
			// Read directly rather than through loadProductsIndex(). A missing or unreadable file
			// throws and the method returns with memory already updated and no notification.
			JSONArray wishlistIndex = new JSONArray(StringUtils.stringWithContentsOfURL(indexFile));
			for (int i = 0; i < wishlistIndex.length(); i++) {
				JSONObject indexItem = wishlistIndex.getJSONObject(i);
				ProductVariant indexProduct = new ProductVariant(indexItem.optString("product"),indexItem.optString("variant", null));
				if (indexProduct.equals(item)) {
					PPJSONUtils.removeArrayItem(wishlistIndex, i);
				}
			}
			DataUtils.writeToURL(StringUtils.stringDataUsingEncoding(wishlistIndex.toString(), "UTF-8"), indexFile);
		}
		catch (Exception error) {
			PPLog.Log("Wishlist items deserialise error: %s", error.getMessage());
			return;
		}

		// Now we see if the product is still listed in our memory cache
		boolean productDeprecated = true;
		// The product's cached JSON and image folder are dropped only when no other variant of it
		// remains.
		for (ProductVariant anItem : wishlistItems) {
			if (item.productID.equals(anItem.productID)) {
				productDeprecated = false;
				break;
			}
		}

		// If it is no longer in the memory cache, then we want to remove it from
		// the on disk storage.
		if (productDeprecated) {
			try {
				JSONObject wishlistCache = loadProductsCache();
				wishlistCache.remove(item.productID);
				saveProductsCache(wishlistCache);
			}
			catch (Exception error) {
				PPLog.Log("Wishlist items deserialise error: %s", error.getMessage());
				return;
			}

			String productBasePath = wishlistBasePath(item.productID);
			// Deletion is confined to the save root, so a productID containing ".." or separators
			// cannot remove anything outside it.
			if (isPathInsideFolder(saveRootFolder, productBasePath)) {
				FileManager.removeItemAtPath(productBasePath);
			}
		}

		notifyOnChangeDelegates();

		KGAnalyticsManager.sharedInstance().trackWishlistRemove(item.toString());
	}

	private boolean inWishlist(String productID, String variant) {
		return (wishlistItemIndex(new ProductVariant(productID, variant)) >= 0);
	}

	/**
	 * Refreshes cached JSON and in-memory fields only for products already in the wishlist.
	 * Products that wishlist lacks throw and are skipped. Metadata and cache are written once,
	 * after the loop.
	 */
	public void updateWishlist(JSONObject wishlist, URL documentBaseURL) {

		JSONObject wishlistCache = loadProductsCache();

		for (ProductVariant anItem : wishlistItems) {
			try {
				JSONObject product = wishlist.getJSONObject(anItem.productID);
				if (product != null) {
					updateProductCacheContents(wishlistCache, anItem.productID, product, documentBaseURL);
					populateProductVariant(anItem, product);
				}
			}
			catch (Exception error) {
				PPLog.Log("Wishlist failed to loadProductsCache");
			}
		}

		saveMetaData(wishlist);
		saveProductsCache(wishlistCache);

		notifyOnChangeDelegates();
	}

	/**
	 * Returns the live list, not a copy. Changes made through it bypass the files and listeners.
	 */
	public ArrayList<ProductVariant> wishlist() {
		return wishlistItems;
	}

	public JSONObject productJSON (String productID) {
		JSONObject result = null;
		try {
			JSONObject wishlistCache = loadProductsCache();
			// Returns null when the product is not cached or the cache cannot be read.
			result = wishlistCache.getJSONObject(productID);
		}
		catch(Exception error) {
			PPLog.Log("Wishlist could not load product JSON %s (%s)", productID, error.getMessage());
		}
		return result;
	}


	public URL documentBaseURL (String productID) {
		return URLUtils.fileURLWithPath(wishlistBasePath(productID));
	}


	/**
	 * Deletes the whole save root, including every product's image folder, then writes an empty
	 * index and cache.
	 */
	public void clearAll() {
		if (FileManager.isDirectoryAtPath(saveRootFolder)) {
			FileManager.removeItemAtPath(saveRootFolder);
		}
		wishlistItems.clear();

		saveProductsIndex(new JSONArray());
		saveProductsCache(new JSONObject());

		FileManager.createDirectoryAtPath(saveRootFolder, true);

		notifyOnChangeDelegates();

		KGAnalyticsManager.sharedInstance().trackWishlistClear(TextUtils.join(", ", WishlistManager.sharedManager().wishlist()));
	}

	/**
	 * Returns the listener so the caller can keep it for removeOnChangeListener().
	 */
	public Runnable addOnChangeListener(Runnable listener) {
		onChangeDelegates.add(listener);
		return listener;
	}

	public void removeOnChangeListener(Runnable listener) {
		onChangeDelegates.remove(listener);
	}

	// Private methods


	/**
	 * Run over on change delegates.
	 */
	private void notifyOnChangeDelegates() {
		// Runs synchronously on the caller's thread in registration order. A listener must not add
		// or remove listeners from inside run(), since that changes the list during iteration.
		for (Runnable onChangeDelegate : onChangeDelegates) {
			onChangeDelegate.run();
		}
	}

	/**
	 * Convenience method to populate the fields of a ProductVariant from a product JSON structure.
	 * @param item - ProductVariant with productID and variant set.
	 * @param product - JSON product structure
	 */
	private void populateProductVariant(ProductVariant item, JSONObject product) {
		// Missing or non-string fields come back as "".
		item.title = ShoppingUtils.getProductItem(product, "title");
		item.subtitle = ShoppingUtils.getProductItem(product,  "subtitle");
		item.description = ShoppingUtils.getProductItem(product, "description");
		item.link = ShoppingUtils.getProductItem(product, "link");
		item.variantDescription = ShoppingUtils.getProductVariantItem(product, item.variant, "description");
		item.price = ShoppingUtils.getProductVariantItem(product, item.variant, "price");
		if (item.price == null || item.price.isEmpty()) {
			// Price is not mandatory for variants, fall back to the product's.
			item.price = ShoppingUtils.getProductItem(product, "price");
		}
		item.stock = ShoppingUtils.getProductVariantItem(product, item.variant, "stock");
		if (item.stock == null || item.stock.isEmpty()) {
			// Stock is not mandatory for variants, fall back to the product's.
			item.stock = ShoppingUtils.getProductItem(product, "stock");
		}
		item.stock = ShoppingUtils.getProductVariantItem(product, item.variant, "stock");
		if (item.stock == null || item.stock.isEmpty()) {
			// Stock is not mandatory for variants, fall back to the product's.
			item.stock = ShoppingUtils.getProductItem(product, "stock");
		}
		item.stock = ShoppingUtils.getProductVariantItem(product, item.variant, "stock");
		if (item.stock == null || item.stock.isEmpty()) {
			// Stock is not mandatory for variants, fall back to the product's.
			item.stock = ShoppingUtils.getProductItem(product, "stock");
		}
		item.image = ShoppingUtils.getProductArrayItem(product,  "images", 0);
		if (item.image != null) {
			// The image path points into the product's folder under the save root, where
			// updateProductCacheContents() copies the images.
			String basePath = wishlistBasePath(item.productID);
			item.image = StringUtils.stringByAppendingPathComponent(basePath, item.image);
		}
	}

	private ProductVariant wishlistItem(int index) {
		if (index >= 0 && index < wishlistItems.size()) {
			return wishlistItems.get(index);
		}
		return null;
	}

	/**
	 * Linear scan using ProductVariant.equals(). Returns -1 when absent.
	 */
	private int wishlistItemIndex(ProductVariant item) {
		for (int i = 0; i < wishlistItems.size(); i++) {
			ProductVariant anItem = wishlistItem(i);
			if (anItem != null && anItem.equals(item)) {
				return i;
			}
		}
		return -1;
	}


	/**
	 * Add details about a product and any associated files to an in memory cache and persist these
	 * to file.
	 * @param wishlistCache - the JSON structure holding all of the saved products
	 * @param productID - the ID associated with this product
	 * @param product - details about the product, as a JSON product structure
	 * @param documentBaseURL - the base URL of the JSON for this product
	 */
	private void updateProductCacheContents(JSONObject wishlistCache, String productID, JSONObject product, URL documentBaseURL) {
		try {
			// The JSON is stored before any image is copied, so a failed copy still leaves the
			// product cached.
			wishlistCache.put(productID, product);
			String basePath = wishlistBasePath(productID);
			URL basePathURL = URLUtils.fileURLWithPath(basePath);
			JSONArray imagesArray = product.getJSONArray("images");
			// Images are copied only when the product folder itself resolves inside the save root.
			if (imagesArray != null && isPathInsideFolder(saveRootFolder, basePath)) {
				for (int t = 0; t < imagesArray.length(); t++) {
					String imageName = imagesArray.getString(t); // TODO - catch exception here causes the loop to be abandoned
					URL srcURL = URLUtils.URLByAppendingPathComponent(documentBaseURL, imageName);
					// Example: folder root/P1 and image "img/a.jpg" give root/P1/img/a.jpg, while
					// "../x.jpg" resolves outside root/P1 and is skipped.
					URL destURL = URLUtils.URLByAppendingPathComponent(basePathURL, imageName);
					if (!isPathInsideFolder(basePath, destURL.getPath())) {
						PPLog.Log("Wishlist ignoring image outside product folder: %s", imageName);
						continue;
					}
					// Creates parent folders for nested image names.
					String destBasePath = StringUtils.stringByDeletingLastPathComponent(destURL.getPath());
					FileManager.createDirectoryAtPath(destBasePath, true);
					FileManager.copyItemAtURL(srcURL, destURL);
				}
			}
		} catch (Exception error) {
			PPLog.Log("Wishlist items deserialise error: %s", error.getMessage());
		}
	}

	@NonNull
	private String wishlistBasePath(@NonNull String productID) {
		return StringUtils.stringByAppendingPathComponent(saveRootFolder, productID);
	}

	private static boolean isPathInsideFolder(String folder, String path) {
		try {
			String folderPath = new File(folder).getCanonicalPath();
			String childPath = new File(path).getCanonicalPath();
			// Compares canonical paths, so ".." and symlinks are resolved. The trailing separator
			// stops root/P1 from matching root/P10.
			return childPath.startsWith(folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator);
		}
		catch (IOException error) {
			// Any IO error counts as outside the folder.
			return false;
		}
	}
}
