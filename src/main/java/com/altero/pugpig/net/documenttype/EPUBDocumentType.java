/*
 * Handles EPUB documents that arrive as one zip package: the source download is the whole
 * document, so its progress goes straight to the Document and, once finished, the package is
 * queued for unzipping. The data source is read from the cache location of the source URL's
 * directory, through the container's root OPF package.
 */
package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.container.EPUBContainer;
import com.altero.pugpig.container.OPFPackage;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.EPUBDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.URLUtils;

public class EPUBDocumentType implements DocumentTypeDelegate { 
    private static boolean registered = DocumentTypeManager.sharedManager().registerClass(EPUBDocumentType.class, "application/epub+zip");

    public static void register() {}

    protected Object init() {
        return this;
    }


    // Overridden method from DocumentTypeDelegate:
    public void documentReset(Document document) {
    }


    // Overridden method from DocumentTypeDelegate:
    public boolean documentDidFinishDownloadingSourceURL(Document document, java.net.URL URL, URLResponse response, Dictionary userInfo) {
        boolean retval = true;

        // Unzip unless the server reported the package unchanged and nothing is cached for it.
        document.setDownloadProgress(1.0f);
        // A null response counts as changed, so the package is queued.
        if (response == null || response.statusCode() != 304 || FileManager.fileSize(document.cache().filePathForURL(URL)) > 0)
            document.queueUnzipURL(URL);

        return retval;
    }


    // Overridden method from DocumentTypeDelegate:
    public boolean documentDidFinishDownloadingAssetURL(Document document, java.net.URL URL, URLResponse response, Dictionary userInfo) { return false; }


    // Overridden method from DocumentTypeDelegate:
    public void documentDidReceivePartOfURL(Document document, java.net.URL URL, Dictionary userInfo, float progress) {
        // The single package download's raw fraction is the document's progress.
        document.setDownloadProgress(progress);
    }


    // Overridden method from DocumentTypeDelegate:
    public DocumentDataSource dataSourceForDocument(Document document) {
        DocumentDataSource retval;

        java.net.URL URL = document.cache().cacheURLForURL(URLUtils.URLByDeletingLastPathComponent(document.sourceURL()));
        final EPUBContainer packageContainer = (EPUBContainer)new EPUBContainer().initWithURL(URL);
        // Returns null when the container finds no root file, so no OPF package is read.
        if (packageContainer.rootURL() != null) {
            final OPFPackage package_ = (OPFPackage)new OPFPackage().initWithContentsOfURL(packageContainer.rootURL());
            DocumentDataSource dataSource = (DocumentDataSource)new EPUBDataSource().initWithPackage(package_);
            retval = dataSource;
        }
        else
            retval = null;

        return retval;
    }
}
