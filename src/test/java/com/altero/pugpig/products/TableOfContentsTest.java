package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.altero.pugpig.ShadowScriptWebView;
import com.altero.pugpig.TestApp;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPStandardTableOfContentsProvider;
import com.altero.pugpig.ui.TableOfContentsControl;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job: the table of contents of an open edition, and a row of it moving the reader. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowScriptWebView.class)
public class TableOfContentsTest {

    @Test
    public void contentsListSectionsAndArticlesAndRowsOpenTheirPage() throws Exception {
        DocumentViewController reader = TestApp.openEdition("urn:sample:edition:spring-2024");
        assertTrue(reader.tableOfContentsProvider() instanceof PPStandardTableOfContentsProvider);

        // The toolbar's navigation icon opens the drawer, with the current page selected.
        ViewGroup toolbar = (ViewGroup) reader.findViewById(R.id.documentToolbar);
        // The first ImageButton in the toolbar is its navigation icon.
        ReaderSteps.find(toolbar, android.widget.ImageButton.class).performClick();
        ReaderSteps.run(reader, 600);
        assertTrue(reader.tableOfContentsIsOpen());
        TableOfContentsControl toc = (TableOfContentsControl) reader.tableOfContentsProvider().tableOfContentsView();
        // Page numbers count from 0, so 0 is the first page.
        assertEquals(0, toc.selectedPageNumber());

        // Section rows, their articles, a separator before each later section.
        assertEquals(Arrays.asList("Front", "Spring 2024", "", "Features", "The Keeper's Diary", "Night Crossing",
                "", "Members", "Members' Notes"), ReaderSteps.rows(toc));

        // Separators count as rows: 0 Front, 1 Spring 2024, 2 separator, 3 Features, 4 The
        // Keeper's Diary, 5 Night Crossing. Row 5 opens page 2, p3.html.
        ReaderSteps.tapRow(toc, 5);
        ReaderSteps.run(reader, 600);
        assertEquals(2, reader.pageControl().pageNumber());
        assertTrue(ReaderSteps.page(reader).baseUrl.endsWith("/spring/pages/p3.html"));
        assertFalse(reader.tableOfContentsIsOpen());

        // A section row opens the section's first page; the selection follows the reader.
        reader.handleIconClick("tableofcontents");
        ReaderSteps.run(reader, 600);
        assertEquals(2, toc.selectedPageNumber());
        // Row 3 is the Features section. Its first page is page 1, The Keeper's Diary.
        ReaderSteps.tapRow(toc, 3);
        ReaderSteps.run(reader, 600);
        assertEquals(1, reader.pageControl().pageNumber());
        assertEquals(1, toc.selectedPageNumber());

        // The icon closes the drawer that it opened.
        reader.handleIconClick("tableofcontents");
        ReaderSteps.run(reader, 600);
        assertTrue(reader.tableOfContentsIsOpen());
        reader.handleIconClick("tableofcontents");
        ReaderSteps.run(reader, 600);
        assertFalse(reader.tableOfContentsIsOpen());
    }
}
