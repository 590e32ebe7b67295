/*
 * Checks the feed picker two ways. With the shipped config, the picker lists the feed names, and
 * picking the second feed leads to the document picker showing that feed's editions. With a config
 * built in the test, Autoselect Conditions choose a feed, and the picker is never shown. For that
 * case, feed writes one plist dict per feed, configFeeds wraps the dicts in a plist, adds it
 * through addAssets and installs it as the shared config, and the @After method sets the shared
 * config back to null. editions lists the names of the documents that DocumentManager holds, for
 * comparison as a string.
 */
package com.altero.pugpig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.altero.pugpig.TestApp;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.StartViewController;
import com.altero.pugpig.products.lib.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: with the shipped Config's two feeds the feed picker lists them, and picking one loads it. */
@RunWith(RobolectricTestRunner.class)
public class FeedPickerTest {

    /**
     * Adds files to the app's assets for this test only (the shipped assets stay as they are): they
     * go in a zip under assets/ that the app's AssetManager takes as one more asset path.
     */
    static void addAssets(Map<String, byte[]> files) throws Exception {
        // The temporary zip is removed when the JVM exits, so each run leaves no asset files
        // behind.
        File zip = File.createTempFile("test-assets", ".zip");
        zip.deleteOnExit();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            // Each entry goes under assets/ because an added asset path is read like an APK, whose
            // assets live in that folder.
            out.putNextEntry(new ZipEntry("assets/" + file.getKey()));
            out.write(file.getValue());
            out.closeEntry();
        }
        // The stream must be closed before the path is added, so that the zip's central directory
        // is written and the entries can be found.
        out.close();
        // addAssetPath is reached by reflection because it is not part of the public AssetManager
        // API.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(Application.assets(), zip.getPath());
    }

    /**
     * Builds one feed dict whose URL points at the local test server under /feed/. When autoselect
     * is null, the Autoselect Conditions key is left out entirely; for example, feed("Sample",
     * "opds.xml", null) yields only the Name and URL keys.
     */
    static String feed(String name, String path, String autoselect) {
        return "<dict><key>Name</key><string>" + name + "</string><key>URL</key><string>http://localhost:" + TestApp.PORT + "/feed/"
                + path + "</string>" + (autoselect == null ? "" : "<key>Autoselect Conditions</key><string>" + autoselect + "</string>")
                + "</dict>";
    }

    /** Config.plist's feeds are replaced by a plist of this test's own. */
    static void configFeeds(String feeds) throws Exception {
        Map<String, byte[]> assets = new TreeMap<>();
        // The feeds go under the same OPDS Feeds key that the shipped config uses, so the config
        // reads them as its feed list.
        assets.put("TwoFeeds.plist", ("<plist version=\"1.0\"><dict><key>OPDS Feeds</key><array>" + feeds + "</array></dict></plist>")
                .getBytes("UTF-8"));
        addAssets(assets);
        // The list is named by the file's base name, without the .plist extension.
        PPConfig.setSharedConfig(new PPConfig().initWithListNamed("TwoFeeds"));
    }

    static String editions() {
        ArrayList<String> editions = new ArrayList<>();
        for (Document doc : DocumentManager.sharedManager().documents()) {
            editions.add(doc.name());
        }
        // ArrayList.toString gives the bracketed, comma-separated form that the assertions
        // compare, such as "[Holiday Special 2023]".
        return editions.toString();
    }

    @After
    public void shippedConfig() {
        // Runs after each test, so a config installed by configFeeds does not carry into the next
        // test.
        PPConfig.setSharedConfig(null);
    }

    @Test
    public void feedPickerListsBothFeedsAndLoadsThePickedOne() throws Exception {
        TestApp.launch(TestApp.launcherIntent());
        TestApp.waitForScreen(StartViewController.class);
        FeedPickerViewController feeds = TestApp.waitForScreen(FeedPickerViewController.class);
        TableView table = (TableView) feeds.findViewById(R.id.feedPickerTableView);
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            // Each row's name label is found by the tag 1, in the order of the table's children.
            names.add(((TextView) table.getChildAt(i).findViewWithTag(1)).getText().toString());
        }
        assertEquals("[Sample, Specials]", names.toString());

        // Index 1 is the second row, Specials, whose single edition is expected below.
        TestApp.pickFeed(feeds, 1);
        // the splash under the feed picker runs its chain again with the picked feed
        TestApp.waitForScreen(DocumentPickerViewController.class);
        assertEquals("[Holiday Special 2023]", editions());
    }

    @Test
    public void aFeedWhoseAutoselectConditionsMatchIsTakenWithoutThePicker() throws Exception {
        // the device's country beats a wildcard, wherever the wildcard stands
        shadowOf((TelephonyManager) Application.context().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("xy");
        // The condition on Specials is upper case while the SIM country is set in lower case. The
        // expected result therefore requires the comparison to ignore case, and the two wildcards
        // on either side must lose to it.
        configFeeds(feed("Sample", "opds.xml", "*") + feed("Specials", "specials.xml", "XY") + feed("Others", "opds.xml?o", "*"));
        TestApp.launch(TestApp.launcherIntent());
        TestApp.waitForScreen(StartViewController.class);
        // The screens string is used as the assertion message, so a failure shows the whole chain
        // of screens.
        String screens = TestApp.screensUntilPicker();
        assertFalse(screens, screens.contains("FeedPicker"));
        assertEquals("[Holiday Special 2023]", editions());
    }
}
