package com.altero.pugpig.datasource;

import com.altero.pugpig.util.Dictionary;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * Adds per-page metadata to the basic source; implementations return null where a value is absent.
 */
public interface DocumentExtendedDataSource extends DocumentDataSource {
	
	/** Returns the title for a page number */
	public String titleForPageNumber(int pageNumber);
	
	/** Returns the summary for a page number */
	public String summaryForPageNumber(int pageNumber);
	
	/** Returns the author for a page number */
	public String authorForPageNumber(int pageNumber);

	/** Returns the date for a page number */
	public Date dateForPageNumber(int pageNumber);

	/** Returns the section for a page number */
	public String sectionForPageNumber(int pageNumber);

	/** Returns the external url for a page number */
	public URL externalURLForPageNumber(int pageNumber);
	
	/** Returns the unique id for a page number */
	public String uniqueIdForPageNumber(int pageNumber);

	/** Returns the page type (i.e. cover, advert, TOC) */
	public String pageTypeForPageNumber(int pageNumber);

	/** Returns a dictionary of properties */
	public Dictionary propertiesForPageNumber(int pageNumber);

	/** Returns a list of values for a particular property for a page number */
	public ArrayList propertiesForPageNumber(int pageNumber, String type);

	/** Returns the links dictionary for a page number */
	public Dictionary linksForPageNumber(int pageNumber);

	/** Returns a url for a particular page's relationship name */
	public URL linkForPageNumber(int pageNumber, String relation);

}
