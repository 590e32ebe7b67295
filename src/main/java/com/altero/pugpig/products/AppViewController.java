package com.altero.pugpig.products;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.PPLog;

/**
 * The launcher activity, also opened with deep links (from links and notifications). It shows
 * nothing: it hands the link to the AppDelegate, or shows the start screen when there is none or
 * the delegate declines it, and finishes.
 */
public class AppViewController extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This comes before the delegate is read on the next lines.
        Application.initialiseFromActivity(this);

        // Without an intent or without data, deepLink is null and the start screen is shown.
        Uri deepLink = getIntent() == null ? null : getIntent().getData();
        PPLog.Log("AppViewController: deep link: %s", deepLink);

        AppDelegate appDelegate = (AppDelegate) Application.delegate();
        if (deepLink == null || !appDelegate.handleDeepLink(deepLink)) {
            appDelegate.showSplashScreen();
        }

        // Finishes in every case, so this activity never stays on the back stack.
        finish();
    }
}
