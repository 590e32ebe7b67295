/*
 * Decides when to ask the user for their details, using counters and a timestamp kept in
 * UserDefaults and the time spent in views. Each session start, at init and on return to the
 * foreground, counts sessions while nothing has been captured. Once the count passes the
 * configured threshold, it arms a countdown in milliseconds. The countdown runs only while a view
 * is showing: it pauses on disappear and resumes with what remains, and when it ends the form is
 * requested 10 seconds after a document view appears. A successful capture stores a timestamp that
 * stops further counting, while a skip or failure clears the counters so the cycle starts again.
 */
package com.altero.pugpig.ui.userdetailscapture;

import android.os.CountDownTimer;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.analytics.KGAnalytics;
import com.altero.pugpig.net.analytics.KGAnalyticsContext;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.UserDefaults;

public class UserCaptureRulesManager extends KGAnalyticsContext implements KGAnalytics
{
    /**
     * Defaults apply when the config dictionary lacks "Sessions", "Timeout" (seconds) or
     * "Repeats"; a Repeats value of zero or less lifts the display limit.
     */
    private int sessionsBeforeShowingUserCapture = 4;
    private float timeBeforeShowingUserCapture = 60;
    private int maximumTimesToPresentUserCapture = 8;
    private boolean mustCaptureDetails = false;
    private boolean capturingDetails;
    /**
     * Non-null only while a view is showing; stopStopwatch drops it, so the next appear builds a
     * new timer from the remaining time.
     */
    private CountDownTimer stopwatch = null;
    /**
     * Milliseconds left on the countdown: 0 means not armed, above 0 means armed or paused, and -1
     * means finished, which blocks both rearming in startSession and restarting in startStopwatch.
     */
    private long stopwatchTimeRemaining = 0;

    /**
     * Each key is read only when present, so missing keys keep the field defaults; the session is
     * counted before the base init runs.
     */
    public UserCaptureRulesManager initWithParameters(Dictionary parameters)
    {
        if (parameters != null)
        {
            if (parameters.objectForKey("Sessions") != null)
                sessionsBeforeShowingUserCapture = parameters.integerForKey("Sessions");
            if (parameters.objectForKey("Timeout") != null)
                timeBeforeShowingUserCapture = parameters.floatForKey("Timeout");
            if (parameters.objectForKey("Repeats") != null)
                this.maximumTimesToPresentUserCapture = parameters.integerForKey("Repeats");
        }
        startSession();
        return (UserCaptureRulesManager) super.init();
    }

    @Override
    public void trackFirstRun()
    {
    }

    @Override
    public void trackApplicationWillEnterForeground()
    {
        super.trackApplicationWillEnterForeground();
        startSession();
    }

    @Override
    public void trackUserDataCapture()
    {
        super.trackUserDataCapture();

        UserDefaults settings = new UserDefaults();
        // Stored as whole seconds since the epoch; any nonzero value makes startSession skip
        // session counting from then on.
        settings.setInteger((int) (System.currentTimeMillis() / 1000L), "PPUserCaptureTimeCaptured");
        settings.synchronize();
        capturingDetails = false;
    }

    @Override
    public void trackUserDataCaptureFailedWithError(Exception error)
    {
        super.trackUserDataCaptureFailedWithError(error);
        // Clearing the timestamp and session count restarts counting from zero, so the form comes
        // back only after another full run of sessions, still subject to the Repeats limit.
        resetSessionTracking();
        capturingDetails = false;
    }

    @Override
    public void trackUserDataCaptureSkipped()
    {
        super.trackUserDataCaptureSkipped();
        resetSessionTracking();
        capturingDetails = false;
    }

    @Override
    public void trackViewWillAppear(ViewController parent)
    {
        super.trackViewWillAppear(parent);
        startStopwatch();
        if (mustCaptureDetails)
            showCaptureFormAfterDelay(parent);
    }

    private void showCaptureFormAfterDelay(ViewController parent)
    {
        // captureUserDetails is invoked by name after 10 seconds
        if (parent instanceof DocumentViewController)
            PPDispatchUtils.performNewSelectorAfterDelay(this, "captureUserDetails", null, 10.0d);
    }

    @Override
    public void trackViewWillDisappear(ViewController parent)
    {
        super.trackViewWillDisappear(parent);
        stopStopwatch();
        // Uses the same target, selector name and null argument as the delayed request in
        // showCaptureFormAfterDelay; mustCaptureDetails stays set, so the next document appear
        // schedules it again.
        if (mustCaptureDetails && parent instanceof DocumentViewController)
            Dispatch.cancelPreviousPerformRequestsWithSelector(this, "captureUserDetails", null);
    }

    private void startSession()
    {
        // Runs only when no countdown is armed; a paused one keeps its remaining time, and a
        // finished one (-1) is never rearmed by this instance.
        if (stopwatchTimeRemaining == 0)
        {
            PPLog.Log("UserCaptureRulesManager: startSession");
            UserDefaults settings = new UserDefaults();

            int timesShown = settings.integerForKey("PPUserCaptureTimesShown");
            if (maximumTimesToPresentUserCapture <= 0 || timesShown < maximumTimesToPresentUserCapture)
            {
                int timeCaptured = settings.integerForKey("PPUserCaptureTimeCaptured");
                PPLog.Log("UserCaptureRulesManager: startSession timeCaptured %s", timeCaptured);
                // Zero means no capture is recorded, either never or since resetSessionTracking
                // removed the key.
                if (timeCaptured == 0)
                {
                    int sessionCount = settings.integerForKey("PPUserCaptureSessionCount");
                    sessionCount++;
                    settings.setInteger(sessionCount, "PPUserCaptureSessionCount");
                    // With Sessions 4 and Timeout 60, the fifth counted session arms 60 * 1000 =
                    // 60000 ms, while sessions one to four only increment the counter.
                    if (sessionCount > sessionsBeforeShowingUserCapture)
                        stopwatchTimeRemaining = (long) (timeBeforeShowingUserCapture * 1000);
                    settings.synchronize();
                    PPLog.Log("UserCaptureRulesManager: startSession sessionCount=%s sessionsBeforeShowingUserCapture=%s stopwatchTimeRemaining=%ss",
                        sessionCount, sessionsBeforeShowingUserCapture, timeBeforeShowingUserCapture);
                }
            }
        }
    }

    private void captureUserDetails()
    {
        capturingDetails = true;
        AppDelegate delegate = (AppDelegate) Application.delegate();
        delegate.captureUserDetails();

        UserDefaults settings = new UserDefaults();
        // This count is what startSession compares against the Repeats limit.
        int timesShown = settings.integerForKey("PPUserCaptureTimesShown");
        timesShown++;
        settings.setInteger(timesShown, "PPUserCaptureTimesShown");
        settings.synchronize();
        // Cleared so that later view appears do not schedule the form again.
        mustCaptureDetails = false;
    }

    private void resetSessionTracking()
    {
        UserDefaults defaults = new UserDefaults();
        defaults.remove("PPUserCaptureTimeCaptured");
        defaults.remove("PPUserCaptureSessionCount");
        defaults.synchronize();
    }

    private void startStopwatch()
    {
        if (stopwatch == null && stopwatchTimeRemaining > 0)
        {
            stopwatch = new CountDownTimer(stopwatchTimeRemaining, 1000)
            {
                @Override public void onTick(long millisUntilFinished)
                {
                    // Keeping the remaining time current lets a cancelled timer resume: if a view
                    // disappears after 25 of 60 seconds, the next appear starts a new timer at
                    // about 35000 ms.
                    stopwatchTimeRemaining = millisUntilFinished;
                }

                @Override public void onFinish()
                {
                    PPLog.Log("UserCaptureRulesManager: countdown finished, user capture next time the user is in a document for 10s");
                    mustCaptureDetails = true;
                    stopwatchTimeRemaining = -1;
                    // Tries at once with the top view controller, which schedules the form only if
                    // it is a document view; otherwise trackViewWillAppear schedules it on the
                    // next document appear because mustCaptureDetails is now set.
                    showCaptureFormAfterDelay(Application.topViewController());
                }
            };
        }
        if (stopwatch != null)
            stopwatch.start();
    }

    private void stopStopwatch()
    {
        if (stopwatch != null)
            stopwatch.cancel();
        stopwatch = null;
    }

}
