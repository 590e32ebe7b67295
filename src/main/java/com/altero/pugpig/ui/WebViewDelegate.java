package com.altero.pugpig.ui;

import com.altero.pugpig.net.URLRequest;

/**
 * Told by a WebView about links the user follows and about the end of a load started by
 * loadHTMLString.
 */
interface WebViewDelegate
{
    /**
     * Called for a link followed after the page has loaded, and for every pugpig: URL. The
     * WebView itself never loads the request; the delegate decides what happens.
     */
    boolean webViewShouldStartLoadWithRequest(WebView webView, URLRequest request, int navigationType);
    void webViewDidFinishLoad(WebView webView);
    /**
     * error tells why a load started by loadHTMLString did not finish.
     */
    void webViewDidFailLoadWithError(WebView webView, Exception error);
}
