/*
 * Returns the first atom:category value for a scheme, found by an XPath query on the parser, or
 * null when the result or the list under that scheme key is missing or empty.
 */
package com.altero.pugpig.util;

import java.util.ArrayList;

public class PPXMLDOMParserHelper {

	public static String categoryWithScheme(XMLDOMParser dp, String scheme) {
		String query = PPStringUtils.machineFormat("//atom:category[@scheme='%s']", scheme);
		Dictionary d = dp.categoriesFromQuery(query);
		if (d != null) {
			ArrayList<String> arr = (ArrayList<String>) d.objectForKey(scheme);
			if (arr != null && arr.size() > 0) {
				return arr.get(0);
			}
		}
		return null;
	}
	
}
