package com.altero.pugpig.app;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.view.ViewGroup;

/**
 * An iOS-style screen. Implemented by activities (AppCompatViewController, StandardViewController)
 * whose lifecycle ViewControllerHelper turns into these calls; screens are started through a
 * ViewLauncher, which picks the init method to run in place of init().
 */
public interface ViewController {

    /**
     * Receives the result of an intent started with launchIntent.
     */
    interface IntentCompletionHandler {
        /**
         * resultCode is the activity result, e.g. Activity.RESULT_OK or RESULT_CANCELED; data may
         * be null.
         */
        void run(int resultCode, Intent data);
    }

    /**
     * Runs in onCreate when the screen was not started with an init method of its own.
     */
    void init();

    void viewDidLoad();

    void viewWillAppear();

    void viewDidAppear();

    void viewWillDisappear();

    void viewDidDisappear();

    void viewDidUnload();

    void willRotateToInterfaceOrientation(int toInterfaceOrientation);

    void didRotateFromInterfaceOrientation(int fromInterfaceOrientation);

    void didReceiveMemoryWarning();

    /**
     * The content view: android.R.id.content, holding the screen's layout.
     */
    ViewGroup view();

    Context getContext();

    /**
     * Starts the launcher's screen; touches to this screen are swallowed while it is being
     * presented.
     */
    void presentViewController(ViewLauncher launcher);

    void dismissViewController();

    /**
     * Starts the intent for a result that is handed to completionHandler. Returns false when
     * another launch is still waiting for its result or the intent could not be sent.
     */
    boolean launchIntent(IntentSender intentSender, IntentCompletionHandler completionHandler);
}
