package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.CalendarContract;
import android.webkit.WebView;

import com.altero.pugpig.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job: a page's unknown command goes to the JavascriptBridge, whose addToCalendar starts the calendar. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ReaderTestSupport.PageScripts.class, ReaderTestSupport.Providers.class})
public class AddToCalendarTest {

    /** An app on the device that takes the filter's intents. */
    static void installApp(String name, IntentFilter filter) {
        ComponentName app = new ComponentName("org.example." + name, "org.example." + name + ".Main");
        // Implicit startActivity only resolves activities whose filter has the default category,
        // so without it the calendar app would not be found.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /** The next activity the app started with the action, passing over others (e.g. a reader). */
    static Intent started(String action) {
        // Each call to nextStartedActivity removes that intent from the record, so skipped intents
        // cannot be found by a later call.
        for (Intent started; (started = TestApp.nextStartedActivity()) != null; ) {
            if (action.equals(started.getAction())) {
                return started;
            }
        }
        // Null means the record ran dry; the last assertion in the test relies on this to show
        // that no event was started.
        return null;
    }

    @Test
    public void addToCalendarCommandStartsTheCalendarWithItsFields() throws Exception {
        IntentFilter insert = new IntentFilter(Intent.ACTION_INSERT);
        insert.addDataScheme("content");
        insert.addDataAuthority("com.android.calendar", null);
        installApp("calendar", insert);
        WebView page = ReaderTestSupport.loadedPage(TestApp.openEdition("urn:sample:edition:spring-2024"));
        // The link gives times in seconds and allday=0; the assertions below expect milliseconds,
        // for example 1714550400 becomes 1714550400000, and expect no ALL_DAY extra at all.
        ReaderTestSupport.tapLink(page, "pugpig://addToCalendar/?title=Harbour%20Lights&notes=Bring%20a%20torch"
                + "&startdate=1714550400&enddate=1714557600&location=The%20Point&allday=0");
        Intent event = started(Intent.ACTION_INSERT);
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, event.getData());
        assertEquals("Harbour Lights", event.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Bring a torch", event.getStringExtra(CalendarContract.Events.DESCRIPTION));
        assertEquals("The Point", event.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        assertEquals(1714550400000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(1714557600000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertFalse(event.hasExtra(CalendarContract.Events.ALL_DAY));

        // Without an end the event lasts an hour; a bare allday makes it all-day; no start, no event.
        ReaderTestSupport.tapLink(page, "pugpig://addToCalendar/?title=Open%20day&startdate=1714550400&allday");
        event = started(Intent.ACTION_INSERT);
        // The end is the start plus one hour: 1714550400000 + 3600000 = 1714554000000.
        assertEquals(1714554000000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertTrue(event.getBooleanExtra(CalendarContract.Events.ALL_DAY, false));
        ReaderTestSupport.tapLink(page, "pugpig://addToCalendar/?title=Someday");
        assertNull(started(Intent.ACTION_INSERT));
    }
}
