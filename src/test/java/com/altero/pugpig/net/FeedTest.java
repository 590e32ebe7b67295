/*
 * Tests, under Robolectric, that the OPDS feed becomes Document objects and that each edition
 * format gives readable pages. The first test checks the name, cover URL, issue date, source type
 * and paid flag of the four stub editions. The second downloads an Atom edition, a cache-manifest
 * edition and an EPUB, and checks their data source classes and pages through assertPages. The
 * third serves a hand-built feed from a second ContentServer and checks which entries are added,
 * skipped or deleted, how an OPF package reads, and how a missing page fails a download.
 */
package com.altero.pugpig.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.altero.pugpig.TestApp;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.datasource.EPUBDataSource;
import com.altero.pugpig.datasource.HTMLManifestDataSource;
import com.altero.pugpig.datasource.LocalFileDataSource;
import com.altero.pugpig.net.datasource.PPCAtomFeedDataSource;
import com.altero.pugpig.stubs.ContentServer;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job: the OPDS feed becomes the list of editions, and each edition format gives its pages. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    private static final String SPRING = "urn:sample:edition:spring-2024";
    private static final String WINTER = "urn:sample:edition:winter-2024";
    private static final String HOLIDAY = "urn:sample:edition:holiday-2023";
    private static final String AUTUMN = "urn:sample:edition:autumn-2023";

    @Test
    public void startBuildsTheEditionsOfTheFeed() throws Exception {
        TestApp.startToPicker();

        // Columns: uuid, title, cover file name under /feed/covers/, issue day in UTC, and the
        // type of the acquisition link.
        String[][] expected = {
                {SPRING, "Spring 2024", "spring", "2024-03-01", "application/atom+xml"},
                {WINTER, "Winter 2024", "winter", "2024-01-15", "application/opf"},
                {HOLIDAY, "Holiday Special 2023", "holiday", "2023-12-15", "text/cache-manifest"},
                {AUTUMN, "Autumn 2023", "autumn", "2023-10-01", "application/epub+zip"}};
        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyy-MM-dd");
        // The day is formatted in UTC so the result does not depend on the JVM's default zone;
        // midnight UTC on 2024-03-01 would print as 2024-02-29 in a zone west of UTC.
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (String[] e : expected) {
            Document doc = TestApp.edition(e[0]);
            assertEquals(e[1], doc.name());
            // The cover URL carries the stub server's port, so it changes with the pugpig.port
            // property.
            assertEquals("http://localhost:" + TestApp.PORT + "/feed/covers/" + e[2] + ".png", doc.coverImageURL().toString());
            assertEquals(e[3], day.format(doc.issueDate()));
            assertEquals(e[4], doc.sourceType());
            // Only the winter edition has a buy link: it is paid, the others are free
            assertEquals(e[0].equals(WINTER), doc.requiresAuthorisation());
        }
        assertEquals("Sample Editors", TestApp.edition(SPRING).author());

        // The picker asks for the covers, which are fetched into each edition's cache, also for
        // a paid edition whose content cannot be had
        final Document winter = TestApp.edition(WINTER);
        TestApp.waitFor("the cover", new TestApp.Condition() {
            public boolean holds() {
                return winter.coverImage() != null;
            }
        });
        // A length above zero shows that the cover file was really written, not just created.
        assertTrue(new File(winter.cache().filePathForURL(winter.coverImageURL())).length() > 0);
    }

    @Test
    public void downloadedEditionsGiveTheirPages() throws Exception {
        TestApp.startToPicker();

        // TestApp.download returns on failure as well as success; assertPages then fails if any
        // page is missing from disk.
        Document spring = TestApp.download(TestApp.edition(SPRING));
        DocumentDataSource pages = spring.dataSource();
        assertTrue(pages instanceof PPCAtomFeedDataSource);
        assertPages(pages, "Spring 2024", "The Keeper's Diary", "Night Crossing", "Members' Notes");
        // Page numbers start at 0, so page 1 is p2.html.
        assertTrue(pages.urlForPageNumber(1).getPath().endsWith("/feed/editions/spring/pages/p2.html"));

        Document holiday = TestApp.download(TestApp.edition(HOLIDAY));
        assertTrue(holiday.dataSource() instanceof HTMLManifestDataSource);
        // Three nulls: the manifest gives three pages, and their titles are not checked.
        assertPages(holiday.dataSource(), null, null, null);
        assertTrue(holiday.dataSource().urlForPageNumber(2).getPath().endsWith("/feed/editions/holiday/p3.html"));

        // The EPUB is unzipped beside itself; its spine gives the pages, its NCX their titles
        Document autumn = TestApp.download(TestApp.edition(AUTUMN));
        assertTrue(autumn.dataSource() instanceof EPUBDataSource);
        assertPages(autumn.dataSource(), "Mending Nets", "Knots", "The Last Ferry");
        File oebps = new File(autumn.dataSource().urlForPageNumber(0).getPath()).getParentFile();
        LocalFileDataSource files = (LocalFileDataSource) new LocalFileDataSource().initWithPath(oebps.getPath(), "xhtml");
        // Both sides are sets of absolute paths, so the EPUB's pages must be the very .xhtml files
        // of that directory, whatever their order.
        assertEquals(pageSet(autumn.dataSource()), pageSet(files));
    }

    /**
     * The default namespace is Atom and the prefix "at" is the tombstone namespace; the
     * deleted-entry removes the holiday edition.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:at=\"http://purl.org/atompub/tombstones/1.0\">\n"
            + "<id>urn:test</id><title>Test</title><updated>2024-05-01T00:00:00Z</updated>\n"
            + entry("<id>urn:test:opf</id>", "2024-05-01T00:00:00Z", "application/opf", "opf/package.opf")
            // Malformed entries: no id, an unreadable date, a link without href
            + entry("", "2024-05-01T00:00:00Z", "application/opf", "opf/package.opf")
            + entry("<id>urn:test:nodate</id>", "some day", "application/opf", "opf/package.opf")
            + entry("<id>urn:test:nohref</id>", "2024-05-01T00:00:00Z", "application/opf", null)
            + entry("<id>urn:test:unknown</id>", "2024-05-01T00:00:00Z", "application/x-unknown", "x.bin")
            // An edition whose manifest names a page the server does not have
            + entry("<id>urn:test:broken</id>", "2024-05-01T00:00:00Z", "text/cache-manifest", "broken.manifest")
            + "<at:deleted-entry ref=\"" + HOLIDAY + "\" when=\"2024-05-01T00:00:00Z\"/>\n"
            + "</feed>\n";

    /**
     * An empty id string leaves out the id element and a null href leaves out the href attribute,
     * which makes the malformed entries.
     */
    private static String entry(String id, String updated, String type, String href) {
        return "<entry>" + id + "<title>T</title><updated>" + updated + "</updated>"
                + "<link rel=\"http://opds-spec.org/acquisition\" type=\"" + type + "\""
                + (href != null ? " href=\"" + href + "\"" : "") + "/></entry>\n";
    }

    @Test
    public void feedWithMalformedDeletedUnknownAndBrokenEntries() throws Exception {
        TestApp.startToPicker();
        // The count is read first because the shared manager already holds the editions of the
        // feed loaded at start.
        int before = DocumentManager.sharedManager().documents().size();

        // A feed of another server: a free OPF package (the winter sample's files) among entries
        // that must be skipped, and a tombstone for the holiday edition
        Path dir = Files.createTempDirectory("feed");
        Path winter = new File("stubs/content/feed/paid/winter").toPath();
        // The winter sample's files are copied under opf/, so the relative link opf/package.opf
        // serves them with no buy link.
        for (String name : new String[] {"package.opf", "toc.ncx", "style.css", "p1.xhtml", "p2.xhtml", "p3.xhtml",
                "images/storm.png", "images/ice.png", "images/dark.png"}) {
            Files.createDirectories(dir.resolve("opf/" + name).getParent());
            Files.copy(winter.resolve(name), dir.resolve("opf/" + name));
        }
        Files.write(dir.resolve("feed.xml"), FEED.getBytes("UTF-8"));
        // The manifest names one page the server has and one it lacks.
        Files.write(dir.resolve("broken.manifest"), "CACHE MANIFEST\nopf/p1.xhtml\nmissing.html\n".getBytes("UTF-8"));
        ContentServer server = new ContentServer(dir.toFile());
        // Port 0 lets the system choose a free port, so this server does not clash with the one on
        // TestApp.PORT; baseURL gives its address.
        server.start(0);
        try {
            // The handler fills both slots; slot 0 stays null until it runs, which waitFor polls
            // for.
            final Object[] result = new Object[2];
            DocumentManager.sharedManager().addDocumentsFromOPDSFeedURL(new URL(server.baseURL() + "feed.xml"), false,
                    new DocumentManager.OPDSResponseHandler() {
                        public void apply(int numNewDocs, Exception error) {
                            result[0] = numNewDocs;
                            result[1] = error;
                        }
                    });
            TestApp.waitFor("the test feed", new TestApp.Condition() {
                public boolean holds() {
                    return result[0] != null;
                }
            });
            // The two new documents are urn:test:opf and urn:test:broken; the entries with no id,
            // an unreadable date, no href or an unknown type are skipped.
            assertEquals(2, result[0]);
            assertNull(result[1]);
            DocumentManager manager = DocumentManager.sharedManager();
            assertNull(manager.documentWithUuid(HOLIDAY));
            assertNull(manager.documentWithUuid("urn:test:nodate"));
            assertNull(manager.documentWithUuid("urn:test:nohref"));
            assertNull(manager.documentWithUuid("urn:test:unknown"));
            assertNotNull(manager.documentWithUuid(SPRING));
            // Two editions were added and the tombstone removed the holiday one, a net gain of
            // one.
            assertEquals(before + 1, manager.documents().size());

            Document opf = TestApp.download(manager.documentWithUuid("urn:test:opf"));
            assertFalse(opf.downloadFailed());
            // The OPF package is read as an EPUB: its spine gives three pages and toc.ncx their
            // titles.
            assertTrue(opf.dataSource() instanceof EPUBDataSource);
            assertPages(opf.dataSource(), "Storm Warning", "Sea Ice", "The Long Dark");

            // The missing page is tried again, then the download fails and says so
            Document broken = TestApp.download(manager.documentWithUuid("urn:test:broken"));
            assertEquals(0, broken.state());
            assertTrue(broken.downloadFailed());
            assertEquals(-2, broken.downloadFailureCause());
            // Unlike a user's cancel in DownloadTest, this failure shows an alert.
            assertEquals("Download failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        } finally {
            // The server is stopped in finally, so a failing assertion does not leave it running
            // on its port.
            server.stop();
        }
    }

    /** The pages are files on disk, with these titles (null: not an extended data source). */
    private static void assertPages(DocumentDataSource pages, String... titles) {
        // The number of titles given is also the expected number of pages.
        assertEquals(titles.length, pages.numberOfPages());
        for (int i = 0; i < titles.length; i++) {
            URL url = pages.urlForPageNumber(i);
            assertTrue(url + " on disk", new File(url.getPath()).length() > 0);
            // Each URL must map back to its own page number, checking that the two lookups agree.
            assertEquals(i, pages.pageNumberForURL(url));
            if (titles[i] != null)
                assertEquals(titles[i], ((DocumentExtendedDataSource) pages).titleForPageNumber(i));
        }
    }

    /**
     * Absolute paths make page sets comparable whatever form of path each data source returns.
     */
    private static Set<String> pageSet(DocumentDataSource pages) {
        Set<String> paths = new HashSet<String>();
        for (int i = 0; i < pages.numberOfPages(); i++)
            paths.add(new File(pages.urlForPageNumber(i).getPath()).getAbsolutePath());
        return paths;
    }
}
