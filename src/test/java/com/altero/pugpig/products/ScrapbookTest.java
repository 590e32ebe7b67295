/*
 * Saves page index 2 of an edition through the reader's save icon, then opens the scrapbook screen
 * and checks that it lists that page alone, by title, from a copied file. The save icon is tapped
 * twice because its dialog either adds the page or goes to the scrapbook. The settle calls let
 * queued work finish between steps. The class shadows answer the page's scripts and list the app's
 * content providers.
 */
package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.altero.pugpig.TestApp;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPScrapbookDetailsView;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job: the reader's scrapbook icon saves the page, and the scrapbook screen lists it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ReaderTestSupport.PageScripts.class, ReaderTestSupport.Providers.class})
public class ScrapbookTest {

    @Test
    public void savedPageIsListedInTheScrapbook() throws Exception {
        DocumentViewController reader = TestApp.openEdition("urn:sample:edition:spring-2024");
        reader.pageControl().setPageNumber(2, false);
        TestApp.settle(300);

        // tapIcon passes on performIdentifierAction's result, which is true only when the menu
        // handled the save icon's id.
        assertTrue(ReaderTestSupport.tapIcon(reader, R.id.documentToolbar, R.drawable.save));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Add to scrapbook
        // Lets the add finish before the dialog is opened again.
        TestApp.settle(300);
        assertTrue(ReaderTestSupport.tapIcon(reader, R.id.documentToolbar, R.drawable.save));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Go to scrapbook

        ScrapbookingViewController scrapbook = TestApp.waitForScreen(ScrapbookingViewController.class);
        TestApp.settle(300);
        // The cast gives access to page titles as well as the page count and URLs.
        DocumentExtendedDataSource pages = (DocumentExtendedDataSource) scrapbook.pageControl().dataSource();
        assertEquals(1, pages.numberOfPages());
        assertEquals("Night Crossing", pages.titleForPageNumber(0));
        ArrayList<View> shown = new ArrayList<View>();
        // findViewsWithText collects each view whose text contains the label, which joins the
        // edition and page titles with spaced bars. A count of 1 means the saved page is shown
        // exactly once.
        ReaderSteps.find(scrapbook.getWindow().getDecorView(), PPScrapbookDetailsView.class)
                .findViewsWithText(shown, "Spring 2024   |   Night Crossing", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
        // The page was copied out of the edition's cache, so it stays readable without the edition
        URL page = pages.urlForPageNumber(0);
        // The page's file path lies under the scrapbook folder, and a non-zero length shows the
        // copy has content.
        assertTrue(page.getPath().contains("KGScrapbooks"));
        assertTrue(new File(page.getPath()).length() > 0);
    }
}
