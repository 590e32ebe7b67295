package com.altero.pugpig.ui;

import android.view.View;
import android.webkit.WebChromeClient;

/**
 * Told when a page shows content full screen in a custom view (e.g. a video) and when it hides it
 * again.
 */
public interface WebViewCustomViewDelegate
{
    /**
     * Calling callback.onCustomViewHidden() tells the page the custom view was dismissed.
     */
    void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);
    void onHideCustomView();
}
