package com.altero.pugpig.documentfilters;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.PPDocumentManagerFilters;
import com.altero.pugpig.ui.PPDocumentPickerFilterManager;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Filter for use with custom filter groups. The group key is read from the Filter Parameters
 * with a key of 'Key', the label for the button with a key of 'Label'
 */
public class PPGroupedDocumentFilter extends PPDocumentFilterBase {
	private String label; 
	private String filterName;

	@Override
	public void initWithParameters(Dictionary parameters) {
		
		this.init((String)parameters.objectForKey("Label"), (String)parameters.objectForKey("Key"));
	}
	
	private void init(String label, String filterName) {
		this.label = label;
		this.filterName = filterName;
	}
	
	@Override
	public String displayName() {
		// Labels may carry a prefix up to the first '#'; only the text after it is shown, so "a#b"
		// displays as "b". A null label throws here.
		int i = label.indexOf('#');
		
		if (i == -1) return label;
		else return label.substring(i+1);
	}
	
	
	@Override	
	public ArrayList<Document> applyToDocuments(ArrayList<Document> documents) {
		
		ArrayList<Document> filteredDocuments = new ArrayList<Document>();
		
		for (Document d: documents) {
			
			// Documents without categories can never match a group and are skipped.
			if (d.categories()!=null) {				
				for (Dictionary category: (ArrayList<Dictionary>) d.categories()) {

					String key = keyFromCategory(category);
					
					// keep the document if any of its categories matches this filter
					if (key!=null && key.equals(filterName)) {
						filteredDocuments.add(d);
						// Stops after the first matching category so a document is added at most
						// once.
						break;
					}	
				}
			}
		}
				
		return filteredDocuments;
	}
	
	
	// adds a filter for each filter group found in the available documents
	public static boolean addDynamicFiltersToManager(PPDocumentPickerFilterManager filterManager) {
		
		// Maps each distinct group key to its label; the first category seen for a key decides the
		// label.
		Map<String,String> dynamicFilters = new HashMap<String,String>();
		
		// build up complete list of all filter values
		for (Document d : PPDocumentManagerFilters.availableDocuments()) {
			if (d.categories()!=null) {
				for (Dictionary category: (ArrayList<Dictionary>) d.categories()) {
					String key = keyFromCategory(category);
					if (key!=null && !dynamicFilters.containsKey(key)) {
						// add to filter list
						String label = (String)category.objectForKey("label");
						if (label==null) {
							// If no label use the part after ~#~, or the whole key if there is none
							int i = key.indexOf("~#~");
							if (i==-1) {
								label=key;
							}
							else {
								// Skips the three-character separator, so "groupA~#~Sport" gives
								// "Sport".
								label=key.substring(i + 3);
							}

						}
						dynamicFilters.put(key, label);
					}
				}
			}
		}
		
		// Sort the filters by their key
		List<String> sortedKeys = Collections.list(Collections.enumeration(dynamicFilters.keySet()));
		// Keys sort as plain strings, so filters are grouped by fragment first and then by term.
		Collections.sort(sortedKeys);
		
		// create a filter object for each one, and add to the filterManager
		for (String key : sortedKeys) {
			PPGroupedDocumentFilter f = new PPGroupedDocumentFilter();
			f.init(dynamicFilters.get(key), key);
			filterManager.addFilter(f);
		}
		
		// True only if at least one filter was added to the manager.
		return (sortedKeys.size()>0);
	}

	
	// returns the key or null if it doesn't fit
	private static String keyFromCategory(Dictionary category) {
	
		String key = null;
		
		// check filtergroup#key
		String scheme = (String) category.objectForKey("scheme");
		
		// Only categories in the filter-group scheme produce a key; any other scheme returns null.
		if (scheme != null &&
			scheme.startsWith("http://schema.pugpig.com/filtergroup")) {
				
			URL u = URLUtils.URLWithString(scheme);
			String s;
			// An unparsable scheme URL and a URL without a fragment both give an empty fragment,
			// so such keys start with "~#~".
			if (u==null) s = "";
			else s = u.getRef();
			if (s==null) s = ""; // Just in case there is no fragment on the URL
				
			key = (String)category.objectForKey("term");			
			// Key format is fragment + "~#~" + term, e.g. "~pinned~#~x"; a missing term gives
			// null.
			if (key!=null) key = s + "~#~" + key;
		}
		
		return key;
	}
	
}
