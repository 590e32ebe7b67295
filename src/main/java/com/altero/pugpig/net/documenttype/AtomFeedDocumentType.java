/*
 * Turns a downloaded Atom feed into download work for a Document and reports weighted progress for
 * zip enclosures. When the feed arrives, each entry either adds zip enclosure links, queued with a
 * size weighting, or falls back to its cache-manifest and alternate page links, which go through
 * the inherited manifest handling. Enclosure progress is a persisted total of finished shares plus
 * a map of in-flight shares keyed by URL path, so the figure can be restored from the
 * configuration file. Other assets go to the superclass and get their queued modified date saved
 * in the cache.
 */
package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.util.ArrayList;

public class AtomFeedDocumentType extends HTMLManifestDocumentType {
    /**
     * Runs when the class is initialised, which first initialises the superclass and so registers
     * its manifest type; calling the empty register() is enough to trigger it.
     */
    private static boolean registered = DocumentTypeManager.sharedManager().registerClass(AtomFeedDocumentType.class, "application/atom+xml");

    public static void register() {}

    protected Object init() {
        return super.init();
    }


    /**
     * Maps an enclosure URL's path to its in-flight share (fractionalSize times fraction
     * received); an entry leaves when that enclosure finishes, and the map is nulled once document
     * progress reaches 1.
     */
    protected Dictionary enclosureURLs;
    private void setEnclosureURLs(Dictionary newEnclosureURLs) { enclosureURLs = newEnclosureURLs; }
    private Dictionary enclosureURLs() { return enclosureURLs; }


    // AtomFeedDocumentType ivars
    protected float totalEnclosureSizeDownloaded;
    /**
     * Sum of the fractionalSize values of fully finished enclosures, mirrored to the
     * KGDownloadProgress file under the document's configuration path.
     */
    private void setTotalEnclosureSizeDownloaded(float newTotalEnclosureSizeDownloaded) { totalEnclosureSizeDownloaded = newTotalEnclosureSizeDownloaded; }
    private float totalEnclosureSizeDownloaded() { return totalEnclosureSizeDownloaded; }



    /**
     * Returns true only when the document accepted a new download; with a date, the ModifiedDate
     * entry travels in the user info so documentDidFinishDownloadingAssetURL can store it in the
     * cache once the file arrives.
     */
    private boolean downloadURL(java.net.URL url, Document document, java.util.Date date) {
        boolean retval;

        if (date == null)
            retval = document.downloadURL(url);
        else {
            Dictionary userInfo;

            // Check whether we need to download the file again.
            if (url != null) {
                // Skip the download if the previous one succeeded and the cached file is not older than date.
                if (!document.previousDownloadFailed()) {
                    java.util.Date lastModifiedDate = document.cache().lastModifiedDateForURL(url);
                    // Date.compareTo gives -1 only when the cached date is earlier, so an equal or
                    // newer cached copy returns false and the caller does not count it.
                    if (lastModifiedDate != null && lastModifiedDate.compareTo(date) != -1)
                        return false;
                }
            }
            userInfo = Dictionary.withObject(date, "ModifiedDate");
            retval = document.downloadURL(url, userInfo);
        }

        return retval;
    }

    /**
     * Writes the total as bytes; it is reset when the feed arrives and updated after each finished
     * enclosure, so the stored value outlives this object.
     */
    private void persistTotalDownloadedForDocument(Document document) {
        String path = StringUtils.stringByAppendingPathComponent(document.configurationPath(), "KGDownloadProgress");
        byte[] data = DataUtils.dataWithFloat(totalEnclosureSizeDownloaded);
        DataUtils.writeToFile(data,  path);
    }

    /**
     * Restores the total written by persistTotalDownloadedForDocument; both callers do this only
     * while the weighting map is null.
     */
    private void retrieveTotalDownloadedForDocument(Document document) {
        String path = StringUtils.stringByAppendingPathComponent(document.configurationPath(), "KGDownloadProgress");
        byte[] data = DataUtils.dataWithContentsOfFile(path);
        totalEnclosureSizeDownloaded = DataUtils.floatFromData(data);
    }

    private static boolean addContentEnclosuresForEntry(AtomEntry entry, Document document, java.util.Date date, Dictionary enclosures, java.util.LinkedHashSet<String> enclosureOrder) {
        boolean retval = false;
        String query = String.format("atom:link[@rel='enclosure' and @type='application/zip']");
        AtomFeed feed = entry.feed();
        org.w3c.dom.Node[] nodes = feed.nodesFromQuery(query, entry.node());

        if (nodes == null || nodes.length == 0)
            return retval;  // nothing to do

        for (org.w3c.dom.Node node : nodes) {
            java.net.URL url = feed.urlFromQuery("@href", node);
            if (url != null) {
                retval = true;

                // Check whether we need to download enclosure again.
                boolean download = true;
                if (!document.previousDownloadFailed()) {
                    // Skip the download if the cached file is not older than date.
                    java.util.Date lastModifiedDate = document.cache().lastModifiedDateForURL(url);
                    if (date != null && lastModifiedDate != null && lastModifiedDate.compareTo(date) != -1)
                        download = false;
                }
                if (!download)
                    continue;   // skip adding enclosure to list of enclosures to download

                // Only add URL to enclosures when it is not cached.
                String enclosureLength = feed.stringFromQuery("@length", node);
                int value = StringUtils.stringIntegerValue(enclosureLength);
                String key = url.toString();
                enclosures.setObject(value, key);
                enclosureOrder.add(key);
            }
            else
            Helper.Log("Enclosure URL not found for entry in %s", feed.baseURL().toString());
        }

        return retval;
    }


    /**
     * An enclosure is a response MIME type starting with application/zip or a zip path extension
     * in any case; with a null response only the extension counts, as in
     * documentDidReceivePartOfURL.
     */
    private static boolean isEnclosureURL(java.net.URL url, URLResponse response) {
        String pathExtension = URLUtils.URLPathExtension(url);
        if (pathExtension != null)
            pathExtension = pathExtension.toLowerCase();
        String MIMEType = null;
        if (response != null)
            MIMEType = response.MIMEType();
        return ((MIMEType != null && MIMEType.startsWith("application/zip")) || (pathExtension != null && pathExtension.equals("zip")));
    }



    // Overridden method from DocumentTypeDelegate:
    public void documentReset(Document document) {
        super.documentReset(document);
    }

    // Overridden method from DocumentTypeDelegate:
    public boolean documentDidFinishDownloadingSourceURL(Document document, java.net.URL srcURL, URLResponse response, Dictionary userInfo) {

        setTotalEnclosureSizeDownloaded(0); // Initialisation that was not done in reset.

        // A fresh weighting map per feed drops in-flight shares left from an earlier feed.
        setEnclosureURLs(new Dictionary());

        // Analyse the atom feed to download the manifests and content it references.
        byte[] feedData = document.cache().dataForURL(srcURL);
        // The base URL lets relative links in entries resolve against the feed's own URL.
        AtomFeed feed = (AtomFeed)new AtomFeed().initWithData(feedData);
        feed.setBaseURL(srcURL);

        java.util.LinkedHashSet<String> enclosureOrder = new java.util.LinkedHashSet<>();
        Dictionary enclosures = new Dictionary();

        for (int i = 0; i < feed.numberOfEntries(); i++) {
            AtomEntry entry = feed.entryAtIndex(i);
            // The entry's updated date drives every skip check: a cached file last modified at or
            // after it is not downloaded again.
            java.util.Date date = entry.updatedDate();

            java.net.URL url;
            boolean foundEnclosures = addContentEnclosuresForEntry(entry, document, date, enclosures, enclosureOrder);
            if (!foundEnclosures) {
                // Without enclosures, a related cache-manifest link counts toward manifestCount
                // and the alternate link toward pageCount, each only when a new download started.
                url = entry.relatedLinkOfType("text/cache-manifest");
                if (url != null && downloadURL(url, document, date))
                    super.setManifestCount(super.manifestCount() + 1);

                url = entry.alternateLink();
                if (url == null) {
                    Helper.Log("Source URL not found for entry in %s", srcURL == null ? "(null)" : srcURL.toString());
                    // Only the first failure is recorded, so its cause is kept.
                    if (!document.downloadFailed()) {
                        document.setDownloadFailed(true);
                        document.setDownloadFailureCause(-4);
                    }
                }
                if (downloadURL(url, document, date)) {
                    super.setPageCount(super.pageCount() + 1);

                }
            }
        }

        // Declared lengths become fractions of their sum: lengths 300 and 100 give a total of 400,
        // so the enclosures are queued with fractionalSize 0.75 and 0.25, and all shares together
        // reach 1.
        if (enclosures.count() != 0) {

            float totalEnclosureLength = 0;
            for (String key : enclosureOrder) {
                Number value = (Number) enclosures.objectForKey(key);
                if (value != null)
                    totalEnclosureLength += value.intValue();
            }

            for (String key : enclosureOrder) {
                java.net.URL url = URLUtils.URLWithString(key);
                Number value = (Number) enclosures.objectForKey(key);
                int numericValue = value != null ? value.intValue() : 0;
                Dictionary enclosureInfo = new Dictionary();
                if (totalEnclosureLength > 0) {
                    enclosureInfo.setFloat(numericValue / totalEnclosureLength, "fractionalSize");
                }
                document.downloadURL(url, enclosureInfo);
            }

            // Persists the freshly reset total of zero so a later restore does not pick up an
            // earlier feed's figure.
            persistTotalDownloadedForDocument(document);
        }

        boolean retval = true;

        // Post datasource update notification.
        NotificationCenter.postNotification(Document.DataSourceReadyNotification, document);

        return retval;
    }


    // Overridden method from DocumentTypeDelegate:
    public boolean documentDidFinishDownloadingAssetURL(Document document, java.net.URL srcURL, URLResponse response, Dictionary userInfo) {
        boolean retval = true;

        // Enclosures queued with user info update the weighted progress; any enclosure whose
        // cached file is non-empty is then queued for unzipping.
        if (isEnclosureURL(srcURL, response)) {
            if (userInfo != null) {
                // The download was already complete, so first treat the download as 100%.
                documentDidReceivePartOfURL(document, srcURL, userInfo, 1.0f);
                // Still needed after the call above, which does nothing when only the MIME type,
                // not the zip extension, marks the URL as an enclosure.
                if (enclosureURLs() == null) {
                    setEnclosureURLs(new Dictionary());
                    retrieveTotalDownloadedForDocument(document);
                }
                // Moves this enclosure's share from the map into the finished total: finishing the
                // 0.75 enclosure leaves the total at 0.75 and removes its entry, so the other's
                // in-flight share is added on top.
                totalEnclosureSizeDownloaded += userInfo.floatForKey("fractionalSize");
                persistTotalDownloadedForDocument(document);

                // Remove entry for this enclosure download url from dictionary of progress weightings.
                enclosureURLs().removeObjectForKey(srcURL.getPath());

                if (document.downloadProgress() >= 1.0f)
                    setEnclosureURLs(null); // Drop the progress weightings once the download is finished.
            }
            if (FileManager.fileSize(document.cache().filePathForURL(srcURL)) > 0)
                document.queueUnzipURL(srcURL);
        }
        else {
            // Pages and manifests go through the manifest handling, which updates counters and
            // progress; the ModifiedDate queued by downloadURL is then saved for the next feed's
            // skip check.
            retval = super.documentDidFinishDownloadingAssetURL(document, srcURL, response, userInfo);

            // Save the modified date.
            if (retval && userInfo != null) {
                java.util.Date modifiedDate = (java.util.Date)userInfo.objectForKey("ModifiedDate");
                document.cache().setLastModifiedDate(modifiedDate, srcURL);
            }
        }

        return retval;
    }


    // Overridden method from DocumentTypeDelegate:
    public void documentDidReceivePartOfURL(Document document, java.net.URL URL, Dictionary userInfo, float progress) {
        // Only enclosures queued with user info are weighted; other partial downloads leave
        // progress alone.
        if (userInfo != null && isEnclosureURL(URL, null)) {

            if (enclosureURLs() == null) {
                setEnclosureURLs(new Dictionary());

                // Retrieve the stored progress, since the app may have been re-opened in the middle of a download.
                retrieveTotalDownloadedForDocument(document);
            }

            // Record the weighted progress of this incomplete enclosure download.
            float progressWeight = userInfo.floatForKey("fractionalSize");

            // With fractionalSize 0.75 and half received, the entry is 0.375; the finished total
            // plus all map entries gives the document progress.
            enclosureURLs.setFloat(progressWeight * progress, URL.getPath());
            float totalIncompleteDownloadProgress = totalEnclosureSizeDownloaded;

            // Calculate overall download progress from all the incomplete downloads.
            ArrayList<String> keys = enclosureURLs.allKeys();
            for (int i = 0; i < keys.size(); i++)
            {
                Number fraction = (Number) enclosureURLs.objectForKey(keys.get(i));
                totalIncompleteDownloadProgress += fraction.floatValue();
            }

            // Progress never goes down.
            if (totalIncompleteDownloadProgress > document.downloadProgress()) {
                document.setDownloadProgress(totalIncompleteDownloadProgress);
            }
        }
    }



    // Overridden method from DocumentTypeDelegate:
    public DocumentDataSource dataSourceForDocument(Document document) {
        // Reads the cached copy of the feed, not its remote URL.
        java.net.URL URL = document.cache().cacheURLForURL(document.sourceURL());
        AtomFeed feed = (AtomFeed)new AtomFeed().initWithContentsOfURL(URL);

        DocumentDataSource dataSource = (DocumentDataSource)new AtomFeedDataSource().initWithFeed(feed);

        return dataSource;
    }



}
