package com.altero.pugpig.products.slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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
import com.altero.pugpig.ui.FeedPickerTest;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 20: on the first run, with Help images in the assets, the help slideshow pages through them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SlideshowTest {

    static final int[] COLOURS = {Color.RED, Color.GREEN, Color.BLUE};

    @Test
    public void firstRunPagesThroughTheHelpImagesAndLaterRunsSkipThem() throws Exception {
        // The library ships no Help images (an app adds its own): this test adds three.
        Map<String, byte[]> images = new TreeMap<>();
        for (int i = 0; i < COLOURS.length; i++) {
            Bitmap bitmap = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(COLOURS[i]);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            images.put("Help/intro" + (i + 1) + ".png", png.toByteArray());
        }
        FeedPickerTest.addAssets(images);
        // The list is kept for the process; an earlier test in this class loader may have read it.
        Field cached = SlideshowActivity.class.getDeclaredField("mImages");
        cached.setAccessible(true);
        cached.set(null, null);

        TestApp.launch(TestApp.launcherIntent());
        StartViewController splash = TestApp.waitForScreen(StartViewController.class);
        SlideshowActivity slideshow = TestApp.waitForScreen(SlideshowActivity.class);
        ViewPager pager = (ViewPager) slideshow.findViewById(R.id.pager);
        ViewGroup dots = (ViewGroup) slideshow.findViewById(R.id.page_indicator);
        assertEquals(3, pager.getAdapter().getCount());
        for (int page = 0; page < 3; page++) {
            pager.setCurrentItem(page, false);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(3, dots.getChildCount());
            Fragment shownPage = (Fragment) pager.getAdapter().instantiateItem(pager, page);
            ImageView image = (ImageView) shownPage.getView().findViewById(R.id.slideshow_image);
            Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
            assertEquals(COLOURS[page], shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        }

        // closing it goes on with the start, to the picker
        slideshow.findViewById(R.id.slideshow_close).performClick();
        assertTrue(slideshow.isFinishing());
        shadowOf(splash).receiveResult(new Intent(splash, SlideshowActivity.class), Activity.RESULT_CANCELED, null);
        assertNotNull(TestApp.waitForScreen(DocumentPickerViewController.class));

        // the next start runs the splash's chain again and goes on to the picker, with no slideshow
        while (TestApp.nextStartedActivity() != null) {
        }
        TestApp.launch(TestApp.launcherIntent());
        String screens = FeedPickerTest.screensUntilPicker();
        assertFalse(screens, screens.contains("Slideshow"));
    }
}
