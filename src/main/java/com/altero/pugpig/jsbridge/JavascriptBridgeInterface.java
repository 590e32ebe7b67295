package com.altero.pugpig.jsbridge;

import com.altero.pugpig.ui.PagedDocControl;

import java.net.URL;

/**
 * A handler for "pugpig:" commands sent from a page's Javascript. The class name of a
 * handler is the command name (the URL's host) in this package.
 */
public interface JavascriptBridgeInterface {

    /**
     * Runs the command given by url for the page shown in pageControl.
     */
    void didExecuteCommand(PagedDocControl pageControl, URL url);
}
