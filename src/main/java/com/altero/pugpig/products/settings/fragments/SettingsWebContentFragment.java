/*
 * Shows a bundled HTML asset inside a WebView, picking the file from the fragment's item id and
 * recolouring it to match the settings theme. init derives the asset URL. loadWebView reads the
 * file, injects a style block before its head end tag, and loads it with the asset URL as base so
 * relative references resolve, while tapped links go to PPBrowserHelper. onDestroyView blanks and
 * destroys the WebView and drops the reference.
 */
package com.altero.pugpig.products.settings.fragments;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SettingsWebContentFragment extends BaseFragment
{
    private WebView webView;

    @Override
    protected ViewGroup init(LayoutInflater inflater, ViewGroup container) {

        String[] itemIdComponents = mItemId.split("_");

        int index = 0;
        if (itemIdComponents.length > 2) {
            index = Integer.valueOf(itemIdComponents[2]);
        }

        String name = "";

        if (itemIdComponents.length > 0) {
            name = itemIdComponents[0];
        }

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.settings_webcontent, container, false);

        loadWebView(rootView, PPStringUtils.machineFormat("file:///android_asset/%s_%d.html", name, index));
        return rootView;
    }

    private void loadWebView(final View rootView, String url)
    {
        webView = (WebView)rootView.findViewById(R.id.webView);
        webView.setBackgroundColor(0);

        // Both overrides return handleUrl's result, so a link that PPBrowserHelper reports as
        // opened does not load in the WebView, and any other URL loads in place.
        webView.setWebViewClient(new WebViewClient() {
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUrl(request.getUrl().toString());
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // From API level N on, this deprecated overload returns false, leaving the
                // request-based overload above as the only handler.
                return Build.VERSION.SDK_INT < Build.VERSION_CODES.N && handleUrl(url);

            }

            private boolean handleUrl(String urlString) {
                boolean handled = false;
                try {
                    URL url = new URL(urlString);
                    handled = PPBrowserHelper.openURL(url);
                } catch (MalformedURLException e) {
                    PPLog.Log("ERROR! Invalid URL - %s", urlString);
                }

                return handled;
            }
        });

        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        try {
            PPTheme theme = PPTheme.currentTheme();

            URL baseURL = new URL(url);
            String baseURLString = baseURL.toString();

            // on old API levels, drop the host from file URLs
            if (baseURL.getProtocol().equals("file") && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                baseURLString = "file:/" + baseURL.getFile();
            }

            StringBuilder htmlStringBuilder = StringUtils.mutableStringWithContentsOfURL(baseURL);

            // A null result means the asset could not be read, and the page then shows a
            // black-on-white message naming the URL instead of the themed copy.
            if (htmlStringBuilder != null) {

                Pattern pattern = Pattern.compile("</head>", Pattern.CASE_INSENSITIVE);
                Matcher m = pattern.matcher(htmlStringBuilder);

                if (m.find()) {
                    // Colours are masked to their low 24 bits for the hex format, so 0xFF336699
                    // becomes #336699; a file without a head end tag is loaded without the style
                    // block.
                    htmlStringBuilder.insert(m.start(), PPStringUtils.machineFormat("<style> body { background: #%06X; color: #%06X; } a { color: #%06X; } </style>",
                            theme.settingsBackgroundColor() & 0xFFFFFF,
                            theme.settingsTextColor() & 0xFFFFFF,
                            theme.settingsLinkTextColor() & 0xFFFFFF));
                }
            } else {
                htmlStringBuilder =  new StringBuilder(PPStringUtils.machineFormat("<div style='background: #FFFFFF; color: #000000;'>Could not find file %s</div>", url));
            }

            webView.loadDataWithBaseURL(baseURLString, htmlStringBuilder.toString(), null, null, null);
        }
        catch (MalformedURLException ex) {
            PPLog.Log("ERROR: Settings url malformed: %s", url);
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        cleanUpWebView();
    }

    /**
     * The page is blanked and the WebView removed from its parent before destroy, and clearing the
     * field makes a second call do nothing. removeAllViews also detaches any other children of
     * that parent.
     */
    private void cleanUpWebView()
    {
        if (webView != null) {
            webView.loadUrl("about:blank");
            ((ViewGroup)webView.getParent()).removeAllViews();
            webView.destroy();
            webView = null;
        }
    }
}
