/*
 * Does the lifecycle work shared by ViewController activities and keeps app-wide state across all
 * of them. Presenting builds an intent whose bundle carries the chosen init method, its arguments
 * and two callbacks as ParcelableIntentExtra keys, and pushes the launch class name before
 * starting the activity; finish pops it once. onCreate runs the init method or init(), then the
 * onInit callback, then sets up the content view. onPreStart waits for the next global layout to
 * call viewDidLoad, the onLoad callback and the appear callbacks. Static counters and the
 * foreground activity turn resume, pause and stop into app-level active, resign, background and
 * foreground notifications for NotificationCenter and the delegate.
 */
package com.altero.pugpig.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.RunnableWith;

import java.lang.reflect.Method;

class ViewControllerHelper {

    private Activity activity;
    private ViewGroup view;
    private int layoutResID;
    private boolean wasCreated = false;
    private ViewController.IntentCompletionHandler intentCompletionHandler = null;
    /**
     * Incremented before each launch, so the first request uses 9001 and only the latest code is
     * accepted in onActivityResult.
     */
    private int intentRequestCode = 9000;
    private boolean isFinished = false;

    private static boolean finishedLaunching = false;
    private static boolean isActive = false;
    /**
     * Incremented after each start and decremented before each stop; zero means no activity is
     * started.
     */
    private static int activityCount = 0;
    /**
     * Set by the first activity to resume and cleared only when that same activity pauses.
     */
    private static Activity foregroundActivity = null;
    /**
     * Set when presenting and cleared after the next first layout pass; dispatchTouchEvent returns
     * it.
     */
    static boolean isPresenting = false;
    
    /**
     * Set when the last activity stops, so the next onPreStart posts the will-enter-foreground
     * notification once.
     */
    private static boolean appDidEnterBackground = false;

    ViewControllerHelper(Activity activity) {

        super();
        this.activity = activity;

    }

    ViewControllerHelper(Activity activity, int layoutResID) {
        this(activity);

        this.layoutResID = layoutResID;
    }

    void presentViewController(ViewLauncher launcher) {
        presentViewController(activity, getIntent(launcher, activity));
    }

    static void presentViewController(final Context context, Intent intent) {
        // The push comes before startActivity because the extras get their keys when the intent is
        // parcelled, so they are recorded at the new depth; with an empty stack they become "1:n"
        // and are dropped when finish pops back to 0.
        isPresenting = true;
        ParcelableIntentExtra.pushIntent(intent.getStringExtra("launchClass"));
        context.startActivity(intent);
    }

    static Intent getIntent(final ViewLauncher launcher, final Context context) {
        Intent intent = new Intent(context, launcher.cls);
        Bundle b = new Bundle();
        // Lets the bundle find ParcelableIntentExtra when it is unparcelled.
        b.setClassLoader(ParcelableIntentExtra.class.getClassLoader());

        b.putParcelable("initMethod", new ParcelableIntentExtra(launcher.method));
        b.putParcelable("initArguments", new ParcelableIntentExtra(launcher.args));
        b.putParcelable("onInitRunnable", new ParcelableIntentExtra(launcher.onInitRunnable));
        b.putParcelable("onLoadRunnable", new ParcelableIntentExtra(launcher.onLoadRunnable));

        intent.putExtra("initBundle", b);
        // This name is what is pushed on presenting and popped in finish.
        intent.putExtra("launchClass", launcher.cls.getCanonicalName());
        return intent;
    }

    static ParcelableIntentExtra getIntentExtra(final Intent intent, final String name) {
        ParcelableIntentExtra extra = null;
        Bundle bundle = null;
        if (intent != null) {
            bundle = intent.getBundleExtra("initBundle");
        }
        if (bundle != null) {
            extra = (ParcelableIntentExtra) bundle.getParcelable(name);
        }
        // Null when the intent, its bundle or the named entry is absent.
        return extra;
    }

    void dismissViewController() {
        activity.finish();
    }

    void finish() {

        if (Application.topViewController == activity) {
            Application.topViewController = null;
        }

        Intent intent = activity.getIntent();
        // isFinished lets the pop happen at most once per activity, even though onDestroy calls
        // finish again.
        if (!isFinished && intent.hasExtra("launchClass")) {
            ParcelableIntentExtra.popIntent(intent.getStringExtra("launchClass"));
        }

        isFinished = true;
    }

    Context getContext() {
        return activity;
    }

    void onCreate(Bundle savedInstanceState) {

        Application.initialiseFromActivity(activity);
        
        currentOrientation = activity.getResources().getConfiguration().orientation;

        if (Application.topViewController == null) {
            Application.topViewController = (ViewController)activity;
        }

        Intent intent = activity.getIntent();
        ParcelableIntentExtra initMethodExtra = getIntentExtra(intent, "initMethod");
        ParcelableIntentExtra initArgumentsExtra = getIntentExtra(intent, "initArguments");
        // Both extras exist only for intents built by getIntent; a null method ends the activity,
        // and without them init() is called.
        if (initMethodExtra != null && initArgumentsExtra != null) {
            Method initMethod = (Method) initMethodExtra.object();
            Object[] initArgs = (Object[]) initArgumentsExtra.object();
            if (initMethod == null) {
                activity.finish();
            } else if  (initArgs == null) {
                Dispatch.invokeMethod(initMethod, activity);
            } else {
                Dispatch.invokeMethod(initMethod, activity, initArgs);
            }
        } else {
            ((ViewController)activity).init();
        }

        ParcelableIntentExtra onInitRunnableExtra = getIntentExtra(intent, "onInitRunnable");
        if (onInitRunnableExtra != null) {
            RunnableWith onInitRunnable = (RunnableWith)onInitRunnableExtra.object();
            if (onInitRunnable != null) {
                onInitRunnable.run(activity);
            }
        }

        // Static, so the launch notification and delegate call happen once per process.
        if (!finishedLaunching) {
            finishedLaunching = true;
            NotificationCenter.postNotification(Application.DidFinishLaunchingNotification, null);
            Application.delegate.didFinishLaunching();
        }

        // Without a layout resource the existing content root is reused if it has children;
        // otherwise a full-size FrameLayout becomes the content.
        if (layoutResID != 0) {
            activity.setContentView(layoutResID);
            view = (ViewGroup) activity.findViewById(android.R.id.content);
        } else {
            view = (ViewGroup) activity.findViewById(android.R.id.content);
            if (view == null || view.getChildCount() == 0) {
                view = new FrameLayout(getContext());
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                activity.setContentView(view);
            }
        }
        
        // Marks that the next layout pass follows creation, so viewDidLoad and onLoad run after
        // onCreate and not after each restart.
        wasCreated = true;        
    }

    void onPreStart() {

        if (appDidEnterBackground) {
            appDidEnterBackground = false;
            NotificationCenter.postNotification(Application.WillEnterForegroundNotification, null);
            Application.delegate.willEnterForeground();
        }

        final Activity vc = activity;

        ViewTreeObserver vto = view.getViewTreeObserver();
        ViewTreeObserver.OnGlobalLayoutListener obs = new ViewTreeObserver.OnGlobalLayoutListener() {

            public void onGlobalLayout() {
                
                // The listener removes itself, so the callbacks run once per start.
                DeprecatedUtils.removeOnGlobalLayoutListener(view, this);

                // If the activity finished before layout, no view callbacks run, but the flags are
                // still reset.
                if (!isFinished) {
                    if (wasCreated) {
                        ((ViewController)activity).viewDidLoad();
                        if (view.getChildCount() == 1) { // Force the single child view to redraw
                            view.getChildAt(0).invalidate();
                        }
                        ParcelableIntentExtra onLoadRunnableExtra = getIntentExtra(activity.getIntent(), "onLoadRunnable");
                        if (onLoadRunnableExtra != null) {
                            RunnableWith onLoadRunnable = (RunnableWith)onLoadRunnableExtra.object();
                            if (onLoadRunnable != null) {
                                onLoadRunnable.run(vc);
                            }
                        }
                    }
                    ((ViewController)activity).viewWillAppear();
                    ((ViewController)activity).viewDidAppear();
                }

                isPresenting = false;
                wasCreated = false;
            }
        };

        vto.addOnGlobalLayoutListener(obs);

        // Requests a layout if none is pending so that the listener is sure to fire.
        if (!view.isLayoutRequested()) {
            view.requestLayout();
        }
    }

    void onPostStart() {

        activityCount++;
    }

    void onRestart() {}

    void onResume() {

        if (foregroundActivity == null) {
            foregroundActivity = activity;
            Application.topViewController = (ViewController)activity;
        }

        if (!isActive) {
            // We've become active
            NotificationCenter.postNotification(Application.DidBecomeActiveNotification, null);
            Application.delegate.didBecomeActive();
            isActive = true;
        }
    }

    void onPause() {

        if (foregroundActivity == activity) {
            foregroundActivity = null;
        }

        // After 100 ms the check sees whether another activity has resumed and set
        // foregroundActivity; if it has, no resign-active is posted.
        Dispatch.mainQueue().postDelayed(new Runnable() {

            public void run() {
                checkForegroundActivityState();
            }
        }, 100);
    }

    void onPreStop() {

        // When the last started activity stops, the check runs at once rather than after the
        // delay.
        if (--activityCount == 0) {
            checkForegroundActivityState();
        }

        ((ViewController)activity).viewWillDisappear();
    }

    void onPostStop() {

        ((ViewController)activity).viewDidDisappear();
        // Runs after viewDidDisappear; the flag makes the next start post the foreground
        // notification.
        if (activityCount == 0) {
            appDidEnterBackground = true;
            NotificationCenter.postNotification(Application.DidEnterBackgroundNotification, null);
            Application.delegate.didEnterBackground();
        }
    }

    void onDestroy() {

        finish();
        ((ViewController)activity).viewDidUnload();

        // Posted only when no activity is still started.
        if (activityCount == 0) {
            NotificationCenter.postNotification(Application.WillTerminateNotification, null);
        }
    }

    private void checkForegroundActivityState() {

        // Check application's foreground tracking
        if (isActive && foregroundActivity == null) {
            // We're no longer active
            NotificationCenter.postNotification(Application.WillResignActiveNotification, null);
            Application.delegate.willResignActive();
            isActive = false;
        }
    }

    private int currentOrientation;
    private Runnable sizeRunnable;

    void onConfigurationChanged(Configuration newConfig) {

        final int newOrientation = newConfig.orientation;

        // A checker left pending from an earlier configuration change is cancelled before a new
        // one starts.
        if (sizeRunnable != null) {
            if (view().getHandler() != null) {
                view().getHandler().removeCallbacks(sizeRunnable);
            }
            sizeRunnable = null;
        }

        ((ViewController)(activity)).willRotateToInterfaceOrientation(newOrientation);

        // Polls the view every 25 ms until its size differs from the size at the change; for
        // example 1080x1920 is reposted until it reads 1920x1080, then didRotate receives the old
        // orientation and the new one is stored.
        class SizeChecker implements Runnable {

            Size currentSize;
            public SizeChecker(Size currentSize) {
                super();
                this.currentSize = currentSize;
            }

            public void run() {
                Size activeSize = new Size(view.getWidth(), view.getHeight());
                if (activeSize.equals(currentSize)) {
                    // Size not changed yet, check again shortly
                    sizeRunnable = new SizeChecker(currentSize);
                    view().postDelayed(sizeRunnable, 25);
                } else {
                    ((ViewController)(activity)).didRotateFromInterfaceOrientation(currentOrientation);
                    currentOrientation = newOrientation;
                }
            }
        }

        sizeRunnable = new SizeChecker(new Size(view.getWidth(), view.getHeight()));
        view.post(sizeRunnable);
    }

    void onLowMemory() {

        ((ViewController)activity).didReceiveMemoryWarning();
    }

    boolean dispatchTouchEvent(MotionEvent e) {

        // Reports only whether a presentation is in progress; the event itself is not looked at.
        return isPresenting;
    }
    
    ViewGroup view() {

        return view;
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with any other request code, or one arriving after the handler has run, is
        // ignored.
        if (intentCompletionHandler != null && requestCode == intentRequestCode) {
            intentCompletionHandler.run(resultCode, data);
            intentCompletionHandler = null;
        }
    }

    boolean launchIntent(IntentSender intentSender, ViewController.IntentCompletionHandler completionHandler) {
        // Only one launch can wait for a result; a second returns false until the first completes.
        if (intentCompletionHandler != null) {
            return false;
        }
        try {
            intentCompletionHandler = completionHandler;
            intentRequestCode++;
            activity.startIntentSenderForResult(intentSender, intentRequestCode, new Intent(), 0, 0, 0);
            return true;
        } catch (IntentSender.SendIntentException e) {
            // The handler is cleared on failure so that a later launch is not blocked.
            intentCompletionHandler = null;
            return false;
        }
    }

}
