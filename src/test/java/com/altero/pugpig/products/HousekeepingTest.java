/*
 * Covers three cleanups: archiving old downloads, the app reset and removing files an earlier
 * version left behind. The auto-archive test backdates one download and then lets a later download
 * trigger the archive pass. The reset test polls until isResetting is false, then waits for the
 * library to empty. The sandbox test uses UpdatedApp to plant old files before the first start,
 * then clears the SandboxReset singleton to act as a second start.
 */
package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.altero.pugpig.TestApp;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.DownloadTest;
import com.altero.pugpig.net.SandboxReset;
import com.altero.pugpig.net.newsstand.Library;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job: auto-archive of old editions, the app reset and the sandbox reset. */
@RunWith(RobolectricTestRunner.class)
public class HousekeepingTest {

    private static final String SPRING = "urn:sample:edition:spring-2024";
    private static final String HOLIDAY = "urn:sample:edition:holiday-2023";
    private static final String AUTUMN = "urn:sample:edition:autumn-2023";

    @Test
    public void aDownloadArchivesEditionsLastUsedBeforeTheAutoArchiveDuration() throws Exception {
        TestApp.startToPicker();
        ((AppDelegate) Application.delegate()).setAutoArchiveDuration(7);
        final Document holiday = TestApp.download(DownloadTest.fresh(HOLIDAY));
        File page = new File(holiday.dataSource().urlForPageNumber(0).getPath());
        // Eight days back is 8 * 24 * 3600 * 1000 = 691,200,000 ms, one day past the duration of 7
        // set above.
        holiday.setLastDownloadedDate(new Date(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L));

        // Downloading a second edition is what runs the archive pass over the backdated one.
        Document autumn = TestApp.download(DownloadTest.fresh(AUTUMN));
        TestApp.waitFor("holiday archived", new TestApp.Condition() {
            public boolean holds() {
                return holiday.state() == 0;
            }
        });
        // Archiving deletes the edition's page files but keeps the document listed, as the last
        // assertion shows.
        assertFalse(page.exists());
        assertEquals(5, autumn.state());
        assertTrue(DocumentManager.sharedManager().documents().contains(holiday));
    }

    @Test
    public void resetClearsTheDownloadedEditions() throws Exception {
        TestApp.startToPicker();
        Document spring = TestApp.download(DownloadTest.fresh(SPRING));
        File page = new File(spring.dataSource().urlForPageNumber(0).getPath());
        assertTrue(page.exists());

        AppDelegate app = (AppDelegate) Application.delegate();
        app.reset();
        long end = System.currentTimeMillis() + 20000;
        // Runs the main looper for at most 20 seconds, since the reset finishes through queued
        // work.
        while (app.isResetting() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
        assertFalse(app.isResetting());
        assertEquals(0, DocumentManager.sharedManager().documents().size());
        // The library is checked by itself, and waited for, after the document list is already
        // empty.
        TestApp.waitFor("the library emptied", new TestApp.Condition() {
            public boolean holds() {
                return Library.sharedLibrary().issues().isEmpty();
            }
        });
        assertFalse(page.exists());
    }

    /** The app as first started after an update from a version that left its own files behind. */
    public static class UpdatedApp extends Application {
        @Override
        public void onCreate() {
            try {
                // The files are written before super.onCreate so they already exist when the
                // sandbox reset first runs.
                Files.write(new File(getFilesDir(), "old.db").toPath(), new byte[] {1});
                Files.write(new File(getCacheDir(), "old.tmp").toPath(), new byte[] {1});
                // A file with this name is expected to survive both starts, as the last assertion
                // checks.
                Files.write(new File(getFilesDir(), "KGKept").toPath(), new byte[] {1});
                // Clearing the singleton here makes this start act like a fresh process for
                // SandboxReset.
                newProcess();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            super.onCreate();
        }
    }

    /** A new process has a new SandboxReset. */
    private static void newProcess() throws Exception {
        // Reflection sets the private static sharedInstance to null, so the next sharedInstance
        // call builds a new one.
        Field shared = SandboxReset.class.getDeclaredField("sharedInstance");
        shared.setAccessible(true);
        shared.set(null, null);
    }

    @Test
    @Config(application = UpdatedApp.class)
    public void sandboxResetRemovesTheFilesOfAnEarlierVersionOnTheNextStart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final File files = context.getFilesDir();
        // The first start marked them
        File old = new File(files, "old.db" + ".KGSandboxReset");
        File oldCache = new File(context.getCacheDir(), "old.tmp" + ".KGSandboxReset");
        assertTrue(old.exists());
        assertTrue(oldCache.exists());
        // Written after the marking, so the second start must leave this file in place.
        File later = new File(files, "later.txt");
        Files.write(later.toPath(), new byte[] {1});

        // The next start removes what was marked, and only that
        newProcess();
        SandboxReset.sharedInstance().onApplicationCreate(context);
        TestApp.waitFor("the sandbox reset", new TestApp.Condition() {
            public boolean holds() {
                // The done file in the files directory shows that the background removal has
                // finished.
                return new File(files, "KGSandboxReset.done").exists();
            }
        });
        assertFalse(old.exists());
        assertFalse(oldCache.exists());
        assertTrue(later.exists());
        assertTrue(new File(files, "KGKept").exists());
    }
}
