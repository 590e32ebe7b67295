/*
 * Filter that keeps every document except those with a category in the pinned filter-group scheme,
 * shown under a localized label that falls back to "All Issues".
 */
package com.altero.pugpig.documentfilters;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;

import java.util.ArrayList;

public class PPAllDocumentFilter extends PPDocumentFilterBase {

	@Override
	public void initWithParameters(Dictionary parameters) {
	}

	@Override
	public String displayName() {
		return PPStringUtils.getLocalizedString("pugpig_button_filter_allissues", "All Issues");
	}

	@Override
	public ArrayList<Document> applyToDocuments(ArrayList<Document> documents) {
		
		ArrayList<Document> filteredDocuments = new ArrayList<Document>();
		
		for (Document d: documents) {
			
			// A null result means the document has no category under that scheme; kept documents
			// stay in their input order in a new list.
			if (d.categoriesWithScheme("http://schema.pugpig.com/filtergroup#~pinned") == null) {
				filteredDocuments.add(d);
			}
		}
		return filteredDocuments;
	}
}
