package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.altero.pugpig.TestApp;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.products.lib.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: the start, from the launcher through the splash and the feed to the document picker. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsSplashThenPickerWithTheFeedsEditions() throws Exception {
        assertTrue(Application.delegate() instanceof AppDelegate);

        TestApp.launch(TestApp.launcherIntent());
        StartViewController splash = TestApp.waitForScreen(StartViewController.class);
        assertNotNull(splash.findViewById(R.id.loadingMessage));

        TestApp.waitForScreen(DocumentPickerViewController.class);
        ArrayList<Document> documents = DocumentManager.sharedManager().documents();
        assertEquals(4, documents.size());
        assertEquals("urn:sample:edition:spring-2024", documents.get(0).uuid());
    }
}
