/*
 * Turns a parsed Atom feed into a paged document with one page per entry that has an alternate
 * link. Construction goes through the initWith methods: a path is resolved to a file URL, the URL
 * is loaded into an AtomFeed, and initWithFeed fills the state. That state is the default section
 * and page-type category schemes plus two parallel lists, entries and urls, that share page
 * indices. The per-page accessors index those lists directly and return null for numbers at or
 * past the page count. Other metadata is read from the entry through category and link queries.
 */
package com.altero.pugpig.datasource;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

public class AtomFeedDataSource implements DocumentExtendedDataSource {

	protected String sectionScheme;
	protected String pageTypeScheme;
	
	protected ArrayList entries;
	protected ArrayList urls;
	
	
	
	/**
	 * Returns the object itself, in the same chainable style as the initWith methods.
	 */
	protected Object init() 
	{
		return this;
	}

	public Object initWithPath(String path)
	{
		// A relative path is taken from the bundle root; an absolute one is used as given.
		if (!path.startsWith("/")) {
			String rootPath = FileManager.bundlePath();
			path = StringUtils.stringByAppendingPathComponent(rootPath,path);
		}
		
		return initWithURL(URLUtils.fileURLWithPath(path));
	}

	public Object initWithURL(URL url)
	{
		AtomFeed feed = (AtomFeed) (new AtomFeed()).initWithContentsOfURL(url);
		return initWithFeed(feed);

	}


	public Object initWithFeed(AtomFeed feed)
	{
	 	if (this != null) {
	 		// Default category schemes for sections and page types; the setters can replace them
	 		// after init.
	 		setSectionScheme("http://schema.pugpig.com/section");
	 		setPageTypeScheme("http://schema.pugpig.com/pagetype");
	 		setEntries(new ArrayList(feed.numberOfEntries()));
	 		setUrls(new ArrayList(feed.numberOfEntries()));
	
	 		for (int i = 0; i < feed.numberOfEntries(); ++i) {
	 			AtomEntry entry = feed.entryAtIndex(i);
	 			URL url = entry.alternateLink();
	 			// Entries without an alternate link are dropped, so page numbers are positions
	 			// among kept entries: if entry 1 of three has no link, page 1 is entry 2.
	 			if (url != null) {
	 				entries.add(entry);
	 				urls.add(url);
	 			}
	 		}
		}
		
	    return this;
	}

	public void setSectionScheme(String newSectionScheme) {
	    sectionScheme = newSectionScheme;
	}

	public String sectionScheme() { 
		return sectionScheme; 
	}

	public void setPageTypeScheme(String newPageTypeScheme) {
	    pageTypeScheme = newPageTypeScheme;
	}



	public String pageTypeScheme() { 
		return pageTypeScheme; 
	}
	
	private void setEntries(ArrayList newEntries) {
		entries = newEntries;		
	}


	private ArrayList entries() {
		return entries;
	}
	
	private void setUrls(ArrayList newUrls) {
		urls = newUrls;		
	}


	private ArrayList urls() {
		return urls;
	}

	/*** DocumentDataSource ***/

	public int numberOfPages()
	{
	    return entries.size(); 
	}

	public URL urlForPageNumber(int pageNumber)
	{
	    // Reading urls gives each kept entry's alternate link, because both lists are filled
	    // together at the same index.
	    return (pageNumber >= numberOfPages() ? null : (URL)urls.get(pageNumber));
	}

	public int pageNumberForURL(URL url)
	{
		String urlPath = url.getPath(); 
	    String urlQuery = url.getQuery();
	    int page = -1;

	    // Path and query must match exactly, case included, unlike the case-insensitive check in
	    // KGFilteredDataSource; the loop stops at the first matching page.
	    for (int i = 0; page == -1 && i < urls.size(); i++) {
	        URL cmpUrl = urlForPageNumber(i);
	        if (cmpUrl.getPath().equals(urlPath)) {
	            String cmpUrlQuery = cmpUrl.getQuery();
	            if (urlQuery == null && cmpUrlQuery == null || cmpUrlQuery != null && cmpUrlQuery.equals(urlQuery)) {
	                page = i;
	            }
	        }
	    }

	    return page;
	}

	/*** DocumentExtendedDataSource ***/

	public String titleForPageNumber(int pageNumber)
	{
		if (pageNumber >= numberOfPages()) {
			return null;
		} else {
			AtomEntry entry  = (AtomEntry)entries.get(pageNumber);
			return entry.title();
		}
	}

	public String summaryForPageNumber(int pageNumber)
	{
		if (pageNumber >= numberOfPages()) {
			return null;
		} else {
			AtomEntry entry = (AtomEntry)entries.get(pageNumber);
			return entry.summary();
		}
	}

	public String authorForPageNumber(int pageNumber)
	{
		if (pageNumber >= numberOfPages()) {
			return null;
		} else {
			AtomEntry entry = (AtomEntry)entries.get(pageNumber);
			return entry.author();
		}
	}

	public Date dateForPageNumber(int pageNumber)
	{
		if (pageNumber >= numberOfPages()) {
			return null;
		} else {
			AtomEntry entry = (AtomEntry)entries.get(pageNumber);
			// Falls back to the updated date when the entry has no published date.
			Date result = entry.publishedDate();
			if (result == null) {
				result = entry.updatedDate();
			}
			return result;
		}
	}

	public String sectionForPageNumber(int pageNumber)
	{
		if (pageNumber >= numberOfPages()) {
			return null;
		} else {
			AtomEntry entry = (AtomEntry)entries.get(pageNumber);
			return entry.categoryWithScheme(sectionScheme);
		}
	}

	public URL externalURLForPageNumber(int pageNumber)
	{
		// The external URL is the entry's link with relation bookmark.
		return (pageNumber >= numberOfPages() ? null : ((AtomEntry)entries.get(pageNumber)).urlFromQuery("atom:link[@rel='bookmark']/@href"));
	}

	public String uniqueIdForPageNumber(int pageNumber)
	{
		if (pageNumber >= numberOfPages()) {
			return null;
		} else {
			AtomEntry entry = (AtomEntry)entries.get(pageNumber);
			return entry.uniqueId();
		}
	}

	public String pageTypeForPageNumber(int pageNumber)
	{
		if (pageNumber >= numberOfPages()) {
			return null;
		} else {
			AtomEntry entry = (AtomEntry)entries.get(pageNumber);
			return entry.categoryWithScheme(pageTypeScheme);
		}
	}

	public Dictionary propertiesForPageNumber(int pageNumber)
	{
		Dictionary properties = null;
		
		if (pageNumber >= numberOfPages()) {
			properties = null;
		} else {

			AtomEntry entry = (AtomEntry)entries.get(pageNumber);

			// Each item is a Dictionary of one category node's attributes.
			ArrayList categories = entry.attributesForNodeFromQuery("atom:category");

			if (categories != null) {
				// An empty category list yields an empty dictionary, while a null list leaves the
				// result null.
				properties = new Dictionary();

				for (int i = 0; i < categories.size(); i++) {
					Dictionary category = (Dictionary)categories.get(i);
					String scheme = (String)category.objectForKey("scheme");
					String term = (String)category.objectForKey("term");
					// A category with no term still counts, stored under its scheme with an empty
					// term.
					if (term == null) term = "";

					// Categories without a scheme are skipped. Example: categories (section,
					// News), (tag, a) and (tag, b) give section mapped to [News] and tag mapped to
					// [a, b].
					if (scheme != null) {
						// Each scheme type maps to an array of terms
						ArrayList terms = (ArrayList)properties.objectForKey(scheme);

						if (terms != null) {
							terms.add(term);
						} else {
							terms = new ArrayList(Arrays.asList(term));
						}
						// Needed to store a newly made list; for an existing list it stores the
						// same list again.
						properties.setObject(terms,scheme);
					}
				}
			}
		}
		
		return properties;
	}

	public ArrayList propertiesForPageNumber(int pageNumber, String scheme)
	{
		ArrayList properties = null;
		
		if (pageNumber >= numberOfPages()) {
			properties = null;
		} else {
			AtomEntry entry = (AtomEntry)entries.get(pageNumber);
			properties = entry.categoriesWithScheme(scheme);
		}
		
		return properties;
	}

	public Dictionary linksForPageNumber(int pageNumber)
	{
		Dictionary links = null;
		
		if (pageNumber >= numberOfPages()) {
			links = null;
		} else {
			AtomEntry entry = (AtomEntry)entries.get(pageNumber);
			ArrayList linkNodes = entry.attributesForNodeFromQuery("atom:link");

			if (linkNodes != null) {

				for (Iterator i = linkNodes.iterator(); i.hasNext(); )
				{
					Dictionary dict = (Dictionary) i.next();
					String relation = (String)dict.objectForKey("rel");
					if (relation != null) {
						// Each href is resolved against the feed's base URL, so relative links
						// become absolute; an href that yields no URL is skipped.
						URL href = URLUtils.URLWithString((String)dict.objectForKey("href"), entry.feed().baseURL());
						if (href != null) {
							// Created lazily, so an entry with no usable rel link gives null
							// rather than an empty dictionary.
							if (links == null) links = new Dictionary();
							links.setObject(href, relation);
						}
					}
				}
			}
		}
		
		return links;
	}

	public URL linkForPageNumber(int pageNumber, String relation)
	{
		if (pageNumber >= numberOfPages()) {
			return null;
		} else {
			AtomEntry entry = entryForPageNumber(pageNumber);
			// The relation is placed inside the query's quotes exactly as given.
			return entry.urlFromQuery("atom:link[@rel='" + relation + "']/@href");
		}
	}


	/**
	 * Gives the raw entry behind a page; KGFilteredDataSource's static entryForPageNumber relies
	 * on it to reach entries through filters.
	 */
	public AtomEntry entryForPageNumber(int pageNumber)
	{
		return (pageNumber >= numberOfPages() ? null : (AtomEntry)entries.get(pageNumber));
	}




}
