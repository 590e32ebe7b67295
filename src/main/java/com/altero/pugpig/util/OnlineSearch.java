/*
 * Runs a search against a remote endpoint and turns the returned Atom feed into results that point
 * at pages of the search's data source. The URL-encoded term is formatted into the endpoint
 * template and fetched asynchronously. The completion handler then builds the result list and
 * marks the search ready, after which callers pull results one at a time with nextSearchResult.
 * When offline, the search sets a status message and becomes ready at once with no results;
 * highlighting always reports false.
 */
package com.altero.pugpig.util;

import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.ui.PagedDocControlEx;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class OnlineSearch extends Search
{
    protected AsynchronousDownloader searchQuery;
    protected String endpointTemplate;
    
    /**
     * The endpoint is stored before search() runs because search() reads it, and the search starts
     * only when the superclass initialisation returns non-null.
     */
    public Object initWithSearchTerm(String term, DocumentDataSource newDataSource, String endpoint)
    {
        Object initResult = super.initWithSearchTerm(term, newDataSource);
        if (initResult != null)
        {
            endpointTemplate = endpoint;
            search();
        }

        return initResult;
    }
    
    public SearchResult nextSearchResult()
    {
        // Returns results in list order, advancing the cursor. It returns null when the list is
        // still null or when every result has been returned.
        return (activePageResults == null || nextIndexInPage >= activePageResults.size() ? null : activePageResults.get(nextIndexInPage++));
    }
    
    public void clearHighlights()
    {
    }
    
    boolean highlightResult(SearchResult result, PagedDocControlEx view)
    {
        return false;
    }
    
    protected void search()
    {
        if (!NetworkReachability.isNetworkReachable())
        {
            status = StringUtils.getLocalizedString("pugpig_label_search_offline", "No internet connection available. You must be online to search.");
            setIsReady(true);
            return;
        }

        // Clearing the ready flag before the request lets observers wait; the completion handler
        // sets it again on both success and failure.
        setIsReady(false);
        
        // Resetting the cursor makes nextSearchResult start again from the first result.
        nextIndexInPage = 0;

        try
        {
            final URL endpointUrl = URLUtils.URLWithString(PPStringUtils.machineFormat(endpointTemplate, URLEncoder.encode(searchTerm, "UTF-8")));

            URLRequest searchRequest = new URLRequest(endpointUrl);
            searchQuery = (AsynchronousDownloader)(new AsynchronousDownloader()).initWithRequest(searchRequest, new AsynchronousDownloadCompletionHandler()
            {
                @Override
                public void run(URLResponse response, byte[] data, Exception error)
                {
                    if (error == null && data != null)
                    {
                        final AtomFeed feed = (AtomFeed)(new AtomFeed()).initWithData(data);
                        feed.setBaseURL(endpointUrl);
                        final AtomFeedDataSource ds = (AtomFeedDataSource)(new AtomFeedDataSource()).initWithFeed(feed);

                        ArrayList<SearchResult> searchResults = new ArrayList<>();
                        
                        for (int p = 0; p < ds.numberOfPages(); ++p)
                        {
                            URL resultUrl = ds.urlForPageNumber(p);
                            // Each feed URL is mapped through the current document's cache before
                            // it is looked up in the data source. Feed entries with no matching
                            // page, reported as -1, are dropped.
                            resultUrl = DocumentManager.sharedManager().currentlyReadingDocument().cache().cacheURLForURL(resultUrl);
                            int sourcePageNumber = dataSource().pageNumberForURL(resultUrl);
                            if (sourcePageNumber != -1)
                            {
                                SearchResult result = (SearchResult)(new SearchResult()).initWithSearch(OnlineSearch.this);
                                result.pageNumber = sourcePageNumber;
                                // A result points at the whole page, at index 0, and uses the feed
                                // summary as its snippet.
                                result.indexInPage = 0;
                                result.snippet = ds.summaryForPageNumber(p);
                                searchResults.add(result);
                            }
                        }
                        
                        // The list is replaced in one step. On failure the previous list, or null,
                        // stays in place.
                        activePageResults = searchResults;
                    } else {
                        Log.log("Search failed: %s\r\n(error %s)", endpointUrl.toExternalForm(), (error != null ? error.getLocalizedMessage() : "blank data"));
                    }
                    
                    setIsReady(true);
                }
            });
        }
        catch (UnsupportedEncodingException ex)
        {
            Log.log("Search failed: malformed template URL %s / keyword %s", endpointTemplate, searchTerm);
        }
    }
}
