/*
 * Handles a document whose source is an OPF package. Once the package downloads, every manifest
 * item is queued for download, each finished asset advances the document's progress, and the
 * cached package is later wrapped in an EPUB data source. pagesReceived counts finished assets
 * between resets and is the only state these callbacks share.
 */
package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.container.OPFItem;
import com.altero.pugpig.container.OPFItemArray;
import com.altero.pugpig.container.OPFPackage;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.EPUBDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;

import java.net.URL;

public class OPFPackageDocumentType implements DocumentTypeDelegate
{
	/**
	 * Registration runs when the class is loaded, and calling the empty register() is enough to
	 * force that loading.
	 */
	static
	{
		registered = DocumentTypeManager.sharedManager().registerClass(OPFPackageDocumentType.class, "application/opf");
	}

	public OPFPackageDocumentType()
	{
	}
	
	private static boolean registered;
	public static void register() {}
	
	protected int pagesReceived;
	
    protected Object init()
    {
    	return this;
    }
	
	private void setPagesReceived(int newPagesReceived)
	{
		pagesReceived = newPagesReceived;
	}
	
	private int pagesReceived()
	{
		return pagesReceived;
	}

	public void documentReset(Document document)
	{
		// Clearing the counter restarts the progress ratio for a fresh download.
		pagesReceived = 0;
	}
	
	public boolean documentDidFinishDownloadingSourceURL(Document document, URL srcUrl, URLResponse response, Dictionary info)
	{
		// The package is parsed from the cached bytes of the source, so the source must already be
		// in the cache; its base URL is set to the source URL before the manifest hrefs are read.
		byte[] data = document.cache().dataForURL(srcUrl);
		OPFPackage pkg = (OPFPackage)new OPFPackage().initWithData(data);
		pkg.setBaseURL(srcUrl);
		OPFItemArray manifest = pkg.manifest();
		for (int i = 0; i < manifest.numberOfItems(); i++)
		{
			OPFItem item = manifest.itemAtIndex(i);
			URL url = item.href();
			document.downloadURL(url);
		}
		return true;
	}
	
	public boolean documentDidFinishDownloadingAssetURL(Document document, URL srcUrl, URLResponse response, Dictionary info)
	{
		// A 304 response means the cached copy is unchanged, so no page update is sent for it.
		if (response == null || response.statusCode() != 304)
			document.sendPageUpdateNotificationForURL(srcUrl);
			
		// The total is read before the increment; e.g., with 3 received and 2 still downloading,
		// the total is 5, the counter becomes 4 and progress is 0.8.
		int pagesTotal = document.numberOfDownloadingAssets() + pagesReceived;
		
		pagesReceived++;
		
		document.setDownloadProgress((float)pagesReceived / (float)pagesTotal);
		
		return true;
	}
	
	public void documentDidReceivePartOfURL(Document document, URL srcUrl, Dictionary info, float fraction)
	{
	}
	
	public DocumentDataSource dataSourceForDocument(Document document)
	{
		// The package is read from the cached copy of the source URL, not from the network.
		URL cacheUrl = document.cache().cacheURLForURL(document.sourceURL());
		OPFPackage pkg = (OPFPackage)new OPFPackage().initWithContentsOfURL(cacheUrl);
		DocumentDataSource dataSource = (DocumentDataSource)new EPUBDataSource().initWithPackage(pkg);
		return dataSource;
	}
}
