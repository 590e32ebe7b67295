package com.altero.pugpig.documentfilters;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.util.Dictionary;

import java.util.ArrayList;

/**
 * Contract for document picker filters: a filter is configured once from a parameter Dictionary,
 * then asked for its label and applied to document lists.
 */
public interface PPDocumentFilter {

	/*
	 * Sets the parameters for the filter.
	 * @param parameters: A Dictionary containing parameters for this filter.
	 */
	public void initWithParameters(Dictionary parameters);
	
	/*
	 * Returns the display name for the filter.
	 * @return String containing the filter's name to display
	 */
	public String displayName();
	
	/**
	 * Filter the array of \c documents depending on the implementation of this method.
	 * @param documents: The document collection to filter.
	 * @return an ArrayList of Documents containing the filtered list from \c documents.
	 */

	public ArrayList<Document> applyToDocuments(ArrayList<Document> documents);
}
