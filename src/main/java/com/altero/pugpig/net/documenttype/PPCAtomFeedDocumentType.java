/*
 * Extends the Atom feed document type so that a successfully processed feed is announced by a
 * notification carrying the document. The data source is built from the cached feed as a
 * PPCAtomFeedDataSource. Registration under the Atom MIME type happens in a static field
 * initializer when the class loads.
 */
package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.net.datasource.PPCAtomFeedDataSource;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPLog;

import java.net.URL;

public class PPCAtomFeedDocumentType extends AtomFeedDocumentType
{
	/**
	 * Name of the notification posted with the document as its object once the source feed has
	 * been handled.
	 */
	public static final String IssueDataSourceReadyNotification = "KGIssueDataSourceReadyNotification";
	/**
	 * Registering here also claims "application/atom+xml", which the superclass type registers
	 * first; the manager lets this subclass take it over.
	 */
	private static boolean registered = DocumentTypeManager.sharedManager().registerClass(PPCAtomFeedDocumentType.class, "application/atom+xml");
	
	public PPCAtomFeedDocumentType()
	{
	}
	
	public static void register() {}
	
	public boolean documentDidFinishDownloadingSourceURL(Document document, URL srcUrl, URLResponse response, Dictionary info)
	{
		boolean ret = super.documentDidFinishDownloadingSourceURL(document, srcUrl, response, info);
		// The notification is posted only when the superclass reports success.
		if (ret)
			NotificationCenter.postNotification(IssueDataSourceReadyNotification, document);
		
		return ret;
	}
	
	public DocumentDataSource dataSourceForDocument(Document document)
	{
		URL cacheUrl = document.cache().cacheURLForURL(document.sourceURL());
		// A missing cache file is only logged, and the feed is still initialized from that URL.
		if (!FileManager.fileExistsAtPath(cacheUrl.getPath()))
			PPLog.Log("cacheUrl %s does not exist", cacheUrl.getPath());
		AtomFeed feed = (AtomFeed)new AtomFeed().initWithContentsOfURL(cacheUrl);
		DocumentDataSource dataSource = (DocumentDataSource)new PPCAtomFeedDataSource().initWithFeed(feed);
		return dataSource;
	}
}
