/*
 * Handles a package that lists parts, each with a size and a source URL. When the package arrives,
 * each part is queued with its share of the total size, partial and finished downloads combine
 * into one progress value, and non-empty finished parts are queued for unzipping. Progress is
 * split between totalDownloaded, the summed shares of finished parts, and fractionForURLs, the
 * in-flight shares keyed by URL path. totalDownloaded is written to a file in the document's
 * configuration path so it can be restored after the map is dropped.
 */
package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.XMLDOMParser;

import java.net.URL;
import java.util.ArrayList;

import org.w3c.dom.Node;

public class PugpigPackageDocumentType implements DocumentTypeDelegate
{
	private static boolean registered = DocumentTypeManager.sharedManager().registerClass(PugpigPackageDocumentType.class, "application/pugpigpkg+xml");

	public PugpigPackageDocumentType()
	{
	}
	
	public static void register() {}
	
	protected Dictionary fractionForURLs;
	protected float totalDownloaded;
	
    protected Object init()
    {
    	return this;
    }
	
	private void setFractionForURLs(Dictionary newFractionForURLs)
	{
		fractionForURLs = newFractionForURLs;
	}
	
	private Dictionary fractionForURLs()
	{
		return fractionForURLs;
	}
	
	private void setTotalDownloaded(float newTotalDownloaded)
	{
		totalDownloaded = newTotalDownloaded;
	}
	
	private float totalDownloaded()
	{
		return totalDownloaded;
	}
	
    /**
     * Reads the bytes from the document's cache, not the network, and sets the parser's base URL
     * to the URL that was read.
     */
    private XMLDOMParser XMLDOMParserFromURL(URL url, Document document)
    {
		byte[] data = document.cache().dataForURL(url);
		XMLDOMParser parser = (XMLDOMParser)new XMLDOMParser().initWithData(data);
		parser.setBaseURL(url);
		return parser;
    }

	public void documentReset(Document document)
	{
	}
	
	public boolean documentDidFinishDownloadingSourceURL(Document document, URL srcUrl, URLResponse response, Dictionary info)
	{
		XMLDOMParser parser = XMLDOMParserFromURL(srcUrl, document);
		Node nodes[] = parser.nodesFromQuery("/package/part");
		
		// A new package download writes zero to the persisted total before any part is queued,
		// replacing progress left from an earlier download.
		setTotalDownloaded(0);
		persistTotalDownloadedForDocument(document);
		
		setFractionForURLs(new Dictionary());
		
		if (nodes != null && nodes != null) {
			float totalSize = 0;
			// The first pass sums every part's size so the second can give each its share; e.g.,
			// sizes 300 and 100 give fractions 0.75 and 0.25.
			for (int i = 0; i < nodes.length; i++) // find total size
			{
				Node node = nodes[i];
				totalSize += StringUtils.stringIntegerValue(parser.stringFromQuery("@size", node));
			}
			for (int i = 0; i < nodes.length; i++) // download URLs
			{
				Node node = nodes[i];
				float size = StringUtils.stringIntegerValue(parser.stringFromQuery("@size", node));
				Dictionary userInfo = new Dictionary();
				// The share travels with the download as its info dictionary and returns to the
				// progress callbacks under fractionalSize.
				userInfo.setFloat(size / totalSize, "fractionalSize");
				URL url = parser.urlFromQuery("@src", node);
				document.downloadURL(url, userInfo);
			}
		}
		return true;
	}
	
	public boolean documentDidFinishDownloadingAssetURL(Document document, URL srcUrl, URLResponse response, Dictionary info)
	{
		// Only downloads that carry info have a share, so one without it adds nothing to progress.
		if (info != null)
		{
			// Reporting the part as fully received first, then moving its share from the map into
			// totalDownloaded, keeps the summed progress the same across the move.
			documentDidReceivePartOfURL(document, srcUrl, info, 1.0f);
			totalDownloaded += info.floatForKey("fractionalSize");
			persistTotalDownloadedForDocument(document);
			fractionForURLs.removeObjectForKey(srcUrl.getPath());
			// Once progress reaches 1 the map is dropped; a later partial report rebuilds it and
			// reloads totalDownloaded from the file.
			if (document.downloadProgress() >= 1.0f)
				setFractionForURLs(null);
		}
		
		// Only a non-empty cached file is queued for unzipping.
		if (FileManager.fileSize(document.cache().filePathForURL(srcUrl)) > 0)
			document.queueUnzipURL(srcUrl);

		return true;
	}
	
	public void documentDidReceivePartOfURL(Document document, URL url, Dictionary info, float fraction)
	{
		// Reports for the package file itself are ignored because it carries no share of progress.
		if (URLUtils.URLIsEqualToURL(url, document.sourceURL()))
			return;
		
		if (info == null)
			return;
		
		// A null map means the in-flight state was cleared, so the persisted total is read back
		// before new shares are added.
		if (fractionForURLs == null)
		{
			setFractionForURLs(new Dictionary());
			retrieveTotalDownloadedForDocument(document);
		}

		float size = info.floatForKey("fractionalSize");
		fractionForURLs.setFloat(size * fraction, url.getPath());
		// Progress is the finished total plus each in-flight part's received share; e.g., a total
		// of 0.5 with one 0.25 part half done gives 0.625.
		float progress = totalDownloaded;
		
		ArrayList<String> keys = fractionForURLs.allKeys();
		for (int i = 0; i < keys.size(); i++)
		{
			Number f = (Number)fractionForURLs.objectForKey(keys.get(i));
			progress += f.floatValue();
		}
		// Progress is only raised, so a report that sums lower leaves it unchanged.
		if (progress > document.downloadProgress())
			document.setDownloadProgress(progress);
	}
	
	public DocumentDataSource dataSourceForDocument(Document document)
	{
		URL sourceUrl = document.sourceURL();
		URL rootUrl = null;
		
		XMLDOMParser parser = XMLDOMParserFromURL(sourceUrl, document);
		rootUrl = parser.urlFromQuery("/package/@root");
		
		// The root attribute names the feed; without it the cache URL stays null.
		URL cacheUrl = rootUrl != null ? document.cache().cacheURLForURL(rootUrl) : null;
		AtomFeed feed = (AtomFeed)new AtomFeed().initWithContentsOfURL(cacheUrl);
		// An empty feed is only logged, and a data source is still built from it.
		if (feed.numberOfEntries() == 0)
			Helper.Log("Package feed malformed: root url = %s", rootUrl != null ? rootUrl.toString() : "(unknown)");
		DocumentDataSource dataSource = (DocumentDataSource)new AtomFeedDataSource().initWithFeed(feed);
		return dataSource;
	}
	
	private void persistTotalDownloadedForDocument(Document document)
	{
		String path = StringUtils.stringByAppendingPathComponent(document.configurationPath(), "KGDownloadProgress");
		byte data[] = DataUtils.dataWithFloat(totalDownloaded);
		DataUtils.writeToFile(data, path);
	}
	
	private void retrieveTotalDownloadedForDocument(Document document)
	{
		String path = StringUtils.stringByAppendingPathComponent(document.configurationPath(), "KGDownloadProgress");
		byte data[] = DataUtils.dataWithContentsOfFile(path);
		totalDownloaded = DataUtils.floatFromData(data);
	}	
}
