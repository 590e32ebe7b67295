package com.altero.pugpig.net.newsstand;

import com.altero.pugpig.net.URLConnection;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.URLUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads one AssetDownload into a temporary file on a background thread and tells its delegate
 * on the main thread. Progress reports are coalesced: while one is waiting on the main queue no
 * other is posted, and it carries the latest byte counts when it runs.
 */
public class AssetURLConnection extends URLConnection
{
    public AssetDownload newsstandAssetDownload;
    protected AssetURLConnectionDelegate delegate;

    private volatile boolean started;
    /**
     * Written by the transfer thread in didWriteData and read on the main thread, hence volatile.
     * The value is -1 until the first progress report.
     */
    private volatile long totalBytesWritten;
    private volatile long expectedTotalBytes = -1;
    /**
     * True while a progress report is waiting on the main queue.
     */
    private final AtomicBoolean progressPosted = new AtomicBoolean(false);

    AssetURLConnection(AssetDownload asset)
    {
        super(asset.URLRequest());
        newsstandAssetDownload = asset;
    }

    public AssetDownload newsstandAssetDownload()
    {
        return newsstandAssetDownload;
    }

    /**
     * A delegate attached after the transfer has begun is told how far it has got.
     */
    void setDelegate(AssetURLConnectionDelegate newDelegate)
    {
        delegate = newDelegate;

        if (started && delegate != null)
            delegate.connectionDidResumeDownloading(this, totalBytesWritten, expectedTotalBytes);
    }

    // Called by the library on the main thread when a connection slot is free
    void start(final File downloadsFolder)
    {
        // This is set on the main thread before any bytes arrive, so a delegate attached right
        // after start is told 0 bytes of -1.
        started = true;

        backgroundPool.execute(new Runnable() {
            @Override
            public void run() {
                download(downloadsFolder);
            }
        });
    }

    private void download(File downloadsFolder)
    {
        File destinationFile = null;
        Exception error = null;

        try {
            // The file goes in the downloads folder, which the library empties at launch. If
            // creation fails, destinationFile stays null, and finishDownload allows for that.
            destinationFile = File.createTempFile("KGAsset.", ".tmp", downloadsFolder);
            OutputStream out = new BufferedOutputStream(new FileOutputStream(destinationFile), 16 * 1024);
            try {
                load(out);
            } finally {
                // Closing in finally releases the file even when load throws. Closing also flushes
                // the 16 KB buffer before the file is handed on.
                out.close();
            }
        } catch (IOException e) {
            error = e;
        } catch (RuntimeException e) {
            // A URL the platform cannot open fails like a transport error
            error = e;
        }

        final File fDestinationFile = destinationFile;
        final Exception fError = error;

        // The outcome is delivered on the main thread, where the delegate and the library's lists
        // are used.
        Dispatch.mainQueue().post(new Runnable() {
            @Override
            public void run() {
                finishDownload(fDestinationFile, fError);
            }
        });
    }

    private void finishDownload(File destinationFile, Exception error)
    {
        // After a cancel the delegate hears nothing more and the library has already let go
        if (cancelled) {
            if (destinationFile != null)
                destinationFile.delete();
            return;
        }

        // The asset leaves the issue only after the delegate has been told, so while it handles the
        // file this asset still counts as downloading.
        try {
            if (error != null) {
                if (destinationFile != null)
                    destinationFile.delete();
                if (delegate != null)
                    delegate.connectionDidFailWithError(this, error);
            } else {
                // No error means createTempFile succeeded, so destinationFile is not null here.
                URL destinationURL = URLUtils.fileURLWithPath(destinationFile.getPath());
                if (delegate != null)
                    delegate.connectionDidFinishDownloading(this, destinationURL);
                // The file is deleted after the delegate returns, so the delegate must copy or
                // move it inside the callback.
                destinationFile.delete();
            }
        } finally {
            // This runs even if the delegate throws, so the asset always leaves its issue and its
            // slot is always freed.
            newsstandAssetDownload.connectionDidEnd();
        }
    }

    @Override
    protected void didReceiveResponse(final URLResponse response)
    {
        Dispatch.mainQueue().post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled && delegate != null)
                    delegate.connectionDidReceiveResponse(AssetURLConnection.this, response);
            }
        });
    }

    @Override
    protected void didWriteData(long newTotalBytesWritten, long newExpectedTotalBytes)
    {
        totalBytesWritten = newTotalBytesWritten;
        expectedTotalBytes = newExpectedTotalBytes;

        // Only the first write since the last report posts one. Later writes just update the
        // counts it will read.
        if (progressPosted.compareAndSet(false, true)) {
            Dispatch.mainQueue().post(new Runnable() {
                @Override
                public void run() {
                    // The flag is cleared before the counts are read, so a write arriving
                    // meanwhile posts a new report rather than being lost.
                    progressPosted.set(false);
                    if (!cancelled && delegate != null)
                        delegate.connectionDidWriteData(AssetURLConnection.this, totalBytesWritten, expectedTotalBytes);
                }
            });
        }
    }
}
