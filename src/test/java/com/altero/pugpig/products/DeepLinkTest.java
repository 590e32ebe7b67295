/*
 * Drives deep links through the launcher and checks that each host lands on its screen or service.
 * link wraps a URI in a VIEW intent aimed at AppViewController, open also waits for the expected
 * screen, and started drains started activities until one of the given class appears. The test
 * runs in a fixed order and shares app state across steps. The first link arrives before the app
 * runs, so later links go to a running app, and later screens finish earlier ones.
 */
package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.altero.pugpig.TestApp;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.settings.AccountViewController;
import com.altero.pugpig.products.settings.DetailViewController;
import com.altero.pugpig.products.settings.SettingsViewController;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job: deep links from the launcher (AppViewController) reach their screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ReaderTestSupport.PageScripts.class, ReaderTestSupport.Providers.class})
public class DeepLinkTest {

    private static final String SPRING = "urn:sample:edition:spring-2024";
    // Base URL of the local web server that the edition pages and feed URLs are built on.
    private static final String WEB = "http://localhost:8765/";

    /** Opens the link as a VIEW intent on the launcher, as a tapped link or notification does. */
    private static void link(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.setClassName(RuntimeEnvironment.getApplication(), AppViewController.class.getName());
        TestApp.launch(intent);
    }

    private static <T extends Activity> T open(String uri, Class<T> screen) throws Exception {
        link(uri);
        return TestApp.waitForScreen(screen);
    }

    private static Intent started(final Class<?> cls) throws Exception {
        // A one-slot array lets the anonymous condition hand back the intent it found, because it
        // cannot assign a local variable.
        final Intent[] found = new Intent[1];
        TestApp.waitFor(cls.getSimpleName(), new TestApp.Condition() {
            public boolean holds() {
                // Intents of other classes are removed from the record as the loop passes them, so
                // they are gone for later checks.
                while ((found[0] = TestApp.nextStartedActivity()) != null) {
                    if (found[0].getComponent().getClassName().equals(cls.getName())) {
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    @Test
    public void eachHostReachesItsScreen() throws Exception {
        // Before the app runs, the link waits for the start chain.
        link("pugpig://settings");
        // The splash is built by hand from the intent the link started, because Robolectric does
        // not run started activities by itself.
        ActivityController<StartViewController> splash = TestApp.build(StartViewController.class, started(StartViewController.class));
        TestApp.waitForScreen(SettingsViewController.class);
        // Android ends the splash that finished itself.
        splash.pause().stop().destroy();

        open("pugpig://account", AccountViewController.class);
        DetailViewController signIn = open("pugpig://login", DetailViewController.class);
        // Only checks that the login host opens the detail screen under this id.
        assertEquals("account_existing_subscribers:0", signIn.id());

        // AppService takes links the same way.
        Robolectric.buildService(AppService.class, new Intent(Intent.ACTION_VIEW, Uri.parse("pugpig://scrapbook"))).create().startCommand(0, 1);
        ScrapbookingViewController scrapbook = TestApp.waitForScreen(ScrapbookingViewController.class);
        open("pugpig://storefront", DocumentPickerViewController.class);
        // Opening the storefront finishes the scrapbook screen that was opened before it.
        assertTrue(scrapbook.isFinishing());

        // The store stand-in has nothing to sell.
        link("pugpig://subscribe");
        // Advances the main looper by one second so the dialog the subscribe link raises gets
        // shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("No active subscriptions have been defined.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        link("pugpig://download?editionID=" + SPRING);
        // The download link opens no screen; it only starts DownloadService and passes the
        // editionID query on unchanged.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        assertEquals(SPRING, service.getData().getQueryParameter("editionID"));

        // A web page of an edition: its DCTERMS.isPartOf names the edition, which is fetched and
        // opened on that page.
        link(WEB + "feed/editions/spring/pages/p2.html");
        TestApp.waitForScreen(StartViewController.class);
        DocumentViewController reader = TestApp.waitForScreen(DocumentViewController.class);
        assertEquals(SPRING, reader.currentDocument().uuid());
        // Page numbers start at zero, so p2.html is page 1 and p3.html below is page 2.
        assertEquals(1, reader.pageControl().pageNumber());
        TestApp.settle(300);
        // After settling, no second activity has been started, so the web link opened the reader
        // only once.
        assertNull(TestApp.nextStartedActivity());

        // A content link names the page by its web URL, as the feed gives it.
        DocumentViewController content = open("pugpig://content?editionID=" + SPRING + "&pageURL=" + WEB + "feed/editions/spring/pages/p3.html", DocumentViewController.class);
        assertEquals(SPRING, content.currentDocument().uuid());
        assertEquals(2, content.pageControl().pageNumber());
        // A pageURL that is not a page of the edition still opens that edition.
        content = open("pugpig://content?editionID=" + SPRING + "&pageURL=" + WEB + "feed/opds.xml", DocumentViewController.class);
        assertEquals(SPRING, content.currentDocument().uuid());

        // The web site's front page is the storefront.
        open(WEB, DocumentPickerViewController.class);
        assertTrue(content.isFinishing());

        link("pugpig://previewfeed?code=abc");
        // The preview code is placed into the endpoint path: code abc gives
        // pugpig_previews/codes/abc/endpoint.xml under WEB.
        assertEquals(WEB + "pugpig_previews/codes/abc/endpoint.xml", ((AppDelegate) Application.delegate()).activeEndpoint());
    }
}
