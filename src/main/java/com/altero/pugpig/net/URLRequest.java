package com.altero.pugpig.net;

import com.altero.pugpig.util.Dictionary;

import java.net.URL;

/**
 * A request for one URL, in the manner of NSMutableURLRequest: the URL, the HTTP header fields to
 * send with it, whether HTTP caches may answer it, and its timeout in seconds.
 */
public class URLRequest
{
    /**
     * Null until the constructor sets it; no check is made on the URL given.
     */
    protected URL url;
    protected Dictionary allHTTPHeaderFields = new Dictionary();
    protected boolean useCaches;
    protected double timeoutInterval;

    /**
     * Caches allowed and a 60 second timeout, the defaults of NSURLRequest.
     */
    public URLRequest(URL url)
    {
        this(url, true, 60);
    }

    /**
     * The timeout is stored as given, in seconds, with no check for zero or negative values.
     */
    public URLRequest(URL url, boolean useCaches, double timeoutInterval)
    {
        this.url = url;
        this.useCaches = useCaches;
        this.timeoutInterval = timeoutInterval;
    }

    public URL URL()
    {
        return url;
    }

    /**
     * The live dictionary, not a copy, so changes made through it reach this request.
     */
    public Dictionary allHTTPHeaderFields()
    {
        return allHTTPHeaderFields;
    }

    /**
     * Replaces every header field with those in the dictionary; null leaves none.
     */
    public void setAllHTTPHeaderFields(Dictionary headerFields)
    {
        // A fresh dictionary, so one handed out earlier by allHTTPHeaderFields stops being this
        // request's headers.
        allHTTPHeaderFields = new Dictionary();

        if (headerFields != null)
            allHTTPHeaderFields.addEntriesFromDictionary(headerFields);
    }

    // Sets one header field, replacing any earlier value under the same name
    public void setHTTPHeaderField(String name, String value)
    {
        allHTTPHeaderFields.setObject(value, name);
    }

    public boolean useCaches()
    {
        return useCaches;
    }

    public double timeoutInterval()
    {
        return timeoutInterval;
    }
}
