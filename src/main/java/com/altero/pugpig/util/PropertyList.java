/*
 * Reads an XML property list from a URL and turns it into plain Java objects. withContentsOfURL
 * loads the bytes, parses them with XMLDOMParser and hands the /plist element to plistRoot, which
 * returns the first child that converts to a non-null value. plistObject picks a conversion by
 * element name and recurses through plistArray and plistDict for nested containers. A failed load
 * or a plist with no convertible element gives null.
 */
package com.altero.pugpig.util;

import android.util.Base64;

import java.net.URL;
import java.util.ArrayList;

import org.w3c.dom.Node;

//****************************************************************************************
public class PropertyList {
	
	//**********************************************************************************
	public static Object withContentsOfURL(URL pathURL) {
		// A null here means the URL gave no data, so parsing is skipped and null is returned
		// without logging.
		byte[] xmlData = DataUtils.dataWithContentsOfURL(pathURL);
		
		if (xmlData == null)
			return null;
		
		XMLDOMParser parser = (XMLDOMParser) new XMLDOMParser().initWithData(xmlData);
		Node plistNode = parser.nodeFromQuery("/plist");
		
		Object ret = PropertyList.plistRoot(plistNode);
		
		if (ret == null) {
			PPLog.Log("The property file %s could not be read. Please check that your file is a valid plist.", pathURL.getPath());					
		}
		
		return ret;
	}
	
	//**********************************************************************************
	private static Object plistRoot(Node node) {		
		// Only an element named plist is accepted; whitespace text between tags converts to null
		// in plistObject and is skipped, so the first element child wins.
		if (node != null && node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("plist"))
			for (Node ch = node.getFirstChild(); ch != null; ch = ch.getNextSibling()) {
				Object obj = PropertyList.plistObject(ch);
				if (obj != null)
					return obj;
			}		
		return null;
	}

	//**********************************************************************************
	private static Object plistObject(Node node) {		
		Object obj = null;
		
		// Any node that is not an element (text, comments) yields null, which lets every caller
		// skip it just by testing for null.
		if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
			String type = node.getNodeName();
			String str = node.getTextContent();
			
			switch (type) {
				case "dict":			obj = PropertyList.plistDict(node); break;
				case "array":			obj = PropertyList.plistArray(node); break;
				case "true": 			obj = true; break;
				case "false":			obj = false; break;
				// Integers are narrowed to a 32-bit int and reals to a float; text that does not
				// parse as a number throws out of this method.
				case "integer":			obj = Integer.parseInt(str); break;
				case "real":			obj = Float.parseFloat(str); break;
				// Dates are not parsed; the raw text is returned, so callers receive a String.
				case "date": 			obj = str; break;				
				// Whitespace is removed first because base64 data inside the element may be spread
				// over several indented lines.
				case "data": 			str = str.replaceAll("\\s+", "");
										obj = Base64.decode(str, Base64.DEFAULT); break;
				case "string":			obj = str; break;
				default: 
					obj = str;
					PPLog.Log("plistObject type '%s' was not recognised! Returning the text as is: %s", type, obj);
			}
		}
		
		return obj;
	}
	
	//**********************************************************************************
	private static ArrayList plistArray(Node node) {
		ArrayList array = new ArrayList();
		for (Node ch = node.getFirstChild(); ch != null; ch = ch.getNextSibling()) {
			Object obj = PropertyList.plistObject(ch);
			if (obj != null) {
				array.add(obj);
			}
		}
		return array;
	}
	
	//**********************************************************************************
	private static Dictionary plistDict(Node node) {
		ArrayList objectsAndKeys = new ArrayList();
		String key = null;
		
		for (Node ch = (node != null) ? node.getFirstChild() : null; ch != null; ch = ch.getNextSibling()) {
			if (ch.getNodeType() == Node.ELEMENT_NODE) {
				Object value = null;
				
				// A key is taken only while none is pending, and the next element becomes its
				// value. For <key>a</key><integer>1</integer> this stores 1 under "a". For
				// <key>a</key><key>b</key>, the second key falls to the default branch and "a"
				// maps to the text "b".
				if (key == null && ch.getNodeName().equals("key"))
					key = ch.getTextContent();
				else
					value = plistObject(ch);
				
				if (key != null && value != null) {
					// Value is added before key, so the list alternates value, key, which is the
					// order passed to Dictionary.withObjectsAndKeys.
					objectsAndKeys.add(value);
					objectsAndKeys.add(key);
					key = null;
				}				
			}
		}		
				
		return Dictionary.withObjectsAndKeys(objectsAndKeys.toArray());
	}
	
}
