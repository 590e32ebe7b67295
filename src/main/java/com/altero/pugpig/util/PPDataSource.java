/*
 * Builds a filtered view of a document's pages, then splices extra pages back into it according to
 * shuffle markers in each page's display properties. Filtering drops hidden and shuffle-marked
 * pages and applies an optional predicate. After that, pages tagged for a named slot are inserted
 * after slot pages, and pages with a shuffle gap are inserted at repeating intervals from a target
 * page. Each insertion updates the inherited filtered-to-original list and rebuilds the reverse
 * map, so both mappings stay consistent.
 */
package com.altero.pugpig.util;

import android.util.SparseIntArray;

import com.android.internal.util.Predicate;
import com.altero.pugpig.data_source_filter.KGFilteredDataSource;
import com.altero.pugpig.data_source_filter.KGFilteredImageStore;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.net.datasource.PPUniquePageToken;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class PPDataSource extends KGFilteredDataSource {
    private PPDataSource(DocumentDataSource originalDataSource, FilterPredicate p) {
        super(originalDataSource, p);
    }

    private static PPDataSource dataSourceWithPredicate(DocumentDataSource originalDataSource, final Predicate<Dictionary> predicate) {
        return new PPDataSource(originalDataSource, new FilterPredicate() {
            @Override
            public boolean apply(DocumentExtendedDataSource dataSource, int pageNumber) {
                // Pages hidden by display or subscription rules are removed before the predicate
                // runs. This also removes every shuffle: and shuffleinto: page, which come back
                // only through injection. A page with no properties is kept.
                boolean keepPage = true;
                if (PPDataSourceUtils.shouldHidePageNumber(dataSource, pageNumber, true))
                    keepPage = false;
                else if (predicate != null) {
                    Dictionary properties = dataSource.propertiesForPageNumber(pageNumber);
                    if (properties != null) {
                        // Besides the page's own properties, the predicate sees the page's unique
                        // token under uniquePageTokenKey.
                        properties.setObject(PPUniquePageToken.uniquePageTokenForPageNumber(pageNumber, dataSource), uniquePageTokenKey);
                        keepPage = predicate.apply(properties);
                    }
                }
                return keepPage;
            }
        });
    }

    public static PPDataSource dataSourceWithPredicateAndTargetPage(DocumentDataSource originalDataSource, final Predicate<Dictionary> predicate, URL targetPage, int targetShuffleGap, URL shufflePage) {
        // Filtering comes first because injection offsets are positions in the already filtered
        // sequence. A negative targetShuffleGap means the shuffle value of the first shuffle page
        // found is used instead.
        PPDataSource filteredDataSource = dataSourceWithPredicate(originalDataSource, predicate);
        return injectedDataSourceForDataSource(filteredDataSource, originalDataSource, targetPage, targetShuffleGap, shufflePage);
    }

    private void injectPageNumber(int pageNumber, int offset) {
        // Inserts original page pageNumber at filtered position offset, shifting later entries
        // right. The reverse map is rebuilt from scratch because every later index moved. When an
        // original page appears more than once, the last filtered index wins, since put
        // overwrites.
        mFilteredToOriginalPageNumbers.add(offset, Integer.valueOf(pageNumber));
        int all = mFilteredToOriginalPageNumbers.size();
        mOriginalToFilteredPageNumbers = new SparseIntArray(all);

        for (int index = 0; index < all; ++index)
            mOriginalToFilteredPageNumbers.put(mFilteredToOriginalPageNumbers.get(index), index);
    }

    public int shuffleGapForPageNumber(int pageNumber) {
        return shuffleForPageNumber(this, pageNumber);
    }

    private static PPDataSource injectedDataSourceForDataSource(PPDataSource filteredDataSource, DocumentDataSource originalDataSource, URL targetPage, int targetShuffleGap, URL shufflePage) {
        if (originalDataSource instanceof DocumentExtendedDataSource) {
            final DocumentExtendedDataSource dataSource = (DocumentExtendedDataSource)originalDataSource;

            // Injection is skipped for sources without extended properties and for empty filtered
            // results, which also keeps the modulo below from dividing by zero.
            if (filteredDataSource.numberOfPages() > 0) {
                int shuffleStart = -1;

                applySlotRewritesForDataSource(filteredDataSource, dataSource);

                if (shufflePage != null)
                    shuffleStart = dataSource.pageNumberForURL(shufflePage);
                if (shuffleStart == -1)
                    shuffleStart = 0;
                // The search starts on the page after shuffleStart, so the requested shuffle page
                // itself is chosen only when no other page carries a shuffle value.
                shuffleStart = nextShuffleablePageNumber(dataSource, shuffleStart);

                if (shuffleStart == -1)
                    return filteredDataSource;

                int shuffleGap = targetShuffleGap;
                if (shuffleGap < 0)
                    shuffleGap = shuffleForPageNumber(dataSource, shuffleStart);

                int targetPageNumber = -1;
                if (targetPage != null)
                    targetPageNumber = filteredDataSource.pageNumberForURL(targetPage);
                if (targetPageNumber == -1)
                    targetPageNumber = 0;

                int offset = targetPageNumber;
                boolean wrapped = false;

                for (;;) {
                    // A zero gap is raised to one so offset keeps advancing and can reach the
                    // wrap-around stop.
                    if (shuffleGap == 0)
                        shuffleGap = 1;
                    offset += shuffleGap;

                    // Example: with target page 2 and a gap of 3, the first shuffle page is
                    // injected at filtered position 5. Once offset runs past the end it wraps
                    // modulo the page count, and the loop stops at the first wrapped offset at or
                    // beyond the target.
                    if (offset >= filteredDataSource.numberOfPages()) {
                        offset = offset % filteredDataSource.numberOfPages();
                        wrapped = true;
                    }
                    if (wrapped && offset >= targetPageNumber)
                        break;

                    filteredDataSource.injectPageNumber(shuffleStart, offset);
                    // Each injected page supplies the gap to the next one, and the shuffle pages
                    // are cycled round, so one page may be injected several times.
                    shuffleGap = shuffleForPageNumber(dataSource, shuffleStart);
                    shuffleStart = nextShuffleablePageNumber(dataSource, shuffleStart);
                }
            }
        }

        return filteredDataSource;
    }

    private static int nextShuffleablePageNumber(DocumentExtendedDataSource dataSource, int afterPageNumber) {
        // Scans circularly, wrapping to page 0, and tests the start page last. Example: with 5
        // pages and afterPageNumber 3, the order is 4, 0, 1, 2, 3; -1 means no page has a shuffle
        // value.
        int test = afterPageNumber;

        do {
            ++test;
            if (test >= dataSource.numberOfPages())
                test = 0;
            if (shuffleForPageNumber(dataSource, test) != -1)
                return test;
        } while (test != afterPageNumber);

        return -1;
    }

    public static int shuffleForPageNumber(DocumentExtendedDataSource dataSource, int pageNumber) {
        // Returns the number after the first shuffle: entry in the display properties, so
        // "shuffle:3" gives 3. Pages without such an entry give -1.
        ArrayList<String> properties = dataSource.propertiesForPageNumber(pageNumber, displayScheme);
        if (properties != null) {
            for (String p : properties) {
                if (p.startsWith("shuffle:"))
                    return StringUtils.stringIntegerValue(p.substring(8));
            }
        }
        return -1;
    }

    private static PPDataSource applySlotRewritesForDataSource(PPDataSource filteredDataSource, DocumentExtendedDataSource dataSource) {
        HashMap<String, ArrayList<Integer>> slotData = shufflablePagesForDataSource(dataSource);

        if (slotData != null) {
            // Each slot starts at a random index into its page list and then advances round-robin.
            // Example: slot pages [4, 9] starting at index 1 fill successive slot positions with
            // 9, 4, 9.
            HashMap<String, Integer> nextSlot = new HashMap<String, Integer>();

            for (String slotKey : slotData.keySet())
                nextSlot.put(slotKey, (int)(Math.random() * slotData.get(slotKey).size()));

            for (int i = 0; i < filteredDataSource.numberOfPages(); ++i) {
                String targetSlotName = targetShuffleSlot(i, filteredDataSource);

                if (targetSlotName != null && slotData.containsKey(targetSlotName)) {
                    int slotIndex = nextSlot.get(targetSlotName);
                    int sourcePage = slotData.get(targetSlotName).get(slotIndex);
                    ++slotIndex;
                    if (slotIndex >= slotData.get(targetSlotName).size())
                        slotIndex = 0;
                    nextSlot.put(targetSlotName, slotIndex);
                    // insert after the slot page and skip over the inserted page
                    ++i;
                    filteredDataSource.injectPageNumber(sourcePage, i);
                }
            }
        }

        return filteredDataSource;
    }

    private static HashMap<String, ArrayList<Integer>> shufflablePagesForDataSource(DocumentExtendedDataSource dataSource) {
        // Groups original page numbers by the name after shuffleinto:, in page order, counting
        // only the first such entry on a page. An empty result becomes null so the caller skips
        // slot rewriting.
        HashMap<String, ArrayList<Integer>> pages = new HashMap<String, ArrayList<Integer>>();

        for (int pageNumber = 0; pageNumber < dataSource.numberOfPages(); ++pageNumber) {
            ArrayList<String> properties = dataSource.propertiesForPageNumber(pageNumber, displayScheme);
            if (properties != null) {
                for (String p : properties) {
                    if (p.startsWith("shuffleinto:")) {
                        String slotname = p.substring(12);
                        if (!pages.containsKey(slotname))
                            pages.put(slotname, new ArrayList<Integer>());
                        pages.get(slotname).add(pageNumber);
                        break;
                    }
                }
            }
        }

        return (pages.size() > 0 ? pages : null);
    }

    private static String targetShuffleSlot(int pageNumber, DocumentExtendedDataSource dataSource) {
        // Reads the display properties of filtered page pageNumber and returns the name after
        // shuffleslots:, or null if there is none.
        ArrayList<String> properties = dataSource.propertiesForPageNumber(pageNumber, displayScheme);
        if (properties != null) {
            for (String p : properties) {
                if (p.startsWith("shuffleslots:"))
                    return p.substring(13);
            }
        }
        return null;
    }

    public DocumentImageStore filteredImageStoreFromOriginal(DocumentImageStore originalImageStore) {
        return new KGFilteredImageStore(originalImageStore, this);
    }

    public static final String uniquePageTokenKey = "PPUniquePageToken";
    private static final String displayScheme = "http://schema.pugpig.com/display";
}
