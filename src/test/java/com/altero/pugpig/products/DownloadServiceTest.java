/*
 * Checks that a download deep link makes DownloadService fetch the named edition in the background
 * and post a notification when it is done. The launcher only records a service start, so the test
 * builds the service from that recorded intent. It then runs the main looper until the service
 * stops itself. A second start command on the same controller checks that one running service
 * takes a further link.
 */
package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.altero.pugpig.TestApp;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DownloadTest;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Job: a download deep link downloads the edition it names in the background, with a notification. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    private static final String AUTUMN = "urn:sample:edition:autumn-2023";
    private static final String SPRING = "urn:sample:edition:spring-2024";

    @Test
    public void downloadLinkDownloadsTheNamedEdition() throws Exception {
        TestApp.startToPicker();
        // Takes the edition as DownloadTest.fresh gives it, so the download below starts from that
        // state.
        Document autumn = DownloadTest.fresh(AUTUMN);

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("pugpig://download?editionID=" + AUTUMN));
        link.setClassName(RuntimeEnvironment.getApplication(), AppViewController.class.getName());
        TestApp.launch(link);
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());

        // The service refreshes the feed, downloads the edition and polls every 500 ms until it is done
        ServiceController<DownloadService> controller = Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
        DownloadService service = controller.get();
        // Twenty seconds is the longest the test waits for the service to stop itself.
        long end = System.currentTimeMillis() + 20000;
        while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) {
            // Each step moves the looper clock 100 ms so the service's 500 ms polls fall due, and
            // the short sleep gives its background work real time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // The edition is looked up again after the download rather than read from the earlier
        // reference.
        autumn = TestApp.edition(AUTUMN);
        assertEquals(5, autumn.state());
        assertFalse(autumn.downloadFailed());
        assertEquals(3, autumn.dataSource().numberOfPages());

        // Its notification tells that it is done
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The service must post its notification under the edition ID's hashCode for this lookup
        // to find it.
        Notification done = shadowOf(notifications).getNotification(AUTUMN.hashCode());
        assertEquals("Edition downloaded", shadowOf(done).getContentTitle());
        assertEquals("Autumn 2023", shadowOf(done).getContentText());

        // A second link, handled by the same service, downloads its edition too.
        final Document spring = DownloadTest.fresh(SPRING);
        // Copying the first intent keeps its component while only the data changes, and start id 2
        // marks a second command to the same instance.
        controller.withIntent(new Intent(start).setData(Uri.parse("pugpig://download?editionID=" + SPRING))).startCommand(0, 2);
        TestApp.waitFor("the second edition's download", new TestApp.Condition() {
            public boolean holds() {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return spring.state() == 5;
            }
        });
    }
}
