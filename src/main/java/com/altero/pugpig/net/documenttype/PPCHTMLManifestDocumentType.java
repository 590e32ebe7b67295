/*
 * Adds manifest handling to the HTML manifest document type: after the superclass handles any
 * asset, an asset that is itself a cache manifest triggers a notification carrying its cached URL,
 * and an Atom-feed data source is also told directly.
 */
package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.net.datasource.PPCAtomFeedDataSource;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.StringUtils;

import java.net.URL;

public class PPCHTMLManifestDocumentType extends HTMLManifestDocumentType
{
	private static final String DocumentDataSourceAssetListUpdate = "KGDocumentDataSourceAssetListUpdate";
	
	static
	{
		registered = DocumentTypeManager.sharedManager().registerClass(PPCHTMLManifestDocumentType.class, "text/cache-manifest");
	}

	PPCHTMLManifestDocumentType()
	{
	}
	
	private static boolean registered;
	public static void register() {}
	
	public boolean documentDidFinishDownloadingAssetURL(Document document, URL srcUrl, URLResponse response, Dictionary info)
	{
		boolean ret = super.documentDidFinishDownloadingAssetURL(document, srcUrl, response, info);

		// An asset counts as a manifest by a manifest path extension or by a response MIME type
		// starting with text/cache-manifest; the null checks keep a missing response or MIME type
		// from throwing.
		if ("manifest".equals(StringUtils.stringPathExtension(srcUrl.getPath())) || (response != null && response.MIMEType() != null && response.MIMEType().startsWith("text/cache-manifest")))
		{
			// The dictionary holds the cached copy's URL under the key url, and the same
			// dictionary goes to both the notification and the data source.
			Dictionary infoDict = Dictionary.withObject(document.cache().cacheURLForURL(srcUrl), "url");
			NotificationCenter.postNotification(DocumentDataSourceAssetListUpdate, this, infoDict);
			if (document.dataSource() instanceof PPCAtomFeedDataSource)
				((PPCAtomFeedDataSource)document.dataSource()).newManifestReceived(infoDict);
		}
		return ret;
	}
}
