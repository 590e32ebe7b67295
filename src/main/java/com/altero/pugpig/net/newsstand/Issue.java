package com.altero.pugpig.net.newsstand;

import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * One edition in the library, like NKIssue: a name, a date, a content folder and the assets it is
 * downloading. When its last asset finishes or fails, DownloadCompletedNotification is posted with
 * the issue as object; cancelling posts nothing.
 */
public class Issue
{
    public static String DownloadCompletedNotification = "NKIssueDownloadCompletedNotification";

    public String name;
    protected Date date;
    protected URL contentURL;
    protected ArrayList<AssetDownload> downloadingAssets = new ArrayList<AssetDownload>();
    /**
     * True while a completion check is queued, so assets ending together queue only one check.
     */
    private boolean completionPending;

    Issue(String name, Date date, String contentPath)
    {
        this.name = name;
        this.date = date;
        this.contentURL = URLUtils.fileURLWithPath(contentPath);
    }

    public String name()
    {
        return name;
    }

    // Local folder for the issue's files
    public URL contentURL()
    {
        return contentURL;
    }

    // A copy, so callers may keep it while downloads end
    public ArrayList downloadingAssets()
    {
        return new ArrayList<AssetDownload>(downloadingAssets);
    }

    /**
     * URLs are compared by their text, so no host lookup takes place.
     */
    public boolean isDownloadingURL(URL url)
    {
        // A null url throws here.
        String urlString = url.toString();

        for (AssetDownload asset : downloadingAssets) {
            if (asset.URLRequest().URL().toString().equals(urlString))
                return true;
        }
        return false;
    }

    public AssetDownload addAssetWithRequest(URLRequest request)
    {
        AssetDownload asset = new AssetDownload(this, request);
        // The asset counts as downloading at once, before downloadWithDelegate queues it.
        downloadingAssets.add(asset);
        return asset;
    }

    // Stops every asset download; their delegates are not told
    public void cancelDownloads()
    {
        ArrayList<AssetDownload> assets = new ArrayList<AssetDownload>(downloadingAssets);
        // The list is emptied before cancelling. cancel does not call assetDidEnd, so no
        // completion is posted.
        downloadingAssets.clear();

        for (AssetDownload asset : assets)
            asset.cancel();
    }

    /**
     * The completion check is posted behind whatever the delegate queued while handling the last
     * asset (such as a retry), so an issue that has started a new download by then is not complete.
     */
    void assetDidEnd(AssetDownload asset)
    {
        downloadingAssets.remove(asset);

        if (downloadingAssets.isEmpty() && !completionPending) {
            completionPending = true;
            Dispatch.mainQueue().post(new Runnable() {
                @Override
                public void run() {
                    // Cleared first so that an asset ending later can queue a fresh check.
                    completionPending = false;
                    // Checked again because an asset added since the post keeps the issue
                    // incomplete.
                    if (downloadingAssets.isEmpty())
                        NotificationCenter.postNotification(DownloadCompletedNotification, Issue.this);
                }
            });
        }
    }
}
