/*
 * Treats a document as one opaque file: nothing is parsed after the download, progress follows the
 * fraction of the single file received, and the data source is an HTML manifest data source whose
 * URL list holds just the cached file, or is empty if that file is absent.
 */
package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.HTMLManifestDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

public class SingleFileDocumentType implements DocumentTypeDelegate
{
	private static boolean registered = DocumentTypeManager.sharedManager().registerClass(SingleFileDocumentType.class, "application/octet-stream");

	public static void register() {}

	public void documentReset(Document document) {}
	public boolean documentDidFinishDownloadingSourceURL(Document document, URL srcUrl, URLResponse response, Dictionary info) { return true; }
	public boolean documentDidFinishDownloadingAssetURL(Document document, URL srcUrl, URLResponse response, Dictionary info) { return true; }
	/**
	 * Progress only rises, so a lower fraction, such as 0.1 reported after 0.6, is ignored.
	 */
	public void documentDidReceivePartOfURL(Document document, URL srcUrl, Dictionary info, float fraction)
	{
		if (fraction > document.downloadProgress())
			document.setDownloadProgress(fraction);
	}

	@Override
	public DocumentDataSource dataSourceForDocument(Document document)
	{
		HTMLManifestDataSource dataSource = new HTMLManifestDataSource();
		URL cacheUrl = document.cache().cacheURLForURL(document.sourceURL());
		
		// A missing cache file yields an empty URL list instead of a list holding a path with no
		// file behind it.
		if (!FileManager.fileExistsAtPath(cacheUrl.getPath()))
			cacheUrl = null;
		
		// If the field lookup or assignment throws, the exception is swallowed and the data source
		// is returned with its urls field as it was.
		try
		{
			// the data source's url list is private, so it is set via reflection
			Field mUrls = dataSource.getClass().getDeclaredField("urls");
			mUrls.setAccessible(true);
			// A new ArrayList is built around the single URL, so the data source holds a mutable
			// list rather than the fixed singleton list.
			mUrls.set(dataSource, cacheUrl == null ? new ArrayList<URL>() : new ArrayList<URL>(Collections.singletonList(cacheUrl)));
		}
		catch (Exception e){}
		
		return dataSource;
	}
}
