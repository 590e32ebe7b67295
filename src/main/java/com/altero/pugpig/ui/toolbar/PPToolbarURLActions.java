/*
 * Supplies toolbar items written as openlink(...), whose inner property string gives a url, a
 * localisable_string name and an icon name. The first query for an item string parses it and
 * caches the result in instances, keyed by the full string, so later calls reuse it. Items of any
 * other form are invisible, return 0 resources and ignore clicks.
 */
package com.altero.pugpig.ui.toolbar;

import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.HashMap;

public class PPToolbarURLActions implements PPToolbarIconsProvider
{
	private class IconDetails
	{
		public URL  url;
		public int  iconResourceID;
		public int  textResourceID;
		
		public IconDetails()
		{
			url = null;
			iconResourceID = 0;
			textResourceID = 0;
		}
	}

	private static final String         prefixForOpenLink = "openlink(";
	private final HashMap<String, IconDetails> instances = new HashMap<String, IconDetails>();

	public void init(PPToolbar toolbar) {
	}

	public boolean iconVisible(String item) {
		return isInitialised(item);
	}
	
	public int textResourceID(String item) {
		return isInitialised(item) ? instances.get(item).textResourceID : 0;
	}

	public int iconResourceID(String item) {
		return isInitialised(item) ? instances.get(item).iconResourceID : 0;
	}

	public int selectedIconResourceID(String item) {
		return 0;
	}

	public boolean handleClick(String item) {
		if (isInitialised(item))
		{
			PPBrowserHelper.openURL(instances.get(item).url);
			return true;
		}
		return false;
	}

	public int iconAction(String item) {
		return PPToolbarIconsHelper.iconAction(item);
	}
	
	/**
	 * Returns false for unsupported strings. Otherwise it parses the item the first time it is
	 * seen and then returns true, so every supported item counts as visible whatever the parsed
	 * values are.
	 */
	private boolean isInitialised(String item) {
		if (!isSupported(item))
			return false;
		
		if (!instances.containsKey(item))
		{
			// For "openlink(abc)" the substring runs from 9, the prefix length, to 12, which drops
			// the closing parenthesis and leaves "abc".
			Dictionary details = PPStringUtils.dictionaryFromPugpigPropertyString(item.substring(PPToolbarURLActions.prefixForOpenLink.length(), item.length() - 1));
			IconDetails icon = new IconDetails();

			icon.url = URLUtils.URLWithString((String) details.objectForKey("url"));
			icon.textResourceID = PPTheme.getResourceID((String) details.objectForKey("localisable_string"), "string");
			icon.iconResourceID = PPTheme.getResourceID((String) details.objectForKey("icon"), "drawable");
			instances.put(item, icon);
		}
		
		return true;
	}

	private static boolean isSupported(String item) {
		// Prefix matching here is case-sensitive, unlike the lowercased names in PPToolbarIcons.
		return item!=null && item.startsWith(prefixForOpenLink) && item.endsWith(")");
	}

}
