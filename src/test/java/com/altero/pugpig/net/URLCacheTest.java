/*
 * Checks the document cache the app is configured with, end to end against a local ContentServer
 * that serves the stubs/content directory. Responses are downloaded through downloadURL, then
 * data, headers and cache URLs are read back, in one case after the server is stopped so that only
 * the disk copy can answer. Other tests cover a 404 that stores nothing, a 304 that keeps the
 * stored entry, freshness worked out from hand-written headers, a WebView that answers kgdoccache
 * URLs from a document's cache, and the app's own URL schemes. Each cache gets its own temp
 * directory, and the server is started lazily by serve() and stopped after each test.
 */
package com.altero.pugpig.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import com.altero.pugpig.TestApp;
import com.altero.pugpig.stubs.ContentServer;
import com.altero.pugpig.ui.WebView;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.URLUtils;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job: AsynchronousDownloader into the app's URL cache under the downloads of every job, its rules, kgdoccache and the app's URL schemes. */
@RunWith(RobolectricTestRunner.class)
public class URLCacheTest {

    /**
     * Paths under stubs/content. They are both served by the server and read directly by
     * content(), so the two can be compared byte for byte.
     */
    private static final String FEED = "feed/opds.xml";
    private static final String PAGE = "feed/editions/spring/pages/p1.html";

    /**
     * Null until the first serve() of a test; a test that stops the server itself sets it back to
     * null.
     */
    private ContentServer server;

    @After
    public void stopServer() {
        // Skips tests that never served anything, and the test that already stopped the server and
        // cleared the field.
        if (server != null) {
            server.stop();
        }
    }

    /** The cache class that AppDelegate.init chose, as Document creates it. */
    private static DocumentCache appCache() throws Exception {
        // Builds the configured cache class by reflection rather than naming it, so the test
        // follows whatever class the app chose; the first test pins it to PPFileURLCache.
        DocumentCache cache = (DocumentCache) Helper.constructClass(DocumentManager.cacheClass());
        // A new temp directory on every call, so entries stored by one test cannot turn up in
        // another.
        cache.initWithPath(Files.createTempDirectory("cache").toString());
        return cache;
    }

    private URL serve(String path) throws Exception {
        if (server == null) {
            server = new ContentServer(new File("stubs/content"));
            server.start(0);
        }
        return new URL(server.baseURL() + path);
    }

    private static void download(DocumentCache cache, URL url) throws Exception {
        // A one-element array lets the anonymous callback write a result; null means the callback
        // has not run yet, which keeps "not finished" apart from false.
        final Boolean[] done = new Boolean[1];
        cache.downloadURL(url, new RunnableWith<Boolean>() {
            public void run(Boolean ok) {
                done[0] = ok;
            }
        });
        // downloadURL completes asynchronously, so this polls until the callback has stored a
        // value.
        TestApp.waitFor("download of " + url, new TestApp.Condition() {
            public boolean holds() {
                return done[0] != null;
            }
        });
        // The 404 download in notFoundAndNotModifiedLeaveTheCacheAsItWas passes through here too,
        // so that test relies on a 404 still reporting true.
        assertTrue(done[0]);
    }

    private static byte[] content(String path) throws Exception {
        // Reads the file the server sends, so the expected bytes never depend on the cache itself.
        return Files.readAllBytes(new File("stubs/content/" + path).toPath());
    }

    @Test
    public void feedAndPageAreReadBackFromTheCacheWithoutTheServer() throws Exception {
        DocumentCache cache = appCache();
        assertTrue(cache instanceof PPFileURLCache);
        URL feed = serve(FEED);
        URL page = serve(PAGE);
        download(cache, feed);
        download(cache, page);
        // The server is stopped before any read, so every assertion below must be answered from
        // disk; clearing the field stops stopServer from stopping it again.
        server.stop();
        server = null;

        assertArrayEquals(content(FEED), cache.dataForURL(feed));
        assertArrayEquals(content(PAGE), cache.dataForURL(page));
        // The cache URL must be readable on its own through DataUtils and give the same bytes as
        // dataForURL.
        assertArrayEquals(content(PAGE), DataUtils.dataWithContentsOfURL(cache.cacheURLForURL(page)));
        // Looks the header up case-insensitively, so the check does not depend on how the server
        // capitalised it.
        assertEquals("text/html; charset=utf-8", cache.headerFieldsForURL(page).objectForCaseInsensitiveStringKey("Content-Type"));
        assertFalse(cache.isEmpty());
    }

    @Test
    public void notFoundAndNotModifiedLeaveTheCacheAsItWas() throws Exception {
        DocumentCache cache = appCache();
        // No such file exists under stubs/content, so the server answers 404.
        URL missing = serve("feed/editions/spring/pages/p9.html");
        download(cache, missing);
        // After the 404, neither a body nor headers may be stored for that URL.
        assertNull(cache.dataForURL(missing));
        assertNull(cache.headerFieldsForURL(missing));

        // The second request carries If-Modified-Since from the stored Last-Modified: the 304 keeps the entry
        URL page = serve(PAGE);
        download(cache, page);
        Dictionary headers = cache.headerFieldsForURL(page);
        // Checked before the second download: the request headers are built from the Last-Modified
        // value stored by the first one.
        assertEquals(headers.objectForCaseInsensitiveStringKey("Last-Modified"), cache.requestHeadersForURL(page).objectForKey("If-Modified-Since"));
        download(cache, page);
        // After the second download, both the body and Last-Modified must still match the first
        // download.
        assertArrayEquals(content(PAGE), cache.dataForURL(page));
        assertEquals(headers.objectForCaseInsensitiveStringKey("Last-Modified"), cache.headerFieldsForURL(page).objectForCaseInsensitiveStringKey("Last-Modified"));
    }

    private static String httpDate(long millis) {
        // The HTTP date form used by the Date and Expires headers; Locale.US keeps the day and
        // month names English whatever the default locale is.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(millis));
    }

    private static boolean stale(DocumentCache cache, String... headers) throws Exception {
        // The same URL on every call, so each call overwrites the previous entry and its headers.
        URL url = new URL("http://localhost/fresh.css");
        cache.setData("p{}".getBytes("UTF-8"), url);
        Dictionary fields = new Dictionary();
        // Arguments alternate between header name and value; setObject takes the value first, so
        // headers[i + 1] is the value. With no arguments, the entry is stored with an empty header
        // dictionary.
        for (int i = 0; i < headers.length; i += 2) {
            fields.setObject(headers[i + 1], headers[i]);
        }
        cache.setHeaderFields(fields, url);
        return cache.isURLStale(url);
    }

    @Test
    public void freshnessFollowsCacheControlAndExpires() throws Exception {
        DocumentCache cache = appCache();
        // Taken once, so every date below is relative to the same instant.
        long now = System.currentTimeMillis();
        String tenMinutesAgo = httpDate(now - 600000);

        // Date is 600 s old. With max-age=3600, 600 < 3600 and the entry is fresh; with max-age=60
        // on the next line, 600 > 60 and it is stale.
        assertFalse(stale(cache, "Cache-Control", "max-age=3600", "Date", tenMinutesAgo));
        assertTrue(stale(cache, "Cache-Control", "max-age=60", "Date", tenMinutesAgo));
        // no-cache makes the entry stale even though max-age alone would keep it fresh.
        assertTrue(stale(cache, "Cache-Control", "max-age=3600, no-cache", "Date", tenMinutesAgo));
        assertTrue(stale(cache, "Cache-Control", "no-store", "Date", tenMinutesAgo));
        assertFalse(stale(cache, "Expires", httpDate(now + 3600000), "Date", tenMinutesAgo));
        // An Expires value one minute in the past makes the entry stale; one hour ahead keeps it
        // fresh.
        assertTrue(stale(cache, "Expires", httpDate(now - 60000), "Date", tenMinutesAgo));
        // Age counts on top of the time since the entry was stored
        assertTrue(stale(cache, "Cache-Control", "max-age=3600", "Age", "4000"));
        // With no headers at all, the entry counts as stale.
        assertTrue(stale(cache));

        // Headers without their data are a half-written entry: stale, and dropped
        URL url = new URL("http://localhost/fresh.css");
        // Stores an entry that would be fresh by the case on the first freshness line, so the
        // deletion below is the only reason for it to turn stale.
        stale(cache, "Cache-Control", "max-age=3600", "Date", tenMinutesAgo);
        // Removes only the data file and leaves the stored headers in place.
        new File(cache.filePathForURL(url)).delete();
        assertTrue(cache.isURLStale(url));
        // The staleness check also dropped the orphaned headers.
        assertNull(cache.headerFieldsForURL(url));
    }

    private static byte[] readAll(java.io.InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Reads one byte at a time until read() returns -1 at end of stream.
        for (int b; (b = in.read()) != -1; ) {
            out.write(b);
        }
        return out.toByteArray();
    }

    @Test
    public void webViewServesKgdoccacheFromTheDocumentsCache() throws Exception {
        TestApp.startToPicker();
        // The edition must already exist in the running app, which is why the app is first started
        // to the picker.
        Document doc = TestApp.edition("urn:sample:edition:spring-2024");
        PugpigURLCache cache = new PugpigURLCache();
        cache.initWithPath(Files.createTempDirectory("kgdoccache").toString());
        // Attaches a PugpigURLCache in its own temp directory to the edition, so the web view can
        // find this cache by its host.
        doc.setCache(cache);
        URL css = new URL("http://localhost/feed/editions/spring/pages/style.css");
        cache.setData("h1{color:red}".getBytes("UTF-8"), css);
        cache.setHeaderFields(Dictionary.withObject("text/css; charset=utf-8", "Content-Type"), css);

        URL cacheURL = cache.cacheURLForURL(css);
        assertEquals("kgdoccache://" + cache.hashCode() + "/feed/editions/spring/pages/style.css", cacheURL.toString());
        // The page web view as PagedDocControl makes it (its constructor is package-private)
        java.lang.reflect.Constructor<WebView> make = WebView.class.getDeclaredConstructor(android.content.Context.class);
        // Needed because the constructor is package-private.
        make.setAccessible(true);
        WebView webView = make.newInstance(RuntimeEnvironment.getApplication());
        // The shadow returns the WebViewClient that the WebView installed in its constructor,
        // which is the one that handles kgdoccache requests.
        android.webkit.WebViewClient client = shadowOf(webView).getWebViewClient();
        WebResourceResponse response = client.shouldInterceptRequest(webView, cacheURL.toString());
        assertNotNull(response);
        // The stored Content-Type is "text/css; charset=utf-8", yet the mime type comes back as
        // "text/css", without the charset parameter.
        assertEquals("text/css", response.getMimeType());
        assertArrayEquals("h1{color:red}".getBytes("UTF-8"), readAll(response.getData()));
        // A path missing from the same cache gives null, which leaves the WebView to load the
        // request itself.
        assertNull(client.shouldInterceptRequest(webView, "kgdoccache://" + cache.hashCode() + "/feed/missing.css"));
    }

    @Test
    public void appSchemesAreKnownAndInternalOnesNeverConnect() throws Exception {
        for (String link : new String[] {"internal-http://localhost/a", "internal-https://localhost/a", "external-http://localhost/a",
                "external-https://localhost/a", "tel:0123", "pugpig://scrapbook"}) {
            assertNotNull(link, URLUtils.URLWithString(link));
        }
        // internal-http URLs give no connection, so opening one never reaches the network.
        assertNull(URLUtils.URLWithString("internal-http://localhost/a").openConnection());
        assertNull(URLUtils.URLWithString("nosuchscheme://localhost/a"));
    }
}
