package com.altero.pugpig.net.analytics;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.pushnotification.KGPushProviderManager;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Log;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PropertyList;

import java.io.File;
import java.lang.reflect.Field;

/**
 * The app started with the shipped Config.plist, whose top-level entries extraConfig() adds to or
 * replaces (e.g. "Analytics" with a tracking ID, "Capture User Details", "Authorisation").
 * Used with @Config(application = ...). The singletons that outlive one Robolectric test (shared
 * config, analytics and push managers, the log file writer, the screen in front) start afresh;
 * call reset() after the test so later tests get the shipped config again.
 */
public abstract class ConfiguredApp extends Application {

    protected abstract Dictionary extraConfig();

    @Override
    public void onCreate() {
        // Reset first, so nothing from the previous test survives into the config built below or
        // into super.onCreate().
        reset();
        try {
            // The path is relative to the working directory, which has to be the module root.
            Dictionary config = (Dictionary) PropertyList.withContentsOfURL(new File("src/main/assets/Config.plist").toURI().toURL());
            config.addEntriesFromDictionary(extraConfig());
            PPConfig shared = new PPConfig();
            // The private config map is set before the config becomes shared, and both happen
            // before super.onCreate() reads it.
            setField(PPConfig.class, "_configDict", shared, config);
            PPConfig.setSharedConfig(shared);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Last, so the app starts with the shared config already in place.
        super.onCreate();
    }

    public static void reset() {
        PPConfig.setSharedConfig(null);
        KGAnalyticsManager.sharedInstance = null;
        setField(KGPushProviderManager.class, "sharedInstance", null, null);
        setField(Log.class, "sharedInstance", null, null);
        // With this false, the log file writer is set up again on the next start.
        setField(PPLog.class, "initialised", null, false);
        try {
            // the screen in front, which a screen of an earlier test may still claim
            setField(Class.forName("com.altero.pugpig.app.ViewControllerHelper"), "foregroundActivity", null, null);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Sets a field, static when target is null, that the app keeps private. */
    protected static void setField(Class<?> cls, String name, Object target, Object value) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
