package com.altero.pugpig.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.view.View;

import com.altero.pugpig.net.SandboxReset;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.sharing.FileProvider;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.PPLog;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The application object, used statically by everything: the context, the delegate, the screen on
 * top, the preferences and the application notifications. onCreate sets it all up and creates the
 * AppDelegate; when the library runs under another application class, the first screen does the
 * same through initialiseFromActivity.
 */
public class Application extends android.app.Application {

    public static final String DidFinishLaunchingNotification = "UIApplicationDidFinishLaunchingNotification";
    public static final String DidBecomeActiveNotification = "UIApplicationDidBecomeActiveNotification";
    public static final String WillResignActiveNotification = "UIApplicationWillResignActiveNotification";
    public static final String DidEnterBackgroundNotification = "UIApplicationDidEnterBackgroundNotification";
    public static final String WillEnterForegroundNotification = "UIApplicationWillEnterForegroundNotification";
    public static final String WillTerminateNotification = "UIApplicationWillTerminateNotification";

    /**
     * The preferences file name; changing it starts from an empty file and leaves the stored
     * values unread.
     */
    private static final String preferencesName = "Pugpig.Application";

    private static Context context = null;
    static ApplicationDelegate delegate = null;

    /**
     * Kept by ViewControllerHelper: the screen created or resumed last, cleared when it finishes.
     */
    static ViewController topViewController = null;

    /**
     * AppDelegate.resetUserPreferencesToGlobalName replaces this by reflection, by name.
     */
    private static SharedPreferences preferences = null;

    /**
     * URL.setURLStreamHandlerFactory may be called only once in a JVM, and the Application can be
     * created more than once in one (as test runners do).
     */
    private static boolean streamHandlerFactoryInstalled = false;

    /**
     * Set when a screen comes up whose init method was lost, i.e. the system restarted the process
     * on a screen it had open; see PPAppUtils.handleRestartingFromCrash.
     */
    static boolean restartedOnLostScreen = false;

    @Override
    public void onCreate() {
        super.onCreate();
        initialise(this);
    }

    /**
     * Context first, then the URL handlers and the sandbox reset, which must run before the
     * delegate's init loads anything from the files directory.
     */
    private static void initialise(Context appContext) {
        // The context comes first: the preferences, the sandbox reset and everything below read
        // it.
        setContext(appContext);

        installStreamHandlerFactory();

        if (PPConfig.sharedConfig().enableSandboxReset()) {
            SandboxReset.sharedInstance().onApplicationCreate(context);
        }

        // Assigned before init runs, so code reached from init sees the delegate and
        // initialiseFromActivity does not initialise a second time.
        AppDelegate appDelegate = new AppDelegate();
        delegate = appDelegate;
        appDelegate.init();
    }

    private static void setContext(Context appContext) {
        context = appContext;
        preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    private static void installStreamHandlerFactory() {
        if (!streamHandlerFactoryInstalled) {
            // Set before the attempt, so a failing call is not repeated on a later initialise.
            streamHandlerFactoryInstalled = true;
            try {
                URL.setURLStreamHandlerFactory(PugpigStreamHandlerFactory.getInstance());
            } catch (Error e) {
                PPLog.Log("Application: URL stream handler factory already set: %s", e.getMessage());
            }
        }
    }

    /**
     * Called by every screen as it is created. Initialises the application if its own onCreate has
     * not run (the library under another application class).
     */
    public static void initialiseFromActivity(Activity activity) {
        // A null delegate means this class's onCreate never ran.
        if (delegate == null) {
            initialise(activity.getApplicationContext());
        }

        ParcelableIntentExtra initMethod = ViewControllerHelper.getIntentExtra(activity.getIntent(), "initMethod");
        // The intent still names an init method, but its object is gone.
        if (initMethod != null && initMethod.object() == null) {
            restartedOnLostScreen = true;
        }
    }

    /**
     * For views drawn by a layout editor, where no application is created: gives them a context.
     */
    public static void initialiseInEditModeForView(View view) {
        if (context == null) {
            setContext(view.getContext());
        }
    }

    public static Context context() {
        return context;
    }

    public static ApplicationDelegate delegate() {
        return delegate;
    }

    public static ViewController topViewController() {
        return topViewController;
    }

    /**
     * The activity of the top screen, or null when no screen is open.
     */
    public static Activity topActivity() {
        // Every ViewController shown here is an Activity; one that is not would make this cast
        // throw ClassCastException.
        return (Activity) topViewController;
    }

    public static SharedPreferences preferences() {
        return preferences;
    }

    public static AssetManager assets() {
        return context.getAssets();
    }

    /**
     * Null until the application has a context.
     */
    public static File filesDir() {
        return context == null ? null : context.getFilesDir();
    }

    /**
     * Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE, from the top screen if there is
     * one.
     */
    public static int orientation() {
        // The top screen's configuration follows that screen; the application context is the
        // fallback when no screen is open.
        Context c = topActivity() != null ? topActivity() : context;
        return c.getResources().getConfiguration().orientation;
    }

    /**
     * The versionName of the application package, "n/a" if it cannot be read.
     */
    public static String versionName() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "n/a";
        }
    }

    /**
     * Opens the URL in another app. A file URL is handed over as a FileProvider content URI, and
     * only if FileProvider may share it. Returns false when no app takes it.
     */
    public static boolean openURL(URL url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Other apps cannot be handed a file URL directly; Android 7 and later reject one that
        // leaves the app.
        if ("file".equalsIgnoreCase(url.getProtocol())) {
            Uri uri = FileProvider.externalUriForURL(url);
            if (uri == null) {
                return false;
            }
            // The type is guessed from the file name; when no type is known it stays unset.
            intent.setDataAndType(uri, URLConnection.guessContentTypeFromName(uri.toString()));
            // Lets the receiving app read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setData(Uri.parse(url.toExternalForm()));
        }
        // Needed because the activity is started from the application context, not from an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // No app takes the intent; checking first avoids relying on the exception, which is still
        // caught below.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return false;
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            PPLog.Log("Application: openURL %s: %s", url, e.getMessage());
            return false;
        }
    }

    /**
     * URLs with this protocol are then made with an instance of cls as their handler.
     */
    public static void registerProtocolHandler(String protocol, Class<? extends URLStreamHandler> cls) {
        PugpigStreamHandlerFactory.registerProtocolHandler(protocol, cls);
    }

    /**
     * The iOS status bar spinner; Android has no system network activity indicator, so nothing is
     * shown.
     */
    public static void setNetworkActivityIndicatorVisible(boolean visible) {
    }
}
