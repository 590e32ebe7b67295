/*
 * Supports a Table of Contents panel: it sizes the panel, maps each page's icon to a local cache
 * URL and loads it through a memory-cache bitmap loader, and colours entries from a per-page feed
 * property or else from the current theme. It holds the data source, content view and root view
 * set by its owner, and reads the current document from the shared DocumentManager on each call.
 * styleContentsItemFromFeed reads the data source without a null check, so setDataSource must come
 * first.
 */
package com.altero.pugpig.ui.tableofcontents;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.support.annotation.DimenRes;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.data_source_filter.KGFilteredDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPContentViewTableOfContentsInterface;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPImageViewBitmapLoader;
import com.altero.pugpig.util.PPStringUtils;

import java.net.URL;
import java.util.ArrayList;

public class TableOfContentsHelper {

    /**
     * Returns the configured width capped at the shorter screen side minus one ui_increment: on a
     * 1080x1920 screen with a 56 px increment and a 1200 px dimension, the result is 1024.
     */
    public static float getTableOfContentsWidth(@DimenRes int dimenResID) {

        int tableOfContentsWidth = Application
                .context().getResources().
                        getDimensionPixelSize(dimenResID);

        // It's ok for the table of contents width to be undefined
        // and even not less than screen width
        if (tableOfContentsWidth == ViewGroup.LayoutParams.MATCH_PARENT) {
            // A dimension resolving to -1 equals MATCH_PARENT and is returned without the cap.
            return ViewGroup.LayoutParams.MATCH_PARENT;
        }

        // Have some maximum width
        int shortestDimension = Math.min(
                Application.context().getResources().getDisplayMetrics().widthPixels,
                Application.context().getResources().getDisplayMetrics().heightPixels);
        int ui_increment = Application.context().getResources().getDimensionPixelSize(R.dimen.ui_increment);
        int maxWidth = shortestDimension - ui_increment;

        return Math.min(maxWidth, tableOfContentsWidth);
    }

    private PPContentViewTableOfContentsInterface contentView;
    private DocumentExtendedDataSource dataSource;
    private View rootView;
    private final PPImageViewBitmapLoader bitmapLoader = new PPImageViewBitmapLoader();

    /**
     * Loads the icon of the page at index pageNumber into imageView.
     */
    public void loadImageViewForPageNumber(ImageView imageView, int pageNumber, Size desiredSize) {
        // Passes the URL to the loader even when itemImageUrl returns null.
        bitmapLoader.loadImageViewFromMemoryCache(imageView, itemImageUrl(pageNumber), desiredSize);
    }

    /**
     * Calculates and returns URL for the active cache file object if available.
     */
    public @Nullable URL itemImageUrl(int pageNumber) {
        // Casts the data source to KGFilteredDataSource, so it must be of that type; a missing
        // data source, an out-of-range page number or a missing entry yields null.
        KGFilteredDataSource ds = (KGFilteredDataSource) dataSource();
        if (ds != null && pageNumber > -1 && pageNumber < ds.numberOfPages()) {
            AtomEntry entry = ds.entryForPageNumber(pageNumber);
            if (entry != null) {
                // The icon is the href of the entry's atom link with rel icon.
                URL url = entry.urlFromQuery("atom:link[@rel='icon']/@href");
                // Remote icon URLs are mapped to their copy in the current document's cache; file
                // URLs and a null url are returned as they are.
                if (url != null && !url.getProtocol().equals("file")) {
                    return this.document().cache().cacheURLForURL(url);
                } else {
                    return url;
                }
            }
        }
        return null;
    }

    /**
     * Styles the given ContentsItem using the "http://schema.pugpig.com/toc_style" value.
     */
    public void styleContentsItemFromFeed(final ContentsItem contentsItem) {
        // 65793 is the fallback when the feed property exists but names no colour; with no
        // property at all, the theme colours for the item's type are used instead.
        int color  = 65793, backgroundColor = 65793;
        // Only the first value of the toc_style property is used.
        ArrayList<String> items = dataSource().propertiesForPageNumber(contentsItem.pageNumber(), "http://schema.pugpig.com/toc_style");
        if (items != null && items.size() > 0) {
            // Get the value
            String pageProperty = items.get(0);
            Dictionary dict = PPStringUtils.dictionaryFromPugpigPropertyString(pageProperty);
            String colorString = null, backgroundColorString = null;
            // Sections look first for sectioncolor and sectionbackgroundcolor and fall back to the
            // generic color and backgroundcolor keys; articles use only the generic keys.
            if (contentsItem instanceof Section) {
            	colorString = (String)dict.objectForKey("sectioncolor");
            	backgroundColorString = (String)dict.objectForKey("sectionbackgroundcolor");
            }
            if (colorString == null) {
            	colorString = (String)dict.objectForKey("color");
            }
            if (backgroundColorString == null) {
            	backgroundColorString = (String)dict.objectForKey("backgroundcolor");
            }
            if (colorString == null) {
            	color = 65793;
            } else {
        	    color = PPColorUtils.colorFromString(colorString);
            }
            if (backgroundColorString == null) {
            	backgroundColor = 65793;
            } else {
                backgroundColor = PPColorUtils.colorFromString(backgroundColorString);
            }
        } else {
    	    String type = "Article";
    	    if (contentsItem instanceof Section) {
    		    type = "Section";
    	    }
    	    // Theme keys are built from the item type, for example
    	    // TableOfContents.Section.TextColor.
    	    color = PPTheme.currentTheme().colorForKey("TableOfContents." + type + ".TextColor");
    	    backgroundColor = PPTheme.currentTheme().colorForKey("TableOfContents." + type + ".BackgroundColor");
        }
        contentsItem.setColor(color);
        contentsItem.setBackgroundColor(backgroundColor);
    }

    public Document document() {
        // Looked up on every call rather than cached, so it follows whichever document is
        // currently being read.
        return DocumentManager.sharedManager().currentlyReadingDocument();
    }

    public DocumentExtendedDataSource dataSource() {
        return dataSource;
    }

    public void setDataSource(DocumentExtendedDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public PPContentViewTableOfContentsInterface contentView() {
        return contentView;
    }

    public void setContentView(PPContentViewTableOfContentsInterface contentView, Fragment containerView) {
        this.contentView = contentView;
        // contentView must be an Activity for this cast to succeed; an IllegalStateException from
        // the fragment transaction, such as committing after state is saved, is swallowed, which
        // leaves containerView unattached while contentView stays stored.
        try {
            Activity activity = (Activity) contentView;
            FragmentManager manager = activity.getFragmentManager();
            manager.beginTransaction().add(com.altero.pugpig.products.lib.R.id.tableOfContentsContainer,
                    containerView).commit();
        }
        catch (IllegalStateException isex) {
        }
    }

    public View rootView() {
        return rootView;
    }

    public void setRootView(View rootView) {
        this.rootView = rootView;
    }

}
