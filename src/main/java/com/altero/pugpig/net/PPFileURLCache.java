/*
 * Extends the document file cache with regex rewriting of cached content for registered URL
 * patterns and, on API 23 and later, a shared store for URLs whose path contains /pp-shared-.
 * Shared content lives once under KGSharedFileCache in the caches directory, keyed by the URL's
 * path, and each document cache reaches it through symlinks made with android.system.Os.symlink,
 * called by reflection. setDataFromFile moves a freshly fetched file into the shared store and
 * links it back, and setHeaderFields does the same for the .plist headers. isURLStale links
 * existing shared files into a new document and refreshes their modification dates, which keeps
 * gcSharedCache from deleting them as older than maxCacheAge.
 */
package com.altero.pugpig.net;

import android.annotation.TargetApi;
import android.os.Build;

import com.android.internal.util.Predicate;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Log;
import com.altero.pugpig.util.StringUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.regex.Pattern;

public class PPFileURLCache extends FileURLCache {
    /**
     * Three parallel lists filled together by addRewrite (URL pattern, content pattern,
     * replacement); they are static, so the rules apply to every instance.
     */
    private static final ArrayList<Pattern> urlMatches = new ArrayList<Pattern>();
    private static final ArrayList<Pattern> matches = new ArrayList<Pattern>();
    private static final ArrayList<String> replacements = new ArrayList<String>();

    /**
     * Reflected symlink method, looked up on first use and reused afterwards.
     */
    private static Method symlink = null;

    private final boolean canUseSharedCache = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

    protected String sharedBasePath;

    @Override
    public Object initWithPath(String aPath) {
        Object result = super.initWithPath(aPath);

        if (result != null) {
            // Set only when the superclass initialisation succeeds; every instance gets the same
            // shared directory.
            sharedBasePath = StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "KGSharedFileCache");
        }

        return result;
    }

    public static void addRewrite(String urlMatch, String rewrite, String replacement) {
        urlMatches.add(Pattern.compile(urlMatch));
        matches.add(Pattern.compile(rewrite));
        replacements.add(replacement);
    }

    private static boolean shouldRewrite(URL url) {
        for (Pattern urlMatch : urlMatches)
            if (urlMatch.matcher(url.toString()).find())
                return true;
        return false;
    }

    /**
     * Decodes the data as UTF-8 once, and only if some rule matches, then applies each matching
     * rule in registration order, so later rules see earlier output. Example: rules replacing a
     * with b and then b with c turn "ab" into "cc". The result is encoded with the platform
     * default charset; with no match the original array is returned.
     */
    private static byte[] rewrite(byte[] data, URL url) {
        String dataString = null;
        for (int i = 0; i < urlMatches.size(); i++)
            if (urlMatches.get(i).matcher(url.toString()).find()) {
                if (dataString == null)
                    dataString = StringUtils.stringWithData(data, "UTF-8");
                dataString = matches.get(i).matcher(dataString)
                .replaceAll(replacements.get(i));
            }
        
        return dataString != null ? dataString.getBytes() : data;
    }

    /**
     * toURI decodes percent escapes, so /x/pp-shared-a%20b.css maps to
     * sharedBasePath/x/pp-shared-a b.css; for an invalid URI the raw, still-escaped path is used.
     * The query is dropped, so URLs that differ only by query share one file.
     */
    protected String sharedFilePathForURL(URL anURL) {
        String path = null;
        try {
            path = anURL.toURI().getPath();
        } catch (URISyntaxException e) {
            path = anURL.getPath();
        }

        return StringUtils.stringByAppendingPathComponent(sharedBasePath, path);
    }
    
    
    /**
     * Answer whether a given URL should be stored in shared cache.
     *
     * @param  anURL  The URL to test.
     * @return YES if URL is shared cachable, NO otherwise.
     */
    protected boolean isURLSharedCachable(URL anURL) {
        return (canUseSharedCache 
                && anURL != null
                && anURL.getPath().contains("/pp-shared-"));
    }

    @Override
    public boolean isURLStale(URL anURL) {
        boolean result;
        // Three cases: a local entry exists (already linked), only the shared file exists (link it
        // here), or neither (normal staleness check). Each hit refreshes the shared file's date,
        // so gcSharedCache keeps it for another maxCacheAge.
        if (isURLSharedCachable(anURL)) {
            Date now = new Date();
            
            String localPath = filePathForURL(anURL);
            String sharedLocalPath = sharedFilePathForURL(anURL);

            if (FileManager.isFileAtPath(localPath)) {
                FileManager.setModificationDateOfItemAtPath(sharedLocalPath, now);

                Log.log("PPFileURLCache: using existing document-local softlink copy");

                result = false;
            } else if (FileManager.isFileAtPath(sharedLocalPath)) {
                FileManager.setModificationDateOfItemAtPath(sharedLocalPath, now);

                // A failed link reports the URL as stale, so the content is fetched again for this
                // document instead of being served from the shared copy.
                if (link(sharedLocalPath, localPath) == false) {
                    Log.log("PPFileURLCache: making document-local softlink copy FAILED CONTENT");
                    result = true;
                } else {
                    String sharedCachedHeaderPath = StringUtils.stringByAppendingPathExtension(sharedLocalPath, "plist");
                    FileManager.setModificationDateOfItemAtPath(sharedCachedHeaderPath, now);

                    String cachedHeaderPath = StringUtils.stringByAppendingPathExtension(localPath, "plist");
                    // Content and headers are linked separately; if the header link fails, the URL
                    // is stale even though the content link worked.
                    if (link(sharedCachedHeaderPath, cachedHeaderPath) == false) {
                        Log.log("PPFileURLCache: making document-local softlink copy FAILED HEADERS");

                        result = true;
                    } else {
                        Log.log("PPFileURLCache: Serving %s from shared local cache", anURL.toExternalForm());

                        result = false;
                    }
                }
            } else {
                result = super.isURLStale(anURL);
            }
        } else {
            result = super.isURLStale(anURL);
        }
        return result;
    }
    
    @Override
    public boolean setData(byte[] data, URL url) {
        boolean result;

        // Rewriting happens before the shared check, so a non-shared cache stores the rewritten
        // data.
        if (shouldRewrite(url)) {
            data = rewrite(data, url);            
        }

        if (isURLSharedCachable(url)) {
            // For a shared URL an empty body is written as an empty document-local file after the
            // existing local entry is removed; if that removal reports failure, nothing is written
            // and false is returned.
            if (data != null && data.length == 0) {
                String localPath = filePathForURL(url);

                if (FileManager.removeItemAtPath(localPath)) {
                    if (DataUtils.writeToFile(new byte[0], localPath))
                        result = true;
                    else
                        result = false;
                }
                else
                    result = false;
            } else {
                result = true; // allowed to return true without making copy
            }
        } else {
            result = super.setData(data, url);
        }

        return result;
    }

    @Override
    public boolean setDataFromFile(String srcPath, URL url) {
        // The superclass first stores the file at the document-local path; the rewrite step reads
        // it back through cacheURLForURL and writes it in place, before any move to the shared
        // store.
        boolean result = super.setDataFromFile(srcPath, url);

        if ((result != false) && shouldRewrite(url)) {
            URL actualUrl = cacheURLForURL(url);
            byte[] data = DataUtils.dataWithContentsOfURL(actualUrl);
            data = rewrite(data, url);  
            DataUtils.writeToURL(data, actualUrl);
        }

        // Moves the fresh file into the shared store and puts a symlink in its place; every branch
        // returns true, and failures are only logged.
        if ((result != false) && isURLSharedCachable(url)) {
            String sharedLocalPath = sharedFilePathForURL(url);

            if (FileManager.fileExistsAtPath(sharedLocalPath)) {
                // Should NEVER happen due to other checks, 
                // but if it does assume previous write said everything was OK
                result = true;
                Log.log("PPFileURLCache: EPIC BADNESS attempted to set data for an existing shared URL.");
            } else {
                // ensure shared directory exists (as may not for the first copy)
                String directoryPath = StringUtils.stringByDeletingLastPathComponent(sharedLocalPath);

                FileManager.createDirectoryAtPath(directoryPath, true);

                String localPath = filePathForURL(url);

                if (FileManager.moveItemAtPath(localPath, sharedLocalPath) == false) {
                    Log.log("PPFileURLCache: moving file to shared cache FAILED CONTENT");

                    result = true;
                } else {
                    if (link(sharedLocalPath, localPath) == false) {
                        Log.log("PPFileURLCache: making shared softlink copy FAILED CONTENT");

                        result = true;
                    } else {
                        Log.log("PPFileURLCache: Copying %s to shared local cache", url.toExternalForm());

                        result = true;
                    }
                }
            }
        }

        return result;
    }
    
    @Override
    public void setHeaderFields(Dictionary fields, URL anURL) {
        super.setHeaderFields(fields, anURL);

        if (isURLSharedCachable(anURL)) {
            // The super call above has just written the headers locally; they are moved to the
            // shared store only if no shared copy exists yet, so the first document to fetch a
            // shared URL supplies its headers.
            String sharedCachedHeaderPath = StringUtils.stringByAppendingPathExtension(sharedFilePathForURL(anURL), "plist");

            if (FileManager.isFileAtPath(sharedCachedHeaderPath) == false) {
                String cachedHeaderPath = StringUtils.stringByAppendingPathExtension(filePathForURL(anURL), "plist");

                // A failure to share or link the headers leaves them document-local. isURLStale
                // links headers again on its own later.
                if (FileManager.moveItemAtPath(cachedHeaderPath, sharedCachedHeaderPath)
                        && link(sharedCachedHeaderPath, cachedHeaderPath) == false) {
                    FileManager.moveItemAtPath(sharedCachedHeaderPath, cachedHeaderPath);
                }
            }
        }
    }

    @TargetApi(23)
    protected boolean link(String targetPath, String linkName) {
        boolean result = false;

        try {
            if (symlink == null) {
                symlink = Class.forName("android.system.Os").getDeclaredMethod("symlink", new Class[]{String.class, String.class});
            }
            
            symlink.invoke(null, targetPath, linkName);
            result = true;
        } catch (Exception e) {
            Log.log("PPFileURLCache: link failed: %s", e.getLocalizedMessage());
        }
        
        return result;
    }

    void gcSharedCache() {
        // now is taken once, so every file is compared against the same instant.
        final long now = System.currentTimeMillis();
        HashSet<String> removeThese = GarbageCollector.buildCachedFileList(sharedBasePath,
            new Predicate<File>() {
                @Override
                public boolean apply(File f) {
                    return (now - f.lastModified()) > maxCacheAge;
                }
            } );

        for (String path : removeThese) {
            Log.log("PPFileURLCache: Removing %s from shared local cache", path);
            FileManager.removeItemAtPath(path);
        }
    }

    /**
     * Long arithmetic because the cast comes first: 30*24*3600*1000 = 2,592,000,000 ms, which
     * would overflow int. Public and static, so a change affects gcSharedCache for every instance.
     */
    public static long maxCacheAge = (long)30*24*3600*1000; // 30 days

}
