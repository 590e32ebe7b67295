/*
 * Stores each cached URL as a file in one flat directory, named by the MD5 digest of the URL's
 * escaped path plus raw query, with its header fields in a sibling .plist file. Writes go through
 * prepareToSaveAssetURL, which creates the directory and clears any old file before data is
 * written, moved or copied in. The data file's modification date serves as the entry's
 * last-modified date. cacheURLForURL hands out kgdoccache: URLs built by PugpigURLCacheProtocol
 * against this cache.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.StringUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

public class PugpigURLCache extends DocumentCache {

    // cacheURLForURL gives kgdoccache: URLs, which parse and open only once their handler is known.
    static {
        Application.registerProtocolHandler("kgdoccache", PugpigURLCacheProtocol.Handler.class);
    }
    
    protected String basePath;

    @Override
    public Object initWithPath(String aPath) {
        // Only records the base path; the object itself is always returned.
        if (this != null) {
            this.setBasePath(aPath);
        }

        return this;
    }

    private void setBasePath(String basePath) {
        this.basePath = basePath;
    }
    
    private String basePath() {
        return this.basePath;
    }
    
    @Override
    public boolean isEmpty() {
        // Empty means no regular file sits directly in basePath; subdirectories and their contents
        // are not counted, and the loop stops at the first file found.
        boolean foundFile = false;

        ArrayList pathnames = FileManager.contentsOfDirectoryAtPath(basePath);

        for (int i = 0; foundFile == false && i < pathnames.size(); ++i) {
            String filePath = StringUtils.stringByAppendingPathComponent(basePath, (String)pathnames.get(i));
            
            if (FileManager.isFileAtPath(filePath) == true) {
                foundFile = true;
            }
        }
        
        return foundFile == false;
    }

    @Override
    public URL cacheURLForURL(URL url) {
        return PugpigURLCacheProtocol.cacheURLForURL(url, this);
    }

    @Override
    public String filePathForURL(URL url) {
        
        // Extract path and query, and make escaped string from UNESCAPED path plus query.
        // Note escaped path plus query is NOT necessarily the SAME as the escaped URL (which may contain other elements).

        String path = StringUtils.stringByAddingPercentEscapes(url.getPath(), "UTF-8");
        String query = url.getQuery();

        if (query != null) {
            path = String.format("%s?%s", path, query);
        }

        // Example: path /a b.html with query x=1 is hashed as the UTF-8 bytes of /a%20b.html?x=1,
        // and the digest string becomes the file name under basePath. Scheme and host are not part
        // of the key, so equal paths on different hosts share one entry.
        byte[] data = StringUtils.stringDataUsingEncoding(path, "UTF-8");
        String md5 = DataUtils.MD5DigestString(data);

        return StringUtils.stringByAppendingPathComponent(basePath, md5);
    }

    @Override
    public byte[] dataForURL(URL url) {
        String path = filePathForURL(url);

        return DataUtils.dataWithContentsOfFile(path);
    }

    @Override
    public boolean setData(byte[] data, URL url) {
        String path = prepareToSaveAssetURL(url);

        // prepareToSaveAssetURL has already removed any older file at this path.
        return DataUtils.writeToFile(data, path);
    }

    @Override
    public boolean setDataFromFile(String filePath, URL url) {
        String localPath = prepareToSaveAssetURL(url);
        // Unlike copyDataFromFile below, this moves the source file into place.
        return FileManager.moveItemAtPath(filePath, localPath);
    }

    @Override
    public boolean copyDataFromFile(String filePath, URL url) {
        String localPath = prepareToSaveAssetURL(url);

        return FileManager.copyItemAtPath(filePath, localPath);
    }

    @Override
    public Dictionary headerFieldsForURL(URL url) {
        String cacheFilePath = filePathForURL(url);
        String cachedPlistPath = StringUtils.stringByAppendingPathExtension(cacheFilePath, "plist");
        return Dictionary.withContentsOfFile(cachedPlistPath);
    }

    @Override
    public void setHeaderFields(Dictionary headers, URL url) {
        // A null dictionary is written as an empty one, so the .plist exists after every call.
        if (headers == null) {
            headers = new Dictionary();
        }

        String localPath = filePathForURL(url);
        String plistPath = StringUtils.stringByAppendingPathExtension(localPath, "plist");
        headers.writeToFile(plistPath);
    }

    @Override
    public Date lastModifiedDateForURL(URL anURL) {
        Date result = null;

        String localPath = filePathForURL(anURL);

        result = FileManager.modificationDateOfItemAtPath(localPath);
        
        return result;
    }
    
    @Override
    public void setLastModifiedDate(Date aDate, URL anURL) {
        // A null date is ignored and leaves the file's date unchanged.
        if (aDate != null) {
            String localPath = filePathForURL(anURL);

            FileManager.setModificationDateOfItemAtPath(localPath, aDate);
        }
    }
    
    private String prepareToSaveAssetURL(URL anURL) {
        String localPath = filePathForURL(anURL);
            
        // 1) Make sure containing directory exists.
        // 2) If file exists, remove it.
        
        String localDirectoryPath = StringUtils.stringByDeletingLastPathComponent(localPath);
        FileManager.createDirectoryAtPath(localDirectoryPath, true);
        
        // Clearing the old file keeps the following move or copy from meeting an existing target.
        if (FileManager.isFileAtPath(localPath)) {
            FileManager.removeItemAtPath(localPath);
        }
        
        return localPath;
    }

    @Override
    public boolean removeURL(URL url) {
        return false;
    }
    
}
