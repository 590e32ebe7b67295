package com.altero.pugpig.datasource;

import com.altero.pugpig.container.EPUBContainer;
import com.altero.pugpig.container.NCXFile;
import com.altero.pugpig.container.OPFItem;
import com.altero.pugpig.container.OPFItemArray;
import com.altero.pugpig.container.OPFPackage;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * Pages follow the EPUB spine order, with titles taken from the NCX table of contents.
 */
public class EPUBDataSource implements DocumentExtendedDataSource{

	/** Init wrapper */
	protected Object init() { return this; }
	
	/** Initialise with an EPUB archive */
	public Object initWithPath(String path) {
		String adjustedPath = path;
		// Relative paths are resolved against the bundle path; only a leading slash marks a path
		// as absolute.
		if (!adjustedPath.startsWith("/")) {
			String bundlePath = FileManager.bundlePath();
			adjustedPath = StringUtils.stringByAppendingPathComponent(bundlePath, adjustedPath);
		}
		URL url = URLUtils.fileURLWithPath(adjustedPath);
		return initWithURL(url);
	}
		
	/** Initialise with a file URL */
	public Object initWithURL(URL url) {
		EPUBContainer epub = (EPUBContainer)(new EPUBContainer()).initWithURL(url);
		return initWithContainer(epub);
	}
	
	/** Initialise with an EPUB container */
	public Object initWithContainer(EPUBContainer container) {
		URL rootURL = container.rootURL();
		OPFPackage opf = (OPFPackage)(new OPFPackage()).initWithContentsOfURL(rootURL);
		return initWithPackage(opf);
	}

	/** Initialise with OPF package instance */
	public Object initWithPackage(OPFPackage opf) {
		if (this != null) {
			// Titles are built after the URLs so both lists share indices; titleForPageNumber
			// depends on that alignment.
			ArrayList urlList = new ArrayList();
			OPFItemArray items = opf.spine();
			for (int i=0; i<items.numberOfItems(); i++) {
				OPFItem item = items.itemAtIndex(i);
				urlList.add(item.href());
			}
			this.setUrls(urlList);
			
			ArrayList titleList = new ArrayList(urls().size());
			NCXFile ncx = (NCXFile)(new NCXFile()).initWithContentsOfURL(opf.ncxURL());
			for (int i=0; i<urls().size(); i++) {
				String title = ncx.titleForURL((URL)urls().get(i));
				// An empty title is stored for a page with no NCX entry, so null from
				// titleForPageNumber only means out of range.
				if (title == null) {
					title = "";
				}
				titleList.add(title);
			}
			this.setTitles(titleList);
		}
		return this;
	}
	
	/*** PROPERTIES ***/
	
	/** List of URLs */
	protected ArrayList urls;

	private void setUrls(ArrayList newUrls) {
		urls = newUrls;
	}

	private ArrayList urls() {
		return urls;
	}
	
	/** List of titles */
	protected ArrayList titles;

	private void setTitles(ArrayList newTitles) {
		titles = newTitles;
	}

	private ArrayList titles() {
		return titles;
	}

	/*** PUBLIC METHODS ***/
	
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
				// Queries must match too: both absent, or equal. A URL with a query never matches
				// a page whose URL has none.
				if ( (urlQuery == null && cmpUrlQuery == null) || (cmpUrlQuery != null && cmpUrlQuery.equals(urlQuery))) {
					page = i;
				}
			}
		}
		return page;
	}
	
		
	/*** DocumentExtendedDataSource Interface ***/
	
	/** Returns the title for a page number */
	public String titleForPageNumber(int pageNumber) {
		return (pageNumber >= numberOfPages()) ? null :
			(String)titles().get(pageNumber);
	}
	
	/** Returns the summary for a page number */
	public String summaryForPageNumber(int pageNumber) {
		return null;
	}
	
	/** Returns the author for a page number */
	public String authorForPageNumber(int pageNumber) {
		return null;
	}

	/** Returns the date for a page number */
	public Date dateForPageNumber(int pageNumber) {
		return null;
	}

	/** Returns the section for a page number */
	public String sectionForPageNumber(int pageNumber) {
		return null;
	}

	/** Returns the external url for a page number */
	public URL externalURLForPageNumber(int pageNumber) {
		return null;
	}
	
	/** Returns the unique id for a page number */
	public String uniqueIdForPageNumber(int pageNumber) {
		return null;
	}

	/** Returns the page type (i.e. cover, advert, TOC) */
	public String pageTypeForPageNumber(int pageNumber) {
		return null;
	}

	/** Returns a dictionary of properties */
	public Dictionary propertiesForPageNumber(int pageNumber) {
		return null;
	}

	public ArrayList propertiesForPageNumber(int pageNumber, String type) {
		return null;
	}

	/** Returns the links dictionary for a page number */
	public Dictionary linksForPageNumber(int pageNumber) {
		return null;
	}

	/** Returns a url for a particular page's relationship name */
	public URL linkForPageNumber(int pageNumber, String relation) {
		return null;
	}

}
