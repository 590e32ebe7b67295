package com.altero.pugpig.datasource;

import java.net.URL;

/**
 * The pages of a document: how many there are, and the URL of each; page numbers run from zero.
 */
public interface DocumentDataSource {

    /** Return the number of pages */
    public int numberOfPages();

    /** Returns the url for a page number, or null when the page number is out of range */
    public URL urlForPageNumber(int pageNumber);

    /** Returns the page number for a url, or -1 when no page has that url */
    public int pageNumberForURL(URL url);

}
