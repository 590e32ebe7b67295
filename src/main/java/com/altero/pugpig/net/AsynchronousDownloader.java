package com.altero.pugpig.net;

import com.altero.pugpig.util.Dispatch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Loads one request on a background thread and hands the result to its completion handler on the
 * main thread, like NSURLConnection's sendAsynchronousRequest. The download starts as soon as it
 * is initialised.
 */
public class AsynchronousDownloader
{
    protected URLConnection connection;

    /**
     * The body is collected in memory and passed to the handler as data.
     */
    public Object initWithRequest(URLRequest request, AsynchronousDownloadCompletionHandler handler)
    {
        return initWithRequest(request, null, handler);
    }

    /**
     * With a stream, the body is written into it and the stream is closed before the handler runs,
     * which then gets null data.
     */
    public Object initWithRequest(URLRequest request, final OutputStream stream, final AsynchronousDownloadCompletionHandler handler)
    {
        // Created before the task starts, so the field is set when this method returns.
        connection = new URLConnection(request);

        URLConnection.backgroundPool.execute(new Runnable() {
            @Override
            public void run() {
                // Without a caller's stream, the body is collected in memory.
                OutputStream out = (stream != null) ? stream : new ByteArrayOutputStream();
                URLResponse response = null;
                byte[] data = null;
                Exception error = null;

                try {
                    response = connection.load(out);
                    // Data is kept only when the load ends without an exception.
                    if (stream == null)
                        data = ((ByteArrayOutputStream) out).toByteArray();
                } catch (IOException e) {
                    error = e;
                } catch (RuntimeException e) {
                    // A URL the platform cannot open fails like a transport error
                    error = e;
                } finally {
                    try {
                        // Also closed after a failure, including the caller's stream.
                        out.close();
                    } catch (IOException e) {
                        // A close failure is reported only when nothing failed before; the
                        // response stays set.
                        if (error == null)
                            error = e;
                    }
                }

                final URLResponse fResponse = response;
                final byte[] fData = data;
                final Exception fError = error;

                // Posted after every outcome, error or not.
                Dispatch.mainQueue().post(new Runnable() {
                    @Override
                    public void run() {
                        // With no handler the download still runs and its result is dropped.
                        if (handler != null)
                            handler.run(fResponse, fData, fError);
                    }
                });
            }
        });

        return this;
    }
}
