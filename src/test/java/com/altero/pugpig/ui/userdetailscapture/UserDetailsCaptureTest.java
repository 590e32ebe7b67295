/*
 * Runs the app under App, whose config adds a user-details form and names UserDataProvider as the
 * push provider. The test opens an edition and lets time pass so the rules ask for the form. It
 * submits the form once without a password and once complete, and checks that the provider
 * received each field. Then it asks again, skips, and checks the stored capture time and the
 * analytics log. The provider's static saved field carries the submitted details from the app to
 * the test. tearDown resets both that field and ConfiguredApp, so tests share no state.
 */
package com.altero.pugpig.ui.userdetailscapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.altero.pugpig.TestApp;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.analytics.ConfiguredApp;
import com.altero.pugpig.net.pushnotification.KGPushProvider;
import com.altero.pugpig.net.userdata.PPUserData;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpig.products.StartViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.UserDefaults;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job: user-details capture, from the Config's rules to the push provider that keeps the details. */
@RunWith(RobolectricTestRunner.class)
@Config(application = UserDetailsCaptureTest.App.class)
public class UserDetailsCaptureTest {

    /** A push provider that keeps user details, as an app using the library names one in its Config. */
    public static class UserDataProvider implements KGPushProvider, PPUserData {
        /**
         * Static, because the app creates its own provider instance from the class name, and the
         * test has no other way to reach what that instance received.
         */
        static Dictionary saved;

        /**
         * Returns the same instance, so the object the app keeps is the one that receives
         * saveUserData.
         */
        public Object init() {
            return this;
        }

        public Object init(Dictionary launchOptions) {
            return this;
        }

        public void didReceiveNotification(Dictionary notification) {
        }

        /**
         * Keeps the details and completes at once with no error, so the form can finish within the
         * same click.
         */
        public void saveUserData(Dictionary userData, RunnableWith<Exception> completion) {
            saved = userData;
            completion.run(null);
        }
    }

    /** The shipped config plus that provider and a form asked for after the first session's first second. */
    public static class App extends ConfiguredApp {
        @Override
        protected Dictionary extraConfig() {
            Dictionary capture = new Dictionary();
            // Each field is written as "type:key:label". The key is the one the saved details use,
            // for example email, password and name.
            capture.setObject(new ArrayList<>(Arrays.asList("email:email:Your email", "password:password:Your password", "text:name:Your name")), "Fields");
            // Allowing skip provides the skip button that the test presses later.
            capture.setBool(true, "Allow Skip");
            // The one-second Timeout is why the test idles for one second once the edition is
            // open.
            capture.setObject(Dictionary.withObjectsAndKeys(0, "Sessions", 1, "Timeout"), "Rules");
            Dictionary extra = Dictionary.withObject(capture, "Capture User Details");
            // The provider is named by its fully qualified class name under Push Provider, then
            // Class.
            extra.setObject(Dictionary.withObject(UserDataProvider.class.getName(), "Class"), "Push Provider");
            return extra;
        }
    }

    @After
    public void tearDown() {
        // ConfiguredApp keeps state between tests, so it is reset together with the saved details.
        ConfiguredApp.reset();
        UserDataProvider.saved = null;
    }

    static String field(UserDetailsViewController form, int child) {
        // Children alternate between an input and its error text, so an even index reads an input
        // and an odd index reads an error.
        return ((TextView) ((ViewGroup) form.findViewById(R.id.userdetails_fields)).getChildAt(child)).getText().toString();
    }

    static void type(UserDetailsViewController form, int child, String text) {
        ((EditText) ((ViewGroup) form.findViewById(R.id.userdetails_fields)).getChildAt(child)).setText(text);
    }

    @Test
    public void inAnEditionTheFormOpensRefusesAnEmptyPasswordHandsTheDetailsOnAndRecordsASkip() throws Exception {
        TestApp.launch(TestApp.launcherIntent());
        StartViewController start = TestApp.waitForScreen(StartViewController.class);
        DocumentPickerViewController picker = TestApp.waitForScreen(DocumentPickerViewController.class);
        // The edition is downloaded before it is opened, so the reader has content to show.
        PPDocumentUtils.openDocument(TestApp.download(TestApp.edition("urn:sample:edition:spring-2024")));
        // the system pauses the screens below before the reader comes up (TestApp.show does not)
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(start);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(picker);
        TestApp.waitForScreen(DocumentViewController.class);
        // the 1 s of use that the rules ask for, then 10 s in the edition
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The looper is idled in two steps: first the second that the rules need, then a stretch
        // inside the edition.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        UserDetailsViewController form = TestApp.waitForScreen(UserDetailsViewController.class);

        // children: email, its error, password, its error, name, its error
        type(form, 0, "reader@example.com");
        form.findViewById(R.id.userdetails_submitbutton).performClick();
        // Only the empty password is flagged; the email's error text stays empty.
        assertEquals("Password can't be empty", field(form, 3));
        assertEquals("", field(form, 1));
        // While validation fails, nothing is handed to the provider.
        assertNull(UserDataProvider.saved);

        type(form, 2, "secret");
        type(form, 4, "Rita");
        form.findViewById(R.id.userdetails_submitbutton).performClick();
        assertEquals("reader@example.com", UserDataProvider.saved.objectForKey("email"));
        assertEquals("secret", UserDataProvider.saved.objectForKey("password"));
        assertEquals("Rita", UserDataProvider.saved.objectForKey("name"));
        assertTrue(form.isFinishing());
        // A successful submit stores a positive capture time under PPUserCaptureTimeCaptured.
        assertTrue(new UserDefaults().integerForKey("PPUserCaptureTimeCaptured") > 0);

        // asked again (as the rules manager does), skipped: the rules start counting again
        ((AppDelegate) Application.delegate()).captureUserDetails();
        UserDetailsViewController again = TestApp.waitForScreen(UserDetailsViewController.class);
        again.findViewById(R.id.userdetails_skipbutton).performClick();
        assertTrue(again.isFinishing());
        // Skipping sets the capture time back to 0, which is how the rules start counting again.
        assertEquals(0, new UserDefaults().integerForKey("PPUserCaptureTimeCaptured"));
        final File log = new File(Application.context().getFilesDir(), "KGLogAnalytics.log");
        // The log is polled until the skip event appears, because a single read straight after the
        // click is not relied on.
        TestApp.waitFor("the skip in the log file", () -> new String(Files.readAllBytes(log.toPath())).contains("EVENT: UserDataCaptureSkipped"));
        // The trailing newline keeps this check from matching the UserDataCaptureSkipped line,
        // which starts with the same text.
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("EVENT: UserDataCapture\n"));
    }
}
