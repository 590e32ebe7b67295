package com.altero.pugpig.util;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.sharing.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class Log
{
  /**
   * Each instance starts its own writer thread, so only the shared instance is created.
   */
  private Log(@NonNull String logName) {
    if (logName.isEmpty()) {
      throw new IllegalArgumentException("Log file name cannot be empty");
    }

    this.logName = logName;

    new Thread( new Runnable() {

      public void run() {

        // Start executor thread for flushing messages to log file.

        for (;;) {
          try {
            // Blocks until a message arrives; all file writes happen on this thread in the order
            // queued.
            String message = messages.take();

            writeToFile(message);

          } catch (InterruptedException e) {
           // Interrupting the thread ends logging for the rest of the process.
           return;
          }
        }
      }
    }
    ).start();
  }

  private static Log sharedManager() {

    // Use single (persistent) instance of Log object

    if (sharedInstance == null) {
      // Lazy creation is not synchronised; two first callers on different threads could each make
      // an instance.
      sharedInstance = new Log("KGLogAnalytics.log");
    }

    return sharedInstance;
  }

  private void logFormatted(String format, Object... args) {

    // Adapt arguments for String.format(format, arg1, arg2, ...)

    for (int i = 0; i < args.length; i++) {

      // Numbers are left as-is so numeric format specifiers
      // still apply to them.

      if (args[i] instanceof Number) {
        // Numbers keep their type so %d and %f still work; everything else becomes a String.
        continue;
      }

      // Null arguments print as "(null)".
      args[i] =  args[i] == null ? "(null)" : args[i].toString();
    }

    String message = String.format(format, args);

    if (echoToSysLogs) {
      android.util.Log.w("PugpigProducts", message);
    }

    // Queued, not written here, so callers never wait on file I/O.
    messages.offer(message);
  }

  final void writeToFile(String message) {

    // Initialise if first log message since app launch

    if (!initialised) {

      // Only need to do this once after application launch

      initialised = true;

      // Format files/parameters used in logging

      dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
      // The share file is rebuilt from the logs on each export, so a stale copy is deleted at
      // start-up.
      shareFile = StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "Library/PugpigLog.txt");

      // Make sure we delete temporary file used for sharing - it will
      // be regenerated as necessary.

      FileManager.removeItemAtPath(shareFile);

      // Handle case where log files might exist from previous app runs,
      // and maybe rotate current log file if too big.

      File logFile = new File(Application.context().getFilesDir(), logName);
      String status;

      if (logFile.exists()) {
        status = "(" + Long.toString(logFile.length()) + " bytes)";

        // Rotation is checked only once per launch, so the file can grow past 512 KB during a run.
        if (logFile.length() > LogSizeMaximum) {

          // If current log file already too big, archive it as
          // rotated log file (overwriting old one if necessary)

          File rotateFile = new File(Application.context().getFilesDir(), logName + ".1");

          if (rotateFile.exists()) {
            rotateFile.delete();
          }

          // Keeps only one old generation, the ".1" file.
          logFile.renameTo(rotateFile);
          status += " (rotated)";
        }

        try {
          // Append mode continues the existing log, or starts a new one after rotation.
          logFileStream = Application.context().openFileOutput(logName, Context.MODE_PRIVATE | Context.MODE_APPEND);
        } catch (FileNotFoundException e) {
        }
      } else {
        status = "(created)";

        try {
          logFileStream = Application.context().openFileOutput(logName, Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
        }
      }

      // Log file started message

      writeToFile("=== Log started " + status);
    }

    // If the open failed, messages are dropped quietly.
    if (logFileStream != null) {

      // Build log string for write to file
      try {
        // Each line reads as the UTC timestamp, a space, the message, then a newline.
        logFileStream.write(dateFormat.format(new Date()).getBytes());
        logFileStream.write(spaceBytes);
        logFileStream.write(message.getBytes());
        logFileStream.write(newLineBytes);
      } catch (Exception e) {
      }
    }
  }


  private void appendLogFileToShareFile(String logName) {

    // Open log file identified by logName and copy file
    // contents to end of file designated for sharing.

    try {
      FileChannel srcChannel = null;
      FileChannel dstChannel = null;

      try {
        srcChannel = new FileInputStream(StringUtils.stringByAppendingPathComponent(Application.context().getFilesDir().getAbsolutePath(), logName)).getChannel();
        dstChannel = new FileOutputStream(shareFile, true).getChannel();

        // Copy log file to end of file for sharing.

        dstChannel.position(dstChannel.size());
        srcChannel.transferTo(0, srcChannel.size(), dstChannel);

      } finally {
        try {
          if (srcChannel != null) {
            srcChannel.close();
          }
        } catch (IOException e) {
        }
        try {
          if (dstChannel != null) {
            dstChannel.close();
          }
        } catch (IOException e) {
        }
      }

    } catch (FileNotFoundException e) {
    } catch (IOException e) {
    }
  }

  private ArrayList<Uri> exportUris() {

    // Append contents of current and last log file into single
    // shared log file. This contents of these files is copied to
    // the share file each time the share URI is needed to
    // ensure it is up-to-date.

    if (shareFile == null) {
      shareFile = StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "Library/PugpigLog.txt");
    }
    FileManager.removeItemAtPath(shareFile);
    // The older rotated log goes first, so the share file reads in time order; a missing ".1" is
    // skipped.
    appendLogFileToShareFile(logName + ".1");
    appendLogFileToShareFile(logName);

    ArrayList<Uri> uris = new ArrayList<>();

    uris.add(FileProvider.externalUriForURL(URLUtils.fileURLWithPath(shareFile)));

    return uris;
  }

  public static void log(String format, Object... args) {
    sharedManager().logFormatted(format, args);
  }

  public static void echoToSystemLogs(boolean write) {
    sharedManager().echoToSysLogs = write;
  }

  public static ArrayList<Uri> FileURIs() {
    return sharedManager().exportUris();
  }

  // Private members.

  private final String logName;
  private static Log sharedInstance = null;
  final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
  private FileOutputStream logFileStream = null;
  private boolean initialised = false;
  private boolean echoToSysLogs = false;
  private String shareFile = null;

  // private static data.

  private static final long LogSizeMaximum = 512*1024;
  private static final byte[] spaceBytes = { ' ' };
  private static final byte[] newLineBytes = { '\n' };
  private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
};
