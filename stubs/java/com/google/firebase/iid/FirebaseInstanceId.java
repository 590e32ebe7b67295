/*
 * Stand-in for Firebase's FirebaseInstanceId (the device's registration with Firebase Cloud
 * Messaging). Nothing registers here, so there is no token: getToken returns null.
 */
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /**
     * No registration token exists without Firebase: always null.
     */
    public String getToken() {
        return null;
    }
}
