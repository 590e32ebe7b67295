package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.altero.pugpig.TestApp;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.sharing.FileProvider;

import java.io.InputStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

/** Job: the share icon of the reader, through ShareManager, the sharers and FileProvider. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ReaderTestSupport.PageScripts.class, ReaderTestSupport.Providers.class})
public class SharePageTest {

    // Implicit activity intents match only filters with CATEGORY_DEFAULT; without it the app would
    // never be resolved.
    private static ComponentName installApp(String name, String action, String type, String scheme) {
        ComponentName app = new ComponentName("com.example." + name, "com.example." + name + ".Main");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // addDataType throws a checked exception on a malformed type. Wrapping it spares the
            // callers from declaring it.
            filter.addDataType(type);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException(e);
        }
        // A null scheme leaves the filter without a data scheme.
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        packages.addIntentFilterForActivity(app, filter);
        return app;
    }

    /**
     * As in a new process: no screen of an earlier test in this sandbox counts as the one in front
     * (Robolectric never pauses them, so ViewControllerHelper would keep the first one).
     */
    @Before
    public void noScreenInFront() throws Exception {
        // Both fields are static, so set(null, null) clears them. The class and field names must
        // match exactly: after a rename, the lookup throws and every test here fails in this step.
        for (String[] field : new String[][] {{"com.altero.pugpig.app.ViewControllerHelper", "foregroundActivity"},
                {"com.altero.pugpig.app.Application", "topViewController"}}) {
            Field front = Class.forName(field[0]).getDeclaredField(field[1]);
            front.setAccessible(true);
            front.set(null, null);
        }
    }

    @Test
    public void shareIconSendsThePagesTitleUrlAndImage() throws Exception {
        ComponentName notes = installApp("notes", Intent.ACTION_SEND, "text/plain", null);
        installApp("gallery", Intent.ACTION_VIEW, "image/png", "content");
        // The platform creates the manifest's providers as the process starts; Robolectric leaves that to the test
        Robolectric.setupContentProvider(FileProvider.class, "com.altero.pugpig.products.lib.fileprovider");

        DocumentViewController reader = TestApp.openEdition("urn:sample:edition:spring-2024");
        // Page numbers count from 0: page 1 is the second page, p2.html, the URL expected below.
        reader.pageControl().setPageNumber(1, false);
        TestApp.settle(300);
        assertTrue(ReaderTestSupport.tapIcon(reader, R.id.documentToolbar, R.drawable.share));

        Intent chooser = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Notes is the only app installed for ACTION_SEND, and the inner intent names it as its
        // component.
        assertEquals(notes, send.getComponent());
        String url = "http://localhost:" + TestApp.PORT + "/feed/editions/spring/pages/p2.html";
        assertEquals("The Keeper's Diary", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text is the title, a space, then the page URL.
        assertEquals("The Keeper's Diary " + url, send.getStringExtra(Intent.EXTRA_TEXT));

        // The page's sharing mode names its icon as the image: the other app reads it through FileProvider
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(image);
        assertEquals("content", image.getScheme());
        // This resolves through the FileProvider set up above; without it the open fails.
        InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(image);
        byte[] png = new byte[4];
        assertEquals(4, in.read(png));
        // (left open: closing a ParcelFileDescriptor under Robolectric on Java 17 needs --add-opens java.base/java.io)
        assertEquals("\u0089PNG", new String(png, "ISO-8859-1"));
    }
}
