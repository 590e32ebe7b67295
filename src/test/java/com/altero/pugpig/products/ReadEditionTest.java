package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import com.altero.pugpig.ShadowScriptWebView;
import com.altero.pugpig.TestApp;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPDocumentPicker;
import com.altero.pugpig.ui.PPPagedDocControl;
import com.altero.pugpig.ui.WebView;
import com.altero.pugpig.ui.toolbar.PPToolbar;

import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job: read an edition page by page, from the app's start: the reader, its paged document control
 * and web view, the position kept between openings, night mode and text size from the toolbar.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowScriptWebView.class, qualifiers = "w360dp-h640dp-xhdpi")
public class ReadEditionTest {

    private static final String SPRING = "urn:sample:edition:spring-2024";

    @Test
    public void readsPageByPageWithNightModeAndTextSizeAndReopensWhereItWasLeft() throws Exception {
        DocumentViewController reader = TestApp.openEdition(SPRING);
        PPPagedDocControl pages = reader.pageControl();
        WebView web = pages.innerPagedDocControlEx().mainWebView;
        // 300 ms lets the first page load before its base URL is checked.
        run(reader, 300);

        // Opens at the first page, its file handed to the web view as the base URL
        assertEquals(4, pages.numberOfPages());
        assertEquals(0, pages.pageNumber());
        assertLoaded(pages, 0, web);
        // The web view's visibility is only asserted after the finished load is reported, since
        // this web view never reports one itself.
        finishLoad(reader, web);
        assertEquals(View.VISIBLE, web.getVisibility());

        // A swipe to the left turns to the next page, one to the right back again
        int width = pages.getWidth();
        // Swipes are fractions of the control's width, so they hold for any screen size: 0.8 to
        // 0.1 drags 70% of a page leftwards.
        swipe(reader, width * 0.8f, width * 0.1f);
        assertEquals(1, pages.pageNumber());
        assertEquals(1, pages.paneNumber());
        assertLoaded(pages, 1, web);
        // The one web view moves along a strip of panes, so its left edge for pane n is n * width:
        // pane 1 sits at width, pane 2 at 2 * width.
        assertEquals(width, web.getLeft());
        swipe(reader, width * 0.1f, width * 0.8f);
        assertEquals(0, pages.paneNumber());
        assertLoaded(pages, 0, web);
        finishLoad(reader, web);

        // A link to a page of the edition goes to that page
        URL third = pages.dataSource().urlForPageNumber(2);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, third.toString());
        // 500 ms lets the scroll run two panes along, not just one.
        run(reader, 500);
        assertEquals(2, pages.pageNumber());
        assertEquals(2, pages.paneNumber());
        assertEquals(2 * width, web.getLeft());
        assertLoaded(pages, 2, web);
        finishLoad(reader, web);

        // Night mode and text size, from the toolbar through the app's task queue, reach the page
        // on screen and the next pages loaded
        assertTrue(reader.handleIconClick("nightmodetoggle"));
        // Night mode goes through the task queue, so 700 ms passes before the evaluated script is
        // read.
        run(reader, 700);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("'pp-is-nightmode'"));
        assertTrue(reader.handleIconClick("textresize"));
        run(reader, 700);
        assertEquals(1.5f, pages.fontSize(), 0);
        // The size is written with six decimals and scaled by 100: 1.5 gives "(1.500000*100)",
        // that is 150%.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("(1.500000*100)"));
        // Page 3 is loaded fresh, so night mode and size must be in the HTML it loads, not only in
        // a script run on the old page.
        pages.setPageNumber(3, false);
        run(reader, 300);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("'pp-is-nightmode'"));
        assertTrue(html.contains("(1.500000*100)"));
        // Goes back to page 2 before reopening, so the position saved is 2.
        pages.setPageNumber(2, false);
        run(reader, 300);
        finishLoad(reader, web);

        // Opened again, the edition shows the page where the reader left it
        PPDocumentUtils.openDocument(TestApp.edition(SPRING));
        DocumentViewController again = TestApp.waitForScreen(DocumentViewController.class);
        run(again, 300);
        assertEquals(2, again.pageControl().pageNumber());
        assertLoaded(again.pageControl(), 2, again.pageControl().innerPagedDocControlEx().mainWebView);
    }

    /** A double tap on the page shows the toolbar with its icons; writes target/screens/reader.png. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void doubleTapShowsTheToolbarWithItsIcons() throws Exception {
        DocumentViewController reader = TestApp.openEdition(SPRING);
        WebView web = reader.pageControl().innerPagedDocControlEx().mainWebView;
        run(reader, 300);
        finishLoad(reader, web);
        PPToolbar toolbar = (PPToolbar) reader.findViewById(R.id.documentToolbar);
        assertEquals(View.GONE, toolbar.getVisibility());

        doubleTap(reader);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertNotNull(toolbar.getNavigationIcon());
        Menu menu = toolbar.getMenu();
        assertNotNull(menu.findItem(R.drawable.thumbs));
        assertNotNull(menu.findItem(R.drawable.share));
        // the shipped Config.plist turns on search, scrapbooking and the wishlist
        assertNotNull(menu.findItem(R.drawable.search));
        assertNotNull(menu.findItem(R.drawable.save));
        assertNotNull(menu.findItem(R.drawable.wishlist));
        TestApp.screenshot(reader, "reader");
    }

    /** A cache-manifest edition: tapped before download it opens, then downloads and its pages turn. */
    @Test
    public void cacheManifestEditionOpensBeforeDownloadThenDownloadsAndTurnsItsPages() throws Exception {
        PPDocumentPicker picker = (PPDocumentPicker) TestApp.startToPicker().findViewById(R.id.documentPicker);
        // 1000 ms lets the picker fill its list before the edition is tapped.
        DocumentPickerTest.run(1000);
        DocumentViewController reader = DocumentPickerTest.tap(picker, "Holiday Special 2023");
        final Document holiday = TestApp.edition("urn:sample:edition:holiday-2023");
        TestApp.waitFor("download", () -> PPDocumentUtils.isDownloaded(holiday));
        run(reader, 1000);
        PPPagedDocControl pages = reader.pageControl();
        WebView web = pages.innerPagedDocControlEx().mainWebView;
        assertEquals(3, pages.numberOfPages());
        finishLoad(reader, web);
        swipe(reader, pages.getWidth() * 0.8f, pages.getWidth() * 0.1f);
        assertEquals(1, pages.pageNumber());
        // Page numbers count from 0 and file names from 1, so page 1 is p2.html.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().baseUrl.endsWith("/holiday/p2.html"));
    }

    private static void assertLoaded(PPPagedDocControl pages, int page, WebView web) throws Exception {
        String base = shadowOf(web).getLastLoadDataWithBaseURL().baseUrl;
        // Only paths are compared, so the check holds whatever scheme or host either URL carries.
        assertEquals(pages.dataSource().urlForPageNumber(page).getPath(), new URL(base).getPath());
        // The file name counts from 1: page 2 must load p3.html.
        assertTrue(base, base.endsWith("/spring/pages/p" + (page + 1) + ".html"));
    }

    /**
     * Runs the main looper with its clock moving on, so delayed work falls due, and draws the
     * screen every 16 ms as the display would, which moves scroll animations on.
     */
    private static void run(DocumentViewController reader, long millis) throws Exception {
        View root = reader.getWindow().getDecorView();
        // The window must already be laid out; a zero width or height makes createBitmap throw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // One step per 16 ms frame: a 700 ms run is 44 frames (t = 0, 16 … 688).
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
            // idleFor moves only the looper's clock; the short real sleep gives work on other
            // threads wall time between frames.
            Thread.sleep(2);
        }
    }

    /** Tells the web view its page has finished loading, as the browser engine would. */
    private static void finishLoad(DocumentViewController reader, WebView web) throws Exception {
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        run(reader, 700);
    }

    private static void touch(View view, int action, long down, long at, float x, float y) {
        // metaState 0. The event is recycled after dispatch and never reused.
        MotionEvent event = MotionEvent.obtain(down, at, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void swipe(DocumentViewController reader, float fromX, float toX) throws Exception {
        View view = reader.pageControl().innerPagedDocControlEx();
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        touch(view, MotionEvent.ACTION_DOWN, t, t, fromX, y);
        for (int i = 1; i <= 5; i++) {
            // Five moves 10 ms apart, each a fifth further: from 0.8 to 0.1 of the width, each
            // step goes 0.14 of the width. The lift comes 10 ms after the last move.
            touch(view, MotionEvent.ACTION_MOVE, t, t + 10 * i, fromX + (toX - fromX) * i / 5, y);
        }
        touch(view, MotionEvent.ACTION_UP, t, t + 60, toX, y);
        run(reader, 600);
    }

    public static void doubleTap(DocumentViewController reader) throws Exception {
        View view = reader.pageControl().innerPagedDocControlEx();
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        touch(view, MotionEvent.ACTION_DOWN, t, t, x, y);
        touch(view, MotionEvent.ACTION_UP, t, t + 50, x, y);
        // The second down comes 150 ms after the first, 100 ms after the first lift, within the
        // platform's double-tap timeout.
        touch(view, MotionEvent.ACTION_DOWN, t + 150, t + 150, x, y);
        touch(view, MotionEvent.ACTION_UP, t + 150, t + 200, x, y);
        // 600 ms lets the toolbar come in.
        run(reader, 600);
    }
}
