package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.altero.pugpig.TestApp;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.AccountViewController;
import com.altero.pugpig.products.settings.DetailViewController;
import com.altero.pugpig.products.settings.SettingsViewController;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job: the settings and account screens, and what the reader takes from them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ReaderTestSupport.PageScripts.class, ReaderTestSupport.Providers.class})
public class SettingsTest {

    /** Opens the settings as the settings icon does; the menu. */
    static ListView settingsMenu() throws Exception {
        ((AppDelegate) Application.delegate()).showSettings();
        // The list has the platform's list id. Joining the item labels, each followed by a space,
        // lets one string check both the items and their order, trailing space included.
        ListView menu = (ListView) TestApp.waitForScreen(SettingsViewController.class).findViewById(android.R.id.list);
        String titles = "";
        for (int i = 0; i < menu.getCount(); i++) {
            titles += menu.getItemAtPosition(i) + " ";
        }
        // The bundled settings_1.html is "About"; privacy shows as analytics are configured.
        assertEquals("General About Privacy ", titles);
        return menu;
    }

    /** Taps the menu item (0: General, 1: About); its page opens. */
    static DetailViewController tap(ListView menu, int position) throws Exception {
        // The positions follow the order that settingsMenu asserts: 0 is General, 1 is About.
        shadowOf(menu).performItemClick(position);
        return TestApp.waitForScreen(DetailViewController.class);
    }

    /** Runs the main looper with its clock moving on, for the delayed steps of the settings. */
    static void advance(int seconds) throws Exception {
        // With four steps of 250 ms per second, advance(1) moves the clock 1000 ms. The 20 ms real
        // sleep between steps gives work on other threads time to post back to the looper before
        // the next step.
        for (int i = 0; i < seconds * 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(20);
        }
    }

    @Test
    public void settingsChangeTheReaderAccountIsSignedOutAndResetClearsDownloads() throws Exception {
        DocumentViewController reader = TestApp.openEdition("urn:sample:edition:spring-2024");
        Document spring = reader.currentDocument();
        // The size starts at 1.0, so the 2.0 asserted later can only come from the tap below.
        assertEquals(1.0f, reader.pageControl().fontSize(), 0);

        ListView menu = settingsMenu();
        DetailViewController general = tap(menu, 0);
        ((ViewGroup) general.findViewById(R.id.text_resize)).getChildAt(2).performClick();
        general.findViewById(R.id.nightmodeSwitch).performClick();
        // One change is applied each half second.
        advance(1);
        assertEquals(2.0f, reader.pageControl().fontSize(), 0);
        WebView page = (WebView) reader.pageControl().innerPagedDocControlEx().currentPageView();
        // Night mode reaches the page only as script naming the pp-is-nightmode class.
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("pp-is-nightmode"));

        // Auto-archive: the first duration offered (31 days).
        general.findViewById(R.id.autoArchiveDuration).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(31, ((AppDelegate) Application.delegate()).autoArchiveDuration());

        // The bundled web page settings_1.html, themed.
        WebView about = ReaderSteps.find(tap(menu, 1).getWindow().getDecorView(), WebView.class);
        // The asset base URL lets relative links in the page resolve inside the bundled assets.
        assertEquals("file:/android_asset/settings_1.html", shadowOf(about).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf(about).getLastLoadDataWithBaseURL().data.contains("<style> body { background:"));

        // The account screen: its only item, the feed's sign-in provider, opens at once, signed out.
        ((AppDelegate) Application.delegate()).showAccount();
        TestApp.waitForScreen(AccountViewController.class);
        DetailViewController signIn = TestApp.waitForScreen(DetailViewController.class);
        assertEquals("account_existing_subscribers:0", signIn.id());
        assertEquals(View.VISIBLE, signIn.findViewById(R.id.userIDRow).getVisibility());
        assertEquals(View.GONE, signIn.findViewById(R.id.loginMessage).getVisibility());
        assertFalse(signIn.findViewById(R.id.loginButton).isEnabled());

        // The account screen is in front now, so the menu is opened again, and settingsMenu checks
        // its items again.
        general = tap(settingsMenu(), 0);
        general.findViewById(R.id.reset_button).performClick();
        // Reset acts only once the dialog is confirmed. advance(6) then runs 24 steps of 250 ms,
        // so the delayed reset can close both screens and delete the download.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        advance(6);
        assertTrue(general.isFinishing());
        assertTrue(reader.isFinishing());
        assertFalse(PPDocumentUtils.isDownloaded(spring));
    }
}
