/*
 * Serves document-cache content through a custom "kgdoccache" URL scheme whose host is a
 * DocumentCache's hashCode. cacheURLForURL rewrites an ordinary URL into that form. responseForURL
 * and getInputStream turn the host back into a cache via cacheForURL and read the bytes it holds
 * for the full URL. Handler makes java.net.URL open such URLs as this connection type.
 */
package com.altero.pugpig.net;

import android.webkit.WebResourceResponse;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class PugpigURLCacheProtocol extends java.net.URLConnection {
    private static final Pattern urlRegEx = Pattern.compile("[^:]+://[^/]+/(.*)");

    public PugpigURLCacheProtocol(final URL url) {
        super(url);
    }

    public static URL cacheURLForURL(URL url, DocumentCache cache) {
        String urlString = url.toString();
        if (urlString == null) return null;
        String rewriteFormat = String.format("kgdoccache://%d/$1", cache.hashCode());
        return URLUtils.URLWithString(urlRegEx.matcher(urlString).replaceAll(rewriteFormat));
    }

    public static boolean canInitWithURL(URL url) {
        return url.getProtocol().equals("kgdoccache");
    }

    public static WebResourceResponse responseForURL(URL url) {
        DocumentCache cache = cacheForURL(url);
        if (cache == null) return null;
        byte[] data = cache.dataForURL(url);
        if (data == null){
            Helper.Log("Asset not cached: %s", url);
        }
        // Used when the cache has no headers or no Content-Type entry.
        String contentType = "text/html";

        Dictionary headers = cache.headerFieldsForURL(url);
        if (headers != null) {
            String value = (String) headers.objectForKey("Content-Type");
            // Content in the format "application/javascript ; charset=utf-8" we just need "application/javascript"
            if (value != null) {
                ArrayList<String> comps = StringUtils.componentsSeparatedByString(value, ";");
                // The loop breaks after the first component, so only the part before any ";" is
                // kept; if splitting yields nothing, "text/html" remains.
                for (int i = 0; i < comps.size(); i++) {
                    contentType = StringUtils.stringByTrimmingWhitespaceCharacters(comps.get(i));
                    break;
                }
            }
        }
        // Uncached data yields null rather than an empty response.
        return data != null ? new WebResourceResponse(contentType, "", new ByteArrayInputStream(data)) : null;
    }

    @Override
    public void connect() {}

    @Override
    public InputStream getInputStream(){
        DocumentCache cache = cacheForURL(url);
        byte[] data = cache != null ? cache.dataForURL(url) : null;
        // An unknown cache or missing data gives an empty stream instead of null.
        if (data == null) data = new byte[0];
        return new ByteArrayInputStream(data);
    }

    private static DocumentCache cacheForURL(URL url){
        // The host is parsed back to the integer written by cacheURLForURL; if no open document's
        // cache has that hashCode, null is returned and the callers above treat it as uncached.
        int hashCode = StringUtils.stringIntegerValue(url.getHost());
        // The first document whose cache hashCode matches wins.
        for (Document doc : (ArrayList<Document>) DocumentManager.sharedManager().documents) {
            DocumentCache cache = doc.cache;
            if (cache.hashCode() == hashCode) return cache;
        }
        return null;
    }

    public static class Handler extends URLStreamHandler {
        private final ClassLoader classLoader;
        public Handler(){
            super();
            classLoader = getClass().getClassLoader();
        }
        @Override
        protected java.net.URLConnection openConnection(URL url) {
            return new PugpigURLCacheProtocol(url);
        }
    }
}
