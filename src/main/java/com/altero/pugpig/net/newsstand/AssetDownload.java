package com.altero.pugpig.net.newsstand;

import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.util.Dictionary;

/**
 * One file an issue is downloading, like NKAssetDownload. It stays in its issue's
 * downloadingAssets from addAssetWithRequest until its connection has finished, failed or been
 * cancelled.
 */
public class AssetDownload
{
    public Issue issue;
    protected URLRequest request;
    protected Dictionary userInfo;
    protected AssetURLConnection connection;

    AssetDownload(Issue issue, URLRequest request)
    {
        this.issue = issue;
        this.request = request;
    }

    public URLRequest URLRequest()
    {
        return request;
    }

    public Dictionary userInfo()
    {
        return userInfo;
    }

    public void setUserInfo(Dictionary newUserInfo)
    {
        userInfo = newUserInfo;
    }

    /**
     * The first call queues the download with the library, which starts it when a connection slot
     * is free. Later calls only hand the running download to the new delegate.
     */
    public void downloadWithDelegate(AssetURLConnectionDelegate delegate)
    {
        // The connection is made only on the first call, so calling again never schedules a second
        // transfer for the same asset.
        if (connection == null) {
            connection = new AssetURLConnection(this);
            connection.setDelegate(delegate);
            Library.sharedLibrary().scheduleConnection(connection);
        } else {
            connection.setDelegate(delegate);
        }
    }

    void cancel()
    {
        if (connection != null) {
            connection.cancel();
            // The slot or queue entry is released here, because once cancelled the connection's
            // finish step returns early and skips connectionDidEnd.
            Library.sharedLibrary().connectionDidEnd(connection);
        }
    }

    // Called on the main thread once the delegate has been told the outcome
    void connectionDidEnd()
    {
        // The asset leaves its issue before the freed slot is handed to a queued connection.
        issue.assetDidEnd(this);
        Library.sharedLibrary().connectionDidEnd(connection);
    }
}
