/*
 * Stand-in for Firebase's FirebaseApp (the Firebase SDK's entry point, which reads the project's
 * google-services configuration). There is no Firebase project here: initializeApp only records
 * the context it is given.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp defaultApp;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static FirebaseApp initializeApp(Context context) {
        if (defaultApp == null) {
            // Never null here, unlike Firebase without its configuration.
            defaultApp = new FirebaseApp(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return defaultApp;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
