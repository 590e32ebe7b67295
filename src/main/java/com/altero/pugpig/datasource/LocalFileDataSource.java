/*
 * Builds a page list from the files in one directory whose names match an extension, turning each
 * file into a file URL. A page number is simply a position in that list. A URL maps back to the
 * first page with the same path. The list is only set in initWithPath, so that call comes before
 * the others.
 */
package com.altero.pugpig.datasource;

import com.altero.pugpig.util.ArrayUtils;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;

public class LocalFileDataSource implements DocumentDataSource{
	/** Init wrapper */
	protected Object init() { return this; }
	
	/** Init with a path */
	public Object initWithPath(String path) {
		// Defaults the extension to "html".
		return this.initWithPath(path, "html");
	}
	
	/** Init with a path */
	public Object initWithPath(String path, String extension) {
		if (this != null) {
			ArrayList fileURLs = new ArrayList();
			String basePath = path;
			// A relative path is resolved against the bundle path; a path starting with "/" is
			// used as given.
			if (!basePath.startsWith("/")) {
				String bundlePath = FileManager.bundlePath();
				basePath = StringUtils.stringByAppendingPathComponent(bundlePath, basePath);
			}
			
			ArrayList filteredFileNames = FileManager.contentsOfDirectoryAtPath(basePath);
			// The suffix passed is "." plus the extension, so "html" gives ".html".
			filteredFileNames = ArrayUtils.filteredArrayBySuffix(filteredFileNames,
																	String.format(".%s",extension));
			for (int i=0; i<filteredFileNames.size(); i++) {
				String fileName = (String)filteredFileNames.get(i);

				String filePath = StringUtils.stringByAppendingPathComponent(basePath, fileName);
				URL fileURL = URLUtils.fileURLWithPath(filePath);
				fileURLs.add(fileURL);
			}
			this.setUrls(fileURLs);
		}
		return this;
	}
	
	/*** Properties ***/
	
	/** List of urls */
	protected ArrayList urls;

	private void setUrls(ArrayList newUrls) {
		urls = newUrls;
	}

	private ArrayList urls() {
		return urls;
	}

	/*** DocumentDataSource Interface ***/
	
	/** Return the number of pages */
	public int numberOfPages() {
		return urls().size();
	}

	/** Returns the url for a page number */
	public URL urlForPageNumber(int pageNumber) {
		// Only the upper bound is checked: a page number equal to or above the count gives null.
		return (pageNumber >= numberOfPages()) ? null : 
			(URL)urls().get(pageNumber);
	}

	/** Returns the page number for a url */
	public int pageNumberForURL(URL url) {
		String urlPath = url.getPath();
		int page = -1;
		// The loop stops at the first match, so duplicate paths resolve to the lowest page. Only
		// paths are compared, not queries. A result of -1 means no page matched.
		for (int i=0; page == -1 && i<urls().size(); i++) {
			String cmpUrlPath = urlForPageNumber(i).getPath();
			if (cmpUrlPath.equals(urlPath)) {
				page = i;
			}
		}
		return page;
	}
	
}
