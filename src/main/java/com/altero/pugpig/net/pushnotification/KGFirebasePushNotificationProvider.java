package com.altero.pugpig.net.pushnotification;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;

/* A wrapper for the setting up Firebase messaging */
public class KGFirebasePushNotificationProvider implements KGPushProvider {
    @Override
    public Object init() { return this.init(null); }
    @Override
    public Object init(Dictionary launchOptions) {
        // Firebase must be initialised before the token and topic calls below.
        FirebaseApp.initializeApp(Application.context());

        // Get FCM token
        String token = FirebaseInstanceId.getInstance().getToken();
        PPLog.Log("KGFirebasePushNotificationProvider: Token: " + token);

        // subscribe to standard (all devices) topic for App wide messages
        FirebaseMessaging.getInstance().subscribeToTopic("contentpushes");
        FirebaseMessaging.getInstance().subscribeToTopic("Android");

        return this;
    }

    @Override
    public void didReceiveNotification(Dictionary notification) {
    }
}
