package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.altero.pugpig.ShadowScriptWebView;
import com.altero.pugpig.TestApp;
import com.altero.pugpig.net.analytics.ConfiguredApp;
import com.altero.pugpig.util.Dictionary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job: search in an open edition (its own pages) and online search (the edition's rel="search"
 * link on the content stand-in), which the shipped Config.plist turns on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowScriptWebView.class)
public class SearchTest {

    /** The shipped config with online search off, so search looks in the edition's own pages. */
    public static class SearchApp extends ConfiguredApp {
        @Override
        protected Dictionary extraConfig() {
            // Builds Features → Enable Search → true as the extra config.
            return Dictionary.withObject(Dictionary.withObject(Boolean.TRUE, "Enable Search"), "Features");
        }
    }

    @After
    public void shippedConfig() {
        // Resets after each test so the next one gets the shipped config.
        ConfiguredApp.reset();
    }

    private static ListView openSearchAndFind(DocumentViewController reader, String term) throws Exception {
        ReaderSteps.tapIcon(reader, "Search");
        // Lets the search toolbar open before the term is typed.
        ReaderSteps.run(reader, 600);
        ReaderSteps.search(reader, term);
        ReaderSteps.run(reader, 600);
        assertEquals(View.VISIBLE, reader.searchPopoverView().getVisibility());
        // The first list inside the popover holds the results.
        return ReaderSteps.find(reader.searchPopoverView(), ListView.class);
    }

    @Test
    @Config(application = SearchApp.class)
    public void searchListsEachPageWithTheWordOpensOneAndClears() throws Exception {
        DocumentViewController reader = TestApp.openEdition("urn:sample:edition:spring-2024");

        ListView results = openSearchAndFind(reader, "lighthouse");
        ArrayList<String> rows = ReaderSteps.rows(results);
        // One row per page containing the word, each "title|snippet".
        assertEquals(2, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("The Keeper's Diary|lighthouse on the point was kept by one family"));
        assertTrue(rows.get(1), rows.get(1).startsWith("Night Crossing|lighthouse beam sweeps the water"));

        // A result opens its page with the word marked.
        ReaderSteps.tapRow(results, 1);
        ReaderSteps.run(reader, 600);
        assertEquals(2, reader.pageControl().pageNumber());
        assertTrue(ReaderSteps.page(reader).baseUrl.endsWith("/spring/pages/p3.html"));
        assertTrue(ReaderSteps.page(reader).data.contains("kgHLID"));

        // Clearing the term drops the results and reloads the page without the marks.
        ReaderSteps.tapIcon(reader, "Search");
        ReaderSteps.search(reader, "");
        ReaderSteps.run(reader, 800);
        // The same list object is checked again. A cleared term leaves no rows at all, not the
        // status row an unmatched word gives.
        assertEquals(0, results.getAdapter().getCount());
        assertTrue(ReaderSteps.page(reader).baseUrl.endsWith("/spring/pages/p3.html"));
        assertFalse(ReaderSteps.page(reader).data.contains("kgHLID"));

        // A word that stands nowhere leaves only the status row.
        ReaderSteps.search(reader, "narwhal");
        ReaderSteps.run(reader, 600);
        assertEquals(Collections.singletonList("No search results found"), ReaderSteps.rows(results));
    }

    @Test
    public void onlineSearchListsTheServersResults() throws Exception {
        final DocumentViewController reader = TestApp.openEdition("urn:sample:edition:spring-2024");

        final ListView results = openSearchAndFind(reader, "lighthouse");
        // Online results arrive from the server later, so this polls until both rows are there.
        TestApp.waitFor("online results", new TestApp.Condition() {
            public boolean holds() {
                return results.getAdapter().getCount() == 2;
            }
        });
        // The stand-in's result feed gives the summaries; its entries map onto the edition's pages.
        assertEquals(Arrays.asList("The Keeper's Diary|For forty years the lighthouse on the point was kept by one family.",
                "Night Crossing|From the ferry deck the lighthouse beam sweeps the water every ten seconds."), ReaderSteps.rows(results));
        ReaderSteps.tapRow(results, 0);
        ReaderSteps.run(reader, 600);
        // The first online result maps to page 1.
        assertEquals(1, reader.pageControl().pageNumber());

        // The server has no result feed for this word: no results.
        ReaderSteps.tapIcon(reader, "Search");
        ReaderSteps.search(reader, "narwhal");
        TestApp.waitFor("no online results", new TestApp.Condition() {
            public boolean holds() throws Exception {
                // Runs the main looper 40 ms on each check, so posted updates reach the list
                // before its rows are read.
                ReaderSteps.run(reader, 40);
                return ReaderSteps.rows(results).equals(Collections.singletonList("No search results found"));
            }
        });
    }
}
