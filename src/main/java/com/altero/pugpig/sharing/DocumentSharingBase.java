package com.altero.pugpig.sharing;

import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.FileManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Superclass with convenience methods for sharing implementations
 */
class DocumentSharingBase {
    protected DocumentSharingBase() {
    }

    // intent helpers

    // Construct an intent and, in API levels 16 and above, create a labeled intent specific to that package
    protected static Intent createIntent(String intentName,
                                         String mimeType,
                                         ResolveInfo resolveInfo)
    {
        // The component is pinned to the resolved activity so the intent goes straight to it and
        // does not open another picker.
        Intent intent = new Intent(intentName);
        intent.setType(mimeType);
        intent.setPackage(resolveInfo.activityInfo.applicationInfo.packageName);
        intent.setClassName(intent.getPackage(), resolveInfo.activityInfo.name);
        // LabeledIntent is given the resolved label and icon so each entry shows its own name in
        // the chooser; a zero resource id on the activity means it has none, so the ResolveInfo's
        // value is used.
        if (Build.VERSION.SDK_INT >= 16) {
            // create a labeled intent with the label and icon of either the activity or, failing that, the resolved component
            intent = new LabeledIntent(intent, intent.getPackage(),
                                       resolveInfo.activityInfo.labelRes != 0 ? resolveInfo.activityInfo.labelRes : resolveInfo.labelRes,
                                       resolveInfo.activityInfo.icon != 0 ? resolveInfo.activityInfo.icon : resolveInfo.icon);
        }
        return intent;
    }

    // Build a list of specific package intents if the package array  specified. If an array is passed, then return a list of intents supporting that mime type for that exact package. If no array is passed, then return all installed packages supporting that mime type
    protected static List<Intent> buildPackageList(String intentName,
                                                   String mimeType,
                                                   String... packages)
    {
        List<Intent> resolvedPackages = new ArrayList<Intent>();
        // With no package names given, every activity answering this action and MIME type is
        // returned, one intent for each.
        if (packages.length == 0) {
            Intent intent = new Intent(intentName);
            intent.setType(mimeType);
            List<ResolveInfo> ri = Application.context().getPackageManager().queryIntentActivities(intent, 0);
            if (ri != null) {
                for (ResolveInfo r : ri) {
                    resolvedPackages.add(createIntent(intentName, mimeType, r));
                }
            }
        } else {
            // Each named package is queried on its own, so a package that is not installed adds
            // nothing and raises no error.
            for (String packageName : packages) {
                Intent intent = new Intent(intentName);
                intent.setPackage(packageName);
                intent.setType(mimeType);
                List<ResolveInfo> ri = Application.context().getPackageManager().queryIntentActivities(intent, 0);
                if (ri != null) {
                    for (ResolveInfo r : ri) {
                        resolvedPackages.add(createIntent(intentName, mimeType, r));
                    }
                }
            }
        }
        return resolvedPackages;
    }

    // page properties helpers

    // return the image variant for the current view size, to be cached if necessary for the purpose of sharing
    protected static String currentImageVariant(PagedDocControl pageControl) {
        // The orientation number is used as the variant key, so it must match the key the image
        // store uses when snapshots are saved for that orientation.
        return String.format("%d",
                             pageControl.orientationForSize(new Size(pageControl.getWidth(),
                                                                     pageControl.getHeight())));
    }

    // return the document's external URL for the current page, or an empty string if this isn't available
    protected static String getExternalURL(PagedDocControl pageControl) {
        DocumentDataSource ds = pageControl.dataSource();
        String externalUrl = "";
        // Only the extended data source can give a URL; any other source, including null, gives an
        // empty string.
        if (!(ds instanceof DocumentExtendedDataSource)) {
            externalUrl = "";
        } else {
            URL url = ((DocumentExtendedDataSource)ds).externalURLForPageNumber(pageControl.pageNumber());
            externalUrl = (url == null ? "" : url.toString());
        }
        return externalUrl;
    }

    // return the page title for the current page, or an empty string if this isn't available
    protected static String getPageTitle(PagedDocControl pageControl) {
        DocumentDataSource ds = pageControl.dataSource();
        String title = "";
        if (!(ds instanceof DocumentExtendedDataSource)) {
            title = "";
        } else {
            // A null title becomes an empty string so the format replacement never gets a null
            // value.
            title = ((DocumentExtendedDataSource)ds).titleForPageNumber(pageControl.pageNumber());
            if (title == null) {
                title = "";
            }
        }
        return title;
    }

    // return the page summary for the current page, or an empty string if this isn't available
    protected static String getPageSummary(PagedDocControl pageControl) {
        DocumentDataSource ds = pageControl.dataSource();
        String summary = "";
        if (!(ds instanceof DocumentExtendedDataSource)) {
            summary = "";
        } else {
            summary = ((DocumentExtendedDataSource)ds).summaryForPageNumber(pageControl.pageNumber());
            if (summary == null) {
                summary = "";
            }
        }
        return summary;
    }

    // class properties and helpers

    static boolean attachSnapshot = true;
    static String attachLinkRelation = null;

    // cached URI of the image to be sent to email and other data types that support it
    private static boolean hasCachedImageUri = false;
    private static Uri cachedImageUri = null;

    // reset the status of the image, for example when a different sharing method was started, so that we know to re-cache the image if needed for attachment. This should be done once per sharing event
    static void resetCachedImage() {
        // Clearing the flag makes the next sharedImageUri call build the image again, and deleting
        // the old file stops a stale image from a previous share being attached.
        hasCachedImageUri = false;
        cachedImageUri = null;
        String sharingPath = FileSharingProvider.getSharedFilePath();
        if (sharingPath != null) {
            FileManager.removeItemAtPath(sharingPath);
        }
    }

    // prepare an image to be attached to email / twitter / facebook and create a URI to that image that other apps can access, both within the app and without.
    protected static Uri sharedImageUri(PagedDocControl pageControl) {
        // The first call settles the result for the whole share event, whether a URI was found or
        // not, until resetCachedImage is called.
        if (hasCachedImageUri) {
            // if the image is cached already, we don't have to do anything but return the URI
            return cachedImageUri;
        }
        // The flag is set before any work, so a failed or missing image is not looked for again by
        // each of the several intents.
        hasCachedImageUri = true; // so that we won't try and re-cache the image if no source is found for it

        String sharingPath = FileSharingProvider.getSharedFilePath();
        // Without a shared file path there is nowhere to write the image, so the null URI is
        // returned.
        if (sharingPath == null) {
            return cachedImageUri;
        }

        Bitmap bitmapImage = null;
        if (attachLinkRelation != null) {
            // look for a linked thumbnail
            if (pageControl.dataSource() instanceof DocumentExtendedDataSource) {
                DocumentExtendedDataSource ds = (DocumentExtendedDataSource)pageControl.dataSource();
                URL thumbURL = ds.linkForPageNumber(pageControl.pageNumber(),
                                                    attachLinkRelation);

                // Only local file URLs are read, so this never opens a network connection.
                if (thumbURL != null && thumbURL.getProtocol().equals("file")) {
                    byte[] thumbData = DataUtils.dataWithContentsOfURL(thumbURL);
                    if (thumbData != null) {
                        bitmapImage = BitmapUtils.decodeByteArray(thumbData);
                    }
                }
            }
        } else if (attachSnapshot) {
            // look for a pre-rendered snapshot
            int pageOrientation = pageControl.orientationForSize(new Size(pageControl.getWidth(),
                                                                          pageControl.getHeight()));
            if (pageControl.paneManager().hasSnapshotsForPageNumber(pageControl.pageNumber(), pageOrientation)) {
                bitmapImage = pageControl.imageStore().imageForPageNumber(pageControl.pageNumber(),
                                                                          currentImageVariant(pageControl));
            }
        }

        // The URI is set only when the PNG file was actually written, so a failed write leaves it
        // null and no attachment is added.
        if (bitmapImage != null && BitmapUtils.writeToFile(bitmapImage,
                                                           sharingPath,
                                                           Bitmap.CompressFormat.PNG,
                                                           100))
        {
            cachedImageUri = FileSharingProvider.getSharedFileUri();
        }
        return cachedImageUri;
    }

    // string-replace normalised tags in the format %replace% with a given value, and restrict the replacements to a given number of characters
    protected static String stringReplaceWithSizeLimit(String source,
                                                       String target,
                                                       String replacement,
                                                       int defaultSizeLimit)
    {
        // The optional ":N" suffix allows at most five digits, so "%content:300%" captures ":300"
        // and "%content:%" captures only ":".
        Pattern p = Pattern.compile("%" + target + "(:\\d{0,5}+)?%");
        Matcher m = p.matcher(source);
        StringBuffer result = new StringBuffer();

        while (m.find()) {
            int clipLength = -1;
            String len = m.group(1);
            // A bare ":" has length 1 and is treated as having no limit.
            if (len != null && len.length() > 1) {
                try {
                    clipLength = Integer.parseInt(len.substring(1));
                } catch (NumberFormatException e) {
                    clipLength = -1;
                }
            }
            // A default of 0 or less means no limit when the tag gives none: "%title%" is never
            // clipped because callers pass 0.
            if (clipLength == -1 && defaultSizeLimit > 0) {
                clipLength = defaultSizeLimit;
            }

            String r = replacement;
            if (clipLength != -1) {
                // The limit is capped at the text length, so "%summary:50%" with a 20-character
                // summary inserts all 20 characters.
                if (clipLength > r.length()) {
                    clipLength = r.length();
                }
                r = replacement.substring(0, clipLength);
            }

            // Escape for special characters in replacement string
            r = r.replace("\\", "\\\\").replace("$", "\\$");
            m.appendReplacement(result, r);
        }

        m.appendTail(result);
        return result.toString();
    }

}
