/*
 * Routes bridge URLs from page JavaScript to command classes in this package, named by the URL
 * host. Each call gets a new instance of the command class, which receives the same page control
 * and URL. Commands read their arguments through the shared query-parameter helper.
 */
package com.altero.pugpig.jsbridge;

import android.net.Uri;

import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.util.PPLog;

import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Singleton object.
 * Handles calls from Javascript object through to handler objects defined as subclasses
 * of JavascriptBridgeInterface.
 *
 */
public class JavascriptBridge implements JavascriptBridgeInterface {

    public static JavascriptBridge sharedBridge = null;

    static public JavascriptBridge sharedBridge() {
        if (sharedBridge == null)
            sharedBridge = new JavascriptBridge();
        return sharedBridge;
    }

    // Singleton accessor.
    protected  JavascriptBridge() {
    }

    @Override
    public void didExecuteCommand(PagedDocControl pageControl, URL url) {
        String command = url.getHost();
        try {
            Class<?> commandClass = Class.forName("com.altero.pugpig.jsbridge." + command);
            // Rejects classes that are not bridge handlers, and also the dispatcher and its
            // subclasses, which would only dispatch the same URL to themselves again.
            if (!JavascriptBridgeInterface.class.isAssignableFrom(commandClass)
                    || JavascriptBridge.class.isAssignableFrom(commandClass)) {
                PPLog.Log("Attempted to run unsupported bridge function: %s", url.toString());
                return;
            }
            JavascriptBridgeInterface commandBridge = (JavascriptBridgeInterface) commandClass.newInstance();
            commandBridge.didExecuteCommand(pageControl, url);
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            PPLog.Log("Attempted to run unsupported bridge function: %s", url.toString());
        }
    }

    /**
     * Keys are lower-cased with the default locale, so Title and title share one entry. A URL that
     * cannot become a URI yields an empty map, so callers see every parameter as missing.
     */
    static Map<String, String> parametersFromURL(URL url) {
        Map<String, String> parameters = new HashMap<>();
        try {
            Uri uri = Uri.parse(url.toURI().toString());
            for (String key : uri.getQueryParameterNames())
                parameters.put(key.toLowerCase(Locale.getDefault()), uri.getQueryParameter(key));
        } catch (URISyntaxException e) {
            // Just return empty map.
        }

        return parameters;
    }
}
