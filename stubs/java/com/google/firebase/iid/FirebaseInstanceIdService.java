/*
 * Stand-in for Firebase's FirebaseInstanceIdService (the service told when the messaging token
 * changes; later Firebase versions dropped it). A plain Service: onTokenRefresh is called only by
 * whoever calls it.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
