package com.altero.pugpig.datasource;

import com.altero.pugpig.container.HTMLManifest;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.StringUtils;

import java.net.URL;
import java.util.ArrayList;

/**
 * Pages are the cache URLs listed in an HTML manifest, in manifest order.
 */
public class HTMLManifestDataSource implements DocumentDataSource {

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

}
