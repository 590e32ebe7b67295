/*
 * Holds one search match and shows it in a paged document. The match records its page in the
 * search's data source, its index among that page's matches, a text snippet, an empty flag and
 * whether it has been scrolled to yet. highlightResultInDocument maps the page to the document's
 * own numbering through the page URL. It then calls Search.highlightResult and moves or refreshes
 * the document so the highlight events fire.
 */
package com.altero.pugpig.util;

import com.altero.pugpig.ui.PagedDocControlEx;

import java.net.URL;

//****************************************************************************************
public class SearchResult {
//****************************************************************************************	
	protected int pageNumber;
	/**
	 * The zero-based position among matches on the same page, matching the highlight order used by
	 * the control.
	 */
	protected int indexInPage;
	protected String snippet;
	/**
	 * Marks a placeholder result: it is highlighted on the document's current page and never
	 * becomes the search's active result.
	 */
	protected boolean emptyResult;
	protected Search search;
	/**
	 * Reset for each highlight request so that the focus step scrolls to this match only once.
	 */
	protected boolean hasScrolled;
	
	//**********************************************************************************
	protected Object init() {
		return this;
	}
	
	//**********************************************************************************
	public Object initWithSearch(Search newSearch) {
		if (this != null) {
			setSearch(newSearch);
		}		
		
		return this;
	}

	//**********************************************************************************
	void setPageNumber(int newPageNumber) {
		pageNumber = newPageNumber;
	}

	//**********************************************************************************
	public int pageNumber() {
		return pageNumber;
	}

	//**********************************************************************************
	void setIndexInPage(int newIndexInPage) {
		indexInPage = newIndexInPage;
	}

	//**********************************************************************************
	public int indexInPage() {
		return indexInPage;
	}

	//**********************************************************************************
	void setSnippet(String newSnippet) {
		snippet = newSnippet;
	}

	//**********************************************************************************
	public String snippet() {
		return snippet;
	}

	//**********************************************************************************
	public void setEmptyResult(boolean newEmptyResult) {
		emptyResult = newEmptyResult;
	}

	//**********************************************************************************
	public boolean isEmptyResult() {
		return emptyResult;
	}

	//**********************************************************************************
	void setSearch(Search newSearch) {
		search = newSearch;
	}

	//**********************************************************************************
	Search search() {
		return search;
	}

	//**********************************************************************************
	void setHasScrolled(boolean newHasScrolled) {
		hasScrolled = newHasScrolled;
	}

	//**********************************************************************************
	boolean hasScrolled() {
		return hasScrolled;
	}

	//**********************************************************************************
	public void highlightResultInDocument(PagedDocControlEx doc) {
		int docPageNumberForSearchResult;
		
		// Example: an empty result keeps the document's current page. Otherwise the page URL from
		// the search's data source is looked up in the document's data source, and -1 means the
		// document lacks that page, so nothing happens.
		if (isEmptyResult())
			docPageNumberForSearchResult = doc.pageNumber();
		else {
			URL searchResultURL = search.dataSource().urlForPageNumber(pageNumber);
			docPageNumberForSearchResult = doc.dataSource().pageNumberForURL(searchResultURL);	
		}
		
		if (docPageNumberForSearchResult != -1) {
			// The highlight is registered before moving, so the callbacks are in place when the
			// page loads.
			setHasScrolled(false);			
			boolean isFirstTime = search.highlightResult(this, doc);
			
			if (doc.pageNumber() != docPageNumberForSearchResult) {
				// Changing page loads it, which fires the load and snapshot events that apply and
				// focus the highlight.
				doc.setPageNumber(docPageNumberForSearchResult, true);
			} else if (isFirstTime) {
				//same page, but different document
				doc.refreshPageNumber(docPageNumberForSearchResult, 1);
			}
		}
	}

}
