/*
 * Firebase-backed analytics context. init runs the parent setup, then binds the Firebase Analytics
 * instance for the application context. setVersion passes the version to the parent and records it
 * as a Firebase user property. init must run before setVersion, because _firebaseAnalytics stays
 * null until then.
 */
package com.altero.pugpig.net.analytics;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;

public class KGFirebaseAnalytics extends KGAnalyticsContext {

    private FirebaseAnalytics _firebaseAnalytics;

    @Override
    public Object init(Dictionary options) {
        super.init(options);
        _firebaseAnalytics = FirebaseAnalytics.getInstance(Application.context());
        // Only development builds log the adb commands that turn on Firebase's verbose logging.
        if(PPConfig.isDevelopmentMode()) {
            PPLog.Log("KGFirebaseAnalytics: To enable Firebase's analytics logging use these adb commands:\n" +
                      "adb shell setprop log.tag.FA VERBOSE\n" +
                      "adb shell setprop log.tag.FA-SVC VERBOSE");
        }
        // Returns itself so the caller can chain on the initialised context.
        return this;
    }

    @Override
    public void setVersion(String version) {
        super.setVersion(version);
        _firebaseAnalytics.setUserProperty("PP_Version", version);
    }
}
