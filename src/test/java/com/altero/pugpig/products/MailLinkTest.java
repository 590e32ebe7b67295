/*
 * Checks links tapped on a reader page. A mailto link becomes a send intent wrapped in a chooser,
 * with recipient, subject and body taken from the URI. A link with the internal- prefix opens the
 * in-app browser on the URL without the prefix.
 */
package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.altero.pugpig.TestApp;
import com.altero.pugpig.ui.BrowserViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job: links on a page, through PPBrowserHelper.openURL: mail and the in-app browser. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ReaderTestSupport.PageScripts.class, ReaderTestSupport.Providers.class})
public class MailLinkTest {

    @Test
    public void mailtoLinkStartsTheMailIntent() throws Exception {
        WebView page = ReaderTestSupport.loadedPage(TestApp.openEdition("urn:sample:edition:spring-2024"));
        ReaderTestSupport.tapLink(page, "mailto:letters@harbour.example?subject=The%20Keeper&body=Dear%20editor");
        // The mail intent is started inside a chooser, so the test finds the chooser and unwraps
        // its EXTRA_INTENT.
        Intent chooser = AddToCalendarTest.started(Intent.ACTION_CHOOSER);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("letters@harbour.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("The Keeper", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Dear editor", mail.getStringExtra(Intent.EXTRA_TEXT));

        // internal- keeps a web link in the in-app browser.
        ReaderTestSupport.tapLink(page, "internal-http://localhost:8765/about.html");
        BrowserViewController inApp = TestApp.waitForScreen(BrowserViewController.class);
        TestApp.settle(300);
        // The browser's first child view is its WebView, and it loaded the URL with the internal-
        // prefix removed.
        assertEquals("http://localhost:8765/about.html", shadowOf((WebView) inApp.view().getChildAt(0)).getLastLoadedUrl());
    }
}
