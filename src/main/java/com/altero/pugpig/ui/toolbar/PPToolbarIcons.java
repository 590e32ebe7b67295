/*
 * Maps built-in toolbar item names, compared case-insensitively after lowercasing, to whether they
 * are shown, their label and image resources, an alternate image for the selected state, and a
 * click handler. Each query is a self-contained switch on the same name constants, so adding an
 * item means adding its case to every method that should know it; a name missing from a switch
 * falls to the default of false or 0. Visibility and the five click actions read shared
 * application state: the AppDelegate's scrapbook, PPConfig feature flags and the purchases
 * manager. Show-mode parsing is handed to PPToolbarIconsHelper.
 */
package com.altero.pugpig.ui.toolbar;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;

import java.util.Locale;

public class PPToolbarIcons implements PPToolbarIconsProvider
{
	/**
	 * Item names are written in lowercase because every switch lowercases its input first, so
	 * "Home" or "HOME" also match ICON_HOME.
	 */
	public static final String ICON_HOME = "home";
	public static final String ICON_BACK = "back";
	public static final String ICON_TABLE_OF_CONTENTS = "tableofcontents";
	public static final String ICON_THUMBNAILS = "thumbnails";
	public static final String ICON_SHARE = "share";
	private static final String ICON_SCRAPBOOK = "scrapbook";
	public static final String ICON_SCRAPBOOK_TOGGLE = "scrapbooktoggle";
	public static final String ICON_SCRAPBOOK_DIRECT_TOGGLE = "scrapbookdirecttoggle";
	public static final String ICON_SEARCH = "search";
	public static final String ICON_AUDIO = "audio";
	private static final String ICON_REFRESH = "refresh";
	private static final String ICON_SETTINGS = "settings";
	private static final String ICON_ACCOUNT = "account";
	public static final String ICON_UPDATE = "update";
	public static final String ICON_ARCHIVE = "archive";
	private static final String ICON_EDIT = "edit";
	private static final String ICON_DONE = "done";
	public static final String ICON_NIGHTMODE_TOGGLE = "nightmodetoggle";
	public static final String ICON_TEXTRESIZE = "textresize";
	public static final String ICON_MEDIA_PREVIOUS = "mediaprevious";
	public static final String ICON_MEDIA_PLAY = "mediaplay";
	public static final String ICON_MEDIA_NEXT = "medianext";
	public static final String ICON_FILTERS = "filters";
	public static final String ICON_WISHLIST = "wishlist";
	public static final String ICON_DELETE = "delete";
	public static final String ICON_REORDER = "reorder";
	
	/**
	 * Show-mode values recognised by PPToolbarIconsHelper.iconAction, where "always" maps to 2,
	 * "never" to 0 and anything else to 1.
	 */
	public static final String SHOW_ALWAYS = "always";
	public static final String SHOW_NEVER = "never";

	@Override
	public void init(PPToolbar toolbar) {
	}

	/**
	 * Unknown names return false, so a misspelt item is hidden rather than failing. Most items are
	 * always shown, but the rest depend on runtime state that is read on every call, so the answer
	 * can change between calls, for example once a scrapbook exists.
	 */
	@Override
	public boolean iconVisible(String item) {
		switch (item.toLowerCase(Locale.getDefault())) {
			case ICON_HOME:
				return true;
			case ICON_BACK:
				return true;
			case ICON_TABLE_OF_CONTENTS:
				return true;
			case ICON_THUMBNAILS:
				return true;
			case ICON_SHARE:
				return true;
			// The three scrapbook entries appear only while the AppDelegate reports a scrapbook;
			// the cast requires the application delegate to be an AppDelegate.
			case ICON_SCRAPBOOK: 
				return ((AppDelegate) Application.delegate()).scrapbook() != null;
			case ICON_SCRAPBOOK_TOGGLE:
				return (((AppDelegate) Application.delegate()).scrapbook() != null);
			case ICON_SCRAPBOOK_DIRECT_TOGGLE:
				return (((AppDelegate) Application.delegate()).scrapbook() != null);
			case ICON_SEARCH:
				return PPConfig.sharedConfig().enableSearch();
			case ICON_AUDIO:
				return true;
			// Refresh and archive read the same flag in opposite directions: with the document
			// picker enabled, archive shows and refresh hides, and with it disabled the reverse
			// holds, so exactly one of the two is visible.
			case ICON_REFRESH:
				return !PPConfig.sharedConfig().enableDocPicker();
			case ICON_SETTINGS:
				return true;
			case ICON_ACCOUNT:
			{
				// Either condition is enough: account shows when the purchases manager has Pugpig
				// providers or can sell a subscription.
				PPPurchasesManager pm = PPPurchasesManager.sharedManager();
				return pm.hasPugpigProviders() || pm.canBuySubscription();
			}
			case ICON_UPDATE:
				return true;
			case ICON_ARCHIVE:
				return PPConfig.sharedConfig().enableDocPicker();
			case ICON_EDIT:
				return true;
			case ICON_DONE:
				return true;
			case ICON_NIGHTMODE_TOGGLE:
				return PPConfig.sharedConfig().enableNightMode();
			case ICON_TEXTRESIZE:
				return PPConfig.sharedConfig().enableTextResize();
			case ICON_MEDIA_PREVIOUS:
				return true;
			case ICON_MEDIA_PLAY:
				return true;
			case ICON_MEDIA_NEXT:
				return true;
			case ICON_FILTERS:
				return true;
			case ICON_WISHLIST:
				return PPConfig.sharedConfig().enableWishlist();
			case ICON_DELETE:
				return true;
			case ICON_REORDER:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Returns the string resource for the item's label, or 0 for null or unrecognised names; both
	 * scrapbook toggles share one label resource.
	 */
	@Override
	public int textResourceID(String item) {
		if (item == null)
			return 0;
		
		switch(item.toLowerCase(Locale.getDefault()))
		{
			case ICON_HOME:
				return R.string.pugpig_toolbar_icon_home;
			case ICON_BACK:
				return R.string.pugpig_toolbar_icon_back;
			case ICON_TABLE_OF_CONTENTS:					
				return R.string.pugpig_toolbar_icon_tableofcontents;
			case ICON_THUMBNAILS:
				return R.string.pugpig_toolbar_icon_thumbnails;
			case ICON_SHARE:
				return R.string.pugpig_toolbar_icon_share;
			case ICON_SCRAPBOOK:
				return R.string.pugpig_toolbar_icon_scrapbook;
			case ICON_SCRAPBOOK_TOGGLE:
				return R.string.pugpig_toolbar_icon_scrapbook_item;
			case ICON_SCRAPBOOK_DIRECT_TOGGLE:
				return R.string.pugpig_toolbar_icon_scrapbook_item;
			case ICON_SEARCH:
				return R.string.pugpig_toolbar_icon_search;
			case ICON_AUDIO:
				return R.string.pugpig_toolbar_icon_audio;
			case ICON_REFRESH:
				return R.string.pugpig_toolbar_icon_refresh;
			case ICON_SETTINGS:
				return R.string.pugpig_toolbar_icon_settings;
			case ICON_ACCOUNT:
				return R.string.pugpig_toolbar_icon_account;
			case ICON_UPDATE:
				return R.string.pugpig_toolbar_icon_update;
			case ICON_ARCHIVE:
				return R.string.pugpig_toolbar_icon_archive;
			case ICON_EDIT:
				return R.string.pugpig_toolbar_icon_edit;
			case ICON_DONE:
				return R.string.pugpig_toolbar_icon_done;
			case ICON_NIGHTMODE_TOGGLE:
				return R.string.pugpig_toolbar_icon_nightmode;
			case ICON_TEXTRESIZE:
				return R.string.pugpig_toolbar_icon_textresize;
			case ICON_MEDIA_PREVIOUS:
				return R.string.pugpig_toolbar_icon_media_previous;
			case ICON_MEDIA_PLAY:
				return R.string.pugpig_toolbar_icon_media_play;
			case ICON_MEDIA_NEXT:
				return R.string.pugpig_toolbar_icon_media_next;
			case ICON_FILTERS:
				return R.string.pugpig_toolbar_icon_filters;
			case ICON_WISHLIST:
				return R.string.pugpig_toolbar_icon_wishlist;
			case ICON_DELETE:
				return R.string.pugpig_toolbar_icon_delete;
			case ICON_REORDER:
				return R.string.pugpig_toolbar_icon_reorder;
			default:
				break;
		}
		return 0;
	}

	/**
	 * Returns the drawable for the normal state, or 0 for null or unknown names. Several names map
	 * to differently named images, such as update to download and delete to trash, and both
	 * scrapbook toggles use save.
	 */
	@Override
	public int iconResourceID(String item) {
		if (item == null)
			return 0;
		
		switch(item.toLowerCase(Locale.getDefault()))
		{
			case ICON_HOME:
				return R.drawable.home;
			case ICON_BACK:
				return R.drawable.back;
			case ICON_TABLE_OF_CONTENTS: 
				return R.drawable.contents;
			case ICON_THUMBNAILS: 
				return R.drawable.thumbs;
			case ICON_SHARE:
				return R.drawable.share;
			case ICON_SCRAPBOOK:
				return R.drawable.scrapbook;
			case ICON_SCRAPBOOK_TOGGLE:
				return R.drawable.save;
			case ICON_SCRAPBOOK_DIRECT_TOGGLE:
				return R.drawable.save;
			case ICON_SEARCH:
				return R.drawable.search;
			case ICON_AUDIO:
				return R.drawable.audio;
			case ICON_REFRESH:
				return R.drawable.refresh;
			case ICON_SETTINGS:
				return R.drawable.settings;
			case ICON_ACCOUNT:
				return R.drawable.account;
			case ICON_UPDATE:
				return R.drawable.download;
			case ICON_ARCHIVE:
				return R.drawable.archive;
			case ICON_EDIT:
				return R.drawable.edit;
			case ICON_DONE:
				return R.drawable.done;
			case ICON_NIGHTMODE_TOGGLE:
				return R.drawable.nightmodeenable;
			case ICON_TEXTRESIZE:
				return R.drawable.textresize;
			case ICON_MEDIA_PREVIOUS:
				return R.drawable.skipprevious;
			case ICON_MEDIA_PLAY:
				return R.drawable.play;
			case ICON_MEDIA_NEXT:
				return R.drawable.skipnext;
			case ICON_FILTERS:
				return R.drawable.filters;
			case ICON_WISHLIST:
				return R.drawable.wishlist;
			case ICON_DELETE:
				return R.drawable.trash;
			case ICON_REORDER:
				return R.drawable.reorder;
			default:
				break;
		}
		return 0;
	}

	/**
	 * Gives the alternate image for two-state items. Only the six names below have one, and every
	 * other name returns 0. Edit and reorder both use the same done image that the done item shows
	 * normally.
	 */
	@Override
	public int selectedIconResourceID(String item) {
		if (item == null)
			return 0;
		
		switch(item.toLowerCase(Locale.getDefault()))
		{		
			case ICON_SCRAPBOOK_TOGGLE:
				return R.drawable.saved;
			case ICON_SCRAPBOOK_DIRECT_TOGGLE:
				return R.drawable.saved;
			case ICON_EDIT:
				return R.drawable.done;
			case ICON_NIGHTMODE_TOGGLE:
				return R.drawable.nightmodedisable;
			case ICON_MEDIA_PLAY:
				return R.drawable.pause;
			case ICON_REORDER:
				return R.drawable.done;
			default:
				break;
		}
		return 0;
	}

	/**
	 * Performs the click itself for home, scrapbook, refresh, settings and account by calling the
	 * AppDelegate, and returns that call's result. Every other name, including visible ones such
	 * as share or search, returns false and does nothing here.
	 */
	@Override
	public boolean handleClick(String item) {
		if (item == null)
			return false;
		
		switch(item.toLowerCase(Locale.getDefault()))
		{
			case ICON_HOME: 
				return ((AppDelegate) Application.delegate()).returnToDocumentPicker();
			case ICON_SCRAPBOOK: 
				return ((AppDelegate) Application.delegate()).openScrapbook();
			case ICON_REFRESH:
				return ((AppDelegate) Application.delegate()).updateCurrentDocument(); 
			case ICON_SETTINGS:
				return ((AppDelegate) Application.delegate()).showSettings();
			case ICON_ACCOUNT:
				return ((AppDelegate) Application.delegate()).showAccount();
			default:
				break;
		}
		return false;
	}

	/**
	 * Delegates to the shared helper so that this provider and PPToolbarURLActions map show modes
	 * the same way.
	 */
	@Override
	public int iconAction(String item) {
		return PPToolbarIconsHelper.iconAction(item);
	}
}
