package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;

import android.webkit.WebView;

import com.altero.pugpig.TestApp;
import com.altero.pugpig.ui.ImageViewController;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job: a page's onImageClick command opens the image viewer on the figure's image and caption. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ReaderTestSupport.PageScripts.class, ReaderTestSupport.Providers.class})
public class ImageViewerTest {

    @After
    public void forgetPage() {
        // answers is static and shared by every test in the process. Clearing it keeps one test's
        // scripted answers out of the next.
        ReaderTestSupport.PageScripts.answers.clear();
    }

    /** The URL of p3's ferry image, set by openFerryPage. */
    private URL image;

    /** Opens the spring edition on p3, whose figure "ferry" holds images/ferry.png. */
    private WebView openFerryPage() throws Exception {
        DocumentViewController reader = TestApp.openEdition("urn:sample:edition:spring-2024");
        // Page index 2 is p3, since pages are zero-based.
        reader.pageControl().setPageNumber(2, false);
        TestApp.settle(300);
        // The image path is resolved against p3's own URL.
        image = URLUtils.URLWithString("images/ferry.png", reader.pageControl().dataSource().urlForPageNumber(2));
        return ReaderTestSupport.loadedPage(reader);
    }

    @Test
    public void imageCommandOpensTheViewerOnTheFigure() throws Exception {
        WebView page = openFerryPage();

        // What p3's <figure id="ferry"> gives the viewer's scripts
        ReaderTestSupport.PageScripts.answers.put("getElementById('ferry').getElementsByTagName('img')", "\"" + image + "\"");
        ReaderTestSupport.PageScripts.answers.put("getElementById('ferry').getElementsByTagName('figcaption')", "\"The last ferry leaves the quay.\"");
        ReaderTestSupport.tapLink(page, "pugpig://onImageClick/ferry");

        ImageViewController viewer = TestApp.waitForScreen(ImageViewController.class);
        assertEquals(1, viewer.numberOfPages());
        assertEquals(image, viewer.urlForPageNumber(viewer.pageNumber()));
        assertEquals("The last ferry leaves the quay.", viewer.captionForPageNumber(viewer.pageNumber()));
    }

    @Test
    public void aGroupOpensOnTheTappedFigureAmongThoseWithAnImage() throws Exception {
        WebView page = openFerryPage();

        // The ferry's group starts with a figure that has no img, which the viewer leaves out.
        ReaderTestSupport.PageScripts.answers.put("getElementById('ferry').getAttribute('data-image-group')", "\"harbour\"");
        // The group lists chart before ferry, separated by a space.
        ReaderTestSupport.PageScripts.answers.put("getFigureGroup", "\"chart ferry\"");
        // An empty answer means chart has no img, which leaves the viewer with one page instead of
        // two.
        ReaderTestSupport.PageScripts.answers.put("getElementById('chart').getElementsByTagName('img')", "\"\"");
        ReaderTestSupport.PageScripts.answers.put("getElementById('ferry').getElementsByTagName('img')", "\"" + image + "\"");
        ReaderTestSupport.tapLink(page, "pugpig://onImageClick/ferry");

        ImageViewController viewer = TestApp.waitForScreen(ImageViewController.class);
        assertEquals(1, viewer.numberOfPages());
        // The viewer opens on ferry, the tapped figure, even though it comes second in its group.
        assertEquals(image, viewer.urlForPageNumber(viewer.pageNumber()));
    }
}
