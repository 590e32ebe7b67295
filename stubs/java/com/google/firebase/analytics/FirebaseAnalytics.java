/*
 * Stand-in for Firebase's FirebaseAnalytics (usage reporting to Google Analytics for Firebase).
 * Nothing is sent anywhere: user properties are recorded, and userProperty() reads them back.
 */
package com.google.firebase.analytics;

import android.content.Context;

import java.util.HashMap;

public class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private final HashMap<String, String> userProperties = new HashMap<String, String>();

    public static FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setUserProperty(String name, String value) {
        userProperties.put(name, value);
    }

    /**
     * Stand-in only: the value last set for the user property, or null.
     */
    public String userProperty(String name) {
        return userProperties.get(name);
    }
}
