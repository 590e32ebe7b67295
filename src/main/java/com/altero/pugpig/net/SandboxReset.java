package com.altero.pugpig.net;

import android.content.Context;
import android.os.Build;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.PPLog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * singleton that marks unwanted files and directories in the app directories and removes them
 * on a separate thread on a later start.
 */
public class SandboxReset {
    private static final String FILES_DIR      = "FilesDir";
    private static final String MARK_DONE      = "KGSandboxReset.done";
    private static final String MARK_STARTED   = "KGSandboxReset.started";
    private static final String MARK_TO_CLEAN  = ".KGSandboxReset";

    private static SandboxReset sharedInstance;

    private Map<String, File> fileDirs          = new HashMap<>();

    /**
     * @return initialised reset object
     */
    public static SandboxReset sharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new SandboxReset();
        }
        return sharedInstance;
    }

    /**
     * marks files to be cleared at the appropriate time.
     */
    public void onApplicationCreate(Context pContext) {
        // The map is filled on the first call, so any later call in the same process does nothing.
        if (fileDirs.size() == 0) {
            PPLog.Log("SandboxReset: Checking");

            fileDirs.put(FILES_DIR, pContext.getFilesDir());

            //	we've done this already, ignore
            if (!FileManager.fileExistsAtPath(getFilesDirPath() + MARK_DONE)) {
                initFileDirs(pContext);

                //	files were marked, we need to clear unwanted things up
                if (FileManager.fileExistsAtPath(getFilesDirPath() + MARK_STARTED)) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            sharedInstance.cleanUp();
                        }
                    }).start();
                } else if (FileManager.fileExistsAtPath(getFilesDirPath() + "KGDocuments")) {
                    //	legacy check: if the Documents dir exists, we don't need to clear anything
                    PPLog.Log("SandboxReset: KGDocuments found");
                    markAsDone();
                } else {
                    // Done is written only when nothing was renamed, so the clean-up is deferred
                    // to the next start only when there is something to delete.
                    if (markAllUnwantedFiles() > 0) {
                        markAsStarted();
                    } else {
                        markAsDone();
                    }
                }
            }

            PPLog.Log("SandboxReset: Done");
        }
    }

    /**
     * initialises the map of directories to clean up
     */
    private void initFileDirs(Context pContext) {
        fileDirs.put("CacheDir",               pContext.getCacheDir());
        fileDirs.put("ObbDir",                 pContext.getObbDir());
        fileDirs.put("ExternalFilesDir",       pContext.getExternalFilesDir(null));
        fileDirs.put("ExternalCacheDir",       pContext.getExternalCacheDir());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            fileDirs.put("CodeCacheDir",       pContext.getCodeCacheDir());
            fileDirs.put("NoBackupFilesDir",   pContext.getNoBackupFilesDir());
        }
    }

    /**
     * marks all unwanted files as to clean up. .dex files are excluded.
     *
     * @return number of marked files
     */
    private int markAllUnwantedFiles() {
        int delta = 0;

        PPLog.Log("SandboxReset: Mark all files start");

        for (String keyDir : fileDirs.keySet()) {
            File aDir = fileDirs.get(keyDir);

            if (aDir != null) {
                File[] files = aDir.listFiles();
                if (files != null) {
                    for (File aFile : files) {
                        // .dex files are never marked; in the files directory, "instant-run",
                        // "Library" and anything starting with "KG" are kept too, which also keeps
                        // the marker files themselves.
                        if (!aFile.getName().endsWith(".dex") &&
                              !(keyDir.equals(FILES_DIR) &&
                                       (aFile.getName().equals("instant-run")
                                             || aFile.getName().startsWith("KG")
                                             || aFile.getName().equals("Library")))) {
                            //	leave Urban Airship files alone
                            if (!aFile.getAbsolutePath().contains("urbanairship")) {
                                Helper.Log("SandboxReset: Mark clean = %s", aFile.getAbsolutePath());
                                // Marking is a rename that adds the suffix, and only successful
                                // renames are counted, so a failed rename leaves the file in place
                                // and unmarked.
                                delta += (aFile.renameTo(new File(aFile.getAbsolutePath() + MARK_TO_CLEAN)) ? 1 : 0);
                            }
                        }
                    }
                }
            }
        }

        PPLog.Log("SandboxReset: Mark all files done = %s", delta);

        return delta;
    }

    /**
     * removes the marked entries in the given directory.
     *
     * @param pRoot directory to clear
     */
    private void removeDir(File pRoot){
        if (pRoot != null && pRoot.exists()) {
            // Only the top level of each directory is scanned; marked entries are removed whole,
            // including their contents.
            String[] files = pRoot.list();
            if (files != null) {
                for (String aFile : files) {
                    // Only entries carrying the mark suffix are removed, so files created after
                    // marking are kept.
                    if (aFile.endsWith(MARK_TO_CLEAN)) {
                        try {
                            PPLog.Log("SandboxReset: Clearing %s", pRoot.getName() + "/" + aFile.replace(MARK_TO_CLEAN, ""));
                            FileManager.removeItemAtPath(pRoot.getAbsolutePath() + "/" + aFile);
                        } catch (Exception e) {
                            // A failed removal is logged and skipped so the rest are still
                            // cleared; it is not retried because done is still written afterwards.
                            PPLog.Log("SandboxReset: Error %s", e.getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * iterates the directory structure and removes all marked files
     */
    private void cleanUp() {
        PPLog.Log("SandboxReset: Clean up start");

        for (File aDir : fileDirs.values()) {
            if (aDir != null) {
                removeDir(aDir);
            }
        }

        markAsDone();

        PPLog.Log("SandboxReset: Clean up done");
    }

    /**
     * writes the started mark, files are marked for clean up
     */
    private void markAsStarted() {
        DataUtils.writeToFile(new byte[0], getFilesDirPath() + MARK_STARTED);
    }

    /**
     * everything is all set and done, delete the started mark
     */
    private void markAsDone() {
        DataUtils.writeToFile(new byte[0], getFilesDirPath() + MARK_DONE);
        // The done mark is written before the started mark is removed, so an interruption between
        // the two still leaves the done state.
        FileManager.removeItemAtPath(getFilesDirPath() + MARK_STARTED);
    }

    /**
     * @return path to the app files directory as a string
     */
    private String getFilesDirPath(){
        // This requires onApplicationCreate to have put the files directory first; otherwise get
        // returns null.
        return fileDirs.get(FILES_DIR).getPath() + "/";
    }
}
