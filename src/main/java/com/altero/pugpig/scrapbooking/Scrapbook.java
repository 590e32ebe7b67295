/*
 * Keeps a collection of pages copied out of other documents under its own directory, together with
 * the cached files those pages need. initWithPath must run first: it fixes the root path and
 * reloads the serialized page list and info dictionary. insertPageNumber copies a page dictionary,
 * points its URLs into a per-document scrapbook cache and copies the needed cached files there,
 * while removePageAtIndex deletes files that no remaining page still uses. Each edit marks the
 * list dirty, posts ScrapbookChangeNotification and re-serializes, and dataSource and imageStore
 * hand the pages to readers, rebuilding the data source only after an edit.
 */
package com.altero.pugpig.scrapbooking;

import com.altero.pugpig.container.HTMLManifest;
import com.altero.pugpig.datasource.DictionaryDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentCache;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

public class Scrapbook {
    /**
     * Set by every edit to the page list so that the next dataSource call rebuilds dataSourceCache
     * instead of returning a stale one.
     */
    protected boolean                dirty;
    protected Date                   updatedDate;
    protected String                 scrapbookPath;
    /**
     * Each entry is a page dictionary keyed by "URL", optionally "Manifest", "Links" and
     * "Properties", plus the two KGScrapbookPage keys added on insert.
     */
    protected ArrayList              scrapbookPages;           // Array of page dictionaries
    protected DictionaryDataSource   dataSourceCache;

    /**
     * Posted with this scrapbook as the object after each insert, removal or exchange.
     */
    public static final String       ScrapbookChangeNotification = "KGScrapbookChangeNotification";
    /**
     * Page key holding the uuid of the source document; page lookups and cache cleanup group pages
     * by it.
     */
    static final String              ScrapbookPageDocumentUUID   = "KGScrapbookPageDocumentUUID";
    /**
     * Page key holding the page URL as it was in the source document, before it was rewritten into
     * the scrapbook cache.
     */
    static final String              ScrapbookPageOriginalURL    = "KGScrapbookPageOriginalURL";

    protected Object init() {
        return this;
    }
    
    /**
     * Writes the object with Java serialization through an 8 KB buffer; any exception is swallowed
     * and reported only as a false result, which synchronize ignores.
     */
    public static boolean archiveRootObject(Object object, String path) {
        boolean result = false;
        
        try       {
            BufferedOutputStream bufferStream = new BufferedOutputStream(new FileOutputStream(path), 8192);
            ObjectOutputStream   objectStream = new ObjectOutputStream(bufferStream);
            objectStream.writeObject(object);
            objectStream.close();
            result = true;
        }
        
        catch (Exception e) {
            result = false;
        }
        
        return result;
    }
    
    /**
     * Returns null when the file is missing or cannot be read back, and initWithPath relies on
     * that to start with an empty page list.
     */
    public static Object unarchiveObjectWithFile(String path) {
        Object object;
        
        try       {
            BufferedInputStream bufferStream = new BufferedInputStream(new FileInputStream(path));
            ObjectInputStream   objectStream = new ObjectInputStream(bufferStream);
            object = objectStream.readObject();
            objectStream.close();
        }
        
        catch (Exception e) {
            object = null;
        }
        
        return object;
    }
    
    
    // Initializers
    
    public Object initWithPath(String path) {
        if (this != null) {
            // A relative name goes under the caches directory, e.g. "fav" becomes
            // <caches>/KGScrapbooks/fav; a path starting with "/" is used unchanged.
            if (!path.startsWith("/"))
                this.setScrapbookPath(StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), String.format("KGScrapbooks/%s",  path)));
            else
                this.setScrapbookPath(path);
            
            // All other paths (DataSource, Info, Content, ImageStore, PaneManagement) hang off
            // scrapbookPath, so it has to be set before this load.
            this.setScrapbookPages((ArrayList) unarchiveObjectWithFile(dataSourcePath()));
            
            if (this.scrapbookPages() == null)
                this.setScrapbookPages(new ArrayList());
            
            // The info dictionary only carries the last update time; without it updatedDate stays
            // null.
            Dictionary info = (Dictionary) unarchiveObjectWithFile(infoPath());
            if (info != null) {
                this.setUpdatedDate((Date) info.objectForKey("KGScrapbookUpdatedDate"));
            }
            
            rewritePagePaths();
        }
        return this;
    }
    
    // Types
    
    public DocumentDataSource dataSource() {
        // Rebuilt lazily: the first call, or the first call after an edit, wraps the current page
        // list in a new DictionaryDataSource and clears the dirty flag.
        if (this.isDirty() || this.dataSourceCache() == null) {
            this.setDataSourceCache((DictionaryDataSource) new DictionaryDataSource().initWithDictionaries(this.scrapbookPages()));
            this.setDirty(false);
        }
        
        return this.dataSourceCache();
    }
    
    public DocumentImageStore imageStore() {
        // A new store is made on every call, reading the current data source so its keys follow
        // the page list as it stands.
        return (DocumentImageStore) new ScrapbookDiskImageStore().initWithPath(this.imageStorePath(), (DocumentExtendedDataSource) this.dataSource());
    }
    
    // Methods
    
    void setUpdatedDate(Date newUpdatedDate) {
        this.updatedDate = newUpdatedDate;
    }
    
    public Date updatedDate() {
        return this.updatedDate;
    }
    
    void setScrapbookPath(String newScrapbookPath) {
        this.scrapbookPath = newScrapbookPath;
    }
    
    String scrapbookPath() {
        return this.scrapbookPath;
    }
    
    void setScrapbookPages(ArrayList newScrapbookPages) {
        this.scrapbookPages = newScrapbookPages;
    }
    
    ArrayList scrapbookPages() {
        return this.scrapbookPages;
    }
    
    void setDataSourceCache(DictionaryDataSource newDataSourceCache) {
        this.dataSourceCache = newDataSourceCache;
    }
    
    DictionaryDataSource dataSourceCache() {
        return this.dataSourceCache;
    }
    
    void setDirty(boolean newDirty) {
        this.dirty = newDirty;
    }
    
    boolean isDirty() {
        return this.dirty;
    }
    
    /**
     * Matches a page by both its source document uuid and the original URL that the document's
     * data source now gives for pageNumber; returns the list position or -1.
     */
    public int indexForPageNumber(int pageNumber, Document document) {
        int index = 0;
    
        for (int n = 0; n < this.scrapbookPages.size(); n++)
        {
            Dictionary page = (Dictionary) this.scrapbookPages.get(n);
            
            if (((String) page.objectForKey(ScrapbookPageDocumentUUID)).equals(document.uuid()) &&
                URLUtils.URLIsEqualToURL(document.dataSource().urlForPageNumber(pageNumber), (URL) page.objectForKey(ScrapbookPageOriginalURL)))
                return index;
            
            index++;
        }
        
        index = -1;  // not found
    
        return index;
    }
    
    // Methods
    
    public int documentPageNumberForIndex(int index) {
        int pageNumber;
        
        // An index past the end yields -1; a match maps the saved original URL back to a page
        // number through the source document's data source.
        if (index < this.scrapbookPages.size()) {
            Dictionary page  = (Dictionary) this.scrapbookPages.get(index);
            Document document = DocumentManager.sharedManager().documentWithUuid((String) page.objectForKey(ScrapbookPageDocumentUUID));
            pageNumber = document.dataSource().pageNumberForURL((URL) page.objectForKey(ScrapbookPageOriginalURL));
        }
        else {
            pageNumber = -1;
        }
        
        return pageNumber;
    }

    public Document documentForIndex(int index) {
        Document document;
        
        // Returns null for an index past the end, otherwise the document looked up by the stored
        // uuid in the shared manager.
        if (index < this.scrapbookPages.size()) {
            Dictionary page = (Dictionary) this.scrapbookPages.get(index);
            document = DocumentManager.sharedManager().documentWithUuid((String) page.objectForKey(ScrapbookPageDocumentUUID));
        }
        else {
            document = null;
        }
        
        return document;
    }
    
    public void addPageNumber(int pageNumber, Document document) {
        // New pages go to the front of the list, at index 0.
        this.insertPageNumber(pageNumber, document, 0);       
    }
    
    public void insertPageNumber(int pageNumber, Document document, int index) {     
        // A page already present, same document and same URL, is ignored, so inserts never create
        // duplicates.
        if (this.indexForPageNumber(pageNumber, document) == -1) {
            Dictionary page = DictionaryDataSource.pageDictionaryForPageNumber(pageNumber, document.dataSource());
            
            // Associate the page with the document that it came from
            
            page.setObject(document.uuid(), ScrapbookPageDocumentUUID);
            
            // Add / merge page properties with document properties
            
            Dictionary properties = combinedPropertiesFromPage((Dictionary) page.objectForKey("Properties"), propertiesForDocument(document));
            if (properties != null)
                page.setObject(properties, "Properties");
            
            // Find the required cache assets for this page and referred HTML manifest
            DocumentCache scrapbookCache          = this.scrapbookCacheForUUID(document.uuid());
            // Must run before the URL rewrite below, because it reads "URL" and "Manifest" while
            // they still point into the source document's cache.
            HashSet       requiredAssets          = this.requiredAssetsForPage(page, document.cache());
            
            // Rewrite the page cache URL
            
            URL pageURL                          = (URL) page.objectForKey("URL");
            // The page now points into the scrapbook cache, and the original URL is kept under its
            // own key for indexForPageNumber and documentPageNumberForIndex.
            URL scrapbookPageURL                  = this.rewriteCacheURL(pageURL, document.cache(), scrapbookCache);
            page.setObject(scrapbookPageURL, "URL");
            page.setObject(pageURL, ScrapbookPageOriginalURL);
            
            // Rewrite the manifest cache URL
            
            URL oldManifestURL = (URL) page.objectForKey("Manifest");
            if (oldManifestURL != null) {
                URL scrapbookManifestURL = this.rewriteCacheURL(oldManifestURL, document.cache(), scrapbookCache);
                page.setObject(scrapbookManifestURL, "Manifest");
            }
            
            // Copy the required cached data for this page to the scrapbook document cache
            
            for (Object o : requiredAssets) {
                URL            cacheURL  = (URL) o;
                URL            remoteURL = this.remoteURLForCacheURL(cacheURL, document.cache());
                
                // Each asset is copied from its file in the source cache into the scrapbook cache
                // under its remote URL, so the page still renders if the source document's cache
                // is gone.
                scrapbookCache.copyDataFromFile(cacheURL.getPath(), remoteURL);
            }
            
            // Attempt to cache local links
            
            Dictionary links = (Dictionary) page.objectForKey("Links");
            if (links != null) {
                for (String key : links.allKeys()) {
                    URL l = (URL) links.objectForKey(key);
                    // Only file links point into the local cache and can be rewritten; links with
                    // other protocols are left alone.
                    if (l.getProtocol().equals("file")) {
                        l = this.rewriteCacheURL(l, document.cache(), scrapbookCache);
                        links.setObject(l, key);
                    }
                }
            }
            
            // insert modified page dictionary
            
            this.scrapbookPages.add(index, page);
            
            // post change notification and serialize document data source
            
            this.setUpdatedDate(new Date());
            this.setDirty(true);
            this.postScrapbookChangeNotification();
            // Order matters: the date and dirty flag are set before observers are told, so a
            // listener calling dataSource already gets the rebuilt one.
            this.synchronize();
        }
    }
    
    public void removePageAtIndex(int index) {
        // Out-of-range indexes are ignored rather than raising.
        if (this.scrapbookPages != null && this.scrapbookPages.size() != 0 && index < this.scrapbookPages.size()) {
            Dictionary page = (Dictionary) this.scrapbookPages.get(index);
            this.scrapbookPages.remove(index);
            this.setUpdatedDate(new Date());
            this.setDirty(true);
            this.postScrapbookChangeNotification();
            this.synchronize();
            // Runs after the page has left the list, so clearDataForPage counts only the remaining
            // pages as still needing assets; done the other way round, the page would keep all of
            // its own files.
            this.clearDataForPage(page);
        }
    }
    
    public void exchangePageAtIndex(int idx1, int idx2) {
        // Swaps two entries in place, then saves and notifies like any other edit.
        Collections.swap(this.scrapbookPages, idx1, idx2);
        this.setUpdatedDate(new Date());
        this.setDirty(true);
        this.postScrapbookChangeNotification();
        this.synchronize();
    }
    
    public DocumentPaneManagement paneManagerWithClass(Class cls) {
        DocumentPaneManagement pm  = null;
        
        // Only interfaces declared directly on cls are checked, so a class that gets
        // DocumentPaneManagement only through a superclass yields null.
        if (Arrays.asList(cls.getInterfaces()).contains(DocumentPaneManagement.class)) {
            pm = (DocumentPaneManagement) Helper.constructClass(cls);
            pm.initWithPath(this.paneManagementPath());
        }
        
        return pm;
    }
    
    public void clearRenderState() {
        // Drops rendered images and pane-management state only; the page list and copied content
        // stay in place.
        this.imageStore().removeAllImages();
        FileManager.removeItemAtPath(this.paneManagementPath());
    }
    
    // Private Helpers
    
    private String cachePath() {
        return StringUtils.stringByAppendingPathComponent(this.scrapbookPath, "Content");
    }

    private String paneManagementPath() {
        return StringUtils.stringByAppendingPathComponent(this.scrapbookPath, "PaneManagement");
    }
    
    private String imageStorePath() {
        return StringUtils.stringByAppendingPathComponent(this.scrapbookPath, "ImageStore");
    }
    
    private String dataSourcePath() {
        return StringUtils.stringByAppendingPathComponent(this.scrapbookPath, "DataSource");
    }
    
    private String infoPath() {
        return StringUtils.stringByAppendingPathComponent(this.scrapbookPath, "Info");
    }
    
    private void postScrapbookChangeNotification() {
        NotificationCenter.postNotification(ScrapbookChangeNotification, this);
    }
    
    private void synchronize() {
        // The page list and the info dictionary are written as two files, and their boolean
        // results are not checked.
        this.archiveRootObject(this.scrapbookPages(), this.dataSourcePath());
        
        Dictionary info = Dictionary.withObject(this.updatedDate(), "KGScrapbookUpdatedDate");
        this.archiveRootObject(info, this.infoPath());
    }
    
    private HashSet requiredAssetsForPage(Dictionary page, DocumentCache cache) {
        // Returns the set of cache URLs of data required for this page
        // (the page itself plus its manifest and the files the manifest lists)
        
        HashSet requiredAssets = new HashSet();
        
        URL pageURL = (URL) page.objectForKey("URL");
        requiredAssets.add(pageURL);
        
        URL manifestURL = (URL) page.objectForKey("Manifest");
        if (manifestURL != null) {
            requiredAssets.add(manifestURL);
            
            // The manifest is read from its cached copy, and its base is set to the remote URL so
            // its relative entries resolve as they did online before being mapped back into the
            // given cache; the HashSet merges entries listed twice.
            HTMLManifest manifest      = (HTMLManifest) new HTMLManifest().initWithContentsOfURL(manifestURL);
            URL          remoteURL     = this.remoteURLForCacheURL(manifestURL, cache);
            manifest.setBaseURL(remoteURL);
            
            ArrayList manifestURLs = manifest.cacheURLs();
            for (int loop = 0; loop < manifestURLs.size(); loop++) {
                URL manifestURL_item = (URL) manifestURLs.get(loop);
                requiredAssets.add(cache.cacheURLForURL(manifestURL_item));
            }
        }
        
        return requiredAssets;
    }
    
    private void clearDataForPage(Dictionary page) {
        String uuid = (String) page.objectForKey(ScrapbookPageDocumentUUID);
        
        DocumentCache scrapbookCache = this.scrapbookCacheForUUID(uuid);
        
        // Record the page and manifest/referenced items from this page
        
        HashSet pageAssets = this.requiredAssetsForPage(page, scrapbookCache);
        
        // Build a list of the required assets for any other pages
        
        HashSet requiredAssets = new HashSet();
       
        for (int n = 0; n < this.scrapbookPages.size(); n++) {
            Dictionary altPage = (Dictionary) this.scrapbookPages.get(n);
            
            // Only pages from the same source document share this cache, so only their assets can
            // protect files from deletion.
            if (((String) altPage.objectForKey(ScrapbookPageDocumentUUID)).equals(uuid))
                requiredAssets.addAll(this.requiredAssetsForPage(altPage, scrapbookCache));
        }
        
        // Remove (from the full list of assets associated with this page)
        // any that are required by other pages
        
        pageAssets.removeAll(requiredAssets);
        
        // Remove all the remaining page assets from the cache
        
        for (Object o : pageAssets) {
            URL assetURL = (URL) o;
            URL remotePageURL = this.remoteURLForCacheURL(assetURL, scrapbookCache);
            scrapbookCache.removeURL(remotePageURL);
        }
    }
    
    private DocumentCache scrapbookCacheForUUID(String uuid) {
        // One cache per source document uuid under the Content path, built from the class
        // DocumentManager configures.
        String        path  = this.cachePath() + uuid;
        DocumentCache cache = (DocumentCache) Helper.constructClass(DocumentManager.cacheClass());
        cache.initWithPath(path);
        return cache;
    }
    
    private URL remoteURLForCacheURL(URL cacheURL, DocumentCache cache) {
        // Finds the cache's root by asking where the bare root URL would be cached, strips that
        // prefix from cacheURL's path and resolves what is left against the root; cacheURL must
        // lie under that root.
        URL    url                  = URLUtils.URLWithString("http:///");
        URL    baseURL               = cache.cacheURLForURL(url);
        String baseURLPath           = baseURL.getPath();
        String cacheURLPath          = cacheURL.getPath();
        String relativePath          = cacheURLPath.substring(baseURLPath.length());
        
        return URLUtils.URLWithString(relativePath, url);
    }
    
    private URL rewriteCacheURL(URL cacheURL, DocumentCache fromCache, DocumentCache toCache) {
        // Maps a file in one cache to the same remote resource's location in another cache.
        URL   remoteURL = this.remoteURLForCacheURL(cacheURL, fromCache);
        
        return toCache.cacheURLForURL(remoteURL);
    }
    
    /**
     * Joins the document's per-scheme term lists onto the page's own lists, changing the page
     * dictionary in place; e.g. page {a:[x]} with document {a:[y], b:[z]} gives {a:[x,y], b:[z]}.
     */
    private Dictionary combinedPropertiesFromPage(Dictionary page, Dictionary document) {
        Dictionary properties;
        
        // When only the page dictionary exists it is returned unchanged, and when both are null
        // the result is null and insertPageNumber keeps no "Properties".
        if (page == null && document == null)
            properties = null;
        else if (page == null)
            properties = document;
        else {
            properties = page;
            
            if (document != null) {
                for (String key : document.allKeys()) {
                    ArrayList pageValues = (ArrayList) properties.objectForKey(key);
                    
                    if (pageValues == null)
                        pageValues = new ArrayList();
                
                    ArrayList documentValues = (ArrayList) document.objectForKey(key);
                    
                    if (documentValues != null) {
                        pageValues.addAll(documentValues);
                        
                        properties.setObject(pageValues, key);
                    }
                }
            }
        }
        
        return properties;
    }

    private Dictionary propertiesForDocument(Document document) {
        // Groups the terms of the document's categories by scheme, e.g. entries (s,t1) and (s,t2)
        // give {s:[t1,t2]}; a category missing scheme or term is skipped.
        ArrayList categories = document.categories();
        Dictionary p;
    
        if (categories != null) {
            p = new Dictionary();
        
            for (int n = 0; n < categories.size(); n++) {
                Dictionary d      = (Dictionary) categories.get(n);
                String      scheme = (String) d.objectForKey("scheme");
                String      term   = (String) d.objectForKey("term");
            
                if (scheme != null && term != null) {
                    ArrayList categoryArray = (ArrayList) p.objectForKey(scheme);
                
                    if (categoryArray != null)
                        categoryArray.add(term);
                    else
                        categoryArray = new ArrayList(Arrays.asList(new String[] { term }));
                    
                    p.setObject(categoryArray, scheme);
                }
            }
        }
        else
            p = null;
        
        return p;
    }

    private void rewritePagePaths() {
        ArrayList pages = this.scrapbookPages();
        for (int n = 0; n < pages.size(); n++) {
            Dictionary page = (Dictionary) pages.get(n);
            URL        url  = (URL) page.objectForKey("URL");
        }
    }
   
}
