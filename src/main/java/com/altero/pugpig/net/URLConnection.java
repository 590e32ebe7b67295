package com.altero.pugpig.net;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dictionary;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads one URLRequest, in the manner of NSURLConnection. http: and https: go through
 * HttpURLConnection, file:///android_asset/ URLs are read from the application's assets and any
 * other URL (such as file:) through its own java.net.URLConnection. Every HTTP status counts as a
 * response, so a 404 is loaded like a 200 and only transport failures are errors. Loading runs on
 * the shared background pool; subclasses tell their callers on the main thread.
 */
public class URLConnection
{
    private final static String AssetPath = "/android_asset/";

    /**
     * Threads are created as connections need them and reused once idle.
     */
    protected final static ExecutorService backgroundPool = Executors.newCachedThreadPool();

    protected URLRequest originalRequest;
    /**
     * Written by cancel() on another thread while load runs.
     */
    protected volatile boolean cancelled;
    /**
     * Set only for network loads; cancel() reads it once, because it may change or still be null.
     */
    private volatile java.net.URLConnection activeConnection;

    public URLConnection(URLRequest request)
    {
        originalRequest = request;
    }

    public URLRequest originalRequest()
    {
        return originalRequest;
    }

    /**
     * Stops the transfer; a load in progress ends with an IOException.
     */
    public void cancel()
    {
        cancelled = true;

        java.net.URLConnection connection = activeConnection;
        if (connection instanceof HttpURLConnection)
            ((HttpURLConnection) connection).disconnect();
    }

    /**
     * Loads the request on the calling thread, writing the body into out (which stays open). The
     * response is passed to didReceiveResponse before the body, and didWriteData follows each
     * chunk written; expectedTotalBytes is -1 when the length is not known.
     */
    protected URLResponse load(OutputStream out) throws IOException
    {
        URL url = originalRequest.URL();
        URLResponse response;
        InputStream in;
        long expectedTotalBytes;

        if (url.getProtocol().equals("file") && url.getPath().startsWith(AssetPath))
        {
            // Bundled assets have no connection; the name gives the type
            in = Application.assets().open(url.getPath().substring(AssetPath.length()));
            expectedTotalBytes = -1;
            // Assets always report status 200 and no Content-Length.
            response = new URLResponse(url, 200, localHeaderFields(url, expectedTotalBytes));
        }
        else
        {
            java.net.URLConnection connection = url.openConnection();
            activeConnection = connection;

            // timeoutInterval is in seconds: 2.5 gives 2500 ms. The cast truncates, and a result
            // of 0 means no timeout for java.net connections.
            int timeout = (int) (originalRequest.timeoutInterval() * 1000);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setUseCaches(originalRequest.useCaches());

            Dictionary headerFields = originalRequest.allHTTPHeaderFields();
            ArrayList<String> names = headerFields.allKeys();
            for (int i = 0; i < names.size(); i++)
            {
                String name = names.get(i);
                // A header value that is not a String throws ClassCastException.
                connection.setRequestProperty(name, (String) headerFields.objectForKey(name));
            }

            // Covers a cancel() that came before activeConnection was set, and stops before
            // anything is sent.
            if (cancelled)
                throw new IOException("Cancelled");

            if (connection instanceof HttpURLConnection)
            {
                HttpURLConnection httpConnection = (HttpURLConnection) connection;
                // Sends the request and waits for the status.
                int statusCode = httpConnection.getResponseCode();

                // Error statuses carry their body on the error stream, which may be absent
                in = (statusCode >= 400) ? httpConnection.getErrorStream() : httpConnection.getInputStream();
                // -1 when the length is unknown or larger than Integer.MAX_VALUE.
                expectedTotalBytes = httpConnection.getContentLength();
                // getURL gives the URL after any redirects, not the one requested.
                response = new URLResponse(httpConnection.getURL(), statusCode, httpHeaderFields(httpConnection));
            }
            else
            {
                in = connection.getInputStream();
                expectedTotalBytes = connection.getContentLength();
                response = new URLResponse(url, 200, localHeaderFields(url, expectedTotalBytes));
            }
        }

        // Called before any body byte, even when there is no body.
        didReceiveResponse(response);

        // An error status without an error stream returns its response with an empty body.
        if (in != null)
        {
            try
            {
                byte[] buffer = new byte[16 * 1024];
                long totalBytesWritten = 0;
                int bytesRead;

                while ((bytesRead = in.read(buffer)) != -1)
                {
                    // Checked for each chunk; a disconnect from cancel() can also make read throw.
                    if (cancelled)
                        throw new IOException("Cancelled");

                    out.write(buffer, 0, bytesRead);
                    totalBytesWritten += bytesRead;
                    didWriteData(totalBytesWritten, expectedTotalBytes);
                }
            }
            finally
            {
                // The input is closed on every path; out is left open for the caller.
                in.close();
            }
        }

        // Catches a cancel() during the last read, which may have ended with -1 rather than
        // throwing.
        if (cancelled)
            throw new IOException("Cancelled");

        return response;
    }

    // Called on the loading thread once the response has arrived
    protected void didReceiveResponse(URLResponse response)
    {
    }

    // Called on the loading thread after each chunk of the body is written
    protected void didWriteData(long totalBytesWritten, long expectedTotalBytes)
    {
    }

    /**
     * Every header the server sent, several values under one name joined with ", ".
     */
    private static Dictionary httpHeaderFields(HttpURLConnection connection)
    {
        Dictionary headerFields = new Dictionary();

        for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet())
        {
            // The status line is listed under a null name
            if (entry.getKey() == null)
                continue;

            StringBuilder value = new StringBuilder();
            for (String part : entry.getValue())
            {
                // Repeated headers are joined: "a" and "b" give "a, b".
                if (value.length() != 0)
                    value.append(", ");
                value.append(part);
            }
            headerFields.setObject(value.toString(), entry.getKey());
        }

        return headerFields;
    }

    private static Dictionary localHeaderFields(URL url, long contentLength)
    {
        Dictionary headerFields = new Dictionary();

        // The type comes from the file extension; an unknown extension adds no Content-Type.
        String contentType = java.net.URLConnection.guessContentTypeFromName(url.getPath());
        if (contentType != null)
            headerFields.setObject(contentType, "Content-Type");
        // -1 (unknown length) adds no Content-Length.
        if (contentLength >= 0)
            headerFields.setObject(Long.toString(contentLength), "Content-Length");

        return headerFields;
    }
}
