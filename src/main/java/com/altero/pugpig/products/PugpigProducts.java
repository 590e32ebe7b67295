package com.altero.pugpig.products;

import android.net.Uri;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.UserDefaults;

import java.net.URL;

/**
 * Static helpers that forward to the app delegate. Each returns a neutral value when no delegate
 * is available.
 */
public class PugpigProducts {

    /**
     * Passes a deep linking URI to the delegate's routeInternalAppUri implementation.
     *
     * @param uri deep linking URI.
     *
     * @return true if handled by the delegate
     */
    public static boolean handleURI(Uri uri) {
        // Returns false when there is no delegate, so the caller must handle the URI itself.
        return appDelegate() != null && appDelegate().routeInternalAppUri(uri) == true;
    }

    /**
     * Opens a URL via PPBrowserHelper.
     *
     * @param url URL to open.
     *
     * @return the result of PPBrowserHelper.openURL.
     */
    public static boolean openURL(URL url) {
        return PPBrowserHelper.openURL(url);
    }

    /**
     * Get the app's content font size.
     *
     * @return the delegate's content font size, or 0 if there is no delegate
     */
    public static int contentFontSize() {
        return appDelegate() != null ? appDelegate().contentFontSize() : 0;
    }

    /**
     * Set the app's content font size.
     *
     * @param index font size setting
     *
     * @return true if changed.
     */
    public static boolean setContentFontSize(int index) {
        return appDelegate() != null ? appDelegate().setContentFontSize(index) : false;
    }

    /**
     * Return the app's current content night mode setting.
     *
     * @return true if night mode is on for content.
     */
    public static boolean contentNightMode() {
        // Reads the stored setting directly, without the delegate, so it also works when no
        // delegate exists.
        UserDefaults defaults =  new UserDefaults();
        return defaults.boolForKey("KGNightMode");
    }

    /**
     * Sets the app's content night mode setting.
     *
     * @return true if changed.
     */
    public static boolean setContentNightMode(boolean nightMode) {
        return appDelegate() != null ? appDelegate().setNightMode(nightMode) : false;
    }

    // App Delegate
    // -------------------------------------------

    private static AppDelegate appDelegate() {
        return (AppDelegate) Application.delegate();
    }
}
