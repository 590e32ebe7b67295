/*
 * Extends the platform WebView to load HTML strings against a base URL, report load completion and
 * errors to a WebViewDelegate, run JavaScript synchronously, capture bitmaps and show full-screen
 * custom views. A load starts in loadHTMLString, which sets isLoading and activeBaseURLString. The
 * inner WebViewClient matches onPageFinished against that URL, then waits for a rendered frame (a
 * picture listener below API 23, a visual state callback from 23) or a 500 ms timeout before
 * calling webViewDidFinishLoad. bringToFront is deferred until rendering seems to settle, judged
 * from invalidate() timing on API 19+ and from the idle handler below 19.
 * stringByEvaluatingJavaScriptFromString blocks the calling thread while pumping the looper's
 * queue, using a stack of result slots and a ConditionVariable shared with the result callbacks.
 * Scroll changes are accepted only during zoom, inside scrollTo, or in an overscroll that keeps x;
 * other scroll changes are reverted to the last accepted position.
 */
package com.altero.pugpig.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import com.altero.pugpig.net.PugpigURLCacheProtocol;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.URLUtils;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;

/**
 * Registered as an idle handler on the current thread's message queue while attached to a window;
 * queueIdle drives the deferred bring-to-front below API 19.
 */
public class WebView extends android.webkit.WebView implements MessageQueue.IdleHandler {
    /**
     * Static, so one counter is shared by every instance; it is incremented by each loadHTMLString
     * and used as the visual state request id, so a callback for any earlier load fails the
     * requestId == loadKey check.
     */
    protected static int loadKey = 0;

    /**
     * Stack of result slots for synchronous JavaScript calls: each call pushes "" and its callback
     * overwrites the top slot, so a nested call made while pumping messages gets its own deeper
     * slot.
     */
    private ArrayList<String> pendingJsResults = new ArrayList<>(4);
    /**
     * True from a bringToFront request until rendered() or the pre-19 delayed action performs the
     * real bring; while true, onTouchEvent swallows every event.
     */
    private boolean pendingBringToFront = false;
    private Runnable pendingBringToFrontFallback = null;
    private Runnable pendingBringToFrontAction = null;
    /**
     * Rendering must run longer than this many ms before invalidate gaps are trusted; the next
     * field caps both an accepted gap and the wait derived from it.
     */
    private final int pendingBringToFrontRenderDurationMin = 100;
    private final int pendingBringToFrontInvalidateGapMax = 200;
    /**
     * Largest gap between two invalidate() calls accepted so far in the current bring-to-front
     * scan; 0 means none yet.
     */
    private long pendingBringToFrontInvalidateGap = 0;
    private long pendingBringToFrontFirstInvalidate = 0;
    private long pendingBringToFrontLastInvalidate = 0;
    /**
     * The pre-19 JavaScript style toggle that wakes rendering runs only on the first bringToFront
     * of this view.
     */
    private boolean firstBringToFront = true;
    /**
     * Remembered by setBackgroundColor so avoidBlankScreen can restore it after a temporary
     * change.
     */
    private int backgroundColor = Color.WHITE;
    /**
     * Set only for the duration of scrollTo and onOverScrolled; onScrollChanged reads them to
     * decide whether a scroll is accepted.
     */
    private boolean inScrollTo = false;
    private boolean inOverScroll = false;
    /**
     * 0.0f means the baseline scale has not yet been recorded; isZoomActive records it on its
     * first call with zoom support on.
     */
    private float initialZoomScale = 0.0f;
    private ScrollView2D scrollViewParent = null;
    private int startZoomX = 0;
    private boolean activeZoomState = false;
    private boolean isLoading;
    private boolean pictureListenerActive = false;
    private boolean snapshotSettled = false;
    /**
     * Last accepted scroll position; onScrollChanged snaps back to it when it rejects a scroll.
     */
    private int lastScrollX = 0;
    private int lastScrollY = 0;
    /**
     * Object returned by the hidden getWebViewProvider method, or null when that call fails;
     * several internal fields are looked up on it first and on the WebView class otherwise.
     */
    private Object rWebViewProvider;
    private Field rSelectingText;
    private Field rSelectionStarted;
    private boolean trackingTouches = false;
    /**
     * Position of the last ACTION_DOWN, used to measure vertical drag distance and to pin x while
     * tracking.
     */
    private Point startTouch = new Point();
    private int touchSlop;
    private WebViewDelegate delegate;
    /**
     * Pending finish notification for the current load; non-null from onPageFinished until it
     * runs, and isLoading() reports true during that time.
     */
    private Runnable delegateRunnable;
    /**
     * Exists only while at least one synchronous JavaScript call is outstanding; it is dropped
     * when the result stack empties.
     */
    private ConditionVariable jsEventWait;
    private FrameLayout customViewContainer;
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * On API 19+ holds the decor view's UI flags saved by showCustomView; below 19, -1 marks that
     * showCustomView added the fullscreen window flag and must clear it again.
     */
    private int defaultSystemVisibility = 0;
    private int defaultOrientation = -1;
    /**
     * Only userInteractionEnabled gets its initial value here; initControl sets scrollEnabled to
     * true and pagingEnabled to false.
     */
    protected boolean scrollEnabled, pagingEnabled, userInteractionEnabled = true;
    /**
     * Base URL of the current loadHTMLString load; onPageFinished only reports a page whose URL
     * equals it, and stopLoading blanks the view only while it is set.
     */
    protected String activeBaseURLString = null;
    private WebViewCustomViewDelegate webViewCallback = null;

    /**
     * Each constructor hands off to initControl, so every instance gets the same settings, clients
     * and internal hooks.
     */
    WebView(Context context) {
        super(context);
        initControl();
    }

    WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControl();
    }

    WebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initControl();
    }

    /**
     * Configures settings, clients and scrolling, and installs internal hooks; each reflective
     * step swallows its failure so that construction continues.
     */
    private void initControl() {

        // Remote debugging of web contents is switched on only on API 19+ and only when the
        // application's debuggable flag is set.
        if (Build.VERSION.SDK_INT >= 19) {
            Context appContext = getContext();
            if (appContext != null) {
                appContext = appContext.getApplicationContext();
                if (appContext != null) {
                    ApplicationInfo ai = appContext.getApplicationInfo();
                    int flags = ai.flags;
                    flags &= ApplicationInfo.FLAG_DEBUGGABLE;
                    if (flags != 0)
                        setWebContentsDebuggingEnabled(true);
                }
            }
        }

        try {
            // Looked up by reflection so a missing method is ignored rather than failing; on
            // success the view draws without a hardware or software layer.
            Method m = this.getClass().getMethod("setLayerType", new Class[]{ Integer.TYPE, Paint.class });
            m.invoke(this, 0, null);  // LAYER_TYPE_NONE
        } catch (Exception e) {
        }

        Method getWebViewProvider;
        try {
            // The provider is fetched before the handler patch and initSelectionTracking, which
            // both prefer it over the WebView itself.
            getWebViewProvider = android.webkit.WebView.class.getDeclaredMethod("getWebViewProvider");
            rWebViewProvider = getWebViewProvider.invoke(this);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
        }

        try {
            // Internal fields live on the provider class when a provider exists, otherwise on the
            // WebView class, so both lookups use the same object choice.
            final Class<?> webViewClass = rWebViewProvider != null ? rWebViewProvider.getClass() : android.webkit.WebView.class;
            final Object rWebViewProvider = this.rWebViewProvider != null ? this.rWebViewProvider : this;

            Field mPrivateHandler = webViewClass.getDeclaredField("mPrivateHandler");
            mPrivateHandler.setAccessible(true);
            final Handler originalHandler = (Handler)mPrivateHandler.get(rWebViewProvider);
            // The handler is wrapped only when one exists; the wrapper calls the original's
            // handleMessage directly for every message it lets through.
            if (originalHandler != null) {
                mPrivateHandler.set(rWebViewProvider, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what != 113) { // drop message 113, pass everything else on
                            originalHandler.handleMessage(msg);
                        }
                    }
                });
            }
        } catch (Exception e) {
        }

        scrollEnabled = true;
        pagingEnabled = false;

        // Must follow the provider lookup, because its fallback searches rWebViewProvider's class.
        initSelectionTracking();

        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        // Scaled slop decides in onTouchEvent when a vertical drag is long enough to take the
        // gesture from the parent.
        touchSlop = configuration.getScaledTouchSlop();

        ViewUtils.disableViewOverscroll(this);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient());
        if (Build.VERSION.SDK_INT < 19) {
            // A fixed 100 percent initial scale is set only below API 19; zoom and wide viewport
            // are disabled for every version below.
            setInitialScale(100);
        }
        getSettings().setLoadWithOverviewMode(false);
        getSettings().setUseWideViewPort(false);
        getSettings().setSupportZoom(false);
        getSettings().setBuiltInZoomControls(false);
        getSettings().setDisplayZoomControls(false);
        if (Build.VERSION.SDK_INT >= 16) {
            // File-scheme pages may not read other file URLs or any origin on API 16+.
            getSettings().setAllowFileAccessFromFileURLs(false);
            getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
        if (Build.VERSION.SDK_INT >= 23) {
            // Pre-rasterizing offscreen content is enabled from API 23.
            getSettings().setOffscreenPreRaster(true);
        }
        getSettings().setPluginState(WebSettings.PluginState.ON);

        setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(@NonNull ConsoleMessage consoleMessage) {
                // Returning false leaves the platform's own console handling in place after
                // logging.
                Helper.Log("Web console %s - %s (line %d) - %s", consoleMessage.messageLevel().name(), consoleMessage.sourceId(), consoleMessage.lineNumber(), consoleMessage.message());
                return false;
            }

            @Override
            public void onShowCustomView(View view, int requestedOrientation, android.webkit.WebChromeClient.CustomViewCallback callback) {
                if (webViewCallback != null) {
                    webViewCallback.onShowCustomView(view, callback);
                }
                showCustomView(view, callback);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                if (webViewCallback != null) {
                    webViewCallback.onShowCustomView(view, callback);
                }
                showCustomView(view, callback);
            }


            @Override
            public void onHideCustomView() {
                // Restores the WebView and window first, then informs the external callback.
                hideCustomView();

                if (webViewCallback != null) {
                    webViewCallback.onHideCustomView();
                }
            }
        });


        setHorizontalFadingEdgeEnabled(false);
        setVerticalFadingEdgeEnabled(false);
        // Only a fading vertical scroll bar drawn over the content is shown; edge fades and the
        // horizontal bar are off.
        setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
        setScrollbarFadingEnabled(true);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(true);

        // inject Javascript forwarder on old versions
        if (Build.VERSION.SDK_INT < 19) {
            // Needed by the pre-19 path of stringByEvaluatingJavaScriptFromString, whose generated
            // script calls PugpigAndroid.forwardJSResult and forwardJSError.
            addJavascriptInterface(new JavaScriptForwarder(this), "PugpigAndroid");
        }

        // Goes through the override, so backgroundColor is recorded as white too.
        setBackgroundColor(Color.WHITE);
        setDrawingCacheBackgroundColor(Color.WHITE);
    }

    /**
     * Looks up the two text selection fields on the WebView class first, then on the provider
     * class when the first lookup left rSelectingText null; if both fail, isSelectionInProgress
     * returns false.
     */
    private void initSelectionTracking() {
        try {
            rSelectingText = android.webkit.WebView.class.getDeclaredField("mSelectingText");
            rSelectingText.setAccessible(true);
            rSelectionStarted = android.webkit.WebView.class.getDeclaredField("mSelectionStarted");
            rSelectionStarted.setAccessible(true);
        } catch (NoSuchFieldException ignored) {
        }

        if (rSelectingText == null && rWebViewProvider != null) {
            try {
                rSelectingText = this.rWebViewProvider.getClass().getDeclaredField("mSelectingText");
                rSelectingText.setAccessible(true);
                rSelectionStarted = this.rWebViewProvider.getClass().getDeclaredField("mSelectionStarted");
                rSelectionStarted.setAccessible(true);
            } catch (NoSuchFieldException ignored) {
            }
        }
    }

    /**
     * Black full-screen holder for a custom view; onTouchEvent returns true for every event so
     * touches do not fall through to the content beneath.
     */
    private final class CustomViewContainer extends FrameLayout {
        private CustomViewContainer(Context context) {
            super(context);
            setBackgroundColor(Color.BLACK);
        }

        @Override
        public boolean onTouchEvent(@NonNull MotionEvent event) {
            return true;
        }
    }

    @Override
    public void destroy() {
        hideCustomView();
        ViewParent parent = getParent();
        if (parent != null && ViewGroup.class.isAssignableFrom(parent.getClass())) {
            ((ViewGroup)parent).removeViewInLayout(this);
        }
        super.destroy();
    }

    @Override
    public void stopLoading() {
        super.stopLoading();

        webViewCallback = null;

        if (delegateRunnable != null && getHandler() != null) {
            getHandler().removeCallbacks(delegateRunnable);
            delegateRunnable = null;
        }

        // Only a page loaded through loadHTMLString is replaced with a blank page; clearing the
        // URL first keeps a later onPageFinished for it from matching.
        if (activeBaseURLString != null) {
            activeBaseURLString = null;
            loadUrl("about:blank");
        }

        // stop any pending scrolling
        scrollTo(0, 0);

        invalidate();

        // stop any pending animation
        clearAnimation();

        // properly dispose any rendered view
        destroyDrawingCache();

        clearDisappearingChildren();

        // set the correct state of WebViewCore (if we're still alive)
        resetWebViewRendering();
    }

    /**
     * Sends an empty message to the internal handler and clears the core's skip-draw flag; any
     * step that cannot be found is skipped.
     */
    private void resetWebViewRendering() {
        try {
            Field mPrivateHandler = android.webkit.WebView.class.getDeclaredField("mPrivateHandler");
            mPrivateHandler.setAccessible(true);
            ((Handler)mPrivateHandler.get(WebView.this)).sendEmptyMessage(7);
        } catch (Exception ignored) {
        }

        // The core object is reached only through the provider, so nothing here happens when no
        // provider was found.
        if (this.rWebViewProvider != null) {
            try {
                Field webViewCore = rWebViewProvider.getClass().getDeclaredField("mWebViewCore");
                webViewCore.setAccessible(true);
                Object core = webViewCore.get(rWebViewProvider);

                Field skipDrawFlag = core.getClass().getDeclaredField("m_skipDrawFlag");
                skipDrawFlag.setAccessible(true);
                skipDrawFlag.setBoolean(core, false);
            } catch (NoSuchFieldException | IllegalAccessException ignored) {
            }
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        // Stored before applying so avoidBlankScreen can restore this colour later.
        backgroundColor = color;
        super.setBackgroundColor(color);
    }

    /**
     * Briefly applies a background different from the stored one, then posts a reset to
     * backgroundColor, which changes the background twice and so causes a repaint.
     */
    private void avoidBlankScreen() {
        super.setBackgroundColor(Color.TRANSPARENT + 1);
        post(new Runnable() {
            @Override
            public void run() {
                WebView.super.setBackgroundColor(backgroundColor);
            }
        });
    }

    /**
     * Performs the real bring-to-front once rendering is judged settled, and cancels the pending
     * settle check because it is no longer needed.
     */
    private void rendered() {
        if (pendingBringToFront) {
            super.bringToFront();
            pendingBringToFront = false;
            if (pendingBringToFrontAction != null) {
                removeCallbacks(pendingBringToFrontAction);
            }
            pendingBringToFrontAction = null;
        }
    }

    @Override
    public void invalidate() {
        super.invalidate();

        if (Build.VERSION.SDK_INT >= 19 && pendingBringToFront) {
            long now = System.currentTimeMillis();

            long lastGap = now - pendingBringToFrontLastInvalidate;
            long renderDuration = now - pendingBringToFrontFirstInvalidate;
            pendingBringToFrontLastInvalidate = now;

            // If Webview has been animating more than 100ms AND the elapsed time between the last two invalidates is more than before AND less than 200ms then treat this as delay
            if (renderDuration > pendingBringToFrontRenderDurationMin && lastGap > pendingBringToFrontInvalidateGap && lastGap < pendingBringToFrontInvalidateGapMax)
                pendingBringToFrontInvalidateGap = lastGap;

            // Waits 1.5 times the accepted gap; a zero gap or a wait over 200 ms falls back to 200
            // ms, so a 150 ms gap (225 ms) is capped to 200.
            long renderWait = (long)(1.5f * pendingBringToFrontInvalidateGap);
            if (renderWait <= 0 || renderWait > pendingBringToFrontInvalidateGapMax) {
                renderWait = pendingBringToFrontInvalidateGapMax;
            }

            if (pendingBringToFrontAction != null) {
                removeCallbacks(pendingBringToFrontAction);
            }
            // Replaces any earlier timer, so only the latest invalidate's wait counts.
            pendingBringToFrontAction = new Runnable() {
                @Override
                public void run() {
                    pendingBringToFrontAction = null;
                    if (pendingBringToFront) {
                        rendered();
                    }
                }
            };
            postDelayed(pendingBringToFrontAction, renderWait);
        }
    }

    @Override
    public void bringToFront() {
        if (Build.VERSION.SDK_INT >= 19) {
            // start a new scan for rendering activity
            long now = System.currentTimeMillis();
            // Resets the invalidate timing so gaps from an earlier scan do not affect this one.
            pendingBringToFrontFirstInvalidate = now;
            pendingBringToFrontLastInvalidate = now;
            pendingBringToFrontInvalidateGap = 0;
            if (pendingBringToFrontFallback != null) {
                removeCallbacks(pendingBringToFrontFallback);
            }
            if (pendingBringToFrontAction != null) {
                removeCallbacks(pendingBringToFrontAction);
            }
            pendingBringToFrontAction = null;

            pendingBringToFront = true;

            pendingBringToFrontFallback = new Runnable() {
                @Override
                public void run() {
                    pendingBringToFrontFallback = null;
                    if (pendingBringToFront) {
                        Helper.Log("BringToFront: FALLBACK");
                        rendered();
                    }
                }
            };
            postDelayed(pendingBringToFrontFallback, 1000);

            // Changing the background forces redraws, which feed invalidate() with timing samples.
            avoidBlankScreen();
        } else {
            if (pendingBringToFrontFallback != null) {
                removeCallbacks(pendingBringToFrontFallback);
            }
            if (pendingBringToFrontAction != null) {
                removeCallbacks(pendingBringToFrontAction);
            }
            pendingBringToFrontAction = null;

            pendingBringToFront = true;

            // Below API 19 the fallback calls queueIdle directly, which schedules the same delayed
            // bring as an idle queue would.
            pendingBringToFrontFallback = new Runnable() {
                @Override
                public void run() {
                    pendingBringToFrontFallback = null;
                    if (pendingBringToFront) {
                        queueIdle();
                    }
                }
            };
            postDelayed(pendingBringToFrontFallback, 1000);

            // post an empty message to the queue
            post(new Runnable() {
                @Override
                public void run() {
                }
            });

            // The two style changes below make the page lay out again, which wakes rendering the
            // first time this view is brought forward.
            if (firstBringToFront) {
                firstBringToFront = false;
                // wake up webview rendering code and force a redraw
                if (Build.VERSION.SDK_INT < 19) {
                    evaluateJavaScriptFromString("document.body.style.clear = 'both'", null);
                    evaluateJavaScriptFromString("document.body.style.clear = ''", null);
                }
            }
        }
    }

    public void setUserInteractionEnabled(boolean newUserInteractionEnabled) {
        userInteractionEnabled = newUserInteractionEnabled;
    }

    public boolean isUserInteractionEnabled() {
        return userInteractionEnabled;
    }

    public boolean isBringingToFront () {
        return pendingBringToFront;
    }

    public boolean isLoading() {
        // Also true after onPageFinished while the delegate's finish notification is still
        // pending.
        return this.isLoading || this.delegateRunnable != null;
    }

    @Override
    public void onPause() {
        // Pausing and resuming are passed on only on API 11+.
        if (Build.VERSION.SDK_INT >= 11) {
            super.onPause();
        }
    }

    @Override
    public void onResume() {
        if (Build.VERSION.SDK_INT >= 11) {
            super.onResume();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The idle handler lives only while attached; it is removed again in onDetachedFromWindow.
        Looper.myQueue().addIdleHandler(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        Looper.myQueue().removeIdleHandler(this);
        // Detaching cancels any pending bring-to-front and both of its timers so none of them run
        // on a detached view.
        pendingBringToFront = false;
        if (pendingBringToFrontFallback != null) {
            removeCallbacks(pendingBringToFrontFallback);
            pendingBringToFrontFallback = null;
        }
        if (pendingBringToFrontAction != null) {
            removeCallbacks(pendingBringToFrontAction);
            pendingBringToFrontAction = null;
        }
    }

    @Override
    public boolean queueIdle() {
        if (Build.VERSION.SDK_INT < 19) {
            // after pending work has been done, *if* we are still to be rendered, then ask again
            // for a bring to front.  So basically this should be after everything has been rendered.
            if (pendingBringToFront && pendingBringToFrontAction == null && getParent() != null) {
                pendingBringToFrontAction = new Runnable() {
                    @Override
                    public void run() {
                        // Rechecked because detaching or a new request may have changed the state
                        // during the 50 ms delay; the pending flags are cleared either way.
                        if (pendingBringToFront && pendingBringToFrontAction != null && getParent() != null) {
                            WebView.super.bringToFront();
                            invalidate();
                            getParent().requestLayout();
                        }
                        pendingBringToFront = false;
                        pendingBringToFrontAction = null;

                        // switch off picture filling
                        stopPictureListener();
                    }
                };
                postDelayed(pendingBringToFrontAction, 50);
            }
        }

        // Returning true keeps this handler registered for later idle periods.
        return true;
    }

    /**
     * Sets the frame through ViewUtils and returns this so it can be chained after construction.
     */
    WebView initWithFrame(Rect frame) {
        ViewUtils.setViewFrame(this, frame);
        return this;
    }

    /**
     * Returns null for an unlaid-out view or when the bitmap cannot be created; otherwise the view
     * is drawn at its own size over a white fill.
     */
    public Bitmap getImageFromView() {
        if (getWidth() <= 0 || getHeight() <= 0)
            return null;

        Bitmap bitmap = BitmapUtils.createBitmap(getWidth(), getHeight(), BitmapUtils.preferredConfig);
        if (bitmap == null)
            return null;

        Canvas canvas = new Canvas(bitmap);
        // API 19+ draws the view directly; older versions draw a captured Picture scaled by the
        // current zoom, returning null when capture fails.
        if (Build.VERSION.SDK_INT >= 19) {
            canvas.clipRect(0, 0, getWidth(), getHeight());
            canvas.drawColor(Color.WHITE);
            draw(canvas);
        } else {
            // get the latest scale setting
            Picture picture = capturePicture();
            if (picture == null)
                return null;

            float scale = getScale();
            canvas.scale(scale, scale);
            canvas.clipRect(0, 0, getWidth(), getHeight());
            canvas.drawColor(Color.WHITE);
            canvas.drawPicture(picture);
        }
        return bitmap;
    }

    /**
     * Renders a rect-sized bitmap; only the rect's x origin shifts the drawing, by translating the
     * canvas left.
     */
    public Bitmap getImageFromViewInRect(final Rect rect) {
        if (getWidth() <= 0 || getHeight() <= 0)
            return null;

        Bitmap bitmap = BitmapUtils.createBitmap(rect.size.width, rect.size.height, BitmapUtils.preferredConfig);
        if (bitmap == null)
            return null;

        Canvas canvas = new Canvas(bitmap);
        if (Build.VERSION.SDK_INT >= 19) {
            canvas.clipRect(0, 0, rect.size.width, rect.size.height);
            canvas.drawColor(Color.WHITE);
            canvas.translate(-rect.origin.x, 0);
            draw(canvas);
        } else {
            // get the latest scale setting
            Picture picture = capturePicture();
            if (picture == null)
                return null;

            float scale = getScale();
            canvas.scale(scale, scale);
            canvas.clipRect(0, 0, rect.size.width, rect.size.height);
            canvas.drawColor(Color.WHITE);
            // The canvas is already scaled, so the offset is divided by the scale: with scale 2
            // and x 200 it translates by 100 scaled units, which is 200 pixels.
            canvas.translate(-rect.origin.x / scale, 0);
            canvas.drawPicture(picture);
        }
        return bitmap;
    }

    /**
     * Turns the script into the body of a double-quoted JavaScript string literal; backslashes are
     * doubled first so the escapes added for quotes and newlines are not doubled again. Example:
     * say "hi" becomes say \"hi\", and a line break becomes the two characters \n.
     */
    private String escapeJavaScriptStringForEval(String script) {
        script = script.replaceAll("\\\\", "\\\\\\\\");  // \~\\ + \~\\
        script = script.replaceAll("\"", "\\\\\"");      // "~\" + \~\\\"
        script = script.replaceAll("\n", "\\\\n");       // [LF]~\n + \~\\\n
        return script;
    }

    /**
     * Runs the script and blocks the calling thread until its result arrives, pumping the thread's
     * queue meanwhile so the result callback can run on it. A call made while another is waiting
     * first blocks until the outstanding result has been signalled.
     */
    public String stringByEvaluatingJavaScriptFromString(String script) {
        // Acquire a lock. We'll block the current thread until the callback receives
        // the required value, so we need to be able to have multiple pending js calls.
        if (jsEventWait != null) {
            blockWithMessagePump();
        }
        // Pushes this call's result slot; the callback below writes the top slot and the result is
        // popped after blocking.
        pendingJsResults.add("");

        // Closing an existing variable re-arms it, so an open left by an earlier result does not
        // release this wait.
        if (jsEventWait == null) {
            jsEventWait = new ConditionVariable(false);
        } else {
            jsEventWait.close();
        }

        if (Build.VERSION.SDK_INT >= 19) {
            evaluateJavascript(script, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    // evaluateJavascript passes a JSON encoding of the value; null or the
                    // JavaScript null both become "".
                    if (s == null || s.contentEquals("null"))
                        s = "";
                    // we need to decode the string as Android calls toString on the result (contrast to other platforms that stringify it)
                    JsonReader reader = new JsonReader(new StringReader(s));
                    reader.setLenient(true); // we won't comply strictly
                    try {
                        // Quotes are stripped from s here, but the reader was built from the
                        // original text. Example: "\"abc\"" yields abc from nextString, while a
                        // value such as true or an object keeps its text.
                        if (s.length() > 1 && s.startsWith("\"") && s.endsWith("\"")) {
                            s = s.substring(1, s.length() - 1);
                        }
                        if (reader.peek() != JsonToken.NULL) {
                            if (reader.peek() == JsonToken.STRING || reader.peek() == JsonToken.NUMBER) {
                                String str = reader.nextString();
                                if (str == null)
                                    s = "";
                                else
                                    s = str;
                            }
                        }
                    } catch (IOException e) {
                        Helper.Log("Webview evaluateJavascript onReceiveValue: %s -> %s (error: %s)", script, s, e.getMessage());
                    } finally {
                        try {
                            reader.close();
                        } catch (IOException ignored) {
                        }
                    }
                    // Fills the top slot and releases the waiting thread.
                    pendingJsResults.set(pendingJsResults.size() - 1, s);
                    jsEventWait.open();
                }
            });
        } else {
            // Below API 19 the script runs through a javascript: URL; eval's value or the error
            // text comes back through the PugpigAndroid interface.
            String runScript = escapeJavaScriptStringForEval(script);
            runScript = String.format("javascript:try { PugpigAndroid.forwardJSResult(eval(\"%s\")); } catch(e) { PugpigAndroid.forwardJSError(e.toString()); }", runScript);
            loadUrl(runScript);
        }

        // Returns once the result has been signalled; the slot is popped and the variable dropped
        // when no other call is outstanding.
        blockWithMessagePump();
        String lastJsResult = pendingJsResults.remove(pendingJsResults.size() - 1);
        if (pendingJsResults.isEmpty()) {
            jsEventWait = null;
        }
        return lastJsResult;
    }

    /**
     * On API 19+ this is asynchronous; below 19 it blocks through the synchronous path and then
     * hands the result to the callback, if one is given.
     */
    public void evaluateJavaScriptFromString(String script, final ValueCallback<String> callback) {
        if (Build.VERSION.SDK_INT >= 19) {
            evaluateJavascript(script, callback);
        } else {
            String s = stringByEvaluatingJavaScriptFromString(script);
            if (callback != null)
                callback.onReceiveValue(s);
        }
    }

    /**
     * JavaScript interface used below API 19; each method writes the top result slot of the owning
     * view and opens its wait, so a thrown error returns its message as the result.
     */
    private static final class JavaScriptForwarder {

        private WebView webView;

        private JavaScriptForwarder(WebView webView) {
            this.webView = webView;
        }

        @JavascriptInterface
        public void forwardJSResult(String result) {
            if (result == null)
                result = "";
            webView.pendingJsResults.set(webView.pendingJsResults.size() - 1, result);
            webView.jsEventWait.open();
        }

        @JavascriptInterface
        public void forwardJSError(String result) {
            if (result == null)
                result = "";
            Helper.Log("Exception in javascript: %s", result);
            webView.pendingJsResults.set(webView.pendingJsResults.size() - 1, result);
            webView.jsEventWait.open();
        }
    }

    /**
     * Waits for jsEventWait while dispatching due messages of the current thread's queue itself,
     * reaching the queue's internal next, head message and due time by reflection. Any reflective
     * failure falls back to a plain block with no pumping.
     */
    void blockWithMessagePump() {
        try {
            MessageQueue queue = Looper.myQueue();
            Method queueNext = MessageQueue.class.getDeclaredMethod("next");
            queueNext.setAccessible(true);

            Field queueMessages = MessageQueue.class.getDeclaredField("mMessages");
            queueMessages.setAccessible(true);

            Field messageWhen = Message.class.getDeclaredField("when");
            messageWhen.setAccessible(true);

            // keep dispatching due messages until the result has been signalled
            boolean queueEmpty = true;
            // Keeps looping while no signal arrives within 1 ms; after a pass where next returned
            // null it also waits up to 10 more ms before trying again.
            while (!jsEventWait.block(1) && (!queueEmpty || !jsEventWait.block(10))) {
                queueEmpty = true;
                synchronized (queue) {
                    // Under the queue's lock the head message is checked; an empty queue or a head
                    // that is not yet due just goes back to waiting, so next is only called when
                    // something can be dispatched.
                    long now = SystemClock.uptimeMillis();
                    Message msg = (Message)queueMessages.get(queue);
                    if (msg != null) {
                        long when = messageWhen.getLong(msg);
                        if (now < when)
                            continue;
                    } else {
                        continue;
                    }
                }

                // Each message taken from the queue is dispatched to its handler and then
                // recycled.
                Message msg = (Message) queueNext.invoke(queue);
                queueEmpty = msg == null;
                if (!queueEmpty) {
                    Handler target = msg.getTarget();
                    if (target != null) {
                        target.dispatchMessage(msg);
                        try {
                            msg.recycle();
                        } catch (IllegalStateException e) {
                            // may already be running on the pool, ignore
                        }
                    } else {
                        // A message with no target stops the pumping loop, even if the result has
                        // not arrived.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            jsEventWait.block();
        }
    }

    void setScrollEnabled(boolean newScrollEnabled) {
        scrollEnabled = newScrollEnabled;
    }

    void setPagingEnabled(boolean newPagingEnabled) {
        pagingEnabled = newPagingEnabled;
    }

    boolean isPagingEnabled() {
        return pagingEnabled;
    }

    /**
     * Setting is applied directly on API 17+ and through a reflective lookup before that; a
     * missing method is ignored.
     */
    void setMediaPlaybackRequiresUserAction(boolean mediaPlaybackRequiresUserAction) {
        WebSettings s = getSettings();
        if (Build.VERSION.SDK_INT >= 17) {
            s.setMediaPlaybackRequiresUserGesture(mediaPlaybackRequiresUserAction);
        } else {
            try {
                Method m = s.getClass().getMethod("setMediaPlaybackRequiresUserGesture", boolean.class);
                m.invoke(s, mediaPlaybackRequiresUserAction);
            } catch (Exception e) {
            }
        }
    }

    void setLocalStorageEnabled(boolean localStorageEnabled) {
        getSettings().setDomStorageEnabled(localStorageEnabled);
    }

    /**
     * Enables or disables the database and sets its storage path in the same call.
     */
    void setDatabaseStorageEnabled(boolean databaseStorageEnabled, String databaseStoragePath) {
        getSettings().setDatabaseEnabled(databaseStorageEnabled);
        getSettings().setDatabasePath(databaseStoragePath);
    }

    /**
     * Replacing the delegate cancels any finish notification scheduled for the old one.
     */
    void setDelegate(WebViewDelegate newDelegate) {
        delegate = newDelegate;

        if (delegateRunnable != null && getHandler() != null) {
            getHandler().removeCallbacks(delegateRunnable);
            delegateRunnable = null;
        }
    }

    /**
     * Loads HTML with a base URL and marks the load as active so onPageFinished can recognise it;
     * null html loads an empty document.
     */
    void loadHTMLString(String html, URL baseURL) {
        if (html == null) html = "";
        String baseURLString;
        if (baseURL == null) {
            baseURLString = null;
        } else {
            if (baseURL.getProtocol().equals("file")) {
                if (Build.VERSION.SDK_INT < 11)
                    baseURLString = "file:/" + baseURL.getFile();
                else
                    baseURLString = "file://" + baseURL.getFile();
            } else {
                baseURLString = baseURL.toString();
            }
        }

        isLoading = true;
        activeBaseURLString = baseURLString;
        // Each load gets a new key, so a visual state callback from a previous load is ignored.
        loadKey += 1;
        loadDataWithBaseURL(baseURLString, html, null, null, null);
    }

    @Override
    public boolean isOpaque() {
        return true;
    }

    /**
     * Used only below API 23; the first new picture after onPageFinished runs the pending finish
     * notification early, marked as settled.
     */
    private void startPictureListener() {
        if (Build.VERSION.SDK_INT >= 23)  // VisualStateCallback is preferred above this API
            return;
        if (!pictureListenerActive) {
            setPictureListener(new PictureListener() {
                @Override
                public void onNewPicture(android.webkit.WebView webView, Picture picture) {
                    if (delegateRunnable != null) {
                        if (getHandler() != null) {
                            getHandler().removeCallbacks(delegateRunnable);
                        }
                        snapshotSettled = true;
                        delegateRunnable.run();
                        snapshotSettled = false;
                    }
                }
            });
            pictureListenerActive = true;
        }
    }

    private void stopPictureListener() {
        if (Build.VERSION.SDK_INT >= 23) // VisualStateCallback is preferred above this API
            return;
        if (pictureListenerActive) {
            setPictureListener(null);
            pictureListenerActive = false;
        }
    }

    /**
     * Current scroll position as a point.
     */
    public Point contentOffset() {
        return new Point(getScrollX(), getScrollY());
    }

    public void setContentOffset(Point contentOffset) {
        scrollTo((int) contentOffset.x, (int) contentOffset.y);
    }

    /**
     * The animated flag is ignored; the jump is immediate.
     */
    void setContentOffset(Point contentOffset, Boolean animated) {
        scrollTo((int) contentOffset.x, (int) contentOffset.y);   // animated unsupported
    }

    Size contentSize() {
        return new Size(contentWidth(), contentHeight());
    }

    /**
     * Uses getContentWidth when the reflective call succeeds, otherwise the view's own width.
     */
    private int contentWidth() {
        int width;
        try {
            Method getContentWidth = android.webkit.WebView.class.getMethod("getContentWidth");
            width = (Integer)getContentWidth.invoke(this);
        } catch (Exception e) {
            width = getWidth();
        }
        return width;
    }

    private int contentHeight() {
        // Content height is scaled and rounded down: 1000 at scale 1.5 gives 1500.
        return (int) Math.floor(getContentHeight() * getScale());
    }

    @Override
    public void scrollTo(int x, int y) {
        inScrollTo = true;
        super.scrollTo(x, y);
        inScrollTo = false;
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        inOverScroll = true;
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        inOverScroll = false;
    }

    /**
     * Tries the provider's abortAnimation, then the WebView's own one, so any ongoing fling stops;
     * if neither exists nothing happens.
     */
    private void abortPendingScrollAnimation() {
        boolean done = false;
        if (rWebViewProvider != null) {
            try {
                Method abortAnimation = rWebViewProvider.getClass().getDeclaredMethod("abortAnimation");
                abortAnimation.setAccessible(true);
                abortAnimation.invoke(rWebViewProvider);
                done = true;
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            }
        }
        if (!done) {
            try {
                Method abortAnimation = android.webkit.WebView.class.getDeclaredMethod("abortAnimation");
                abortAnimation.setAccessible(true);
                abortAnimation.invoke(WebView.this);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            }
        }
    }

    /**
     * Zoom counts as active when the current scale differs from the scale recorded on the first
     * call with zoom support on; without zoom support it is never active.
     */
    private boolean isZoomActive() {
        boolean zoomActive;

        if (getSettings().supportZoom()) {
            if (initialZoomScale == 0.0f) {
                initialZoomScale = getScale();
                final ViewParent parent = getParent() != null ? getParent().getParent() : null;
                // Only a ScrollView2D two levels up is tracked; it stops intercepting touches
                // while zoomed so pinch and pan reach this view.
                if (parent instanceof ScrollView2D)
                    scrollViewParent = (ScrollView2D) parent;
            }
            zoomActive = (initialZoomScale != getScale());
            if (scrollViewParent != null) {
                scrollViewParent.interceptTouches = !zoomActive;
            }

            // On entering zoom the horizontal offset is saved; on leaving it is restored into
            // lastScrollX, so the next rejected scroll snaps back to it.
            if (activeZoomState != zoomActive) {
                activeZoomState = zoomActive;
                if (activeZoomState) {
                    startZoomX = lastScrollX;
                } else {
                    // try to keep the horizontal offset fixed so that zooming with a finger works as the user expects
                    lastScrollX = startZoomX;
                }
            }
        } else {
            zoomActive = false;
        }
        return zoomActive;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (!scrollEnabled && t != 0) {
            abortPendingScrollAnimation();
            this.scrollTo(l, 0);
        } else if (isZoomActive() || inScrollTo || (inOverScroll && l == oldl)) {
            lastScrollX = l;
            lastScrollY = t;
            super.onScrollChanged(l, t, oldl, oldt);
        } else {
            // Goes through scrollTo, so the revert itself is accepted and recorded when it
            // re-enters this method.
            this.scrollTo(lastScrollX, lastScrollY);
        }
    }

    /**
     * True only when both selection fields were found and both read true on the provider, or on
     * this view when no provider exists.
     */
    private boolean isSelectionInProgress() {
        try {
            //noinspection SimplifiableIfStatement
            if (rSelectingText != null && rSelectionStarted != null && rSelectingText.getBoolean(rWebViewProvider != null ? rWebViewProvider : this) && rSelectionStarted.getBoolean(rWebViewProvider != null ? rWebViewProvider : this)) {
                return true;
            }
        } catch (IllegalAccessException ignored) {
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!this.isLoading && !pendingBringToFront) {
            final int action = ev.getAction() & MotionEvent.ACTION_MASK;
            // CANCEL is passed on even with interaction disabled, so the page can end a gesture
            // already in progress.
            if ((userInteractionEnabled || action == MotionEvent.ACTION_CANCEL)) {
                switch (action) {
                case MotionEvent.ACTION_DOWN:
                    startTouch.x = ev.getX();
                    startTouch.y = ev.getY();
                    trackingTouches = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // During text selection, moves are passed on unchanged so the selection can
                    // follow the finger.
                    if (!isSelectionInProgress()) {
                        // stop overscrolls that might move the main content
                        if (!trackingTouches) {
                            float y = ev.getY();
                            int dy = (int)Math.abs(y - startTouch.y);
                            // Once vertical travel exceeds the touch slop, or during zoom, the
                            // parent is told not to intercept, so the vertical drag stays with
                            // this view.
                            if (isZoomActive() || dy > touchSlop) {
                                final ViewGroup parent = (ViewGroup)getParent();
                                if (parent != null) {
                                    parent.requestDisallowInterceptTouchEvent(true);
                                }
                                trackingTouches = true;
                            }
                        } else if (!isZoomActive()) {
                            // While tracking without zoom, x is pinned to the touch-down position,
                            // so horizontal motion is removed from the event.
                            ev.setLocation(startTouch.x, ev.getY());
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    trackingTouches = false;
                    break;
                }
                return super.onTouchEvent(ev);
            }
        }
        return true;
    }

    /**
     * Shows a video or plugin view full-screen over the decor view; the context must be an
     * Activity. A second request while one is showing is rejected at once through its own
     * callback.
     */
    private void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        Window window = ((Activity)this.getContext()).getWindow();

        final ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        customViewContainer = new CustomViewContainer(this.getContext());
        customViewContainer.addView(view, lp);

        customViewCallback = callback;
        customView = view;

        final ViewGroup decorView = (ViewGroup) window.getDecorView();
        decorView.addView(customViewContainer, lp);

        if (Build.VERSION.SDK_INT >= 19) {
            defaultSystemVisibility = decorView.getSystemUiVisibility();
            // API 19+ saves the current UI flags and switches to sticky immersive fullscreen;
            // older versions add the fullscreen window flag only if it was absent and mark that
            // with -1.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            final WindowManager.LayoutParams attributes = window.getAttributes();
            if ((attributes.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != WindowManager.LayoutParams.FLAG_FULLSCREEN) {
                defaultSystemVisibility = -1;
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }

        final Activity activity = (Activity)this.getContext();
        // The current orientation is saved so hideCustomView can restore it.
        defaultOrientation = activity.getRequestedOrientation();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

        // The WebView is hidden while the custom view covers the window.
        setVisibility(android.webkit.WebView.INVISIBLE);
    }

    /**
     * Reverses showCustomView step by step, then tells the platform the view is gone and clears
     * all custom view state; it does nothing when no custom view is shown.
     */
    private void hideCustomView() {
        if (customView != null) {
            Window window = ((Activity) this.getContext()).getWindow();

            setVisibility(android.webkit.WebView.VISIBLE);

            if (Build.VERSION.SDK_INT >= 14) {
                customView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }

            final ViewGroup decorView = (ViewGroup) window.getDecorView();
            decorView.removeView(customViewContainer);

            if (Build.VERSION.SDK_INT >= 19) {
                decorView.setSystemUiVisibility(defaultSystemVisibility);
            } else if (defaultSystemVisibility == -1) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            ((Activity) this.getContext()).setRequestedOrientation(defaultOrientation);

            customViewCallback.onCustomViewHidden();

            customViewCallback = null;
            customViewContainer = null;
            customView = null;
        }
    }

    public void setWebViewCallback(WebViewCustomViewDelegate webViewCallback) {
        this.webViewCallback = webViewCallback;
    }

    /**
     * Turns pinch support and the built-in zoom controls on or off together; isZoomActive reads
     * the zoom setting.
     */
    public void setZoomEnabled(boolean zoomEnabled) {
        getSettings().setSupportZoom(zoomEnabled);
        getSettings().setBuiltInZoomControls(zoomEnabled);
    }

    /**
     * Routes navigation to the delegate, serves cached resources, and reports the finish and
     * failure of loads started by loadHTMLString.
     */
    private class WebViewClient extends android.webkit.WebViewClient {

        public WebViewClient() {
        }

        @Override
        public boolean shouldOverrideUrlLoading(android.webkit.WebView view, final String urlString) {
            final URL url = URLUtils.URLWithString(urlString);

            // directly handle links inside our URLCache during initial page load
            final boolean isPugpigSchema = url != null && url.getProtocol().equals("pugpig");
            // During a loadHTMLString load only pugpig-scheme links are intercepted; other links
            // load normally. Once loading ends, any parsable URL goes to the delegate when one is
            // set.
            if (!isLoading || isPugpigSchema) {
                if (delegate == null || url == null) {
                    return false;
                } else {
                    final WebView webView = (WebView) view;
                    // The delegate runs later on the main queue with navigation type 0; returning
                    // true stops the WebView from navigating itself.
                    Dispatch.mainQueue().post(new Runnable() {
                        @Override
                        public void run() {
                            if (delegate != null) {
                                int navigationType = 0;
                                delegate.webViewShouldStartLoadWithRequest(webView, new URLRequest(url), navigationType);
                            }
                        }
                    });
                    return true;
                }
            } else {
                return false;
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, String urlString) {

            final URL url = URLUtils.URLWithString(urlString);
            // Requests the URL cache can handle are answered from it when it returns a response;
            // otherwise the default loading applies.
            if (url != null && PugpigURLCacheProtocol.canInitWithURL(url)) {
                WebResourceResponse response = PugpigURLCacheProtocol.responseForURL(url);
                if (response != null)
                    return response;
            }

            return super.shouldInterceptRequest(view, urlString);
        }

        @Override
        public void onPageFinished(android.webkit.WebView view, final String url) {
            // Only the page loaded by loadHTMLString counts; other finished URLs, or a second
            // finish after isLoading was cleared, are ignored.
            if (isLoading && activeBaseURLString != null && url.equals(activeBaseURLString)) {
                isLoading = false;

                if (delegate != null) {
                    startPictureListener();
                    final WebView fView = (WebView)view;

                    // Runs at most once per load; whether the timeout or a rendering signal runs
                    // it, snapshotSettled tells which, and the timeout case is logged.
                    delegateRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (!snapshotSettled)
                                Helper.Log("Webview snapshot timed out on %s", url == null ? "(unknown)" : url);
                            delegateRunnable = null;
                            if (delegate != null) {
                                delegate.webViewDidFinishLoad(fView);
                            }
                        }
                    };

                    if (Build.VERSION.SDK_INT >= 23) {
                        // On API 23+ the notification runs as soon as a frame for this load's key
                        // has been drawn, cancelling the timeout.
                        postVisualStateCallback(loadKey, new android.webkit.WebView.VisualStateCallback() {
                            @Override
                            public void onComplete(long requestId) {
                                if (requestId == loadKey) {
                                    if (delegateRunnable != null) {
                                        if (getHandler() != null) {
                                            getHandler().removeCallbacks(delegateRunnable);
                                        }
                                        snapshotSettled = true;
                                        delegateRunnable.run();
                                        snapshotSettled = false;
                                    }
                                }
                            }
                        });
                    }
                    // Upper bound of 500 ms on the wait for a rendering signal.
                    postDelayed(delegateRunnable, 500);
                }
            }
        }

        @Override
        public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
            if (delegate != null) {
                // Error text combines the description and code, as in "<description>
                // (ErrorCode=<code>)".
                String details = String.format("%s (ErrorCode=%d)", description, errorCode);
                delegate.webViewDidFailLoadWithError((WebView)view, new Exception(details));
            }
        }
    }
}
