package com.altero.pugpig.util;

import com.altero.pugpig.app.Application;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Static helpers for working with local files, directories and bundled assets.
 */
public class FileManager
{

  //
  // Verify the existence of an item at a specified path.
  // The path does not need to refer only to a file object, it can refer to
  // directories as well.

  public static boolean fileExistsAtPath(String path)
  {
    File file = new File(path);

    // Directories count as well as files, so this is true wherever anything exists at the path.
    return file.exists();
  }

  //
  // Check whether the item at the specified path is a file or directory.
  //

  public static boolean isFileAtPath(String path)
  {
    File file = new File(path);

    return file.exists() && file.isFile();
  }

  public static boolean isDirectoryAtPath(String path)
  {
    File file = new File(path);

    return file.exists() && file.isDirectory();
  }

  //
  // Removes the item specified by a given path.
  //
  public static boolean removeItemAtPath(String path)
  {
    File file = new File(path);

    // A directory is emptied recursively before it is deleted; see the File overload.
    return removeItemAtPath(file);
  }

  //
  // Removes the item at a local file URL.
  //

  public static void removeItemAtURL(URL url)
  {
    // Only file URLs are acted on; any other protocol is ignored with no result.
    if (url.getProtocol().equals("file")) {
      removeItemAtPath(url.getPath());
    }
  }

  //
  // Returns an object encapsulating the date of last modification of the
  // file or folder at the specified path.
  //

  public static Date modificationDateOfItemAtPath(String path)
  {
    File file = new File(path);

    // A missing item reports 0 from lastModified, so this yields the epoch rather than null.
    return new Date(file.lastModified());
  }

  //
  // Sets the date of last modification of the file or folder at the specified
  // path.
  //

  public static void setModificationDateOfItemAtPath(String path, Date date)
  {
    File file = new File(path);

    file.setLastModified(date.getTime());
  }

  //
  // Returns the size of the file named at the specified path
  //

  public static long fileSize(String path)
  {
    File file = new File(path);

    // A missing file or a directory gives a length that is not its content size.
    return file.length();
  }

  //
  // Copy file at 'srcPath' to 'dstPath'.
  //

  public static boolean copyItemAtPath(String srcPath, String dstPath)
  {
    boolean success = false;

    try {
      // Opening the output creates or truncates dstPath before any bytes are copied.
      FileChannel srcChannel = new FileInputStream(new File(srcPath)).getChannel();
      FileChannel dstChannel = new FileOutputStream(new File(dstPath)).getChannel();

      try {
        // The whole source is transferred in one call from offset 0, so the returned count is not
        // checked.
        srcChannel.transferTo(0, srcChannel.size(), dstChannel);
      } finally {
        dstChannel.close();
        srcChannel.close();
      }

      // Only reached when the transfer and both closes finished without an IOException.
      success = true;
    } catch (IOException e) {
    }

    return success;
  }

  //
  // Move file at 'srcPath' to 'dstPath'.
  //
  public static boolean moveItemAtPath(String srcPath, String dstPath)
  {
    File file = new File(srcPath);

    // renameTo gives false instead of throwing, for example when moving across file systems.
    return file.renameTo(new File(dstPath));
  }

  //
  // Copies the item at a specified URL to a new local file URL.
  //

  public static boolean copyItemAtURL(URL srcURL, URL dstURL)
  {
    boolean success = false;

    if (srcURL.getProtocol().equals("file") && !isAssetPath(srcURL.getPath()) && dstURL.getProtocol().equals("file")) {
      // When both ends are local files outside the assets the channel copy is used; any other pair
      // goes through streams.
      success = copyItemAtPath(srcURL.getPath(), dstURL.getPath());
    } else {
      try {
        // Either helper can return null, in which case the copy fails.
        InputStream srcStream = inputStreamWithURL(srcURL);
        OutputStream dstStream = outputStreamWithURL(dstURL);

        if (srcStream == null || dstStream == null) {
          if (dstStream != null) {
            dstStream.close();
          }
          if (srcStream != null) {
            srcStream.close();
          }
          return false;
        }

        try {
          byte[] buffer = new byte[16384];

          // Copies in 16 KB chunks until read returns -1 at end of stream.
          for (int count = 0; (count = srcStream.read(buffer, 0, buffer.length)) != -1; ) {
            dstStream.write(buffer, 0, count);
          }
        } finally {
          dstStream.close();
          srcStream.close();
        }

        success = true;
      } catch (IOException e) {
      }
    }

    return success;
  }

  //
  // Provides the names of the items in the directory at a specified path.
  //

  public static ArrayList contentsOfDirectoryAtPath(String path)
  {
    String[] pathArray = null;

    // Paths under the asset prefix are listed from the bundled assets, not the file system.
    if (isAssetPath(path)) {
      try {
        pathArray = Application.assets().list(stripAssetPath(path));
      } catch (IOException e) {
      }
    } else {
      File file = new File(path);

      pathArray = file.list();
    }

    // A failed listing yields an empty list, never null.
    return pathArray != null ? new ArrayList<>(Arrays.asList(pathArray)) : new ArrayList<String>();
  }

  //
  // Provides the contents of the directory at a specified local file URL.
  //

  public static ArrayList contentsOfDirectoryAtURL(URL url)
  {
    ArrayList urlArray = null;

    if (url.getProtocol().equals("file")) {
      // The name list is reused in place, so each element is replaced by a URL.
      urlArray = contentsOfDirectoryAtPath(url.getPath());

      for (int i = 0; i < urlArray.size(); i++) {
        urlArray.set(i, URLUtils.fileURLWithPath(StringUtils.stringByAppendingPathComponent(url.getPath(), (String) urlArray.get(i))));
      }
    }

    // Returns null for a non-file URL.
    return urlArray;
  }

  //
  // The application's files directory serves as the caches directory.
  //

  public static String cachesDirectoryPath()
  {
    String path = null;

    try {
      path = Application.filesDir().getCanonicalPath();
    } catch (IOException e) {
    }

    // Null if the canonical path cannot be resolved.
    return path;
  }

  public static String bundlePath()
  {
    return assetPath;
  }

  //
  // Creates a directory at the specified path.
  //

  public static boolean createDirectoryAtPath(String path, boolean createIntermediates)
  {
    File directory = new File(path);

    // An existing directory counts as success; mkdirs also creates missing parents, mkdir does
    // not.
    return directory.exists() && directory.isDirectory() ? true : createIntermediates ? directory.mkdirs() : directory.mkdir();
  }

  static InputStream inputStreamWithURL(URL url)
  {
    InputStream stream = null;

    try {
      // File URLs under the asset prefix are opened from assets with the prefix removed.
      if (url.getProtocol().equals("file") && url.getPath().startsWith(assetPath)) {
        stream = Application.assets().open(url.getPath().substring(assetPath.length()));
      } else {
        stream = url.openStream();
      }
    } catch (RuntimeException | IOException e) {
    }

    return stream;
  }

  static OutputStream outputStreamWithURL(URL url)
  {
    BufferedOutputStream stream = null;

    try {
      // Only file URLs are writable; other protocols give null.
      stream = url.getProtocol().equals("file") ? new BufferedOutputStream(new FileOutputStream(url.getPath()), 8192) : null;
    } catch (IOException e) {
    }

    return stream;
  }

  private static boolean removeItemAtPath(File file)
  {
    boolean removed = false;

    if (file.isDirectory()) {
      // Children are removed first because File.delete fails on a non-empty directory.
      for (File child : file.listFiles()) {
        if (!(removed = removeItemAtPath(child))) {
          // Stops at the first child that cannot be removed, leaving the rest in place.
          return removed;
        }
      }
    }

    return file.delete();
  }


  private static boolean isAssetPath(String path)
  {
    // The prefix ends in a slash, so the stripped remainder is a path relative to the asset root.
    return path.startsWith(assetPath);
  }

  private static String stripAssetPath(String path)
  {
    return path.substring(assetPath.length());
  }


  private final static String assetPath = "/android_asset/";

}
