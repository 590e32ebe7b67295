package com.altero.pugpig.net.datasource;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.DocumentCache;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPDataSource;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;

/**
 * PPUniquePageToken can be thought of as a unique identifier for a page - it allows the correct
 * page number to be located throughout a session even if the layout of the document should
 * change.
 */
public class PPUniquePageToken {
    private static final String kUniqueTokenIdKey = "uniqueId";
    private static final String kUniqueTokenURLKey = "url";

    private URL url = null;
    private String uniqueId = null;

    /**
     * Generate a new unique token for the provided page number and datasource.
     * @param pageNumber the page number for the token.
     * @param dataSource the data source for this page.
     * @return Returns a unique page token, or null.
     */
    public static PPUniquePageToken uniquePageTokenForPageNumber(int pageNumber, DocumentDataSource dataSource) {
        // The page number must lie in the range 0 up to numberOfPages minus 1, otherwise null is
        // returned.
        if (dataSource == null || pageNumber <= -1 || pageNumber >= dataSource.numberOfPages()) {
            return (null);
        }

        PPUniquePageToken token = new PPUniquePageToken();

        token.url = dataSource.urlForPageNumber(pageNumber);
        if (token.url == null) {
            return (null);
        }

        // Only extended data sources provide a uniqueId. Without one, the token holds only the
        // URL.
        if (dataSource instanceof DocumentExtendedDataSource) {
            token.uniqueId = ((DocumentExtendedDataSource) dataSource).uniqueIdForPageNumber(pageNumber);
        }

        return token;
    }

    /**
     * Generate a new url-based token for the provided page number and data source.
     * @param pageNumber the page number for the token.
     * @param dataSource the data source for this page.
     * @return Returns a url-based page token, or null.
     */
    public static PPUniquePageToken uniqueURLPageTokenForPageNumber(int pageNumber, DocumentDataSource dataSource) {
        if (dataSource == null || pageNumber <= -1 || pageNumber >= dataSource.numberOfPages()) {
            return (null);
        }

        PPUniquePageToken token = new PPUniquePageToken();

        token.url = dataSource.urlForPageNumber(pageNumber);

        if (token.url == null) {
            return (null);
        }

        return token;
    }

    /**
     * Generate a page number from a PPUniquePageToken.
     * @param page the PPUniquePageToken to locate.
     * @param dataSource the dataSource for this token.
     * @return Returns the page number for this token, or -1 if it cannot be found.
     */
    public static int pageNumberForUniquePageToken(PPUniquePageToken page, DocumentDataSource dataSource) {
        if (page == null || dataSource == null) {
            return -1;
        }

        // The URL gives a starting page. When the token has a uniqueId, the search moves forward
        // from there to allow for pages inserted earlier in the document.
        int pageNumber = dataSource.pageNumberForURL(page.url);
        if (pageNumber == -1) {
            return -1;
        }

        if (dataSource instanceof DocumentExtendedDataSource && page.uniqueId != null) {
            // Only pages at or after the URL match are checked, so a page that has moved to an
            // earlier position gives -1.
            for (int idx = pageNumber; idx < dataSource.numberOfPages(); idx++) {
                String uniqueId = ((DocumentExtendedDataSource) dataSource).uniqueIdForPageNumber(idx);
                if (page.uniqueId.equals(uniqueId)) {
                    return idx;
                }
            }

            return -1;
        }

        return pageNumber;
    }

    /**
     * Instantiate a unique page token from serialized data.
     * @param data the data that was previously serialized from a token.
     * @param cache the cache for this token, or null; currently unused.
     * @return Returns a unique token, or null if one could not be deserialized.
     */
    public static PPUniquePageToken uniqueTokenWithSerialisedDictionary(Dictionary data, DocumentCache cache) {
        if (data == null) {
            return null;
        }

        PPUniquePageToken token = new PPUniquePageToken();

        token.url = data.URLStringForKey(kUniqueTokenURLKey);
        token.uniqueId = (String) data.objectForKey(kUniqueTokenIdKey);

        return token;
    }

    /**
     * Create a serialized dictionary for this token.
     * @param cache the cache for this token; currently unused.
     * @return Returns a new Dictionary.
     */
    public Dictionary serialisableDictionaryWithCache(DocumentCache cache) {
        Dictionary data = new Dictionary();

        data.setURLString(url, kUniqueTokenURLKey);
        if (uniqueId != null) {
            data.setObject(uniqueId, kUniqueTokenIdKey);
        }
        return (data);
    }

    /**
     * Find the closest page to the preferred page for which PPDataSource.shuffleForPageNumber
     * returns -1.  The datasource must be a DocumentExtendedDataSource.
     * @param dataSource the source object to use.
     * @param pageNumber the preferred page number.
     * @return Returns a unique token or null.
     */
    public static PPUniquePageToken uniqueTokenForCurrentPage(DocumentDataSource dataSource, int pageNumber) {
        if (dataSource == null || !(dataSource instanceof DocumentExtendedDataSource) || dataSource.numberOfPages() <= 0) {
            return null;
        }

        // The search moves outward from pageNumber, trying the lower side first at each distance.
        // For example, starting at 5, it tries 5, then 4, 6, then 3, 7. If nothing qualifies,
        // pageNumber stays as it was.
        for (int idx = 0; (pageNumber - idx) >= 0 || (pageNumber + idx) < dataSource.numberOfPages(); idx++) {
            if ((pageNumber - idx) >= 0 && PPDataSource.shuffleForPageNumber((DocumentExtendedDataSource) dataSource, pageNumber - idx) == -1) {
                pageNumber -= idx;
                break;
            }
            else if (idx != 0 && pageNumber + idx < dataSource.numberOfPages() && PPDataSource.shuffleForPageNumber((DocumentExtendedDataSource) dataSource, pageNumber + idx) == -1) {
                pageNumber += idx;
                break;
            }
        }

        return (uniquePageTokenForPageNumber(pageNumber, dataSource));
    }

    // ------------------------------------------------------------
    // Should not be called directly for comparisons - use
    // uniquePageTokenForPageNumber to get a token for an older
    // page and compare the result with equals.
    // ------------------------------------------------------------

    @Override
    public boolean equals(Object object) {
        if (object == null || !(object instanceof PPUniquePageToken)) {
            return false;
        }

        if (object == this) {
            return true;
        }

        PPUniquePageToken compare = (PPUniquePageToken)object;

        // Equality needs a non-null uniqueId on this token, so two URL-only tokens are never
        // equal, even to each other's copies.
        if (uniqueId != null && uniqueId.equals(compare.uniqueId) && URLUtils.URLIsEqualToURL(url, compare.url)) {
            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        int urlHashCode = (url != null) ? url.hashCode() : 0;
        int idHashCode = (uniqueId != null) ? uniqueId.hashCode() : 0;

        // Tokens that are equal share both url and uniqueId, so XOR of the two hashes keeps
        // hashCode consistent with equals.
        return (urlHashCode ^ idHashCode);
    }

}
