package com.altero.pugpig.products.slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.altero.pugpig.TestApp;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.StartViewController;
import com.altero.pugpig.products.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job: on the first run the help slideshow pages through the Help images of the assets. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SlideshowTest {

    /** The colours of the shipped Help images, Help/help1.png to help3.png (each one that RGB 565 keeps). */
    static final int[] COLOURS = {Color.rgb(0x18, 0x59, 0xAD), Color.rgb(0x29, 0x8A, 0x52), Color.rgb(0xE7, 0x79, 0x18)};

    /**
     * The Help pages are checked on the first run only; the second half of this test checks that a
     * later run skips them.
     */
    @Test
    public void firstRunPagesThroughTheHelpImagesAndLaterRunsSkipThem() throws Exception {
        TestApp.launch(TestApp.launcherIntent());
        TestApp.waitForScreen(StartViewController.class);
        // Only on this first run does the start screen go on to the slideshow, so it is awaited
        // after StartViewController.
        SlideshowActivity slideshow = TestApp.waitForScreen(SlideshowActivity.class);
        ViewPager pager = (ViewPager) slideshow.findViewById(R.id.pager);
        ViewGroup dots = (ViewGroup) slideshow.findViewById(R.id.page_indicator);
        // The page count must match COLOURS, since each page is checked against its entry.
        assertEquals(3, pager.getAdapter().getCount());
        for (int page = 0; page < 3; page++) {
            // Passing false switches the page without the scroll animation, so idling the looper
            // once is enough to show it.
            pager.setCurrentItem(page, false);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(3, dots.getChildCount());
            Fragment shownPage = (Fragment) pager.getAdapter().instantiateItem(pager, page);
            ImageView image = (ImageView) shownPage.getView().findViewById(R.id.slideshow_image);
            Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
            // The middle pixel is read so that the image's edges and any scaling do not affect the
            // check.
            assertEquals(COLOURS[page], shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        }

        // closing it goes on with the start, to the picker
        TestApp.closeHelp(slideshow);
        assertTrue(slideshow.isFinishing());
        assertNotNull(TestApp.waitForScreen(DocumentPickerViewController.class));

        // the next start runs the splash's chain again and goes on to the picker, with no slideshow
        while (TestApp.nextStartedActivity() != null) {
        }
        // The loop above drained the intents already started, so screensUntilPicker sees only this
        // launch's screens.
        TestApp.launch(TestApp.launcherIntent());
        String screens = TestApp.screensUntilPicker();
        // The message is the list of screens, so a failure shows the path taken.
        assertFalse(screens, screens.contains("Slideshow"));
    }
}
