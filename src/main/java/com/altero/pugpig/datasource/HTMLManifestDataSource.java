package com.altero.pugpig.datasource;

import com.altero.pugpig.container.HTMLManifest;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.StringUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * Pages are the cache URLs listed in an HTML manifest, in manifest order; a manifest gives no
 * page metadata, so the extended calls answer null.
 */
public class HTMLManifestDataSource implements DocumentExtendedDataSource {

	/** Init wrapper */
	protected Object init() { return this; }
	
	/** Initialise with an HTML Manifest file */
	public Object initWithPath(String path) {
		String adjustedPath = path;
		// Relative paths are resolved against the bundle path before the manifest is read.
		if (!adjustedPath.startsWith("/")) {
			String bundlePath = FileManager.bundlePath();
			adjustedPath = StringUtils.stringByAppendingPathComponent(bundlePath, adjustedPath);
		}
		HTMLManifest manifest = (HTMLManifest)(new HTMLManifest()).initWithContentsOfFile(adjustedPath);
		return initWithManifest(manifest);
	}
	
	/** Initialise with HTMLManifest instance */
	public Object initWithManifest(HTMLManifest manifest) {
		if (this != null) {
			setUrls(manifest.cacheURLs());
		}
		return this;
	}
	
	/*** Properties ***/
	
	/** List of urls */
	protected ArrayList urls;

	private void setUrls(ArrayList newUrls) {
		urls = newUrls;
	}

	private ArrayList urls() {
		return urls;
	}

	/*** DocumentDataSource Interface ***/
	
	/** Return the number of pages */
	public int numberOfPages() {
		return urls().size();
	}

	/** Returns the url for a page number */
	public URL urlForPageNumber(int pageNumber) {
		return (pageNumber >= numberOfPages()) ? null : 
			(URL)urls().get(pageNumber);
	}

	/** Returns the page number for a url */
	public int pageNumberForURL(URL url) {
		String urlPath = url.getPath();
		String urlQuery = url.getQuery();
		int page =- 1;
		for (int i=0; page == -1 && i<urls().size(); i++) {
			URL cmpUrl = urlForPageNumber(i);
			if (cmpUrl.getPath().equals(urlPath)) {
				String cmpUrlQuery = cmpUrl.getQuery();
				// Both queries absent, or equal; so the same path with a different query is a
				// different page.
				if ( (urlQuery == null && cmpUrlQuery == null) || (cmpUrlQuery != null && cmpUrlQuery.equals(urlQuery))) {
					page = i;
				}
			}
		}
		return page;
	}

	/*** DocumentExtendedDataSource Interface ***/

	public String titleForPageNumber(int pageNumber) { return null; }

	public String summaryForPageNumber(int pageNumber) { return null; }

	public String authorForPageNumber(int pageNumber) { return null; }

	public Date dateForPageNumber(int pageNumber) { return null; }

	public String sectionForPageNumber(int pageNumber) { return null; }

	public URL externalURLForPageNumber(int pageNumber) { return null; }

	public String uniqueIdForPageNumber(int pageNumber) { return null; }

	public String pageTypeForPageNumber(int pageNumber) { return null; }

	public Dictionary propertiesForPageNumber(int pageNumber) { return null; }

	public ArrayList propertiesForPageNumber(int pageNumber, String type) { return null; }

	public Dictionary linksForPageNumber(int pageNumber) { return null; }

	public URL linkForPageNumber(int pageNumber, String relation) { return null; }

}
