package com.altero.pugpig.net;

import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;

import java.util.ArrayList;

public class PPDocumentManagerFilters
{
	/**
	 * The `DocumentManager` returns a collection of all the available documents.
	 * This is in contrast to `PPDocumentManagerFilters`, which removes the documents that the user doesn't have privileges to read.
	 */
	public static ArrayList<Document> availableDocuments()
	{
		ArrayList<Document> docs = DocumentManager.sharedManager().documents();
		if (docs ==  null)
		{
			return null;
		}
		ArrayList<Document> filteredDocuments = new ArrayList<Document>();
        for (Document d : docs)
        {
            // check if the document has the private attribute
            // if it has the attribute, then return whether or not the user is currently authorized
            boolean isAccessible = true;
            String attr = d.categoryWithScheme("http://schema.pugpig.com/attributes");
            if (attr == null) {
            	// No attributes to filter on
            } else {
            	Dictionary attrDict = PPStringUtils.dictionaryFromPugpigPropertyString(attr);
	            if (attrDict != null) {
	                Object privateObject = attrDict.objectForKey("private");
	                // Only the key's presence matters; its value is ignored.
	                if (privateObject != null) {
	                    if (d.requiresAuthorisation()) {
	                    	isAccessible = PPPurchasesManager.sharedManager().isCurrentlyAuthorisedFor(d);
	                    }
	                }
	            }
            }
                
            if (isAccessible)
            {
                filteredDocuments.add(d);
            }
        }
        return filteredDocuments;
	}
}
