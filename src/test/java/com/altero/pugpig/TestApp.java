package com.altero.pugpig;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpig.products.StartViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.slideshow.SlideshowActivity;
import com.altero.pugpig.stubs.ContentServer;
import com.altero.pugpig.ui.FeedPickerViewController;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Drives the app as a person would under Robolectric: the content stand-in server on the port that
 * Config.plist names, the launcher, the screens it starts, and pictures of them.
 */
public final class TestApp {

    /** The port of Config.plist's OPDS Feeds URL (http://localhost:8765/feed/opds.xml). */
    public static final int PORT = Integer.getInteger("pugpig.port", 8765);

    private static ContentServer server;
    private static StartViewController splash;
    /**
     * Shared by every waitForScreen call; only screensUntilPicker clears it.
     */
    private static final StringBuilder screens = new StringBuilder();

    private TestApp() {
    }

    /** Starts the content stand-in once per class loader; another sandbox may already serve it. */
    public static ContentServer server() {
        if (server == null) {
            if (Boolean.getBoolean("pugpig.log")) {
                // Run with -Dpugpig.log=true to see the app's log on stdout.
                ShadowLog.stream = System.out;
            }
            server = new ContentServer(new File("stubs/content"));
            try {
                server.start(PORT);
            } catch (Exception e) {
                // A port already in use is taken as another sandbox serving the same content. This
                // instance then serves nothing, and requests reach the other server.
                if (!(e instanceof BindException) && !(e.getCause() instanceof BindException)) {
                    throw new RuntimeException(e);
                }
            }
        }
        return server;
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Runs the main looper until the condition holds, failing after 20 seconds. */
    public static void waitFor(String what, Condition condition) throws Exception {
        // 20000 ms deadline. The condition is checked after each idle, so one that already holds
        // returns after a single pass.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // The pause lets background threads, such as downloads, make progress between idles.
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for the given time, for work that has no end to wait for. */
    public static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The next activity the app asked to start, or null. */
    public static Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Waits until the app starts an activity of the given class, and shows it. On the way it goes
     * through the start as a person would: it closes the help slideshow that the first run shows
     * and picks the first feed in the feed picker, unless it waits for that screen itself.
     */
    public static <T extends Activity> T waitForScreen(final Class<T> cls) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(cls.getSimpleName(), new Condition() {
            public boolean holds() {
                Intent intent;
                // Drains every started intent each round. On a match it returns at once, so
                // intents started after the match stay queued for the next call.
                while ((intent = nextStartedActivity()) != null) {
                    // An intent without a component is logged as an empty name and matches
                    // nothing.
                    String name = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
                    screens.append(name.substring(name.lastIndexOf('.') + 1)).append(' ');
                    if (name.equals(cls.getName())) {
                        found[0] = intent;
                        return true;
                    } else if (name.equals(SlideshowActivity.class.getName())) {
                        // Help and feed picker are handled here only when they are not the screen
                        // asked for, because the class check comes first.
                        closeHelp(show(SlideshowActivity.class, intent));
                    } else if (name.equals(FeedPickerViewController.class.getName())) {
                        pickFeed(show(FeedPickerViewController.class, intent), 0);
                    }
                }
                return false;
            }
        });
        // Robolectric only records startActivity, so the screen is built here from its intent.
        return show(cls, found[0]);
    }

    /** The screens the app starts until it shows the document picker, as waitForScreen goes through them. */
    public static String screensUntilPicker() throws Exception {
        screens.setLength(0);
        waitForScreen(DocumentPickerViewController.class);
        return screens.toString();
    }

    /** Closes the help slideshow, which hands the start back to the splash. */
    public static void closeHelp(SlideshowActivity help) {
        help.findViewById(R.id.slideshow_close).performClick();
        // Under Robolectric closing the slideshow delivers no result, so the splash gets it by
        // hand. splash must already be set by building a StartViewController, or this fails.
        shadowOf(splash).receiveResult(help.getIntent(), Activity.RESULT_CANCELED, null);
    }

    /** Taps the feed picker's row of the given feed. */
    public static void pickFeed(FeedPickerViewController picker, int row) {
        ListView feeds = (ListView) picker.findViewById(R.id.feedPickerTableView);
        // The row must be laid out among the list's visible children.
        feeds.performItemClick(feeds.getChildAt(row), row, feeds.getItemIdAtPosition(row));
    }

    public static <T extends Activity> T show(Class<T> cls, Intent intent) {
        return build(cls, intent).get();
    }

    /** Shows the screen; the splash is kept, as the help slideshow returns to it. */
    public static <T extends Activity> ActivityController<T> build(Class<T> cls, Intent intent) {
        // setup takes the activity through create, start, resume and visible.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        if (controller.get() instanceof StartViewController) {
            splash = (StartViewController) controller.get();
        }
        return controller;
    }

    /** Starts the app from its launcher intent. */
    public static void launch(Intent intent) {
        server();
        // The launcher activity is not kept; only the screens it starts are waited for.
        Robolectric.buildActivity(com.altero.pugpig.products.AppViewController.class, intent).setup();
    }

    /**
     * Starts the app from its launcher and waits for the document picker with the first feed
     * loaded, through the help slideshow and the feed picker.
     */
    public static DocumentPickerViewController startToPicker() throws Exception {
        launch(launcherIntent());
        // Needed so the splash is built and kept before the help slideshow asks for it.
        waitForScreen(StartViewController.class);
        return waitForScreen(DocumentPickerViewController.class);
    }

    /** The edition of the feed with the given unique id (e.g. "urn:sample:edition:spring-2024"). */
    public static Document edition(String uuid) {
        for (Document doc : DocumentManager.sharedManager().documents()) {
            if (uuid.equals(doc.uuid())) {
                return doc;
            }
        }
        throw new AssertionError("no edition " + uuid);
    }

    /** Downloads the edition as the picker does and waits until it is downloaded or has failed. */
    public static Document download(final Document doc) throws Exception {
        PPDocumentUtils.downloadDocument(doc);
        waitFor("download of " + doc.uuid(), new Condition() {
            public boolean holds() {
                // A failed download also ends the wait rather than timing out; callers check which
                // one happened.
                return PPDocumentUtils.isDownloaded(doc) || doc.downloadFailed();
            }
        });
        return doc;
    }

    /** From the start: picker, download of the edition, and the reader open on it. */
    public static DocumentViewController openEdition(String uuid) throws Exception {
        startToPicker();
        Document doc = download(edition(uuid));
        if (!PPDocumentUtils.isDownloaded(doc)) {
            throw new AssertionError("download failed: " + uuid);
        }
        PPDocumentUtils.openDocument(doc);
        DocumentViewController reader = waitForScreen(DocumentViewController.class);
        // There is no event for the page finishing its load, so the looper just runs a while.
        settle(300);
        return reader;
    }

    public static Intent launcherIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(RuntimeEnvironment.getApplication(), com.altero.pugpig.products.AppViewController.class.getName());
        return intent;
    }

    /** Writes a PNG of the activity's window to target/screens/NAME.png (needs native graphics). */
    public static File screenshot(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        // Fallback for a view not yet laid out: w360dp-h640dp at xhdpi (2x) is 720x1280.
        int width = view.getWidth() > 0 ? view.getWidth() : 720;
        int height = view.getHeight() > 0 ? view.getHeight() : 1280;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }
}
