package com.altero.pugpig.net;

/**
 * Told on the main thread when an AsynchronousDownloader ends. On a transport failure error is set
 * and response may be null; otherwise response is set whatever its status code, and data holds the
 * body unless it was written to a stream.
 */
public interface AsynchronousDownloadCompletionHandler
{
    /**
     * Called once per download, on the main thread.
     */
    void run(URLResponse response, byte[] data, Exception error);
}
