/*
 * Lazily created singleton that owns the promo slots shown in the app and the file cache behind
 * their JSON and images. On first access it restores the saved source URL and rebuilds slots from
 * the cached JSON without a network request. It then waits for the OPDS-changed notification,
 * which runs refreshOPDSFeed. That method follows the feed's promos link, downloads the JSON when
 * it is newer, and passes it through loadPromosFromJSONData into updatePromoDataToPromos. That
 * step swaps the slot list, evicts images no longer referenced, and tells the single delegate.
 * Each slot is a PromoSlot view whose clicks come back to promoPressed.
 */
package com.altero.pugpig.promoslots;

import android.view.View;

import com.android.internal.util.Predicate;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.container.OPDSFeed;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.FileURLCache;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPJSONSerialization;
import com.altero.pugpig.util.PPKeyedUnarchiver;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

public class PromoSlotsManager 
{
	private URL sourceURL;
	private FileURLCache cache;
	private ArrayList<PromoSlot> promos;
	private static PromoSlotsManager sharedInstance;
	private PromoSlotsManagerDelegate delegate;
	
	public static PromoSlotsManager sharedInstance() 
	{
		if (sharedInstance == null) {
			sharedInstance = (PromoSlotsManager)new PromoSlotsManager().init();
		}
		return sharedInstance;
	}

	/**
	 * Returns Object so sharedInstance can cast the result. The cache must exist before the saved
	 * source URL is used to read the cached JSON, and observing starts only after that restore.
	 */
	private Object init() 
	{
		cache = (FileURLCache)new FileURLCache().initWithPath(basePath());
		/* Load saved values */
		Dictionary info = (Dictionary)PPKeyedUnarchiver.unarchiveObjectWithFile(infoPath());
		if (info != null) { 
			sourceURL = (URL)info.objectForKey("KGPromoSlotsManagerSourceURL"); 
		}
		
		/* Load last known promo data */
		if (sourceURL != null) {
			byte[] jsonData = cache.dataForURL(sourceURL);
			loadPromosFromJSONData(jsonData);
		}
		NotificationCenter.addObserver(this, "refreshOPDSFeed", DocumentManager.OPDSChangedNotification, null);
		return this;
	}

	/**
	 * A null placement matches only promos whose placement is also null.
	 */
	public ArrayList<PromoSlot> promosWithPlacement(String placement) 
	{
		final String placement_ = placement;
		return promosWithBlock(new Predicate<PromoSlot>() {
			@Override
			public boolean apply(PromoSlot s) {
				if (placement_ != null) {
					return placement_.equals(s.placement());
				} else {
					return s.placement() == null;
				}
			}
		});
	}

	/**
	 * Returns null when no promos are loaded, which is distinct from an empty list when none
	 * match.
	 */
	public ArrayList<PromoSlot> promosWithBlock(Predicate<PromoSlot> block) 
	{
		if (promos == null) { return null; }
		ArrayList<PromoSlot> filtered = new ArrayList<PromoSlot>();
		for (PromoSlot promo : promos) {
			if (block.apply(promo)) {
				filtered.add(promo);
			}
		}
		return filtered;
	}

	/**
	 * Cache first. On a miss it downloads, then rereads from the cache on success; a failed
	 * download hands null to the completion.
	 */
	public void fetchDataForURL(final URL url, final RunnableWith<byte[]> completion) 
	{
		byte[] data = cache.dataForURL(url);
		if (data == null) {
			cache.downloadURL(url, new RunnableWith<Boolean>() {
				@Override
				public void run(Boolean success) {
					byte[] data = success ? cache.dataForURL(url) : null;
					completion.run(data);
				}
			});
		} else {
			completion.run(data);
		}
	}

	/**
	 * Null or unparsable data leaves the current promos untouched. The top-level JSON object maps
	 * each promo identifier to its dictionary, and entries for other platforms are dropped.
	 */
	private void loadPromosFromJSONData(byte[] jsonData) 
	{
		if (jsonData == null) { return; }

		Dictionary promoData = PPJSONSerialization.deserializeDictionary(StringUtils.stringWithData(jsonData, "UTF-8"));
		if (promoData == null) { return;	}

		ArrayList<PromoSlot> newPromos = new ArrayList<PromoSlot>();
		ArrayList<String> keys = promoData.allKeys();
		for (String key : keys) {
			Dictionary d = (Dictionary)promoData.objectForKey(key);
			ArrayList supportedPlatforms = (ArrayList) d.objectForKey("platforms");
			if (isSupportedPlatform(supportedPlatforms)) {
				newPromos.add(promoWithDictionary(key, d));
			}
		}
		updatePromoDataToPromos(newPromos);
	}

	/**
	 * An absent or empty list allows every device. Each entry is os-form, with an empty part or *
	 * as a wildcard. For example "android-phone", "*-tablet" and "android" can match, while
	 * "ios-*" never does.
	 */
	private boolean isSupportedPlatform(ArrayList<String> platforms) 
	{
		if (platforms == null || platforms.size() == 0) { 
			return true; 
		}
		String deviceForm;
		if (PPTheme.currentTheme().isPhone()) {
			deviceForm = "phone";
		} else {
			deviceForm = "tablet";
		}
		for (String platform : platforms) {
			String[] components = platform.split("-");
			String os = components[0].toLowerCase();
			if (os.length() == 0 || os.equals("*") || os.equals("android"))  {
				if (components.length == 1) { return true; }
				String form = components[1].toLowerCase();
				if (form.length() == 0 || form.equals("*") || form.equals(deviceForm)) {
					return true; 
				}
			}
		}	
		return false;
	}

	/**
	 * Old asset URLs are collected before the swap, and any still used by the new promos are
	 * removed from that set. What remains is evicted from the cache, so clearing with null evicts
	 * every old image.
	 */
	private void updatePromoDataToPromos(ArrayList newPromos) 
	{
		HashSet<Serializable> oldPromoAssets = currentPromoAssetURLs();
		if (newPromos != null) {
			promos = newPromos;
			if (oldPromoAssets != null) {
				HashSet<Serializable> currentPromosAssets = currentPromoAssetURLs();
				if (currentPromosAssets != null) {
					oldPromoAssets.removeAll(currentPromosAssets);
				}
			}
		} else {
			promos = null;
		}
		if (oldPromoAssets != null) {
			Iterator<Serializable> it = oldPromoAssets.iterator();
			while (it.hasNext()) {
				URL url = (URL)it.next();
				cache.removeURL(url);
			}
		}
		if (delegate != null) {
			delegate.promoSlotsChanged();
		}
	}
	/**
	 * Returns null when no promos are loaded. Each promo's imageUrls must be non-null.
	 */
	private HashSet<Serializable> currentPromoAssetURLs()
	{
		if (promos == null) { return null; }
		HashSet<Serializable> promoAssets = new HashSet<Serializable>();
		ArrayList<PromoSlot> promoList = promos;
		for (int i = 0; i < promoList.size(); i++) {
			PromoSlot promo = promoList.get(i);
			ArrayList<URL> urls = promo.imageUrls();
			for (int j = 0; j < urls.size(); j++) {
				URL url = urls.get(j);
				promoAssets.add(url);
			}
		}
		return promoAssets;
	}

	/**
	 * Builds a detached slot view from one JSON entry. "images.url" and "images.dimensions" give
	 * the parallel URL and size lists that PromoSlot pairs by index.
	 */
	private PromoSlot promoWithDictionary(String identifier, Dictionary d) 
	{
		final PromoSlot promo = new PromoSlot(Application.context());
		promo.setIdentifier(identifier);
		promo.setPlacement((String)d.objectForKey("placement"));
		promo.setType(typeForString((String)d.objectForKey("promo_type")));
		promo.setSpacing(spacingForObject(d.objectForKey("spacing")));
		promo.setImageUrls(processedURLsArray((ArrayList)d.objectForKey("images.url")));
		promo.setImageDimensions(processedDimensionsArray((ArrayList)d.objectForKey("images.dimensions")));
		
		String layout = (String)d.objectForKey("layout");
		promo.setLayoutWidth(widthForLayoutString(layout));
		promo.setLayoutHeight(heightForLayoutString(layout));
		
		String urlString = (String)d.objectForKey("link");
		if (urlString != null) {
			promo.setLink(URLUtils.URLWithString(urlString));
		}
		promo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				promoPressed(promo);
			}
		});
		
		return promo;
	}

	/**
	 * Links with the pugpig scheme go to the delegate as commands and are never opened. Other
	 * links open in the browser unless a delegate returns false, and they always open when there
	 * is no delegate.
	 */
	private void promoPressed(PromoSlot promo) 
	{
		if (promo.link() == null) { return; }
		boolean isPugpigSchema = promo.link().getProtocol().equals("pugpig");
		if (isPugpigSchema) {
			if (delegate != null) {
				delegate.promoSlotDidExecuteCommand(promo, promo.link());
			} 
		} else {
			boolean shouldOpen = true;
			if (delegate != null) {
				shouldOpen = delegate.promoSlotDidClickLink(promo, promo.link());
			}
			if (shouldOpen) {
				PPBrowserHelper.openURL(promo.link());
			}
		}
	}

	/**
	 * Splits at the first x or X, so "600x300" gives 600 here and 300 from the height variant.
	 */
	private float widthForDimensionString(String dimensions) 
	{
		if (dimensions == null) { return 0; }
		int separatorIndex = dimensions.toLowerCase(Locale.getDefault()).indexOf('x');
		String widthString = dimensions.substring(0, separatorIndex);
		return StringUtils.stringFloatValue(widthString);
	}

	private float heightForDimensionString(String dimensions)
	{
		if (dimensions == null) { return 0; }
		int separatorIndex = dimensions.toLowerCase(Locale.getDefault()).indexOf('x');
		String heightString = dimensions.substring(separatorIndex+1);
		return StringUtils.stringFloatValue(heightString);
	}

	private int widthForLayoutString(String layout)
	{
		if (layout == null) { return 0; }
		int separatorIndex = layout.toLowerCase(Locale.getDefault()).indexOf('x');
		String widthString = layout.substring(0, separatorIndex);
		return StringUtils.stringIntegerValue(widthString);
	}

	private int heightForLayoutString(String layout) {
		if (layout == null) { return 0; }
		int separatorIndex = layout.toLowerCase(Locale.getDefault()).indexOf('x');
		String heightString = layout.substring(separatorIndex+1);
		return StringUtils.stringIntegerValue(heightString);
	}

	/**
	 * Each string becomes a URL in the same order, keeping the index pairing with the dimensions
	 * list.
	 */
	private ArrayList processedURLsArray(ArrayList urls) 
	{
		ArrayList newUrls = new ArrayList(urls.size());
		for (int i = 0; i < urls.size(); i++) {
			String urlString = (String)urls.get(i);
			URL url = URLUtils.URLWithString(urlString);
			newUrls.add(url);
		}
		return (ArrayList)newUrls.clone();
	}

	private ArrayList processedDimensionsArray(ArrayList dimensions) 
	{
		ArrayList newDims = new ArrayList(dimensions.size());
		for (int i = 0; i < dimensions.size(); i++) {
			String dims = (String)dimensions.get(i);
			float w = widthForDimensionString(dims);
			float h = heightForDimensionString(dims);
			Size size = new Size(w,h); 
			newDims.add(size);
		}
		return (ArrayList)newDims.clone();
	}
	
	/**
	 * Matching ignores case, and any value other than subscription or freeissue maps to Generic.
	 */
	private PromoSlotTypes typeForString(String type) 
	{
		String s = type.toLowerCase(Locale.getDefault());
		return s.equals("subscription") ? PromoSlotTypes.Subscription : (s.equals("freeissue") ? PromoSlotTypes.FreeIssue : PromoSlotTypes.Generic);
	}

	/**
	 * Integers are used as they are. A string containing 'c' yields 0, and other strings are
	 * parsed, so "12" gives 12 and "2c" gives 0.
	 */
	private int spacingForObject(Object obj) 
	{
		if (obj == null) { return 0; }
		int result = 0;
		if (obj instanceof Integer) {
			result = ((Integer)obj).intValue();
		} else {
			String spacingString = (String)obj;
			if (spacingString.indexOf('c') == -1) {
				result = StringUtils.stringIntegerValue(spacingString);
			}
		}
		return result;
	}

	/**
	 * Invoked by name through NotificationCenter, registered in init, which is why it is marked
	 * unused.
	 */
	@SuppressWarnings("unused")
	private void refreshOPDSFeed(Notification notification)
	{
		OPDSFeed feed = (OPDSFeed)notification.object();
		URL promoUrl = feed.urlFromQuery("//atom:link[@rel='http://type.pugpig.com/things/promos']/@href");
		final Date d = feed.dateFromQuery("//atom:link[@rel='http://type.pugpig.com/things/promos']/@dcterms:modified");
		// A missing or different promos link evicts the old JSON and saves the new source, or
		// removes the saved info when there is none.
		if (promoUrl == null || promoUrl.equals(sourceURL) == false) {
			if (sourceURL != null) {
				cache.removeURL(sourceURL);
			}
			sourceURL = promoUrl;
			synchronize();
		}
		
		/* Has promotion endpoint changed since last check */
		if (sourceURL != null) {
			final Date lastDate = cache.lastModifiedDateForURL(sourceURL);
			// Downloads when the JSON was never fetched or its cached date is earlier than the
			// feed's modified date. On success it stores the feed date so the next notification
			// skips an unchanged endpoint.
			if (lastDate == null || lastDate.compareTo(d) == -1) {
				cache.downloadURL(sourceURL, new RunnableWith<Boolean>() {
					@Override
					public void run(Boolean success) {
						if (success) {
							cache.setLastModifiedDate(d, sourceURL);
							byte[] jsonData = cache.dataForURL(sourceURL);
							loadPromosFromJSONData(jsonData);
						}
					}
				});
			}
		} else {
			// With no promos link, every slot and its cached images are cleared.
			updatePromoDataToPromos(null);
		}
	}

	private String basePath() 
	{
		return StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "KGPromoSlots");
	}
	/**
	 * Appends "info" directly to the base path string, without a separator.
	 */
	private String infoPath() {
		return basePath() + "info";
	}
	private void synchronize()
	{
		/* Save the source URL, or remove the saved info when there is none */
		if (sourceURL != null) {
			Dictionary info = new Dictionary();
			info.setObject(sourceURL, "KGPromoSlotsManagerSourceURL");
			PPKeyedUnarchiver.archiveRootObject(info, infoPath());
		} else {
			if (FileManager.fileExistsAtPath(infoPath())) {
				FileManager.removeItemAtPath(infoPath());
			}
		}
	}
	
	/**
	 * Only one delegate is held, so adding another replaces the previous one.
	 */
	public void addDelegate(PromoSlotsManagerDelegate delegate) {
		if (this.delegate != delegate) {
			this.delegate = delegate;
		}
	}

	/**
	 * Clears only when the given instance is the current delegate, so a stale listener cannot
	 * remove a newer one.
	 */
	public void removeDelegate(PromoSlotsManagerDelegate delegate) {
		if (this.delegate == delegate) {
			this.delegate = null;
		}
	}

	/**
	 * Evicts the source JSON and every image, notifies the delegate, and deletes the saved info,
	 * so the next launch starts empty.
	 */
	public void removeAllPromos() {
		if (sourceURL != null) {
			cache.removeURL(sourceURL);
		}
		sourceURL = null;
		updatePromoDataToPromos(null);
		synchronize();
	}

}
