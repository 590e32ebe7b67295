package com.altero.pugpig.net.pushnotification;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.altero.pugpig.util.PPLog;

/* FCM service class notified when the instance ID token is refreshed */
public class KGFirebaseInstanceIDService extends FirebaseInstanceIdService {

    /**
     * Only logs the new token; nothing here sends it to a server.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        PPLog.Log("KGFirebaseInstanceIDService: Refreshed token: " + refreshedToken);
    }
}
