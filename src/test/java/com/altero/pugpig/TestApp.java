package com.altero.pugpig;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpig.products.StartViewController;
import com.altero.pugpig.stubs.ContentServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Drives the app as a person would under Robolectric: the content stand-in server on the port that
 * Config.plist names, the launcher, the screens it starts, and pictures of them.
 */
public final class TestApp {

    /** The port of Config.plist's OPDS Feeds URL (http://localhost:8765/feed/opds.xml). */
    public static final int PORT = Integer.getInteger("pugpig.port", 8765);

    private static ContentServer server;

    private TestApp() {
    }

    /** Starts the content stand-in once per class loader; another sandbox may already serve it. */
    public static ContentServer server() {
        if (server == null) {
            if (Boolean.getBoolean("pugpig.log")) {
                ShadowLog.stream = System.out;
            }
            server = new ContentServer(new File("stubs/content"));
            try {
                server.start(PORT);
            } catch (Exception e) {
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
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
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

    /** Waits until the app starts an activity of the given class, and shows it. */
    public static <T extends Activity> T waitForScreen(final Class<T> cls) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(cls.getSimpleName(), new Condition() {
            public boolean holds() {
                Intent intent;
                while ((intent = nextStartedActivity()) != null) {
                    if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
                        found[0] = intent;
                        return true;
                    }
                }
                return false;
            }
        });
        return show(cls, found[0]);
    }

    public static <T extends Activity> T show(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Starts the app from its launcher intent. */
    public static void launch(Intent intent) {
        server();
        Robolectric.buildActivity(com.altero.pugpig.products.AppViewController.class, intent).setup();
    }

    /** Starts the app from its launcher and waits for the document picker with the feed loaded. */
    public static DocumentPickerViewController startToPicker() throws Exception {
        launch(launcherIntent());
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
