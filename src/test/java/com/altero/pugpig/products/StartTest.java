package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.altero.pugpig.TestApp;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.products.lib.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job: the start, from the launcher through the splash, the help slideshow and the feed picker to
 * the document picker.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsSplashThenPickerWithTheFeedsEditions() throws Exception {
        // The tests cast the delegate to AppDelegate, so any other type fails them all here.
        assertTrue(Application.delegate() instanceof AppDelegate);

        TestApp.launch(TestApp.launcherIntent());
        StartViewController splash = TestApp.waitForScreen(StartViewController.class);
        assertNotNull(splash.findViewById(R.id.loadingMessage));

        // the first run: the feed picker, over it the help slideshow, then the picked feed's editions
        assertEquals("FeedPickerViewController SlideshowActivity DocumentPickerViewController ", TestApp.screensUntilPicker());
        ArrayList<Document> documents = DocumentManager.sharedManager().documents();
        // The feed has four editions. The first is spring-2024, the one the other tests open.
        assertEquals(4, documents.size());
        assertEquals("urn:sample:edition:spring-2024", documents.get(0).uuid());

        // the shipped Config's Firebase analytics runs through its stand-in
        assertTrue(FirebaseAnalytics.getInstance(Application.context()).userProperty("PP_Version").contains("Android PP"));
    }
}
