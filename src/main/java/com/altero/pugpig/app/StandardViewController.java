/*
 * Bridges a plain android.app.Activity to the ViewController interface in the same way as the
 * AppCompat screen. One ViewControllerHelper, made in either constructor, receives each forwarded
 * lifecycle callback and each ViewController operation. Registration with the delegate goes
 * through AppCompatViewController's static methods, in onCreate and onDestroy. There is no
 * back-press handler hook, so back always uses the Activity default.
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

import com.altero.pugpig.net.analytics.KGAnalyticsManager;

/**
 * A ViewController on a plain Activity, for screens that need no support library parts. Works
 * as AppCompatViewController does: the activity callbacks are handed to a ViewControllerHelper and
 * the activity is registered with the AppDelegate while it exists.
 */
public class StandardViewController extends Activity implements ViewController {

    /**
     * Final and assigned in both constructors, so the overrides use it without null checks.
     */
    private final ViewControllerHelper helper;

    public StandardViewController() {
        super();
        helper = new ViewControllerHelper(this);
    }

    public StandardViewController(int layoutResID) {
        super();
        helper = new ViewControllerHelper(this, layoutResID);
    }

    // ViewController

    public void init() {}

    public void viewDidLoad() {}

    /**
     * Overrides should call super to keep the analytics tracking of the screen appearing;
     * viewWillDisappear below has the same rule for disappearing.
     */
    public void viewWillAppear() {
        KGAnalyticsManager.sharedInstance().trackViewWillAppear(this);
    }

    public void viewDidAppear() {}

    public void viewWillDisappear() {
        KGAnalyticsManager.sharedInstance().trackViewWillDisappear(this);
    }

    public void viewDidDisappear() {}

    public void viewDidUnload() {}

    public void willRotateToInterfaceOrientation(int toInterfaceOrientation) {}

    public void didRotateFromInterfaceOrientation(int fromInterfaceOrientation) {}

    public void didReceiveMemoryWarning() {}

    public ViewGroup view() {
        return helper.view();
    }

    public Context getContext() {
        return helper.getContext();
    }

    public void presentViewController(ViewLauncher launcher) {
        helper.presentViewController(launcher);
    }

    public void dismissViewController() {
        helper.dismissViewController();
    }

    public boolean launchIntent(IntentSender intentSender, IntentCompletionHandler completionHandler) {
        return helper.launchIntent(intentSender, completionHandler);
    }

    // Activity

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After super.onCreate, so the helper works on a created activity; the delegate
        // registration comes after the helper's onCreate returns.
        helper.onCreate(savedInstanceState);
        AppCompatViewController.registerWithDelegate(this);
    }

    @Override
    protected void onStart() {
        // The helper calls bracket super.onStart, one before and one after.
        helper.onPreStart();
        super.onStart();
        helper.onPostStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        helper.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        helper.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        helper.onPause();
    }

    @Override
    protected void onStop() {
        // As in onStart, the helper runs on both sides of super.onStop.
        helper.onPreStop();
        super.onStop();
        helper.onPostStop();
    }

    @Override
    protected void onDestroy() {
        // The helper and the delegate removal go before super.onDestroy, undoing the registration
        // done in onCreate.
        helper.onDestroy();
        AppCompatViewController.unregisterWithDelegate(this);
        super.onDestroy();
    }

    @Override
    public void finish() {
        // The helper is told before the activity begins finishing.
        helper.finish();
        super.finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        helper.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        helper.onLowMemory();
    }

    /**
     * When the helper returns true, the short-circuit skips super.dispatchTouchEvent, so the views
     * get nothing.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // Touches are swallowed while a new screen is being presented
        return helper.dispatchTouchEvent(e) || super.dispatchTouchEvent(e);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results reach the helper only after super has handled them.
        super.onActivityResult(requestCode, resultCode, data);
        helper.onActivityResult(requestCode, resultCode, data);
    }
}
