package com.altero.pugpig.net.newsstand;

import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.StringUtils;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;

/**
 * The set of issues on the device, like NKLibrary. Each issue's files live in a folder under
 * "Library" in the caches directory, named by the MD5 of the issue name; the names and dates are
 * kept in the "Issues" file there, so the library survives restarts. Asset downloads of all issues
 * share a limited number of active connections; the rest wait in a queue in the order they were
 * asked for. Used on the main thread.
 */
public class Library
{
    /**
     * The single instance, created on first use by sharedLibrary.
     */
    private static Library StaticSharedLibrary = null;

    protected String path;
    protected ArrayList<Issue> issues = new ArrayList<Issue>();
    protected Issue currentlyReadingIssue;
    /**
     * At most this many connections run at once; the rest wait in pendingConnections.
     */
    protected int activeConnectionCountLimit = 4;
    protected ArrayList<AssetURLConnection> activeConnections = new ArrayList<AssetURLConnection>();
    protected ArrayList<AssetURLConnection> pendingConnections = new ArrayList<AssetURLConnection>();
    protected File downloadsFolder;

    /**
     * synchronized so that first calls from different threads still create only one instance.
     */
    public static synchronized Library sharedLibrary()
    {
        if (StaticSharedLibrary == null)
            StaticSharedLibrary = new Library();
        return StaticSharedLibrary;
    }

    private Library()
    {
        path = StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "Library");
        FileManager.createDirectoryAtPath(path, true);

        // Downloads do not outlive the process, so any temporary file left here is stale
        String downloadsPath = StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "KGAssetDownloads");
        // The folder is removed and made again rather than emptied file by file.
        FileManager.removeItemAtPath(downloadsPath);
        FileManager.createDirectoryAtPath(downloadsPath, true);
        downloadsFolder = new File(downloadsPath);

        Dictionary index = Dictionary.withContentsOfFile(indexPath());
        // With no index (null), the library starts empty.
        if (index != null) {
            for (String name : index.allKeys())
                issues.add(new Issue(name, (Date) index.objectForKey(name), contentPathForName(name)));
        }
    }

    // A copy, so callers may remove issues while going through it
    public ArrayList issues()
    {
        return new ArrayList<Issue>(issues);
    }

    public Issue issueWithName(String name)
    {
        for (Issue issue : issues) {
            if (issue.name().equals(name))
                return issue;
        }
        return null;
    }

    /**
     * Returns the existing issue when one has this name already.
     */
    public Issue addIssueWithName(String name, Date date)
    {
        Issue issue = issueWithName(name);

        if (issue == null) {
            String contentPath = contentPathForName(name);
            // The folder exists before the issue is listed and the index is written.
            FileManager.createDirectoryAtPath(contentPath, true);

            issue = new Issue(name, date, contentPath);
            issues.add(issue);
            writeIndex();
        }

        return issue;
    }

    /**
     * Stops the issue's downloads and deletes its folder.
     */
    public void removeIssue(Issue issue)
    {
        // Only an issue still in the library is torn down, so removing it twice does nothing.
        if (issues.remove(issue)) {
            // Its running downloads free their slots, which go to queued connections of other
            // issues.
            issue.cancelDownloads();
            FileManager.removeItemAtPath(contentPathForName(issue.name()));
            writeIndex();

            if (currentlyReadingIssue == issue)
                currentlyReadingIssue = null;
        }
    }

    public Issue currentlyReadingIssue()
    {
        return currentlyReadingIssue;
    }

    public void setCurrentlyReadingIssue(Issue issue)
    {
        currentlyReadingIssue = issue;
    }

    /**
     * Called by reflection from AppDelegate; waiting downloads start at once if the limit rises.
     */
    private void setActiveConnectionCountLimit(int count)
    {
        activeConnectionCountLimit = count;
        // A lower limit stops nothing that is running; no new connection starts until enough have
        // ended.
        startPendingConnections();
    }

    void scheduleConnection(AssetURLConnection connection)
    {
        pendingConnections.add(connection);
        startPendingConnections();
    }

    // A connection that finished, failed or was cancelled frees its slot, or leaves the queue
    void connectionDidEnd(AssetURLConnection connection)
    {
        // A connection cancelled while still queued is only in pendingConnections, and a running
        // one is only in activeConnections.
        pendingConnections.remove(connection);

        // Only a freed slot lets the queue advance.
        if (activeConnections.remove(connection))
            startPendingConnections();
    }

    private void startPendingConnections()
    {
        // Returns early so the download delegate is asked only when a connection can actually
        // start.
        if (pendingConnections.isEmpty() || activeConnections.size() >= activeConnectionCountLimit)
            return;

        // The download delegate may reorder the queue before the next downloads are picked
        DocumentManager.sharedManager().willScheduleDownloadFromQueue(pendingConnections);

        while (!pendingConnections.isEmpty() && activeConnections.size() < activeConnectionCountLimit) {
            // Taken from the front, so connections start in the order they were scheduled, unless
            // the delegate reordered them.
            AssetURLConnection connection = pendingConnections.remove(0);
            // Counted as active before start is called.
            activeConnections.add(connection);
            connection.start(downloadsFolder);
        }
    }

    private String indexPath()
    {
        return StringUtils.stringByAppendingPathComponent(path, "Issues");
    }

    private void writeIndex()
    {
        Dictionary index = new Dictionary();
        for (Issue issue : issues)
            index.setObject(issue.date, issue.name());
        index.writeToFile(indexPath());
    }

    /**
     * Hashing the name keeps slashes and other characters of an entry id out of the folder name.
     */
    private String contentPathForName(String name)
    {
        StringBuilder folderName = new StringBuilder();

        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(StringUtils.stringDataUsingEncoding(name, "UTF-8"));
            for (byte b : digest)
                folderName.append(String.format("%02x", b & 0xff));
        } catch (NoSuchAlgorithmException e) {
            // MD5 is an algorithm every Java platform must provide, so this is not expected to
            // happen.
            throw new Error(e);
        }

        return StringUtils.stringByAppendingPathComponent(path, folderName.toString());
    }
}
