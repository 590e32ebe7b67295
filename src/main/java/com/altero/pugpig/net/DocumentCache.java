package com.altero.pugpig.net;

import com.altero.pugpig.util.DateUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Base class for implementing document caches.
 */
public abstract class DocumentCache {

    // Initialise with a cache base path; cache is responsible for
    // reading and writing in this location.
    public abstract Object initWithPath(String path);

    // File path for cached resource, or null if no such resource.
    public abstract String filePathForURL(URL url);

    // URL for resource in cache, if available.
    public abstract URL cacheURLForURL(URL url);

    // Return the HTTP headers, if available; null otherwise.
    public abstract Dictionary headerFieldsForURL(URL url);

    // Set the given dictionary of HTTP header values for the given URL.
    public abstract void setHeaderFields(Dictionary headerFields, URL url);

    // Return the last-modified date for the resource associated with the given URL, if any.
    public abstract Date lastModifiedDateForURL(URL url);

    // Set the last-modified date for the resource associated with the given URL.
    public abstract void setLastModifiedDate(Date date, URL url);

    // Return the data for the resource; nil otherwise.
    public abstract byte[] dataForURL(URL url);

    // Write data to the resource associated with this URL.
    public abstract boolean setData(byte[] data, URL url);

    // Write data to the resource associated with this URL.
    public abstract boolean setDataFromFile(String path, URL url);

    // Write data to the resource associated with this URL.
    // N.B. Caller must ensure source file isn't deleted by another thread.
    public abstract boolean copyDataFromFile(String path, URL url);

    // Returns true if the resource associated with this URL is stale.
    public boolean isURLStale(URL url) {
        // With no stored headers freshness cannot be judged, so the entry is treated as stale.
        Dictionary headers = headerFieldsForURL(url);
        if (headers == null)
            return true;

        // Headers without a data file mean a half-written entry; it is removed so it is fetched
        // again.
        if (!FileManager.fileExistsAtPath(filePathForURL(url))) {
            removeURL(url);
            return true;
        }

        // Calculate the time when we'll ask for an update - in seconds after current time.
        int maxAge = 0;
        int age = 0;

        // 1. If response contains 'no-cache' header, revalidate immediately.
        String cacheControl = (String) headers.objectForCaseInsensitiveStringKey("Cache-Control");
        if (cacheControl != null) {
            cacheControl = cacheControl.toLowerCase();
            ArrayList<String> components = StringUtils.componentsSeparatedByString(cacheControl, ",");
            for (int i = 0; i < components.size(); i++) {
                String component = components.get(i);
                component = StringUtils.stringByTrimmingWhitespaceCharacters(component);
                // Either directive makes the entry stale at once, ahead of any max-age found
                // later.
                if ("no-cache".equals(component) || "no-store".equals(component))
                    return true;
                else if (component.startsWith("max-age="))
                    maxAge = StringUtils.stringIntegerValue(component.substring(8));
            }
        }

        // 2. Get current age: Response -> Age header.
        String ageHeader = (String) headers.objectForCaseInsensitiveStringKey("Age");
        if (ageHeader != null) {
            age = StringUtils.stringIntegerValue(ageHeader);
            if (age > 0) {
                // We add the number of seconds since last modified (either file write time, or
                // header field), so that any previously computed age since isn't counted twice.
                Date fileTimestamp = lastModifiedDateForURL(url);
                // Adds seconds since the entry was written, e.g. Age 60 saved 100 s ago gives age
                // 160.
                float lastSeen = -(fileTimestamp.getTime() - new Date().getTime()) / 1000.0f;
                if (lastSeen > 0)
                    age += lastSeen;
            } else
                age = 0;
        }

        // 3. Get age in cache: now() - Response -> Date.
        Date date = null;
        String dateHeader = (String) headers.objectForCaseInsensitiveStringKey("Date");
        if (dateHeader != null) {
            date = DateUtils.dateWithHTTPDTFString(dateHeader);
            if (date != null) {
                float ageInCache = -(date.getTime() - new Date().getTime()) / 1000.0f;
                if (ageInCache < 0)
                    ageInCache = 0;
                // The larger of the two age estimates wins, and a Date in the future counts as age
                // 0.
                age = Math.max(age, (int) ageInCache);
            }
        }

        // 4. Get freshness lifetime:
        // a) Check max-age computed earlier. If present, use value as lifetime; otherwise...
        // b) If no max-age, then use expiry date: Response -> Expires header.
        if (0 == maxAge && date != null) {
            String expiryHeader = (String) headers.objectForCaseInsensitiveStringKey("Expires");
            if (expiryHeader != null) {
                Date expiryDate = DateUtils.dateWithHTTPDTFString(expiryHeader);
                if (expiryDate != null) {
                    float freshnessLifetime = (expiryDate.getTime() - date.getTime()) / 1000.0f;
                    maxAge = (int) freshnessLifetime;
                }
            }
        }

        //5. If current age < freshness lifetime, file is still fresh.
        return (0 == age || age > maxAge);
    }

    // Removes the data for a resource; returns true on success.
    public abstract boolean removeURL(URL url);

    // Returns true if the cache holds no resources.
    public abstract boolean isEmpty();

    // Download the resource for a given URL using a background thread, executing given
    // completion when download has completed. If resource is not updated,
    // cache will be unchanged.
    public void downloadURL(URL url, RunnableWith<Boolean> completion) {
        // Create a background request to check whether the URL has changed.
        URLRequest request = new URLRequest(url);
        // Conditional headers let the server answer 304, which leaves the cache unchanged.
        request.setAllHTTPHeaderFields(requestHeadersForURL(url));

        DocumentManager.sharedManager().willSendRequest(request);

        // Variables required for set.
        final URL finalSaveUrl = url;
        final RunnableWith<Boolean> finalSaveCompletion = completion;

        // Create cache working folder if required.
        createWorkingFolder();

        // Create temporary file to receive downloaded data.
        try {
            File tempFile = File.createTempFile("KGURL.", ".tmp", cacheWorkingFolder);
            final String finalTempPath = tempFile.getCanonicalPath();

            // The temp file is only adopted into the cache on a 2xx response.
            OutputStream tempStream = new BufferedOutputStream(new FileOutputStream(tempFile), 4096);

            // On completion, downloaded data will be in file with tempPath.
            new AsynchronousDownloader().initWithRequest(request, tempStream, new AsynchronousDownloadCompletionHandler() {
                @Override
                public void run(URLResponse response, byte[] data, Exception error) {
                    Dictionary headerFields = null;
                    if (error != null) {
                        Helper.Log("Internal %s: %s", finalSaveUrl.toString(), error);
                    } else {
                        int statusCode = 200;
                        // If a web response, get the headers and check if content
                        // needs to change at all.
                        if (URLResponse.class.isAssignableFrom(response.getClass())) {
                            headerFields = response.allHeaderFields();
                            statusCode = response.statusCode();
                        }

                        if (statusCode / 100 == 2) {
                            if (setDataFromFile(finalTempPath, finalSaveUrl))
                                setHeaderFields(headerFields, finalSaveUrl);
                        }
                    }

                    // Completion reports only transport success; a 304 or other non-2xx still
                    // gives true.
                    finalSaveCompletion.run(error == null);
                }
            });
        } catch (IOException ex) {
            Helper.Log("Internal %s: %s", url.toString(), ex);
            // A temp file failure still reports true to the completion.
            completion.run(true);
        }
    }


    // Returns the HTTP headers for a resource request.
    Dictionary requestHeadersForURL(URL url) {
        Dictionary responseHeaders = headerFieldsForURL(url);
        Dictionary requestHeaders = new Dictionary();

        // Conditional request headers based on the cached response.
        if (responseHeaders != null) {
            String etag = (String) responseHeaders.objectForCaseInsensitiveStringKey("Etag");
            if (etag != null && etag.length() != 0)
                requestHeaders.setObject(etag, "If-None-Match");
            String lastModified = (String) responseHeaders.objectForCaseInsensitiveStringKey("Last-Modified");
            if (lastModified != null && lastModified.length() != 0)
                requestHeaders.setObject(lastModified, "If-Modified-Since");
        }

        return requestHeaders;
    }

    /**
     * Shared by all cache instances and created at most once per process.
     */
    static File cacheWorkingFolder = null;

    // Create the cache's working folder if necessary
    // (WARNING: currently removes existing items)
    protected void createWorkingFolder() {
        if (cacheWorkingFolder == null) {
            String unzipWorkingFolderPath = StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "KGWorkingCache");
            // The first use wipes any leftover working files, including ones another cache may be
            // writing.
            FileManager.removeItemAtPath(unzipWorkingFolderPath);
            FileManager.createDirectoryAtPath(unzipWorkingFolderPath, true);
            cacheWorkingFolder = new File(unzipWorkingFolderPath);
        }
    }


    // Unzip the resource specified by the URL into the resource cache.
    // returns true on success.
    public boolean unzipURL(URL url, final Document document) {

        boolean success = false;
        String strPath = "";

        createWorkingFolder();

        String path = filePathForURL(url);

        try {
            ZipFile zip = new ZipFile(path);
            Enumeration<? extends ZipEntry> entries = zip.entries();
            if (entries.hasMoreElements()) {
                byte[] buffer = new byte[4096];
                OutputStream data;
                String unzipWorkingFile;
                boolean inMemory;

                // Set headers for each file unpacked if not a simple file cache.
                boolean writeHeaders = !(this instanceof FileURLCache);
                success = true;
                do {
                    unzipWorkingFile = null;
                    ZipEntry zipEntry = entries.nextElement();

                    InputStream zipStream = zip.getInputStream(zipEntry);
                    if (zipStream == null) {
                        success = false;
                    } else {
                        // Backslashes are normalised so the path checks below also apply to
                        // entries written with Windows separators.
                        strPath = zipEntry.getName().replace("\\", "/");

                        // Skip directory entries and entries that resolve outside the document folder.
                        if (!strPath.endsWith("/") && isEntryPathWithinDocument(strPath)) {
                            // getSize() is -1 when unknown, which is below 4 MB and so goes to
                            // memory; larger entries are spooled to a temp file.
                            int entrySize = (int)zipEntry.getSize();
                            inMemory = (cacheWorkingFolder != null && entrySize < 1024 * 1024 * 4);
                            if (inMemory)
                                data = new ByteArrayOutputStream(entrySize);
                            else {
                                File tempFile = File.createTempFile("KGunzipping.", ".tmp", cacheWorkingFolder);
                                unzipWorkingFile = tempFile.getCanonicalPath();
                                data = new FileOutputStream(tempFile);
                            }

                            // Keep unzipping data until end of zip file entry or error.
                            int bytesRead;
                            do {
                                // Reads stop at the first read returning 0 or -1.
                                bytesRead = zipStream.read(buffer, 0, 1024 * 4);
                                if (bytesRead > 0)
                                    data.write(buffer, 0, bytesRead);
                            } while (bytesRead > 0);

                            // Headers for each file that has been unpacked; no content type is determined.
                            Dictionary headerFields = null;
                            if (writeHeaders) {
                                // No content type is ever set, so headerFields stays null and null
                                // headers are stored for each entry.
                                StringUtils.stringPathExtension(strPath);
                                String contentType = null;
                                if (null != contentType)
                                    headerFields = Dictionary.withObject(contentType, "Content-Type");
                            }

                            // Write unzipped data to unzipped resource cache.
                            final URL contentURL = URLUtils.URLWithString(strPath, url);
                            boolean cachedWithData;
                            if (inMemory)
                                cachedWithData = setData(((ByteArrayOutputStream) data).toByteArray(), contentURL);
                            else {
                                data.close();
                                cachedWithData = setDataFromFile(unzipWorkingFile, contentURL);
                                // The spool file is removed whether or not storing it succeeded.
                                FileManager.removeItemAtPath(unzipWorkingFile);
                            }

                            if (cachedWithData) {
                                if (writeHeaders)
                                    setHeaderFields(headerFields, contentURL);

                                // Send notification so that document can proceed to update UI.
                                Dispatch.performSelectorOnMainThread(document, "sendPageUpdateNotificationForURL", contentURL);
                            }
                        }

                        zipStream.close();
                    }
                } while (success && entries.hasMoreElements());
            }
            zip.close();
        } catch (IOException e) {
            success = false;
            Helper.Log("Exception unzipping %s: %s", strPath, e);
        }
        catch(OutOfMemoryError e) {
            success = false;
            Helper.Log("Exception unzipping %s: %s", strPath, e);
        }

        final Document finalDocument = document;
        final Dictionary info = new Dictionary();
        info.setBool(success, "completed");
        info.setURLString(url, "url");

        // Finally, notify that unpacking has completed.
        Dispatch.mainQueue().post(new Runnable() {
            @Override
            public void run() {
                NotificationCenter.postNotification(Document.UnpackCompletedNotification, finalDocument, info);
            }
        });

        return success;
    }

    // Returns true if the zip entry path is relative and does not step above the document folder.
    private static boolean isEntryPathWithinDocument(String entryPath) {
        if (entryPath.startsWith("/")) {
            Helper.Log("Skipping zip entry with absolute path: %s", entryPath);
            return false;
        }
        // Any ".." segment is rejected even if it would resolve back inside the folder, e.g.
        // "a/../b".
        for (String segment : entryPath.split("/")) {
            if ("..".equals(segment)) {
                Helper.Log("Skipping zip entry outside document folder: %s", entryPath);
                return false;
            }
        }
        return true;
    }

}
