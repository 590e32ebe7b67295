/*
 * Unit checks of the utilities the app builds on. PropertyList must read every plist value type
 * into a Dictionary. NotificationCenter must deliver to observers by method name, filtered by
 * notification name and sender. URLUtils must resolve relative URLs and read query parameters and
 * path extensions. UserDefaults must keep values across new instances. MarkupSearcher must restart
 * a broken partial match, and duration formatting must print seconds. Each test builds its own
 * inputs; the notification test uses Observer, whose public methods are registered by name.
 */
package com.altero.pugpig.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on: Config plists, notifications, URLs and stored settings. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void propertyListReadsEveryPlistTypeIntoDictionary() throws Exception {
        // The plist is written to a temporary file so it can be read through a file URL, the same
        // way the app reads one.
        File file = File.createTempFile("Config", ".plist");
        FileOutputStream out = new FileOutputStream(file);
        out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
                + "<plist version=\"1.0\"><dict>\n"
                + " <key>OPDS Feeds</key><array><dict><key>URL</key><string>http://localhost/feed.xml</string>"
                + "<key>Name</key><string>News</string></dict></array>\n"
                + " <key>Enable Development Mode</key><true/>\n"
                + " <key>Hidden</key><false/>\n"
                + " <key>Count</key><integer>42</integer>\n"
                + " <key>Scale</key><real>1.5</real>\n"
                + " <key>Since</key><date>2016-01-02T03:04:05Z</date>\n"
                + " <key>Blob</key><data>\n  SGVs\n  bG8=\n</data>\n"
                + "</dict></plist>").getBytes("UTF-8"));
        out.close();

        // The reader returns an Object, which is cast to Dictionary because the root element is a
        // dict.
        Dictionary config = (Dictionary) PropertyList.withContentsOfURL(URLUtils.fileURLWithPath(file.getPath()));

        ArrayList feeds = (ArrayList) config.objectForKey("OPDS Feeds");
        assertEquals(1, feeds.size());
        assertEquals("http://localhost/feed.xml", ((Dictionary) feeds.get(0)).objectForKey("URL"));
        assertEquals("News", ((Dictionary) feeds.get(0)).objectForKey("Name"));
        assertTrue(config.boolForKey("Enable Development Mode"));
        assertFalse(config.boolForKey("Hidden"));
        assertEquals(42, config.integerForKey("Count"));
        assertEquals(1.5f, config.floatForKey("Scale"), 0.0001f);
        // A date element comes back as its own text, not as a parsed date value.
        assertEquals("2016-01-02T03:04:05Z", config.objectForKey("Since"));
        // The base64 text of the data element is split across lines with spaces, which must be
        // skipped for the bytes to match.
        assertArrayEquals("Hello".getBytes("UTF-8"), (byte[]) config.objectForKey("Blob"));
        // A file that does not exist yields null instead of an exception.
        assertNull(PropertyList.withContentsOfURL(URLUtils.fileURLWithPath(file.getPath() + ".missing")));
    }

    /**
     * The class and its methods are public because the center finds them by the method names given
     * to addObserver.
     */
    public static class Observer {
        final ArrayList<Notification> received = new ArrayList<Notification>();
        /**
         * Counts calls to anything, which is registered without a name or sender filter.
         */
        int bare;

        public void feedChanged(Notification note) {
            received.add(note);
        }

        /**
         * The method takes no Notification, so the center must also be able to call methods
         * without a parameter.
         */
        public void anything() {
            bare++;
        }
    }

    @Test
    public void notificationCenterDeliversByMethodNameToMatchingObservers() {
        Observer observer = new Observer();
        Object sender = new Object();
        // This registration matches only the name FeedChanged from this exact sender object.
        NotificationCenter.addObserver(observer, "feedChanged", "FeedChanged", sender);
        // A null name and a null sender make this registration match every post.
        NotificationCenter.addObserver(observer, "anything", null, null);

        NotificationCenter.postNotification("FeedChanged", sender, Dictionary.withObject("x", "key"));
        NotificationCenter.postNotification("FeedChanged", new Object());
        NotificationCenter.postNotification("Other", sender);

        assertEquals(1, observer.received.size());
        assertEquals("x", observer.received.get(0).userInfo().objectForKey("key"));
        // All three posts reach anything, while feedChanged gets only the first: the second post
        // has another sender and the third has another name.
        assertEquals(3, observer.bare);

        // Nulls for name and sender remove both of the observer's registrations, so the later post
        // reaches neither method.
        NotificationCenter.removeObserver(observer, null, null);
        NotificationCenter.postNotification("FeedChanged", sender);
        assertEquals(1, observer.received.size());
        assertEquals(3, observer.bare);
    }

    @Test
    public void urlUtilsResolvesRelativeURLsAndQueryParameters() throws Exception {
        URL base = new URL("http://localhost:8765/feed/opds.xml");
        // A relative path replaces the last segment of the base path. In the next assertion, "../"
        // climbs out of /feed/.
        assertEquals("http://localhost:8765/feed/editions/one.xml", URLUtils.URLWithString("editions/one.xml", base).toString());
        assertEquals("http://localhost:8765/covers/a.png", URLUtils.URLWithString("../covers/a.png", base).toString());
        assertEquals("http://other/x", URLUtils.URLWithString("http://other/x", base).toString());
        // The one-argument form has no base URL, so text that is not a URL gives null.
        assertNull(URLUtils.URLWithString("not a url"));

        Dictionary query = URLUtils.URLQueryParameters(new URL("http://localhost/download?editionID=ed%201&flag&editionID=ed2"));
        // When a key repeats, the later value wins, so editionID is ed2 rather than the first
        // value.
        assertEquals("ed2", query.objectForKey("editionID"));
        // A key without "=" maps to an empty string, not to null.
        assertEquals("", query.objectForKey("flag"));
        assertEquals("xml", URLUtils.URLPathExtension(base));
        // A path that ends in a slash has no extension, so null is returned.
        assertNull(URLUtils.URLPathExtension(new URL("http://localhost/feed/")));
    }

    @Test
    public void userDefaultsKeepValuesAcrossInstances() {
        UserDefaults defaults = new UserDefaults();
        defaults.setBool(true, "night");
        defaults.setInteger(3, "size");
        defaults.setObject("token", "auth");
        // synchronize is called before a new instance reads the values back, so the check covers
        // stored values and not only this object.
        defaults.synchronize();

        UserDefaults again = new UserDefaults();
        assertTrue(again.boolForKey("night"));
        assertEquals(3, again.integerForKey("size"));
        assertEquals("token", again.stringForKey("auth"));
        again.remove("auth");
        again.synchronize();
        // A third, fresh instance confirms that the removal was stored.
        assertFalse(new UserDefaults().keyExists("auth"));
    }

    @Test
    public void markupSearcherRetriesAMismatchAsAStartAndStopsAtTheTextEnd() {
        // In "coffee" the first f starts a match for "fee" that the second f breaks.
        assertNotNull(((MarkupSearcher) new MarkupSearcher().initWithNeedle("fee", "<body>coffee</body>")).nextMatch());
        // The text ends after "a " before the needle can complete, so the search returns null
        // instead of reading past the end.
        assertNull(((MarkupSearcher) new MarkupSearcher().initWithNeedle("a b", "<body>a ")).nextMatch());
    }

    @Test
    public void shortDurationShowsSecondsUnderAMinute() {
        // The moment is 30.5 s in the past; the half second is dropped and the text shows whole
        // seconds with an s.
        assertEquals("30s", PPStringUtils.getShortDurationString(System.currentTimeMillis() - 30500));
    }
}
