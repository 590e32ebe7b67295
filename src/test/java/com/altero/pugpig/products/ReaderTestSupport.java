package com.altero.pugpig.products;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.altero.pugpig.ShadowScriptWebView;
import com.altero.pugpig.TestApp;
import com.altero.pugpig.ui.toolbar.PPToolbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * What the reader's page tests share. They all run in one Robolectric sandbox:
 * {@code @Config(shadows = {ReaderTestSupport.PageScripts.class, ReaderTestSupport.Providers.class})}.
 */
public final class ReaderTestSupport {

    private ReaderTestSupport() {
    }

    /** Taps an icon of a toolbar, as PPToolbar's menu item does (the item id is the icon's drawable). */
    static boolean tapIcon(Activity screen, int toolbarId, int iconDrawable) {
        // performIdentifierAction returns false when no item has that drawable id or none handles
        // it; callers assert the true.
        return ((PPToolbar) screen.findViewById(toolbarId)).getMenu().performIdentifierAction(iconDrawable, 0);
    }

    /** The reader's page web view, with its page load finished as the platform reports it. */
    static WebView loadedPage(ContentViewController reader) throws Exception {
        WebView page = (WebView) reader.pageControl().innerPagedDocControlEx().currentPageView();
        // The page must already have been loaded with loadDataWithBaseURL, or there is no last
        // load to report.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
        TestApp.settle(300);
        return page;
    }

    /** A tap on a link of the page in the web view. */
    static void tapLink(WebView view, final String url) throws Exception {
        // Uses the WebResourceRequest form, marked as a main-frame request with a user gesture, as
        // a tap on a link would be.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return new HashMap<String, String>();
            }
        });
        TestApp.settle(300);
    }

    /**
     * Answers the page's scripts as its DOM would: a script containing a key of {@link #answers}
     * gets that value (JSON, as evaluateJavascript gives it); any other gets "null" at once.
     */
    @Implements(WebView.class)
    public static class PageScripts extends ShadowScriptWebView {

        /**
         * Static, so entries last as long as the sandbox the tests share and stay until removed.
         */
        public static final Map<String, String> answers = new HashMap<String, String>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // HashMap order is unspecified: a script containing two keys may get either answer.
            for (Map.Entry<String, String> answer : answers.entrySet()) {
                // A null callback falls through to the superclass, as an unmatched script does.
                if (script.contains(answer.getKey()) && callback != null) {
                    callback.onReceiveValue(answer.getValue());
                    return;
                }
            }
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * Robolectric's package manager answers queryContentProviders with null; the platform lists the
     * providers that the manifest runs in the named process (FileProvider finds its authority so).
     */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class Providers extends ShadowApplicationPackageManager {

        @Implementation
        @Override
        protected List<ProviderInfo> queryContentProviders(String processName, int uid, int flags) {
            List<ProviderInfo> found = new ArrayList<ProviderInfo>();
            try {
                String name = RuntimeEnvironment.getApplication().getPackageName();
                // GET_PROVIDERS is added to the caller's flags so the provider list is filled.
                PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(name, PackageManager.GET_PROVIDERS | flags);
                if (info.providers != null) {
                    for (ProviderInfo provider : info.providers) {
                        // A null process name lists every provider of the package.
                        if (processName == null || processName.equals(provider.processName)) {
                            found.add(provider);
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // The app's own package is always installed here, so a lookup failure fails the
                // test.
                throw new AssertionError(e);
            }
            return found;
        }
    }
}
