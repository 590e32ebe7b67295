package com.altero.pugpig;

import android.app.Activity;

import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.products.DocumentPickerTest;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpig.products.ReadEditionTest;
import com.altero.pugpig.products.StartViewController;
import com.altero.pugpig.products.slideshow.SlideshowActivity;
import com.altero.pugpig.ui.FeedPickerViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's run command (mvn -B test -Dtest=RunApp): starts the content stand-in and the app from
 * its launcher, and writes a PNG of each screen it reaches to target/screens/: the splash, the help
 * slideshow, the feed picker, the document picker and the reader with its toolbar.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp {

    @Test
    public void run() throws Exception {
        TestApp.launch(TestApp.launcherIntent());
        // Waiting for the splash also builds it and keeps it in TestApp, which closeHelp needs to
        // hand the slideshow's result back.
        shot(TestApp.waitForScreen(StartViewController.class), "1-start");
        // The feed picker comes up first, the help slideshow over it
        FeedPickerViewController feeds = TestApp.waitForScreen(FeedPickerViewController.class);
        // The feed picker is waited for first, so waitForScreen stops there and does not close the
        // help on its own.
        SlideshowActivity help = TestApp.waitForScreen(SlideshowActivity.class);
        DocumentPickerTest.run(500);
        shot(help, "2-help");
        // The help is closed only after its shot, so the feed picker underneath is shown next.
        TestApp.closeHelp(help);
        shot(feeds, "3-feeds");
        TestApp.pickFeed(feeds, 0);
        DocumentPickerViewController picker = TestApp.waitForScreen(DocumentPickerViewController.class);
        DocumentPickerTest.run(3000);
        shot(picker, "4-picker");
        PPDocumentUtils.openDocument(TestApp.download(TestApp.edition("urn:sample:edition:spring-2024")));
        DocumentViewController reader = TestApp.waitForScreen(DocumentViewController.class);
        DocumentPickerTest.run(1500);
        // Shows the reader's toolbar, so the shot includes it.
        ReadEditionTest.doubleTap(reader);
        shot(reader, "5-reader");
    }

    private static void shot(Activity activity, String name) throws Exception {
        System.out.println("screen " + name + ": " + TestApp.screenshot(activity, name));
    }
}
