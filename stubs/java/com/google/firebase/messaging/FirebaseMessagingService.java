/*
 * Stand-in for Firebase's FirebaseMessagingService (the service Firebase Cloud Messaging hands
 * incoming messages to). A plain Service: onMessageReceived is called only by whoever delivers a
 * RemoteMessage to it.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
