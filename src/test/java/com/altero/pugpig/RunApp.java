package com.altero.pugpig;

import android.app.Activity;

import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.products.DocumentPickerTest;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpig.products.StartViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's run command (mvn -B test -Dtest=RunApp): starts the content stand-in and the app from
 * its launcher, and writes a PNG of each screen it reaches to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp {

    @Test
    public void run() throws Exception {
        TestApp.launch(TestApp.launcherIntent());
        shot(TestApp.waitForScreen(StartViewController.class), "1-start");
        DocumentPickerViewController picker = TestApp.waitForScreen(DocumentPickerViewController.class);
        DocumentPickerTest.run(3000);
        shot(picker, "2-picker");
        PPDocumentUtils.openDocument(TestApp.download(TestApp.edition("urn:sample:edition:spring-2024")));
        DocumentViewController reader = TestApp.waitForScreen(DocumentViewController.class);
        DocumentPickerTest.run(1500);
        shot(reader, "3-reader");
    }

    private static void shot(Activity activity, String name) throws Exception {
        System.out.println("screen " + name + ": " + TestApp.screenshot(activity, name));
    }
}
