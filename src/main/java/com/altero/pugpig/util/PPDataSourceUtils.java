/*
 * Answers per-page questions about visibility, access, animation and sharing by reading
 * schema-keyed property lists from extended data sources. Most checks parse the first entry of a
 * list into a Dictionary with PPStringUtils.dictionaryFromPugpigPropertyString and test for keys.
 * Sources without extended properties, or pages outside the valid range, fall back to a fixed
 * default for each question. shouldHidePageNumber also consults the purchase state of the document
 * being read, and a one-entry cache remembers the last subscription-attribute scan.
 */
package com.altero.pugpig.util;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.data_source_filter.KGFilteredDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.datasource.HTMLManifestDataSource;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.auth.PPPurchasesManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class PPDataSourceUtils {
    public static boolean implementsEntryForPageNumber(DocumentDataSource dataSource) {
        return KGFilteredDataSource.implementsEntryForPageNumber(dataSource);
    }

    public static AtomEntry entryForPageNumber(DocumentDataSource dataSource, int pageNumber) {
        return KGFilteredDataSource.entryForPageNumber(dataSource, pageNumber);
    }

    public static boolean isPageFree(DocumentDataSource dataSource, int pageNumber) {
        // A page counts as free unless its access list contains protected or metered. Non-extended
        // sources, negative page numbers and out-of-range page numbers are all treated as free.
        boolean free = true;

        if (pageNumber > -1 && dataSource instanceof DocumentExtendedDataSource) {
            DocumentExtendedDataSource extDataSource = (DocumentExtendedDataSource)dataSource;
            if (pageNumber > -1 && pageNumber < dataSource.numberOfPages()) {
                ArrayList<String> list = extDataSource.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/access");
                if (list != null && (list.contains("protected") || list.contains("metered")))
                    free = false;
            }
        }

        return free;
    }

    public static boolean isCustomDataSource(DocumentDataSource dataSource) {
        return dataSource != null && dataSource.numberOfPages() == 1 && (dataSource instanceof HTMLManifestDataSource);
    }

    public static boolean shouldNotAnimateToPageNumber(DocumentDataSource dataSource, int pageNumber) {
        if (dataSource instanceof DocumentExtendedDataSource) {
            DocumentExtendedDataSource extDataSource = (DocumentExtendedDataSource)dataSource;
            ArrayList<String> p = extDataSource.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/attributes");
            if (p != null && p.size() > 0) {
                // Only the first attributes entry is parsed. The page skips animation when it has
                // a donotanimate key, whatever that key's value.
                Dictionary attributes = PPStringUtils.dictionaryFromPugpigPropertyString(p.get(0));
                if (attributes != null && attributes.objectForKey("donotanimate") != null)
                    return true;
            }
        }

        return false;
    }

    public static boolean shouldHidePageNumber(DocumentDataSource dataSource, int pageNumber, boolean considerSubscription) {
        if (dataSource instanceof DocumentExtendedDataSource) {
            DocumentExtendedDataSource extDataSource = (DocumentExtendedDataSource) dataSource;
            ArrayList<String> list = extDataSource.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/display");
            if (list != null) {
                for (String s : list) {
                    // Shuffle and shuffleinto pages are hidden here so that they appear only where
                    // PPDataSource injects them.
                    if (s.equals("hidden") || s.startsWith("shuffle:") || s.startsWith("shuffleinto:"))
                        return true;
                }
            }

            // Purchase state comes from the shared managers for the document currently being read,
            // not from the data source passed in.
            boolean purchased = PPPurchasesManager.sharedManager().hasPurchasedDocument(DocumentManager.sharedManager().currentlyReadingDocument());

            list = extDataSource.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/attributes");
            if (list != null && list.size() > 0) {
                Dictionary attributes = PPStringUtils.dictionaryFromPugpigPropertyString(list.get(0));
                if (attributes != null) {
                    // A private key takes precedence: such pages are hidden only when
                    // considerSubscription is set and the document is not purchased. Marketing
                    // pages are checked only when private is absent, and they are hidden once the
                    // document is purchased.
                    Object o = attributes.objectForKey("private");
                    if (o != null)
                        return (considerSubscription && !purchased);
                    else {
                        o = attributes.objectForKey("marketing");
                        if (o != null)
                            return purchased;
                    }
                }
            }
        }

        return false;
    }

    public static boolean shouldHidePageNumberInToC(DocumentDataSource dataSource, int pageNumber) {
        // Passing false keeps private pages listed in the table of contents even before purchase.
        // A toc_style entry with a hidden key also hides the page there.
        if (shouldHidePageNumber(dataSource, pageNumber, false))
            return true;

        if (dataSource instanceof DocumentExtendedDataSource) {
            DocumentExtendedDataSource extDataSource = (DocumentExtendedDataSource) dataSource;
            ArrayList<String> list = extDataSource.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/toc_style");
            if (list != null && list.size() > 0) {
                Dictionary tocStyle = PPStringUtils.dictionaryFromPugpigPropertyString(list.get(0));
                if (tocStyle != null && tocStyle.objectForKey("hidden") != null)
                    return true;
            }
        }

        return false;
    }

    public static boolean canShareForPageNumber(DocumentDataSource dataSource, int pageNumber) {
        // A null sharing type asks whether any kind of sharing is allowed.
        return canShareForPageNumber(dataSource, pageNumber, null);
    }

    public static boolean shareURLForPageNumber(DocumentDataSource dataSource, int pageNumber) {
        return canShareForPageNumber(dataSource, pageNumber, "url");
    }

    public static boolean shareScreenshotForPageNumber(DocumentDataSource dataSource, int pageNumber) {
        return canShareForPageNumber(dataSource, pageNumber, "screenshot");
    }

    public static String shareImageRelationForPageNumber(DocumentDataSource dataSource, int pageNumber) {
        if (dataSource != null && dataSource instanceof DocumentExtendedDataSource && pageNumber > -1 && pageNumber < dataSource.numberOfPages()) {
            DocumentExtendedDataSource extDataSource = (DocumentExtendedDataSource) dataSource;
            if (implementsEntryForPageNumber(extDataSource)) {
                ArrayList<String> props = extDataSource.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/sharing_mode");
                if (props != null && props.size() > 0) {
                    String sharingPropertyString = props.get(0);

                    if (sharingPropertyString != null && sharingPropertyString.length() > 0) {

                        Dictionary sharingProperties = PPStringUtils.dictionaryFromPugpigPropertyString(sharingPropertyString);

                        if (sharingProperties != null) {
                            // Returns the text inside the first key, in iterator order, that
                            // starts with image( ignoring case, so "image(thumb)" gives "thumb".
                            // The key's last character is dropped as the closing bracket.
                            Iterator iterator = sharingProperties.allKeys().iterator();
                            while (iterator.hasNext()) {
                                String sharingProp = (String) iterator.next();
                                if (sharingProp.toLowerCase().startsWith("image(")) {
                                    return sharingProp.substring(6, sharingProp.length() - 1);
                                }
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    public static boolean canScrapbookPageNumber(DocumentDataSource dataSource, int pageNumber) {
        // Scrapbooking is allowed by default; only a scrapbook value equal to no, ignoring case,
        // forbids it. The sharing_mode list is read only when the source implements
        // entryForPageNumber.
        boolean canScrapbook = true;
        if (dataSource != null && dataSource instanceof DocumentExtendedDataSource && pageNumber > -1 && pageNumber < dataSource.numberOfPages()) {
            DocumentExtendedDataSource extDataSource = (DocumentExtendedDataSource) dataSource;
            ArrayList<String> props = null;
            if (implementsEntryForPageNumber(extDataSource)) {
                props = extDataSource.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/sharing_mode");
            }
            if (props != null && props.size() > 0) {
                String sharingPropertyString = props.get(0);

                if (sharingPropertyString != null && sharingPropertyString.length() > 0) {

                    Dictionary sharingProperties = PPStringUtils.dictionaryFromPugpigPropertyString(sharingPropertyString);

                    if (sharingProperties != null) {
                        if (sharingProperties.objectForKey("scrapbook") != null) {
                            String scrapbookAttr = (String)sharingProperties.objectForKey("scrapbook");
                            if (scrapbookAttr.equalsIgnoreCase("no")) {
                                canScrapbook = false;
                            }
                        }
                    }
                }
            }
        }

        return canScrapbook;
    }

    /**
     * Shared by the three public sharing checks, with sharingType set to null, url or screenshot.
     * An invalid data source or page number gives false.
     */
    private static boolean canShareForPageNumber(DocumentDataSource dataSource, int pageNumber, String sharingType) {
        boolean canShare = false;

        if (dataSource != null && dataSource instanceof DocumentExtendedDataSource && pageNumber > -1 && pageNumber < dataSource.numberOfPages()) {

            DocumentExtendedDataSource extDataSource = (DocumentExtendedDataSource) dataSource;

            ArrayList<String> props = null;
            if (implementsEntryForPageNumber(extDataSource)) {
                props = extDataSource.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/sharing_mode");
            }
            // When the sharing_mode list was not read or is absent, the page defaults to the
            // single mode url.
            if (props == null) {
                props = new ArrayList<String>(Collections.singletonList("url"));
            }

            // URL sharing also needs an external URL for the page, and it is considered only when
            // url or any type is asked for.
            boolean shareURL = (sharingType == null || "url".equals(sharingType)) && extDataSource.externalURLForPageNumber(pageNumber) != null;

            if (props.size() > 0) {
                String sharingPropertyString = props.get(0);

                if (sharingPropertyString != null && sharingPropertyString.length() > 0) {

                    Dictionary sharingProperties = PPStringUtils.dictionaryFromPugpigPropertyString(sharingPropertyString);

                    // Example: with type screenshot, only the screenshot key decides and the
                    // external URL is ignored. With a null type, sharing is allowed by any of url
                    // with an external URL, screenshot, or a key starting with image(.
                    shareURL &= (sharingProperties.objectForKey("url") != null);

                    if ("url".equals(sharingType))
                        canShare = shareURL;
                    else {
                        boolean shareScreenshotProp = (sharingProperties.objectForKey("screenshot") != null);
                        if ("screenshot".equals(sharingType))
                            canShare = shareScreenshotProp;
                        else {
                            boolean shareImageRelation = false;
                            if (sharingType == null) {
                                Iterator iterator = sharingProperties.allKeys().iterator();
                                while (iterator.hasNext()) {
                                    String s = (String) iterator.next();
                                    if (s.startsWith("image(")) {
                                        shareImageRelation = true;
                                        break;
                                    }
                                }
                            }
                            canShare = shareURL || shareScreenshotProp || shareImageRelation;
                        }
                    }
                }

            }
        }

        return canShare;
    }

    public static boolean hasShareableContent(DocumentDataSource dataSource) {
        boolean canShare = false;

        if (dataSource != null && dataSource instanceof DocumentExtendedDataSource) {
            DocumentExtendedDataSource extDataSource = (DocumentExtendedDataSource) dataSource;
            for (int i=0; i<extDataSource.numberOfPages(); i++) {
                // Returns true at the first page with an external URL or any sharing_mode list,
                // without parsing the list.
                if (extDataSource.externalURLForPageNumber(i) != null || extDataSource.propertiesForPageNumber(i, "http://schema.pugpig.com/sharing_mode") != null) {
                    return true;
                }
            }
        }

        return canShare;
    }

    /**
     * One-entry cache for dataSourceHasSubsAttributes, holding the last data source checked
     * (compared by identity) and its answer.
     */
    private static DocumentDataSource hasSubsAttrCachedDataSource = null;
    private static boolean hasSubsAttrCachedResult = false;

    public static boolean dataSourceHasSubsAttributes(DocumentDataSource dataSource) {
        // Later calls with the same instance reuse the stored answer without rescanning. Because
        // the cached source starts as null, a first call with null returns false straight away.
        if (dataSource == hasSubsAttrCachedDataSource)
            return hasSubsAttrCachedResult;
        // The source is recorded before scanning and both return paths store the result, so the
        // cached pair always stays matched.
        hasSubsAttrCachedDataSource = dataSource;

        if (dataSource instanceof DocumentExtendedDataSource) {
            for (int pageNumber = 0; pageNumber < dataSource.numberOfPages(); ++pageNumber) {
                ArrayList<String> p = ((DocumentExtendedDataSource)dataSource).propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/attributes");
                if (p != null && p.size() > 0) {
                    Dictionary attributes = PPStringUtils.dictionaryFromPugpigPropertyString(p.get(0));
                    // A page counts when its first attributes entry has a private or marketing
                    // key, the same keys shouldHidePageNumber acts on.
                    if (attributes != null && (attributes.objectForKey("private") != null || attributes.objectForKey("marketing") != null))
                        return (hasSubsAttrCachedResult = true);
                }
            }
        }
        return (hasSubsAttrCachedResult = false);
    }
}
