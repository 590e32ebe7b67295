package com.altero.pugpig.net.newsstand;

import com.altero.pugpig.net.URLResponse;

import java.net.URL;

/**
 * Told on the main thread how an asset download goes, like NSURLConnectionDownloadDelegate. A
 * connection ends with exactly one of connectionDidFinishDownloading or connectionDidFailWithError,
 * and none of them once cancelled.
 */
public interface AssetURLConnectionDelegate
{
    /**
     * Posted from the transfer thread; skipped once the connection is cancelled.
     */
    void connectionDidReceiveResponse(AssetURLConnection connection, URLResponse response);

    /**
     * Calls are coalesced, so totalBytesWritten may jump by several writes between calls.
     */
    void connectionDidWriteData(AssetURLConnection connection, long totalBytesWritten, long expectedTotalBytes);

    // A delegate attached to a download that is already running is told how far it has got
    void connectionDidResumeDownloading(AssetURLConnection connection, long totalBytesWritten, long expectedTotalBytes);

    /**
     * error is the IOException or RuntimeException of the transfer; the partial file has already
     * been deleted.
     */
    void connectionDidFailWithError(AssetURLConnection connection, Exception error);

    /**
     * destinationURL is a temporary file holding the body, deleted once this returns.
     */
    void connectionDidFinishDownloading(AssetURLConnection connection, URL destinationURL);
}
