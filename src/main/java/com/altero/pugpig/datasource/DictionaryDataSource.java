package com.altero.pugpig.datasource;

import com.altero.pugpig.util.Dictionary;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * Serves each page's metadata from a list of Dictionary instances, one per page, looked up by the
 * key constants below; a key absent from a page yields null.
 */
public class DictionaryDataSource implements DocumentExtendedDataSource {
	/** Keys used in the page dictionaries */
	public final static String URL = "URL";
	public final static String Title = "Title";
	public final static String Summary = "Summary";
	public final static String Author = "Author";
	public final static String Date = "Date";
	public final static String Section = "Section";
	public final static String ExternalURL = "ExternalURL";
	public final static String UniqueId = "UniqueId";
	public final static String PageType = "PageType";
	public final static String Links = "Links";
	public final static String Properties = "Properties";
	public final static String Manifest = "Manifest";

	/** Init with an array of Dictionary instances */
	public Object initWithDictionaries(ArrayList dictionaries) {
		if (this != null) {
			this.setPages(dictionaries);
		}
		return this;
	}
	
	/** init wrapper */
	protected Object init(){ return this; }

	/*** PROPERTIES ***/
	
	/** List of Dictionaries */
	protected ArrayList pages;

	private void setPages(ArrayList newPages) {
		pages = newPages;
	}

	private ArrayList pages() {
		return pages;
	}

	/*** DocumentDataSource Interface ***/
	
	/** Return the number of pages */
	public int numberOfPages() {
		return pages().size();
	}

	/** Returns the url for a page number */
	public URL urlForPageNumber(int pageNumber) {
		return (URL)objectForPageNumber(pageNumber, URL);
	}

	/** Returns the page number for a url */
	public int pageNumberForURL(URL url) {
		int page =- 1;
		// Stops at the first match, so if two pages share a path the lower index wins; returns -1
		// when none match. Only paths are compared, so query strings and hosts are ignored.
		for (int i=0; page == -1 && i<pages().size(); i++) {
			// Every page dictionary must hold a URL, as a missing one throws a
			// NullPointerException in the comparison below.
			URL cmpURL = (URL)((Dictionary)pages().get(i)).objectForKey(URL);
			if (url.getPath().equals(cmpURL.getPath())) {
				page = i;
			}
		}
		return page;
	}
	
		
	/*** DocumentExtendedDataSource Interface */
	
	/** Returns the title for a page number */
	public String titleForPageNumber(int pageNumber) {
		return (String) objectForPageNumber(pageNumber, Title);
	}
	
	/** Returns the summary for a page number */
	public String summaryForPageNumber(int pageNumber) {
		return (String) objectForPageNumber(pageNumber, Summary);
	}
	
	/** Returns the author for a page number */
	public String authorForPageNumber(int pageNumber) {
		return (String) objectForPageNumber(pageNumber, Author);
	}

	/** Returns the date for a page number */
	public Date dateForPageNumber(int pageNumber) {
		return (Date) objectForPageNumber(pageNumber, Date);
	}

	/** Returns the section for a page number */
	public String sectionForPageNumber(int pageNumber) {
		return (String) objectForPageNumber(pageNumber, Section);
	}

	/** Returns the external url for a page number */
	public URL externalURLForPageNumber(int pageNumber) {
		return (URL) objectForPageNumber(pageNumber, ExternalURL);
	}
	
	/** Returns the unique id for a page number */
	public String uniqueIdForPageNumber(int pageNumber) {
		return (String) objectForPageNumber(pageNumber, UniqueId);
	}

	/** Returns the page type (i.e. cover, advert, TOC) */
	public String pageTypeForPageNumber(int pageNumber) {
		return (String) objectForPageNumber(pageNumber, PageType);
	}

	/** Returns a dictionary of properties */
	public Dictionary propertiesForPageNumber(int pageNumber) {
		return (Dictionary) objectForPageNumber(pageNumber, Properties);
	}

	/**
	 * Returns null when the page has no properties dictionary or no value under the given type.
	 */
	public ArrayList propertiesForPageNumber(int pageNumber, String type) {
		ArrayList p = null;
		Dictionary d = propertiesForPageNumber(pageNumber);
		if (d != null) {
			p = (ArrayList)d.objectForKey(type);
		}
		return p;
	}

	/** Returns the links dictionary for a page number */
	public Dictionary linksForPageNumber(int pageNumber) {
		return (Dictionary) objectForPageNumber(pageNumber, Links);
	}

	/** Returns a url for a particular page's relationship name */
	public URL linkForPageNumber(int pageNumber, String relation) {
		// Null when the page has no links dictionary or no link for this relation.
		URL result = null;
		Dictionary links = linksForPageNumber(pageNumber);
		if (links != null) {
			result = (URL) links.objectForKey(relation);
		}
		return result;
	}

	/*** Misc helpers ***/
	
	/** helper method to retrieve object for a page number */
	public Object objectForPageNumber(int pageNumber, String key) {
		// Only the upper bound is checked: a page number at or past the end gives null, but a
		// negative one throws from the list.
		return (pageNumber >= numberOfPages()) ? null : 
				((Dictionary)pages().get(pageNumber)).objectForKey(key);
	}
	
	/** Utility to get a dictionary from an data source at a mapped page number */
	public static Dictionary pageDictionaryForPageNumber(int pageNumber, DocumentDataSource ds) {
		// Throws ClassCastException if the source does not implement the extended interface, even
		// though the parameter type allows any DocumentDataSource.
		DocumentExtendedDataSource root = (DocumentExtendedDataSource)ds;
		Dictionary page = new Dictionary();
		URL keyvalueURL;
		String keyvalueString;
		Date keyvalueDate;
		Dictionary keyvalueDictionary;
		
		if ((keyvalueURL = root.urlForPageNumber(pageNumber)) != null) {
			page.setObject(keyvalueURL, DictionaryDataSource.URL);
		}
		
		if ((keyvalueString = root.titleForPageNumber(pageNumber)) != null) {
			page.setObject(keyvalueString, DictionaryDataSource.Title);
		}
		
		if ((keyvalueString = root.summaryForPageNumber(pageNumber)) != null) {
			page.setObject(keyvalueString, DictionaryDataSource.Summary);
		}
		
		if ((keyvalueString = root.authorForPageNumber(pageNumber)) != null) {
			page.setObject(keyvalueString, DictionaryDataSource.Author);
		}
		
		if ((keyvalueDate = root.dateForPageNumber(pageNumber)) != null) {
			page.setObject(keyvalueDate, DictionaryDataSource.Date);
		}

		if ((keyvalueString = root.sectionForPageNumber(pageNumber)) != null) {
			page.setObject(keyvalueString, DictionaryDataSource.Section);
		}

		if ((keyvalueURL = root.externalURLForPageNumber(pageNumber)) != null) {
			page.setObject(keyvalueURL, DictionaryDataSource.ExternalURL);
		}

		if ((keyvalueString = root.uniqueIdForPageNumber(pageNumber)) != null) {
			page.setObject(keyvalueString, DictionaryDataSource.UniqueId);
		}

		if ((keyvalueString = root.pageTypeForPageNumber(pageNumber)) != null) {
			page.setObject(keyvalueString, DictionaryDataSource.PageType);
		}
		
		if ((keyvalueDictionary = root.propertiesForPageNumber(pageNumber)) != null) {
			page.setObject(keyvalueDictionary, DictionaryDataSource.Properties);
		}
		
		if ((keyvalueDictionary = root.linksForPageNumber(pageNumber)) != null) {
			page.setObject(keyvalueDictionary, DictionaryDataSource.Links);
		}
		
		// Reset so that a URL left over from the external URL lookup is never stored as the
		// manifest.
		keyvalueURL = null;
		// The manifest has no interface method, so it is read through the concrete source type;
		// other types leave it out.
		if (AtomFeedDataSource.class.isAssignableFrom(root.getClass())) {
			// Assumes the entry exists for this page number; if it does not, this throws a
			// NullPointerException.
			keyvalueURL = ((AtomFeedDataSource)root).entryForPageNumber(pageNumber).relatedLinkOfType("text/cache-manifest");
		} else if (DictionaryDataSource.class.isAssignableFrom(root.getClass())) {
			keyvalueURL = (URL)((DictionaryDataSource)root).objectForPageNumber(pageNumber, Manifest);
		}
		
		if (keyvalueURL != null) {
			page.setObject(keyvalueURL, DictionaryDataSource.Manifest);
		}
		
		return page;
	}
	
}
