/*
 * Tests, under Robolectric, downloading editions through the running app. Each test first reaches
 * the document picker with TestApp.startToPicker, so the feed's editions exist, then drives
 * PPDocumentUtils and checks the Document's state, progress, failure cause and cache files. The
 * tests expect state 3 while downloading, 5 when downloaded and 0 when neither. One test compares
 * every server file of the spring edition with its cached copy, one cancels a download and repeats
 * it, and one checks that a paid edition without credentials is not fetched.
 */
package com.altero.pugpig.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.altero.pugpig.TestApp;
import com.altero.pugpig.util.FileManager;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job: downloading editions from the picker, cancelling, paid editions and the collector. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * The edition of the feed, archived first: the app's singletons outlive a test, so an earlier
     * test of this process may have downloaded it, or left its notification watching an older copy.
     */
    public static Document fresh(String uuid) throws Exception {
        // TestApp.edition throws an AssertionError when the feed has no edition with this uuid, so
        // fresh needs the feed already loaded.
        final Document doc = TestApp.edition(uuid);
        PPDocumentUtils.archiveDocument(doc);
        TestApp.waitFor("archive of " + uuid, new TestApp.Condition() {
            public boolean holds() {
                // Archiving finishes on the main looper, which waitFor keeps running until the
                // edition is back at state 0.
                return doc.state() == 0;
            }
        });
        return doc;
    }

    private static final String SPRING = "urn:sample:edition:spring-2024";
    private static final String WINTER = "urn:sample:edition:winter-2024";
    private static final String HOLIDAY = "urn:sample:edition:holiday-2023";

    @Test
    public void freeEditionDownloadsInFullThenTheCollectorRemovesUnusedFiles() throws Exception {
        TestApp.startToPicker();
        final Document spring = fresh(SPRING);
        TestApp.waitFor("the cover", new TestApp.Condition() {
            public boolean holds() {
                return spring.coverImage() != null;
            }
        });
        // A file of an earlier version of the edition that no page uses any more
        final File stale = new File(spring.cache().filePathForURL(new URL("http://localhost/feed/editions/spring/pages/old.html")));
        // The pages directory of the cache may not exist yet, so it is created before the stale
        // file is written.
        stale.getParentFile().mkdirs();
        Files.write(stale.toPath(), "old".getBytes("UTF-8"));

        TestApp.download(spring);
        assertEquals(5, spring.state());
        assertFalse(spring.downloadFailed());
        assertEquals(1f, spring.downloadProgress(), 0.001f);

        // Every file of the edition on the server (feed, pages, manifests, images, enclosure)
        Path root = new File("stubs/content/feed/editions/spring").toPath();
        int count = 0;
        for (Iterator<Path> files = Files.walk(root).iterator(); files.hasNext(); ) {
            Path file = files.next();
            if (Files.isRegularFile(file)) {
                URL url = new URL("http://localhost:" + TestApp.PORT + "/feed/editions/spring/" + root.relativize(file).toString().replace(File.separatorChar, '/'));
                assertArrayEquals(url.toString(), Files.readAllBytes(file), Files.readAllBytes(new File(spring.cache().filePathForURL(url)).toPath()));
                count++;
            }
        }
        // The count pins the number of files in the stub directory, so adding or removing a stub
        // file there changes this number.
        assertEquals(16, count);

        // The collector runs after the download with no signal of its own, so the test polls until
        // the stale file is gone.
        TestApp.waitFor("the garbage collector", new TestApp.Condition() {
            public boolean holds() {
                return !stale.exists();
            }
        });
        // Page numbers start at 0, so page 3 is the fourth and last page: the collector must have
        // removed only the unused file.
        assertTrue(new File(spring.dataSource().urlForPageNumber(3).getPath()).exists());
        assertNotNull(spring.coverImage());
    }

    @Test
    public void cancelledDownloadStopsAndCleansUp() throws Exception {
        TestApp.startToPicker();
        final Document holiday = fresh(HOLIDAY);
        PPDocumentUtils.downloadDocument(holiday);
        // downloadDocument returns before the looper runs, so the cancel below lands in the middle
        // of the download.
        assertEquals(3, holiday.state());

        PPDocumentUtils.cancelDownloading(holiday);
        assertEquals(0, holiday.state());
        assertTrue(holiday.downloadFailed());
        assertEquals(-5, holiday.downloadFailureCause());
        assertEquals(0, holiday.numberOfDownloadingAssets());
        // Running the looper for a while lets any work queued before the cancel finish, so the
        // checks below see its final effect.
        TestApp.settle(500);
        // Nothing more lands: no temporary files, no manifest, no error shown for the user's own cancel
        assertEquals(0, holiday.state());
        String sourcePath = holiday.cache().filePathForURL(holiday.sourceURL());
        assertFalse(new File(sourcePath).exists());
        assertEquals(0, FileManager.contentsOfDirectoryAtPath(FileManager.cachesDirectoryPath() + "/KGAssetDownloads").size());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The edition can be downloaded again, in full
        TestApp.download(holiday);
        // Holiday has 3 pages, the same number FeedTest expects from its manifest.
        assertEquals(5, holiday.state());
        assertFalse(holiday.downloadFailed());
        assertEquals(3, holiday.dataSource().numberOfPages());
    }

    @Test
    public void paidEditionIsRefusedWithoutCredentials() throws Exception {
        TestApp.startToPicker();
        Document winter = TestApp.edition(WINTER);
        assertTrue(winter.requiresAuthorisation());
        assertFalse(winter.isPurchased());

        PPDocumentUtils.downloadDocument(winter);
        // The test expects download() to answer false for this edition, which requires
        // authorisation and is not purchased.
        assertFalse(winter.download());
        winter.authoriseAndDownload();
        // Waiting a second gives any request time to land; the state must stay 0 with no source
        // file in the cache.
        TestApp.settle(1000);
        assertEquals(0, winter.state());
        assertFalse(new File(winter.cache().filePathForURL(winter.sourceURL())).exists());
    }
}
