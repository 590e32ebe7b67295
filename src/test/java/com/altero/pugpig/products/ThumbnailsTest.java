package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.altero.pugpig.ShadowScriptWebView;
import com.altero.pugpig.TestApp;
import com.altero.pugpig.ui.PPPagedDocControl;
import com.altero.pugpig.ui.PPPagedDocThumbnailControl;
import com.altero.pugpig.ui.Point;

import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job: the thumbnails of an open edition, one per page, and a tap on one moving the reader. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowScriptWebView.class)
public class ThumbnailsTest {

    @Test
    public void thumbnailsShowAnImagePerPageAndATapOpensThePage() throws Exception {
        final DocumentViewController reader = TestApp.openEdition("urn:sample:edition:spring-2024");
        final PPPagedDocControl pages = reader.pageControl();
        // The reader opens in full-page mode; the thumbnails leave it, and a tap on one returns to
        // it.
        assertTrue(pages.isFullPageMode());

        ReaderSteps.tapIcon(reader, "Thumbnails");
        ReaderSteps.run(reader, 600);
        assertFalse(pages.isFullPageMode());
        final PPPagedDocThumbnailControl thumbs = ReaderSteps.find((View) pages, PPPagedDocThumbnailControl.class);
        assertEquals(View.VISIBLE, thumbs.getVisibility());
        // One thumbnail per page: four pages.
        assertEquals(4, thumbs.numberOfThumbs());

        // The pages load one by one for their snapshots; those near the centre of the strip
        // become thumbnails at once, a far one when the strip is scrolled to it.
        final HashSet<String> finished = new HashSet<String>();
        waitForThumbs(reader, pages, thumbs, finished, 3);
        View strip = thumbs.getChildAt(0);
        // Moving from 80% to 10% of the width drags the strip leftward, toward the later
        // thumbnails, bringing the fourth into view.
        fling(strip, strip.getWidth() * 0.8f, strip.getWidth() * 0.1f);
        waitForThumbs(reader, pages, thumbs, finished, 4);
        // Moves the strip back the other way before the tap.
        fling(strip, strip.getWidth() * 0.1f, strip.getWidth() * 0.8f);
        ReaderSteps.run(reader, 2500);
        for (int i = 0; i < 4; i++) {
            assertNotNull(thumbs.thumbImageForThumbNumber(i));
        }

        // A tap on the third thumbnail zooms into that page.
        Point center = thumbs.centerForThumbNumber(2, thumbs);
        long now = SystemClock.uptimeMillis();
        // Down and up 50 ms apart at one point, with no move, count as a tap rather than a drag.
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, center.x, center.y, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, center.x, center.y, 0));
        ReaderSteps.run(reader, 1500);
        assertTrue(pages.isFullPageMode());
        // Thumbnail 2 opens page 2, which counts from 0: p3.html.
        assertEquals(2, pages.pageNumber());
        assertTrue(ReaderSteps.page(reader).baseUrl.endsWith("/spring/pages/p3.html"));
    }

    /** Waits until thumbs 0 to count - 1 show an image, reporting page loads and running the clock. */
    private static void waitForThumbs(final DocumentViewController reader, final PPPagedDocControl pages,
            final PPPagedDocThumbnailControl thumbs, final HashSet<String> finished, final int count) throws Exception {
        TestApp.waitFor("a thumbnail of each of the first " + count + " pages", new TestApp.Condition() {
            public boolean holds() {
                // Each poll does the work itself: it reports finished loads, then runs the reader
                // 300 ms, because snapshots need both.
                ReaderSteps.finishLoads((View) pages, finished);
                ReaderSteps.run(reader, 300);
                // With count 3, the wait holds only once thumbs 0, 1 and 2 all have an image.
                for (int i = 0; i < count; i++) {
                    if (thumbs.thumbImageForThumbNumber(i) == null) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /** Swipes a finger quickly across the view from x1 to x2, then lets the scroll settle. */
    private static void fling(View view, float x1, float x2) {
        float y = view.getHeight() * 0.5f;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x1, y, 0));
        // Five moves 10 ms apart, each a fifth of the way. From 80 to 10 the x values are 66, 52,
        // 38, 24, 10. The short spacing gives the high speed of a fling.
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, x2, y, 0));
    }
}
