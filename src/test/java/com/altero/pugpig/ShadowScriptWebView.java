package com.altero.pugpig;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's WebView runs no script and never answers evaluateJavascript, so ui.WebView's
 * stringByEvaluatingJavaScriptFromString would wait for ever. This shadow records the script as
 * ShadowWebView does and answers "null" (no result) at once. It also lets layout give the web view
 * its frame, which Robolectric's WebView leaves at 0x0 (its engine takes setFrame and drops it), and
 * a change of its layout params asks for a new layout, as on a device.
 * Use with {@code @Config(shadows = ShadowScriptWebView.class)}.
 */
@Implements(WebView.class)
public class ShadowScriptWebView extends ShadowWebView {

    @RealObject
    private WebView webView;

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // The script is still recorded, so tests can read it back as with ShadowWebView.
        super.evaluateJavascript(script, callback);
        if (callback != null) {
            // Answered before returning, so a caller waiting on the callback never blocks.
            callback.onReceiveValue("null");
        }
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        // Calls View's own setFrame and bypasses WebView's, so layout gives the view a real size.
        return reflector(ViewReflector.class, webView).setFrame(left, top, right, bottom);
    }

    @Implementation
    @Override
    protected void setLayoutParams(ViewGroup.LayoutParams params) {
        // View's own setLayoutParams asks for a new layout, which the WebView path skips.
        reflector(ViewReflector.class, webView).setLayoutParams(params);
    }

    @ForType(View.class)
    interface ViewReflector {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);

        @Direct
        void setLayoutParams(ViewGroup.LayoutParams params);
    }
}
