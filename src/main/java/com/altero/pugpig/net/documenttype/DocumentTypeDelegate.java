package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;

import java.net.URL;

/**
 * Handles the downloads of one document format (registered by MIME type with the
 * DocumentTypeManager) and builds the document's data source from the downloaded files.
 */
public interface DocumentTypeDelegate {

    /** Clears the per-download state before a document (re)starts downloading. */
    public void documentReset(Document document);

    /**
     * Called when the document's source file has been downloaded: queues the assets it lists.
     * The response is null when the file was not fetched from the network.
     */
    public boolean documentDidFinishDownloadingSourceURL(Document document, URL srcUrl, URLResponse response, Dictionary info);

    /** Called when one asset of the document has been downloaded; updates the progress. */
    public boolean documentDidFinishDownloadingAssetURL(Document document, URL srcUrl, URLResponse response, Dictionary info);

    /** Called while a download is in progress, with the fraction of that URL received. */
    public void documentDidReceivePartOfURL(Document document, URL srcUrl, Dictionary info, float fraction);

    /** Builds the data source (the pages) of a downloaded document. */
    public DocumentDataSource dataSourceForDocument(Document document);

}
