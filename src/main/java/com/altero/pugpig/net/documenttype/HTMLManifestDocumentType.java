/*
 * Drives downloading of a cache-manifest document: the source manifest's entries are queued as
 * pages, each finished HTML page is scanned for a manifest attribute whose manifest is queued, and
 * each finished manifest has its entries queued as assets. A set of already expanded URL strings
 * keeps a manifest or page from being expanded twice, so cycles end. Counters of pages, manifests
 * and assets feed a progress estimate set on the Document after every finished asset, which never
 * decreases. documentReset clears this state; both finish callbacks create the set if reset was
 * never called.
 */
package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.container.HTMLManifest;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.HTMLManifestDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.Serializable;
import java.net.URL;

public class HTMLManifestDocumentType implements DocumentTypeDelegate {

    private static boolean registered = DocumentTypeManager.sharedManager().registerClass(HTMLManifestDocumentType.class, "text/cache-manifest");
    public static void register() {}



    protected Object init() {
        return this;
    }

    // HTMLManifestDocumentType ivars
    protected int pageCount;
    /**
     * Downloads started from the source manifest; zero makes progress fall back to a
     * received-versus-remaining ratio.
     */
    public void setPageCount(int newPageCount) { pageCount = newPageCount; }
    public int pageCount() { return pageCount; }
    protected int manifestCount;
    /**
     * Manifests whose download was started, counted when found in HTML pages or added by a
     * subclass.
     */
    public void setManifestCount(int newManifestCount) { manifestCount = newManifestCount; }
    public int manifestCount() { return manifestCount; }
    protected int assetCount;
    /**
     * Downloads started from received manifests, plus those finished while they were queued;
     * divided by manifestsReceived for assets per page.
     */
    public void setAssetCount(int newAssetCount) { assetCount = newAssetCount; }
    public int assetCount() { return assetCount; }
    protected int manifestsReceived;
    private void setManifestsReceived(int newManifestsReceived) { manifestsReceived = newManifestsReceived; }
    private int manifestsReceived() { return manifestsReceived; }
    /**
     * Incremented by every finished asset callback, whatever its type.
     */
    protected int totalReceived;
    private void setTotalReceived(int newTotalReceived) { totalReceived = newTotalReceived; }
    private int totalReceived() { return totalReceived; }
    /**
     * Highest progress reported so far; calculateProgressWithAssetsRemaining never returns less.
     */
    protected float lastProgress;
    private void setLastProgress(float newLastProgress) { lastProgress = newLastProgress; }
    private float lastProgress() { return lastProgress; }
    /**
     * URL strings of manifests already expanded and HTML pages already scanned, checked before
     * queuing so nothing generates downloads twice.
     */
    protected java.util.HashSet<Serializable> downloadGeneratingUrls;
    private void setDownloadGeneratingUrls(java.util.HashSet<Serializable> newDownloadGeneratingUrls) { downloadGeneratingUrls = newDownloadGeneratingUrls; }
    private java.util.HashSet<Serializable> downloadGeneratingUrls() { return downloadGeneratingUrls; }


    /**
     * Only the first 1023 bytes are examined and lowercased for matching, so a later manifest
     * attribute is not found; the returned path keeps its original case.
     */
    private URL manifestURLFromHTML(byte[] data, java.net.URL base) {
        URL retval = null;

        if (data != null) {
            int length = Math.min(data.length, 1023);
            String string = StringUtils.stringWithData(data, 0, length, "UTF-8");
            final String original = string;
            string = string.toLowerCase(java.util.Locale.US);

            // Look in the first 1K of the file, should be enough.
            int l = string.length();
            int p = string.indexOf("<html");
            while (p != -1) {
                p = string.indexOf("manifest", p);
                if (p != -1) {
                    p += 8;
                    // p is now just past manifest, so p - 9 is the character before it; requiring
                    // whitespace there avoids matching inside a longer word. A failed match leaves
                    // p after manifest and the loop searches on.
                    if (" \t\r\n".indexOf(string.charAt(p - 9)) != -1) {
                        // Skip past space.
                        while (p < l && " \t\r\n".indexOf(string.charAt(p)) != -1)
                            p++;

                        // Check for =
                        if (p < l) {
                            if (string.charAt(p) == '=') {
                                p++;
                                while (p < l && " \t\r\n".indexOf(string.charAt(p)) != -1)
                                    p++;

                                // Find the end point.
                                int e;
                                // A value opened by a single quote, backtick or double quote runs
                                // to the same quote, or to the end of the examined text if
                                // unclosed; an unquoted value stops at a bracket or whitespace.
                                // For <html manifest="site.appcache"> the path is site.appcache,
                                // resolved against base.
                                if (p < l && "'`\"".indexOf(string.charAt(p)) != -1) {
                                    // Scan for the next quote.
                                    p++;
                                    final char c = string.charAt(p - 1);
                                    e = string.indexOf(c, p);
                                    if (e == -1)
                                        e = l;
                                }
                                else {
                                    // Scan for the next >, <, space, tab, newline.
                                    e = p;
                                    while (e < l && ">< \t\r\n".indexOf(string.charAt(e)) == -1)
                                        e++;
                                }
                                // Lowercasing can lengthen the text (U+0130 becomes two chars), and
                                // then the indexes hold only for the lowercased text.
                                String path = (original.length() == l ? original : string).substring(p, e);
                                URL URL = URLUtils.URLWithString(path, base);
                                retval = URL;
                                break;
                            }
                        }
                    }
                }
            }
        }

        return retval;
    }

    /**
     * Returns how many downloads the document accepted from the manifest's entries. The manifest
     * is marked before its entries are queued and marked entries are skipped, so a self-listing
     * manifest or an already scanned page is not queued, and a second call for the same manifest
     * returns 0.
     */
    private int downloadAssetsForManifestURL(java.net.URL URL, Document document) {
        int retval = 0;

        if (!downloadGeneratingUrls.contains(URL.toString())) {

            downloadGeneratingUrls.add(URL.toString());

            // Queue every cached URL listed in the manifest.
            final byte[] data = document.cache().dataForURL(URL);
            final HTMLManifest manifest = (HTMLManifest)new HTMLManifest().initWithData(data);
            manifest.setBaseURL(URL);
            if (manifest.cacheURLs() == null) {
                Helper.Log("Manifest malformed: %s", URL);
            }
            else {
                java.util.ArrayList list = manifest.cacheURLs();
                for (int i = 0; i < list.size(); i++) {
                    final java.net.URL subURL = (java.net.URL)list.get(i);
                    if (!downloadGeneratingUrls.contains(subURL.toString()))
                        if (document.downloadURL(subURL))
                            retval++;
                }
            }
        }

        return retval;
    }

    /**
     * Without a page count, 3 received and 7 remaining give 0.3. With pageCount 5, manifestCount 2
     * and 20 assets from 1 received manifest, assets per page is 20 and the total 5 + 2 × 21 = 47,
     * so 10 received gives about 0.21; the result is capped at 1.
     */
    private float calculateProgressWithAssetsRemaining(int unloadedRemaining) {
        float progress;

        if (pageCount == 0) {
            // Page count unknown: estimate from received and remaining downloads.
            int totalPages = unloadedRemaining + totalReceived;
            progress = (float)totalReceived / totalPages;
        }
        else {
            float totalPages = pageCount;
            // When we've got a number of manifests, make an estimate of assets per page.
            // Otherwise, just guess that there's ten.
            if (manifestCount != 0) {
                float estimatedAssetsPerPage;
                if (manifestsReceived != 0)
                    estimatedAssetsPerPage = (float)assetCount / manifestsReceived;
                else
                estimatedAssetsPerPage = 10;
                totalPages += manifestCount * (estimatedAssetsPerPage + 1);
            }
            progress = totalReceived / totalPages;
            if (progress > 1.0f)
                progress = 1.0f;
        }

        // Only let the progress go up.
        if (progress > lastProgress)
            lastProgress = progress;

        return lastProgress;
    }


    // Overridden method from DocumentTypeDelegate:
    public void documentReset(Document document) {
        // Clears counters and the expanded set so a new round estimates from scratch.
        pageCount = manifestCount = assetCount = manifestsReceived = totalReceived = 0;
        lastProgress = 0.0f;

        setDownloadGeneratingUrls(new java.util.HashSet<>());
    }


    // Overridden method from DocumentTypeDelegate:
    public boolean documentDidFinishDownloadingSourceURL(Document document, java.net.URL URL, URLResponse response, Dictionary userInfo) {
        boolean retval = true;
        if (downloadGeneratingUrls == null)
            setDownloadGeneratingUrls(new java.util.HashSet<>());
        // Expands the source manifest directly; its accepted entries become pageCount.
        pageCount = downloadAssetsForManifestURL(URL, document);
        return retval;
    }

    // Overridden method from DocumentTypeDelegate:
    public boolean documentDidFinishDownloadingAssetURL(Document document, java.net.URL URL, URLResponse response, Dictionary userInfo) {
        boolean retval = true;
        if (downloadGeneratingUrls == null)
            setDownloadGeneratingUrls(new java.util.HashSet<>());

        // Prefer the MIME type, falling back to the file extension.
        String pathExtension = URLUtils.URLPathExtension(URL);
        String MIMEType = null;
        if (response != null)
            MIMEType = response.MIMEType();
        boolean isManifest = MIMEType != null && MIMEType.startsWith("text/cache-manifest");
        boolean isHTML = MIMEType != null && (MIMEType.startsWith("text/html") || MIMEType.startsWith("application/xhtml+xml"));
        // Extensions decide only when the MIME type matched neither kind, as with a missing
        // response or a generic type.
        if (!isManifest && !isHTML) {
            isManifest = pathExtension.equals("manifest");
            isHTML = pathExtension.equals("html") || pathExtension.equals("htm") || pathExtension.equals("xhtml");
        }
        if (isManifest) {
            int total = totalReceived;
            // If it's a manifest, download the files in that
            // and step through any more manifests that we find
            assetCount += downloadAssetsForManifestURL(URL, document);

            // Also count downloads that completed while the manifest's assets were queued.
            assetCount += totalReceived - total;

            manifestsReceived++;
        }
        else if (isHTML) {
            final byte[] data = document.cache().dataForURL(URL);
            final URL manifestURL = manifestURLFromHTML(data, URL);

            // A manifest already expanded is not queued again, and manifestCount rises only when
            // the document accepts the download.
            if (manifestURL != null) {
                if (!downloadGeneratingUrls.contains(manifestURL.toString()))
                    if (document.downloadURL(manifestURL))
                        manifestCount++;
            }


            // Marking the page as scanned keeps a later manifest from queuing its URL again.
            downloadGeneratingUrls.add(URL.toString());
        }

        if (response == null || response.statusCode() != 304)
            // Only notify about pages that were not served as unchanged (304).
            document.sendPageUpdateNotificationForURL(URL);

        // Counted before estimating so this asset is part of the ratio.
        totalReceived++;
        float progress = calculateProgressWithAssetsRemaining(document.numberOfDownloadingAssets());

        document.setDownloadProgress(progress);

        return retval;
    }


    // Overridden method from DocumentTypeDelegate:
    public void documentDidReceivePartOfURL(Document document, java.net.URL URL, Dictionary userInfo, float progress) {	}


    // Overridden method from DocumentTypeDelegate:
    public DocumentDataSource dataSourceForDocument(Document document) {
        DocumentDataSource retval;

        java.net.URL URL = document.cache().cacheURLForURL(document.sourceURL());
        // Parses the cached source manifest for the data source.
        final HTMLManifest manifest = (HTMLManifest)new HTMLManifest().initWithContentsOfURL(URL);

        DocumentDataSource dataSource = (DocumentDataSource)new HTMLManifestDataSource().initWithManifest(manifest);
        retval = dataSource;

        return retval;
    }


}
