package com.altero.pugpig.net;

import com.altero.pugpig.util.Dictionary;

import java.net.URL;

/**
 * The response to a URLRequest, in the manner of NSHTTPURLResponse: the URL that answered (after
 * any redirect), the status code, the header fields and the MIME type. Local file and asset
 * responses have status 200 and a Content-Type guessed from the file name.
 */
public class URLResponse
{
    protected URL url;
    protected int statusCode;
    protected Dictionary allHeaderFields;
    protected String MIMEType;

    /**
     * allHeaderFields must not be null, since it is read at once.
     */
    URLResponse(URL url, int statusCode, Dictionary allHeaderFields)
    {
        this.url = url;
        this.statusCode = statusCode;
        this.allHeaderFields = allHeaderFields;

        // The MIME type is the Content-Type without its parameters, so "text/html; charset=utf-8"
        // gives "text/html".
        String contentType = (String) allHeaderFields.objectForCaseInsensitiveStringKey("Content-Type");
        // An empty Content-Type gives an empty MIME type rather than null, because split always
        // yields at least one element.
        if (contentType != null)
            MIMEType = contentType.split(";")[0].trim();
    }

    public URL URL()
    {
        return url;
    }

    public int statusCode()
    {
        return statusCode;
    }

    public Dictionary allHeaderFields()
    {
        return allHeaderFields;
    }

    // Null when the response carried no Content-Type
    public String MIMEType()
    {
        return MIMEType;
    }
}
