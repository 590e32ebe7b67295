/*
 * Filter that keeps documents with no category in the pinned filter-group scheme whose state() is
 * 5 or 1, in input order, shown under a localized label that falls back to "Downloaded".
 */
package com.altero.pugpig.documentfilters;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;

import java.util.ArrayList;

public class PPDownloadedDocumentFilter extends PPDocumentFilterBase {

	@Override
	public void initWithParameters(Dictionary parameters) {
	}

	@Override
	public String displayName() {
		return PPStringUtils.getLocalizedString("pugpig_button_filter_downloaded", "Downloaded");
	}
	
	
	@Override
	public ArrayList<Document> applyToDocuments(ArrayList<Document> documents) {
		
		ArrayList<Document> filteredDocuments = new ArrayList<Document>();
		
		for (Document d: documents) {
			
			if (d.categoriesWithScheme("http://schema.pugpig.com/filtergroup#~pinned") == null) {
				// Both tests must pass, so a pinned document in state 5 is still dropped.
				if (d.state() == 5 ||
					d.state() == 1) {
					filteredDocuments.add(d);
				}
			}
		}
		return filteredDocuments;
	}

}
