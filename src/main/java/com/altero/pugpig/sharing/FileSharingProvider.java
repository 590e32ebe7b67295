package com.altero.pugpig.sharing;

import android.net.Uri;

import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

/**
 * The one file that a share event attaches (e.g. a page image): where it is written, and the
 * content URI through which other apps read it. The file lies in the caches "Library" folder that
 * FileProvider serves, so FileProvider's allowedExtensions must include png.
 */
class FileSharingProvider {

    /**
     * Every share writes to this same path, so each share replaces the image of the one before.
     */
    private static final String SHARED_FILE_NAME = "PPSharedImage.png";

    /**
     * Null when there is no caches directory to write to.
     */
    static String getSharedFilePath() {
        String cacheDir = FileManager.cachesDirectoryPath();
        if (cacheDir == null) {
            return null;
        }
        String libraryDir = StringUtils.stringByAppendingPathComponent(cacheDir, "Library");
        // If the folder cannot be made, the share gets no path at all rather than a path in a
        // folder that is not there.
        if (!FileManager.createDirectoryAtPath(libraryDir, true)) {
            return null;
        }
        return StringUtils.stringByAppendingPathComponent(libraryDir, SHARED_FILE_NAME);
    }

    /**
     * Null when the file cannot be shared, e.g. when no installed app can view it.
     */
    static Uri getSharedFileUri() {
        String path = getSharedFilePath();
        // A null path is passed on as null.
        return path != null ? FileProvider.externalUriForURL(URLUtils.fileURLWithPath(path)) : null;
    }
}
