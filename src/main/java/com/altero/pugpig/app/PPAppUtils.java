package com.altero.pugpig.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.AppViewController;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.RunnableWith;

/**
 * Starting screens from outside a screen (through ViewControllerHelper, from the application
 * context), plus notification and package helpers.
 */
public class PPAppUtils {

    public static void startViewController(Class<? extends ViewController> cls) {
        startViewController(cls, null, null);
    }

    /**
     * The runnable is run on the new screen once its view has loaded, before it appears.
     */
    public static void startViewController(Class<? extends ViewController> cls, RunnableWith<? extends ViewController> onLoad) {
        startViewController(cls, null, onLoad);
    }

    /**
     * onInit runs on the new screen right after its init method, onLoad after viewDidLoad; either
     * may be null.
     */
    public static void startViewController(Class<? extends ViewController> cls, RunnableWith<? extends ViewController> onInit, RunnableWith<? extends ViewController> onLoad) {
        ViewLauncher launcher = ViewLauncher.launcherForClass(cls);
        launcher.onInit(onInit);
        launcher.onLoad(onLoad);
        addViewController(getViewControllerIntent(launcher));
    }

    /**
     * The intent that starts the launcher's screen; it can be started from the application
     * context.
     */
    public static Intent getViewControllerIntent(ViewLauncher launcher) {
        Intent intent = ViewControllerHelper.getIntent(launcher, Application.context());
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Starts an intent made by getViewControllerIntent.
     */
    public static void addViewController(Intent intent) {
        ViewControllerHelper.presentViewController(Application.context(), intent);
    }

    /**
     * Forgets the objects passed to screens, for when the screens have been reset.
     */
    public static void resetParcelableIntentExtra() {
        // Both stores are cleared together, so neither keeps the objects of the reset screens.
        ParcelableIntentExtra.intentStack.clear();
        ParcelableIntentExtra.hashMap.clear();
    }

    /**
     * When the system has restarted the process on a screen it had open, that screen lost its init
     * method and closes itself; the start screen is shown instead so the start chain runs again.
     */
    public static void handleRestartingFromCrash() {
        if (Application.restartedOnLostScreen) {
            // Cleared first so the start screen is shown once per restart; the delegate must be
            // the AppDelegate here, or the cast throws.
            Application.restartedOnLostScreen = false;
            PPLog.Log("PPAppUtils: restarted on a screen that lost its state, showing the start screen");
            ((AppDelegate) Application.delegate()).showSplashScreen();
        }
    }

    /**
     * Makes URLs with this protocol (e.g. "tel") possible; they are never opened as connections.
     */
    public static void registerProtocolHandler(String protocol) {
        // Every protocol registered this way shares the same handler class.
        PugpigStreamHandlerFactory.registerProtocolHandler(protocol, PugpigStreamHandler.class);
    }

    public static String versionName() {
        return Application.versionName();
    }

    /**
     * The resource id of the application's icon, 0 if it has none.
     */
    public static int applicationIcon() {
        return Application.context().getApplicationInfo().icon;
    }

    /**
     * Opens the launcher activity with the deep link, e.g. "pugpig://content?editionID=x".
     */
    public static PendingIntent deepLinkPendingIntent(String deepLink) {
        Context context = Application.context();
        Intent intent = new Intent(context, AppViewController.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(deepLink));
        // CLEAR_TOP closes the activities above an existing AppViewController in the task instead
        // of stacking another one on them.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // For the same request code the existing pending intent is kept and its intent updated.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE exists from API 23; later releases require pending intents to state their
        // mutability.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // The request code keeps the intents of different links apart
        return PendingIntent.getActivity(context, deepLink.hashCode(), intent, flags);
    }

    public static void showNotification(int id, String title, String text) {
        showNotification(id, title, text, null);
    }

    /**
     * Posts a notification under id, replacing any earlier one with that id; detail, if given, is
     * shown when the notification is expanded.
     */
    public static void showNotification(int id, String title, String text, String detail) {
        Context context = Application.context();
        // A drawable named notificationicon wins; 0 means the theme has none and the application
        // icon is used.
        int smallIcon = PPTheme.getResourceID("notificationicon", "drawable");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(smallIcon != 0 ? smallIcon : applicationIcon())
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true);
        if (detail != null) {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(detail));
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, builder.build());
    }
}
