package com.altero.pugpig.net.datasource;

import com.altero.pugpig.container.HTMLManifest;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.net.DocumentCache;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;

import java.net.URL;
import java.util.ArrayList;

public class PPCAtomFeedDataSource extends AtomFeedDataSource {

    private Dictionary assetCache = null;

    /**
     * The field starts null and is created on first use, so callers go through this method rather
     * than reading assetCache directly.
     */
    Dictionary assetListsCache() {
        if (assetCache == null) {
            assetCache = new Dictionary();
        }
        return assetCache;
    }

    ArrayList<String> assetsForPageNumber(int pageNumber, DocumentCache cache) {
        // Keys are decimal strings, for example page 3 is stored under "3".
        ArrayList<String> requirements = (ArrayList<String>) assetListsCache().objectForKey(Integer.valueOf(pageNumber).toString());
        if (requirements == null) {
            URL manifestUrl = entryForPageNumber(pageNumber).relatedLinkOfType("text/cache-manifest");
            requirements = (ArrayList<String>) assetListsCache().objectForKey(manifestUrl.toExternalForm());

            if (requirements == null) {
                requirements = new ArrayList<String>();
                // The page URL and manifest URL are always the first two entries, even when the
                // manifest cannot be read.
                requirements.add(urlForPageNumber(pageNumber).toExternalForm());
                requirements.add(manifestUrl.toExternalForm());

                byte[] manifestData = DataUtils.dataWithContentsOfURL(manifestUrl);

                // If the download yields null, the two-entry list is still cached below.
                if (manifestData != null) {
                    HTMLManifest manifest = (HTMLManifest) new HTMLManifest().initWithData(manifestData);
                    manifest.setBaseURL(manifestUrl);

                    for (Object cacheURL: manifest.cacheURLs()) {
                        URL assetURL = (URL)cacheURL;
                        // A URL whose path starts with "/" (for example an http URL with path
                        // /img/a.png) is stored as the cache's URL for it; any other path is
                        // stored unchanged.
                        if (assetURL.getPath().startsWith("/")) {
                            requirements.add(cache.cacheURLForURL(assetURL).toExternalForm());
                        }
                        else {
                            requirements.add(assetURL.toExternalForm());
                        }
                    }
                }

                assetListsCache().setObject(requirements, Integer.valueOf(pageNumber).toString());
            }
        }

        return requirements;
    }

    /**
     * Each cached list contains its manifest URL as the second entry, so a list built from an
     * updated manifest is found and removed here.
     */
    public void newManifestReceived(Dictionary info) {
        URL url = (URL) info.objectForKey("url");

        ArrayList<String> keys = assetListsCache().allKeys();
        for (String pageNumber: keys) {
            // The lists hold Strings, so this contains test compares the external form of url
            // with those Strings.
            if (((ArrayList) assetListsCache().objectForKey(pageNumber)).contains(url.toExternalForm())) {
                assetListsCache().removeObjectForKey(pageNumber);
            }
        }
    }

}
