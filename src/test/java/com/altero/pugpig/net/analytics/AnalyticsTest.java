/*
 * Checks that the analytics config reaches its trackers, running the app under Robolectric with
 * one of two config apps. App adds a Google tracker in dry run, and MissingClassApp adds a log
 * tracker next to an entry with no class. Each test drives the app through TestApp, then waits for
 * lines in the log file under the files dir or in the GAv4 log. tearDown resets ConfiguredApp and
 * puts back the default handler saved by App.
 */
package com.altero.pugpig.net.analytics;

import static org.junit.Assert.assertTrue;

import com.altero.pugpig.TestApp;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dictionary;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Job: analytics, from the start to the log analytics file and the Google Analytics tracker. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AnalyticsTest.App.class)
public class AnalyticsTest {

    /** The shipped config plus a Google tracker; Google Analytics runs dry: it logs each hit and sends none. */
    public static class App extends ConfiguredApp {
        /**
         * Static, so under MissingClassApp it keeps whatever an earlier App run stored, or null if
         * none ran.
         */
        static Thread.UncaughtExceptionHandler handler;

        @Override
        protected Dictionary extraConfig() {
            // Read before GoogleAnalytics.getInstance, so the saved handler is the one in place
            // before the tracker starts.
            handler = Thread.getDefaultUncaughtExceptionHandler();
            GoogleAnalytics.getInstance(this).setDryRun(true);
            // withObject takes the value first, then the key, so this nests Analytics, then
            // KGGoogleAnalytics, then the tracking ID.
            Dictionary google = Dictionary.withObject("UA-00000000-1", "Google Analytics Tracking ID");
            return Dictionary.withObject(Dictionary.withObject(google, "KGGoogleAnalytics"), "Analytics");
        }
    }

    /** The shipped config, as in a release (no development mode), with an analytics class that isn't there. */
    public static class MissingClassApp extends ConfiguredApp {
        @Override
        protected Dictionary extraConfig() {
            Dictionary analytics = Dictionary.withObject(new Dictionary(), "KGLogAnalytics");
            // Both entries get an empty config; the second name has no class behind it.
            analytics.setObject(new Dictionary(), "KGNoSuchAnalytics");
            return Dictionary.withObject(analytics, "Analytics");
        }
    }

    @After
    public void tearDown() {
        ConfiguredApp.reset();
        // the tracker's exception reporter must not outlive the test
        Thread.setDefaultUncaughtExceptionHandler(App.handler);
    }

    /** The hits Google Analytics would have sent (its dry-run log lines). */
    static String googleHits() {
        StringBuilder hits = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
            // Each kept message ends in a newline, so one line holds exactly one hit.
            if (item.msg.startsWith("Dry run enabled. Would have sent hit:")) {
                hits.append(item.msg).append('\n');
            }
        }
        return hits.toString();
    }

    @Test
    public void pickerAndEditionGoToTheLogFileAndTheGoogleTracker() throws Exception {
        TestApp.openEdition("urn:sample:edition:spring-2024");

        final File file = new File(Application.context().getFilesDir(), "KGLogAnalytics.log");
        // The && keeps readAllBytes from running, and throwing, before the file exists.
        TestApp.waitFor("edition opened in the log file", () ->
                file.exists() && new String(Files.readAllBytes(file.toPath())).contains("KGLogAnalytics: EVENT: Edition Opened: Spring 2024"));
        String log = new String(Files.readAllBytes(file.toPath()));
        assertTrue(log, log.contains("KGLogAnalytics: SCREEN: /Storefront | SCREEN DETAILS: "));

        TestApp.waitFor("edition opened hit", () -> googleHits().contains("ea=EditionOpened"));
        String hits = googleHits();
        // (?s) lets .* cross lines, while [^\n]* keeps cd, t and tid inside the same hit.
        assertTrue(hits, hits.matches("(?s).*cd=/Storefront, [^\n]*t=screenview, tid=UA-00000000-1.*"));
        assertTrue(hits, hits.matches("(?s).*cd5=Spring 2024, [^\n]*ea=EditionOpened, ec=/Edition/[^,]*, el=urn:sample:edition:spring-2024, [^\n]*t=event.*"));
    }

    @Test
    @Config(application = MissingClassApp.class)
    public void aReleaseStartsPastAnAnalyticsClassThatIsNotThere() throws Exception {
        TestApp.startToPicker();

        final File file = new File(Application.context().getFilesDir(), "KGLogAnalytics.log");
        // Passing means startup went past KGNoSuchAnalytics and the log tracker still recorded the
        // picker screen.
        TestApp.waitFor("picker screen in the log file", () ->
                file.exists() && new String(Files.readAllBytes(file.toPath())).contains("KGLogAnalytics: SCREEN: /Storefront"));
    }
}
