/*
 * Turns a bridge URL into a calendar event. The query gives title, location, notes, an all-day
 * flag, and start and end times in epoch seconds, which are converted to milliseconds. On API 14
 * and up the event goes into an insert intent, and an older edit intent is used when that one has
 * no handler. The intent is started only if some activity can resolve it; otherwise, as with a
 * missing start date, the failure is only logged.
 */
package com.altero.pugpig.jsbridge;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.CalendarContract;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.util.PPLog;

import java.net.URL;
import java.util.Map;

/// This class implements the addToCalendar bridge function.
///
/// bridge://addToCalendar/?title=Event%20Name&notes=This%20is%20the%20event&startdate=1367218729&enddate=1367225929&location=Vic&allday=1

public class addToCalendar implements JavascriptBridgeInterface {
    @Override
    public void didExecuteCommand(PagedDocControl pageControl, URL url) {
        Map<String, String> parameters = JavascriptBridge.parametersFromURL(url);
        String title = parameters.get("title");
        String location = parameters.get("location");
        String notes = parameters.get("notes");
        // A bare "allday" key with no value (read as "") counts as all-day; any value other than
        // "yes" or "1" turns it off.
        boolean allDay = parameters.containsKey("allday");

        if (allDay) {
            String strAllDay = parameters.get("allday");
            allDay = ((strAllDay == null || strAllDay.isEmpty() || strAllDay.equalsIgnoreCase("yes") || strAllDay.equalsIgnoreCase("1")));
        }

        // A missing or non-numeric startdate makes parseLong fail and yields -1, so no event is
        // added; a literal -1 is treated the same way.
        long startDate = safeParseLong(parameters.get("startdate"), 10, -1);
        long endDate = safeParseLong(parameters.get("enddate"), 10, -1);

        if (startDate == -1) {
            PPLog.Log("Failed to add event " + title + " to calendar - no start date.");
        } else {
            // Without an end date the event lasts one hour: startdate=1367218729 gives an end of
            // 1367222329, which become 1367218729000 and 1367222329000 ms after scaling.
            if (endDate == -1)
                endDate = startDate + 3600;
            // Calendar events take milliseconds, and APIs need 64-bit int...
            startDate = startDate * 1000L;
            endDate = endDate * 1000L;

            Intent calendarIntent = null;
            if (Build.VERSION.SDK_INT >= 14) {
                // API level 14 introduced the CalendarContract API.
                calendarIntent = createCalendarIntentV14(title, location, notes, allDay, startDate, endDate);
            }

            // Also taken on API 14 and up when no app handles the insert action on the events URI.
            if (calendarIntent == null || !canResolveIntent(calendarIntent)) {
                // Fall-back approach.
                calendarIntent = createCalendarIntent(title, location, notes, allDay, startDate, endDate);
            }

            // Checked again because the fallback intent may have no handler either, and starting
            // an unresolvable intent would throw.
            if (canResolveIntent((calendarIntent)))
                launchCalendarIntent(calendarIntent);
            else
                PPLog.Log("Failed to add event " + title + " to calendar.");
        }

    }

    @TargetApi(14)
    protected Intent createCalendarIntentV14(String title,  String location, String notes, boolean allDay, long startDate, long endDate) {
        // Fields left null are not added at all, and the all-day extra is only sent when true.
        Intent i = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI).putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDate).putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endDate);
        if (title != null)
            i.putExtra(CalendarContract.Events.TITLE, title);
        if (location != null)
            i.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
        if (notes != null)
            i.putExtra(CalendarContract.Events.DESCRIPTION, notes);
        if (allDay)
            i.putExtra(CalendarContract.Events.ALL_DAY, true);

        return i;
    }

    protected Intent createCalendarIntent(String title,  String location, String notes, boolean allDay, long startDate, long endDate) {
        // Describes the same event with the legacy edit action, an item MIME type and plain string
        // extra keys instead of the CalendarContract constants.
        Intent i = new Intent(Intent.ACTION_EDIT).setType("vnd.android.cursor.item/event").putExtra("beginTime", startDate).putExtra("endTime", endDate);
        if (title != null)
            i.putExtra("title", title);
        if (location != null)
            i.putExtra("eventLocation", location);
        if (notes != null)
            i.putExtra("description", notes);
        if (allDay)
            i.putExtra("allDay", true);
        return i;
    }

    protected void launchCalendarIntent(Intent intent) {
        Context context;
        // Prefers the top view's context so the calendar opens from the current screen. The
        // application context needs FLAG_ACTIVITY_NEW_TASK to start an activity, and setFlags
        // replaces any flags already set.
        if (Application.topViewController() != null) {
            context = Application.topViewController().getContext();
        } else {
            context = Application.context();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(intent);
    }

    protected boolean canResolveIntent(Intent intent) {
        return (intent.resolveActivity(Application.context().getPackageManager()) != null);
    }

    /**
     * Returns defaultValue, widened to long, for null, empty or malformed input, and for numbers
     * outside the long range.
     */
    static long safeParseLong(String s, int radix, int defaultValue) {
        try {
            return Long.parseLong(s, radix);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
