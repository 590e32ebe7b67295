/*
 * Presents a chosen subset of another data source's pages as a document of its own, renumbered
 * from zero. Each constructor runs a predicate once over every source page. It records the kept
 * original page numbers in order, then builds the reverse map from that list. Each per-page
 * accessor turns a filtered number into its original number and forwards the call to the wrapped
 * source, while the page count and URL lookup work over the kept pages only. The static helpers
 * fetch Atom entries from either a feed source or another filter, which lets filters be stacked.
 */
package com.altero.pugpig.data_source_filter;

import android.util.SparseIntArray;

import com.android.internal.util.Predicate;
import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.util.Dictionary;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class KGFilteredDataSource implements DocumentExtendedDataSource {
	
	/**
	 * Decides from the wrapped source and an original (unfiltered) page number whether that page
	 * is kept, so the test can read any per-page metadata the source offers.
	 */
	public interface FilterPredicate  {
	    boolean apply(DocumentExtendedDataSource dataSource, int originalPageNumber);
	}
	
	protected final DocumentExtendedDataSource mSource;
	/**
	 * Kept original page numbers in ascending order; the index of each is its filtered page
	 * number, and the list's size is the filtered page count.
	 */
	protected final List<Integer> mFilteredToOriginalPageNumbers;
	/**
	 * Reverse of the list above: original page number to filtered page number, holding entries
	 * only for kept pages.
	 */
	protected SparseIntArray mOriginalToFilteredPageNumbers;

	public KGFilteredDataSource(DocumentDataSource source, FilterPredicate predicate) {
		// The source must also implement DocumentExtendedDataSource, or this cast throws
		// ClassCastException.
		mSource = (DocumentExtendedDataSource) source;
		
		mFilteredToOriginalPageNumbers = new ArrayList<Integer>(source.numberOfPages());
		// Original pages are visited in ascending order, so the list stays sorted and filtered
		// order matches source order.
		for (int originalPageNumber=0; originalPageNumber < mSource.numberOfPages(); ++originalPageNumber) {
			if (predicate.apply(mSource,originalPageNumber) && !mFilteredToOriginalPageNumbers.contains(originalPageNumber)) { 
				mFilteredToOriginalPageNumbers.add(originalPageNumber);
			}	
		}

		int numFilteredPages = mFilteredToOriginalPageNumbers.size();
		mOriginalToFilteredPageNumbers = new SparseIntArray(numFilteredPages);
		// Example: a five-page source where only pages 1 and 3 pass gives the list [1, 3], and
		// this loop maps 1 to 0 and 3 to 1.
		for (int filteredPageNumber = 0; filteredPageNumber < numFilteredPages; ++filteredPageNumber) {
			Integer originalPageNumber = mFilteredToOriginalPageNumbers.get(filteredPageNumber);
			mOriginalToFilteredPageNumbers.put(originalPageNumber,filteredPageNumber);
		}
   }

	public KGFilteredDataSource(DocumentDataSource source, Predicate<AtomEntry> predicate) {
		mSource = (DocumentExtendedDataSource) source;

		mFilteredToOriginalPageNumbers = new ArrayList<Integer>(source.numberOfPages());
		for (int originalPageNumber=0; originalPageNumber < mSource.numberOfPages(); ++originalPageNumber) {
			// This reads mSource, which is why it is assigned first; if the source is neither an
			// AtomFeedDataSource nor a filter, the predicate receives null.
			AtomEntry item = sourceEntryForPageNumber(originalPageNumber);
			if (predicate.apply(item) && !mFilteredToOriginalPageNumbers.contains(originalPageNumber)) {
				mFilteredToOriginalPageNumbers.add(originalPageNumber);
			}
		}

		int numFilteredPages = mFilteredToOriginalPageNumbers.size();
		mOriginalToFilteredPageNumbers = new SparseIntArray(numFilteredPages);
		for (int filteredPageNumber = 0; filteredPageNumber < numFilteredPages; ++filteredPageNumber) {
			Integer originalPageNumber = mFilteredToOriginalPageNumbers.get(filteredPageNumber);
			mOriginalToFilteredPageNumbers.put(originalPageNumber,filteredPageNumber);
		}
	}
	
	/**
	 * A filtered number at or past the filtered page count gives -1, which the forwarding
	 * accessors below pass on to the source as is.
	 */
	public int getOriginalPageNumber(int filteredPageNumber) {
		int originalPageNumber = -1;
		if (filteredPageNumber < mFilteredToOriginalPageNumbers.size()) {
			originalPageNumber = mFilteredToOriginalPageNumbers.get(filteredPageNumber);
		}
		return originalPageNumber;
	}
	
	/**
	 * Gives -1 for an original page that failed the predicate or lies outside the source; with the
	 * example above, 2 gives -1 and 3 gives 1.
	 */
	public int getFilteredPageNumber(int originalPageNumber) {
		return mOriginalToFilteredPageNumbers.get(originalPageNumber,-1);
	}

	public String titleForPageNumber(int pageNumber) {
	    int originalPageNumber = getOriginalPageNumber(pageNumber);
	    return mSource.titleForPageNumber(originalPageNumber);
	}
	
	public String summaryForPageNumber(int pageNumber) {
	    int originalPageNumber = getOriginalPageNumber(pageNumber);
	    return mSource.summaryForPageNumber(originalPageNumber);
	}

	public String authorForPageNumber(int pageNumber) {
	    int originalPageNumber = getOriginalPageNumber(pageNumber);
	    return mSource.authorForPageNumber(originalPageNumber);
	}

	public Date dateForPageNumber(int pageNumber) {
	    int originalPageNumber = getOriginalPageNumber(pageNumber);
	    return mSource.dateForPageNumber(originalPageNumber);
	}

	public String sectionForPageNumber(int pageNumber) {
	    int originalPageNumber = getOriginalPageNumber(pageNumber);
	    return mSource.sectionForPageNumber(originalPageNumber);
	}

	public URL externalURLForPageNumber(int pageNumber) {
	    int originalPageNumber = getOriginalPageNumber(pageNumber);
	    return mSource.externalURLForPageNumber(originalPageNumber);
	}
	
	public String uniqueIdForPageNumber(int pageNumber) {
	    int originalPageNumber = getOriginalPageNumber(pageNumber);
	    return mSource.uniqueIdForPageNumber(originalPageNumber);
	}
	
	public String pageTypeForPageNumber(int pageNumber) {
	    int originalPageNumber = getOriginalPageNumber(pageNumber);
	    return mSource.pageTypeForPageNumber(originalPageNumber);
	}
	
	public Dictionary propertiesForPageNumber(int pageNumber) {
	    int originalPageNumber = getOriginalPageNumber(pageNumber);
	    return mSource.propertiesForPageNumber(originalPageNumber);
	}
	
	public ArrayList propertiesForPageNumber(int pageNumber, String scheme) {
	    int originalPageNumber = getOriginalPageNumber(pageNumber);
	   return mSource.propertiesForPageNumber(originalPageNumber,scheme);
	}
	
	public Dictionary linksForPageNumber(int pageNumber) {
	    int originalPageNumber = getOriginalPageNumber(pageNumber);
	    return mSource.linksForPageNumber(originalPageNumber);
	}
	
	public URL linkForPageNumber(int pageNumber, String relation) {
	    int originalPageNumber = getOriginalPageNumber(pageNumber);
	    return mSource.linkForPageNumber(originalPageNumber,relation);
	}
	
	/**
	 * Counts kept pages, not pages of the wrapped source.
	 */
	public int numberOfPages() {
	    return mFilteredToOriginalPageNumbers.size();
	}
	
	public URL urlForPageNumber(int pageNumber) {
	    int originalPageNumber = getOriginalPageNumber(pageNumber);
	    return	mSource.urlForPageNumber(originalPageNumber);
	}
	
	/**
	 * Compares path and query ignoring case and returns a filtered page number, or -1; the queries
	 * match only when both are absent or both are equal.
	 */
	public int pageNumberForURL(URL url) {
		int pageNumber = -1;
	    String urlPath = url.getPath(); 
	    String urlQuery = url.getQuery();

	    for (pageNumber = 0; pageNumber < numberOfPages(); pageNumber++) {
	        // Source pages left out by the filter are never compared, so the URL of such a page
	        // gives -1.
	        URL cmpUrl = mSource.urlForPageNumber(getOriginalPageNumber(pageNumber));
	        if (cmpUrl != null && cmpUrl.getPath().equalsIgnoreCase(urlPath)) {
	            String cmpUrlQuery = cmpUrl.getQuery();
	                if (urlQuery == null && cmpUrlQuery == null || cmpUrlQuery != null && cmpUrlQuery.equalsIgnoreCase(urlQuery)) {
	                return pageNumber;
	            }
	        }
	    }
	    return -1;
	}

	public AtomEntry entryForPageNumber(int pageNumber) {
	    int originalPageNumber = getOriginalPageNumber(pageNumber);
	    return sourceEntryForPageNumber(originalPageNumber);
	}

	private AtomEntry sourceEntryForPageNumber(int pageNumber) {
		return entryForPageNumber(mSource,pageNumber);
	}

	public DocumentExtendedDataSource source() { return mSource; }

	/**
	 * Tells callers whether the static entryForPageNumber below can return an entry for this
	 * source, rather than always null.
	 */
	public static boolean implementsEntryForPageNumber(DocumentDataSource dataSource) {
		return dataSource instanceof AtomFeedDataSource || dataSource instanceof KGFilteredDataSource;
	}

	/**
	 * Dispatches on the concrete type; for a filter it maps through that filter's own page
	 * numbers, so nested filters resolve level by level down to a feed source. Any other source
	 * type gives null.
	 */
	public static AtomEntry entryForPageNumber(DocumentDataSource dataSource, int pageNumber) {
		if (dataSource instanceof AtomFeedDataSource) {
			return ((AtomFeedDataSource)dataSource).entryForPageNumber(pageNumber);
		} else if (dataSource instanceof KGFilteredDataSource) {
			return ((KGFilteredDataSource)dataSource).entryForPageNumber(pageNumber);
		}
		return null;
	}
}
