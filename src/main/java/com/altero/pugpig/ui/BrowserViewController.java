package com.altero.pugpig.ui;

import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.altero.pugpig.app.StandardViewController;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.Locale;

/**
 * In-app browser: one web view filling the screen. Links with a scheme it supports stay in it;
 * any other link (mailto, tel, pugpig, market...) is handed to PPBrowserHelper. Back goes back in
 * the page history before closing the screen.
 */
public class BrowserViewController extends StandardViewController
{
    private android.webkit.WebView webView;

    /**
     * Schemes the in-app browser can show itself.
     */
    public static boolean isSupportedScheme(String scheme)
    {
        if (scheme == null)
            return false;
        // Locale.US keeps lowercasing independent of the device locale, e.g. the Turkish dotless
        // i.
        scheme = scheme.toLowerCase(Locale.US);
        return scheme.equals("http") || scheme.equals("https") || scheme.equals("file");
    }

    // Declared here so ViewLauncher finds an init method on this class.
    @Override
    public void init()
    {
        super.init();
    }

    @Override
    public void viewDidLoad()
    {
        super.viewDidLoad();

        webView = new android.webkit.WebView(getContext());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Protected edition files are opened here because no other app may read them.
        settings.setAllowFileAccess(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String urlString)
            {
                // false lets the web view load the link itself.
                if (isSupportedScheme(Uri.parse(urlString).getScheme()))
                    return false;

                URL url = URLUtils.URLWithString(urlString);
                // A link that does not parse as a URL is dropped, but it is still kept from the
                // web view.
                if (url != null)
                    PPBrowserHelper.openURL(url, true);
                // true keeps the web view on its current page.
                return true;
            }
        });

        view().addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void viewDidUnload()
    {
        super.viewDidUnload();
        if (webView != null) {
            // Nulled after destroy so that loadURL and onBackPressed do nothing once the view is
            // unloaded.
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Insets the page from the screen's edges, e.g. below the status bar.
     */
    public void setPadding(int left, int top, int right, int bottom)
    {
        view().setPadding(left, top, right, bottom);
    }

    public void loadURL(URL url)
    {
        // Ignored before viewDidLoad and after viewDidUnload, when there is no web view.
        if (webView != null && url != null)
            webView.loadUrl(url.toExternalForm());
    }

    @Override
    public void onBackPressed()
    {
        // Back walks the page history first and closes the screen only when there is none left.
        if (webView != null && webView.canGoBack())
            webView.goBack();
        else
            super.onBackPressed();
    }
}
