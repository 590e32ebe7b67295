/*
 * Finds a search term page by page in a document and drives the highlighting of a chosen match in
 * a paged document control. nextSearchResult keeps a cursor (nextPageNumber, nextIndexInPage,
 * activePageResults) and fills it through searchResultsForPageNumber, which reads page text from
 * the data source, runs MarkupSearcher and builds a SearchResult with a snippet for each match.
 * highlightResult attaches to a control and registers two callbacks by method name. On page load,
 * highlightSearchTermOnLoad adds the highlights and stores their number. After a snapshot,
 * focusSearchTermWhenSnapshotFinished colours and scrolls to the active result. Changes to isReady
 * are announced to observers through an ObservationManager.
 */
package com.altero.pugpig.util;

import android.graphics.Color;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.ui.PagedDocControlEx;
import com.altero.pugpig.ui.WebView;

import java.net.URL;
import java.util.ArrayList;

//****************************************************************************************
public class Search implements Observable {
//****************************************************************************************
	boolean highlightingInProgress = false;
	//properties	
	protected String searchTerm;
	/**
	 * Supplies the page count and page URLs that the search walks through.
	 */
	protected DocumentDataSource dataSource;
	/**
	 * Set once in initWithSearchTerm to the localized no-results label and never changed here.
	 */
	protected String status;
	protected boolean isReady;
	/**
	 * Matches for the page being walked; null means the next page must be loaded before results
	 * can be returned.
	 */
	protected ArrayList<SearchResult> activePageResults;
	protected PagedDocControlEx activeControl;
	protected SearchResult activeResult;
	
	/**
	 * The number returned by the control's addHighlightString, used later to colour, move to and
	 * scroll to one highlight.
	 */
	protected int activeHighlightNumber;
	
	/**
	 * Cursor for nextSearchResult: the next page to search and the next match within
	 * activePageResults.
	 */
	protected int nextPageNumber;
	protected int nextIndexInPage;
	
	protected int highlightColor;
	protected int activeHighlightColor;
	
	/**
	 * A cap on matches collected per page; zero or a negative value means no cap.
	 */
	public int maxResultsPerPage;
	
	//**********************************************************************************
	protected Object init() {
		return this;
	}
	
	//**********************************************************************************
	public Object initWithSearchTerm(String newSearchTerm, DocumentDataSource newDataSource) {
		// Sets default colours and marks the search ready at once, so no search runs here; results
		// are produced lazily by nextSearchResult.
		if (this != null) {
			setSearchTerm(newSearchTerm);
			setDataSource(newDataSource);
			
			setHighlightColor(Color.rgb(216, 216, 216));
			setActiveHighlightColor(Color.rgb(81, 242, 145));
			status = StringUtils.getLocalizedString("pugpig_label_search_noresults", "No search results found");
			isReady = true;
		}
		return this;
	}

	//**********************************************************************************
	void setSearchTerm(String newSearchTerm) {
		searchTerm = newSearchTerm;
	}

	//**********************************************************************************
	public String searchTerm() {
		return searchTerm;
	}

	//**********************************************************************************
	void setDataSource(DocumentDataSource newDataSource) {
		dataSource = newDataSource;
	}

	//**********************************************************************************
	DocumentDataSource dataSource() {
		return dataSource;
	}

	//**********************************************************************************
	public String status() {
		return status;
	}

	//**********************************************************************************
	public boolean isReady() {
		return isReady;
	}
	
	//**********************************************************************************
	public void setIsReady(boolean newIsReady) {
		// The value change is wrapped in will/did calls so registered observers are notified of
		// the isReady key.
		willChangeValueForKey("isReady");
		isReady = newIsReady;
		didChangeValueForKey("isReady");
	}

	//**********************************************************************************
	void setActivePageResults(ArrayList newActivePageResults) {
		activePageResults = newActivePageResults;
	}

	//**********************************************************************************
	ArrayList activePageResults() {
		return activePageResults;
	}

	//**********************************************************************************
	void setActiveControl(PagedDocControlEx newActiveControl) {
		activeControl = newActiveControl;
	}

	//**********************************************************************************
	PagedDocControlEx activeControl() {
		return activeControl;
	}

	//**********************************************************************************
	void setActiveResult(SearchResult newActiveResult) {
		activeResult = newActiveResult;
	}

	//**********************************************************************************
	SearchResult activeResult() {
		return activeResult;
	}

	//**********************************************************************************
	void setActiveHighlightNumber(int newActiveHighlightNumber) {
		activeHighlightNumber = newActiveHighlightNumber;
	}

	//**********************************************************************************
	int activeHighlightNumber() {
		return activeHighlightNumber;
	}

	//**********************************************************************************
	void setNextPageNumber(int newNextPageNumber) {
		nextPageNumber = newNextPageNumber;
	}

	//**********************************************************************************
	int nextPageNumber() {
		return nextPageNumber;
	}

	//**********************************************************************************
	void setNextIndexInPage(int newNextIndexInPage) {
		nextIndexInPage = newNextIndexInPage;
	}

	//**********************************************************************************
	int nextIndexInPage() {
		return nextIndexInPage;
	}

	//**********************************************************************************
	public void setHighlightColor(int newHighlightColor) {
		highlightColor = newHighlightColor;
	}

	//**********************************************************************************
	public int highlightColor() {
		return highlightColor;
	}

	//**********************************************************************************
	public void setActiveHighlightColor(int newActiveHighlightColor) {
		activeHighlightColor = newActiveHighlightColor;
	}

	//**********************************************************************************
	public int activeHighlightColor() {
		return activeHighlightColor;
	}

	//**********************************************************************************
	public SearchResult nextSearchResult() {
		SearchResult result = null;
		
		// Loops until a result is found or the pages run out. With pages 0 to 2, where page 1 has
		// two matches: the first call skips empty page 0, loads page 1 and returns match 0. The
		// second call returns match 1. The third call finds the index at the end, clears the list,
		// loads page 2, and if that page is empty, returns null on the next pass.
		while (true) {
			if (activePageResults == null) {
				nextIndexInPage = 0;
				
				while (nextPageNumber < dataSource.numberOfPages()) {
					setActivePageResults(searchResultsForPageNumber(nextPageNumber++));
					if (activePageResults.size() != 0)
						break;
				}
				
				// The list is still null only when no page was left to load, which ends the search
				// with a null result.
				if (activePageResults == null)
					break;
			}
			
			if (nextIndexInPage < activePageResults.size()) {
				result = activePageResults.get(nextIndexInPage++);
				break;
			}
			
			// Clearing the list makes the next pass of the loop load the following page.
			setActivePageResults(null);
		}
		
		return result;
	}

	//**********************************************************************************
	public SearchResult previousSearchResult() {
		//TODO: implement.
		return null;
	}

	//**********************************************************************************
	public void clearHighlights() {
		// Does nothing when no control is attached; otherwise unregisters the callbacks, asks the
		// control to refresh its current page and detaches it.
		if (activeControl != null) {
			removeHighlightEvents();
			activeControl.refreshPageNumber(activeControl.pageNumber(), 1);
			setActiveControl(null);			
		}
	}

	//**********************************************************************************
	boolean highlightResult(SearchResult result, PagedDocControlEx controlEx) {
		// Returns true only when the search switches to a different control. A call made while
		// another call is still running returns false at once and does nothing.
		boolean isFirstTime = false;
		
		if (highlightingInProgress)
			return isFirstTime;
		
		highlightingInProgress = true;		
		// On a new control, the callbacks are moved from the old control to the new one, so only
		// one control gets highlight events at a time.
		if (activeControl != controlEx) {
			isFirstTime = true;
			
			removeHighlightEvents();
			setActiveControl(controlEx);
			addHighlightEvents();
		}
		
		if (!result.isEmptyResult()) {
			setActiveResult(result);
			// Tries to focus at once with no web view. If the control is not yet showing the
			// result's page, the call returns early and the snapshot event retries it later.
			focusSearchTermWhenSnapshotFinished(null);			
		}
		highlightingInProgress = false;
		return isFirstTime;
	}

	//**********************************************************************************
	// 1048576: page will load event, 33554432: page did snapshot event
	void addHighlightEvents() {
		// Callbacks are registered by method name, so the two handler methods must keep these
		// exact names.
		activeControl.addActionForControlEvents(this, "highlightSearchTermOnLoad", 1048576);
		activeControl.addActionForControlEvents(this, "focusSearchTermWhenSnapshotFinished", 33554432); 
	}

	//**********************************************************************************
	void removeHighlightEvents() {
		if (activeControl != null) {
			activeControl.removeActionForControlEvents(this, "highlightSearchTermOnLoad", 1048576);
			activeControl.removeActionForControlEvents(this, "focusSearchTermWhenSnapshotFinished", 33554432);
		}
	}

	//**********************************************************************************
	@SuppressWarnings("unused")
	void highlightSearchTermOnLoad(URL pageURL) {
		// Highlights every occurrence of the term on the loaded page and keeps the returned number
		// for the focus step.
		activeHighlightNumber = activeControl.addHighlightString(searchTerm, highlightColor);
	}
	
	//**********************************************************************************
	@SuppressWarnings("unused")
	void focusSearchTermWhenSnapshotFinished(final WebView webview) {
		// Acts only when the control is showing the page of the active result.
		if (activeResult == null || activeControl.pageNumber() != activeResult.pageNumber())
			return;
		
		int aIndex = activeResult.indexInPage();
		
		// Each step checks currentPageView again, since it may be null when this runs.
		if (activeControl.currentPageView() != null)
			activeControl.setColor(activeHighlightColor, activeHighlightNumber, aIndex);
		
		if (activeControl.currentPageView() != null)
			activeControl.moveToPaneforHighlightNumber(activeHighlightNumber, aIndex, true);
		
		// Scrolls only once per highlight request; highlightResultInDocument resets hasScrolled,
		// and the flag is set below once a page view exists.
		if (activeControl.currentPageView() != null && activeControl.isScrollEnabled() && !activeResult.hasScrolled())
			activeControl.scrollToHighlightNumber(activeHighlightNumber, aIndex);
		
		if (activeControl.currentPageView() != null)
			activeResult.setHasScrolled(true);
	}

	//**********************************************************************************
	String textDataForPageNumber(int pageNumber) {
		URL pageURL = dataSource.urlForPageNumber(pageNumber);
		// Page text is read straight from the page URL, so it includes the page markup that the
		// searcher and the snippet builder work on.
		return StringUtils.stringWithContentsOfURL(pageURL);
	}

	//**********************************************************************************
	@SuppressWarnings({"unchecked","rawtypes"})	
	ArrayList searchResultsForPageNumber(int pageNumber) {
		// Always returns a list, empty when the page has no text or no matches, so
		// nextSearchResult can test its size.
		ArrayList searchResults = new ArrayList();
		
		String pageContent = textDataForPageNumber(pageNumber);

		if (pageContent != null && pageContent.length() > 0) {
			MarkupSearcher aSearch = (MarkupSearcher)new MarkupSearcher().initWithNeedle(searchTerm, pageContent);
			
			ArrayList aMatch;			
			int resultIndex = 0;
			
			while ((aMatch = aSearch.nextMatch()) != null) {
				SearchResult result = (SearchResult)new SearchResult().initWithSearch(this);
				result.setPageNumber(pageNumber);
				// The index counts matches on this page from zero and is later used with
				// activeHighlightNumber to select one highlight.
				result.setIndexInPage(resultIndex++);
				result.setSnippet(snippetFromMarkupString(pageContent, aMatch));
				
				searchResults.add(result);
				
				// With maxResultsPerPage 3, collection stops after the third match even if the
				// page has more.
				if (maxResultsPerPage > 0 && resultIndex >= maxResultsPerPage)
					break;
				
			}
			
		}
		
		return searchResults; 
	}

	//**********************************************************************************
	@SuppressWarnings("rawtypes")
	String snippetFromMarkupString(String markupString, ArrayList resultRanges) {
		// The ranges are int pairs {start, end}; the snippet runs from the first start to 500
		// characters past the last end.
		int[] startEndRange = (int[])resultRanges.get(0);
		
		int [] lastEndRange;
		
		if (resultRanges.size() != 0)
			lastEndRange = (int[])resultRanges.get(resultRanges.size() - 1);
		else
			lastEndRange = startEndRange;
		
		// Example: a match at 1200 to 1210 in a 1500-character page gives the range 1200 to 1500,
		// capped at the page length.
		int[] newRange = { startEndRange[0], Math.min(lastEndRange[1] + 500, markupString.length())};
		String escapedHTML;
				
		try {
			 
			 escapedHTML = markupString.substring(newRange[0], newRange[1]);
			 // Tags are stripped after cutting the range, and the visible text is then cut to at
			 // most 100 characters.
			 escapedHTML = StringUtils.stringByStrippingHTML(escapedHTML);		
			 
			 if (escapedHTML.length() > 100)
				 escapedHTML = escapedHTML.substring(0,100);		
			 
		} catch (IndexOutOfBoundsException e) {
			 // If the range does not fit the string, the snippet becomes the fixed text FAILED and
			 // no exception is thrown.
			 escapedHTML = "FAILED";
		}
		
		return escapedHTML;
	}
	
	//**********************************************************************************
	//**********************************************************************************
	
	/***********************
	 *                     * 
	 * Observable Overload *
	 * 					   *
	 ***********************/	
	
	private ObservationManager om = new ObservationManager(this);
	
	/**
	 * Each observer method passes its call to the ObservationManager, which was created with this
	 * search as its owner.
	 */
	@Override
	public void addObserver(Object obs, String property, int options, Object obj) {
		om.addObserver(obs, property, options, obj);
	}

	@Override
	public void removeObserver(Object obs, String property) {
		om.removeObserver(obs, property);
	}

	@Override
	public void willChangeValueForKey(String key) {
		om.willChangeValueForKey(key);
	}

	@Override
	public void didChangeValueForKey(String key) {
		om.didChangeValueForKey(key);		
	}

}
