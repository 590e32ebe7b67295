/*
 * Short-lived service that routes the URI of the intent that started it. A push-triggered URI is
 * first recorded in analytics. The URI then goes to the app delegate's deep-link handler, and the
 * splash screen is shown when there is no URI or the delegate declines it.
 */
package com.altero.pugpig.products;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.util.PPLog;

public class AppService extends Service {
    public AppService() {
    }

    @Override
    public void onCreate() {
        PPLog.Log("AppService: Service started");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as having no URI, which leads to the splash screen.
        Uri url = intent == null ? null : intent.getData();

        boolean fromPush = url != null && url.getBooleanQueryParameter("triggered_by_push", false);
        if (fromPush) {
            KGAnalyticsManager.sharedInstance().trackBackgroundPushReceived();
        }

        AppDelegate appDelegate = (AppDelegate) Application.delegate();
        if (url == null || appDelegate.handleDeepLink(url) == false) {
            appDelegate.showSplashScreen();
        }

        PPLog.Log("AppService: Service finished for %d", startId);
        // Stopping by startId leaves the service running if a newer start request has arrived;
        // START_NOT_STICKY keeps a killed service from being recreated.
        stopSelf(startId);

        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
