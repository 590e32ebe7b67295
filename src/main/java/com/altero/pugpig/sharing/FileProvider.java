package com.altero.pugpig.sharing;

import android.app.ActivityManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.Process;

import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * FileProvider provides a way of exposing local cached files to the outside world.
 * <p/>
 * <p/>
 * File protocol URLs that do not end in one of the whitelisted file extensions (set using the
 * metaData param with allowedExtensions key) will not be returned as content URLs and so will
 * not work with share intents requiring a content URL.
 */
public class FileProvider extends ContentProvider {

    // Use onCreate to store the current context
    @Override
    public boolean onCreate() {
        // The context is kept in a static field because the static helpers below use it; they are
        // not ready until this provider has been created.
        activeContext = getContext();
        return true;
    }

    // Create a file descriptor for the URI.
    @Override
    public ParcelFileDescriptor openFile(Uri uri,
                                         String mode)
            throws FileNotFoundException {
        URL fileURL = internalURLForUri(uri);
        // Only URIs for this provider's authority that resolve to allowed files under the document
        // base can be opened; anything else gives FileNotFoundException.
        if (!canShareURL(fileURL)) {
            throw new FileNotFoundException();
        }
        String fileName = uri.getPath();
        // Create a normal file descriptor using the file name string URI included in the provider request.
        return ParcelFileDescriptor.open(new File(fileName), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    // Overridable methods which are used for read/write not querying the content provider
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Returning null means queries are not supported; this provider only serves file reads.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return URLConnection.guessContentTypeFromName(uri.toString());
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external deletes");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    // Uri convenience methods
    public static Uri externalUriForURL(URL url) {
        if (canShareURL(url)) {
            // The content URI keeps the full local file path, which openFile reads back from the
            // URI path.
            Uri uri = Uri.parse("content://" + authority() + url.getPath());
            // A URI is returned only if some installed app can view it, so callers get null when
            // nothing could open it.
            if (canLaunchUri(uri)) {
                return uri;
            }
        }
        return null;
    }


    // Internal Uri functions
    private static URL internalURLForUri(Uri uri) {
        // Only content URIs carrying this provider's authority map back to a file; anything else
        // gives null, which canShareURL rejects.
        if (uri.getScheme().equals("content") && uri.getHost().equals(authority())) {
            return URLUtils.fileURLWithPath(uri.getPath());
        }
        return null;
    }

    // Convenience methods
    public static boolean canShareURL(URL url) {
        if (url == null || authority() == null) {
            // Without a URL or an authority we are not able to share
            return false;
        }
        String protocol = url.getProtocol();
        if (protocol == null || !protocol.equalsIgnoreCase("file")) {
            return false;
        }
        // If no caches directory is available the app's files directory is used; if that also
        // fails, cacheDir stays null.
        String cacheDir = FileManager.cachesDirectoryPath();
        if (cacheDir == null) {
            try {
                cacheDir = activeContext.getFilesDir().getCanonicalPath();
            } catch (IOException e) {
                // Do nothing
            }
        }
        String docBasePath = StringUtils.stringByAppendingPathComponent(cacheDir, "Library");

        String path = url.getPath();
        // Reject parent directory segments so the path cannot leave the base directory
        for (String segment : path.split("/")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        // Files must sit under the "Library" folder of the caches directory and have an extension
        // listed in allowedExtensions metadata.
        if (path.startsWith(docBasePath)) {
            String ext = StringUtils.stringPathExtension(path);
            return whitelist().contains(ext);

        } else {
            return false;
        }
    }

    // Internal methods
    private static Context activeContext;

    // Check the Uri can be handled by another application
    private static boolean canLaunchUri(Uri uri) {
        String mimeType = URLConnection.guessContentTypeFromName(uri.toString());
        Intent intent = new Intent();
        intent.setComponent(null);
        intent.setDataAndType(uri, mimeType);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_NO_HISTORY);

        List<ResolveInfo> activities = activeContext.getPackageManager().queryIntentActivities(intent, 0);
        return activities != null && activities.size() != 0;
    }

    // Cache the authority and whitelist settings (extensions for permitted files)
    private static String cachedAuthority = null;
    private static Set<String> cachedWhitelist = null;

    // Dig out the authority from the content provider definition.
    private static String authority() {
        // The whitelist is reset here, so it is empty until the provider entry is found; with no
        // context nothing is cached and null is returned.
        if (cachedAuthority == null && activeContext != null) {
            /**
             * To find the authority, the content provider must find the name of its process,
             * using the ActivityManager, and then look itself up with the PackageManager.
             */
            cachedWhitelist = new HashSet<String>();
            String processName = "";
            ActivityManager manager = (ActivityManager) activeContext.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager == null) {
                return null;
            }
            // Looping through each report could be a bit slow - could be worth making make this more efficient
            List<ActivityManager.RunningAppProcessInfo> processInfoList = manager.getRunningAppProcesses();
            if (processInfoList == null) {
                return null;
            }
            for (ActivityManager.RunningAppProcessInfo processInfo : processInfoList) {
                // The name of this app's process is found by matching its pid, since
                // queryContentProviders needs it.
                if (processInfo.pid == Process.myPid()) {
                    processName = processInfo.processName;
                    break;
                }
            }

            /** Now we may find out the content providers of this process,
             * including their meta data.
             */
            List<ProviderInfo> providers = activeContext.getPackageManager().queryContentProviders(processName, Process.myUid(), PackageManager.GET_META_DATA);
            if (providers != null && providers.size() > 0) {
                for (ProviderInfo provider : providers) {
                    // The entry is matched by this class's full name, so the manifest must declare
                    // the provider under exactly that name.
                    if (provider.name.equals("com.altero.pugpig.sharing.FileProvider")) {
                        cachedAuthority = provider.authority;
                        // collect the permitted file extensions from the provider meta data
                        if (provider.metaData != null) {
                            String whitelist = provider.metaData.getString("allowedExtensions");
                            if (whitelist != null) {
                                // A list such as "png, jpg" gives "png" and "jpg"; blank entries
                                // are dropped.
                                String[] exts = whitelist.split(",");
                                for (String ext : exts) {
                                    ext = StringUtils.stringByTrimmingWhitespaceCharacters(ext);
                                    if (ext.length() > 0) {
                                        cachedWhitelist.add(ext);
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
            }

        }
        return cachedAuthority;
    }

    // Build the whitelist from the meta data found.
    private static Set<String> whitelist() {
        if (cachedWhitelist == null) {
            // Calling authority() fills the whitelist as a side effect; it can still be null if no
            // context is available yet.
            authority();
        }
        return cachedWhitelist;
    }
}
