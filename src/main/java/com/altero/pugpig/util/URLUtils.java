package com.altero.pugpig.util;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

/**
 * Static helpers for building and taking apart URLs, after the NSURL methods of the same names.
 * Any of them given a null URL answers null (URLIsEqualToURL excepted).
 */
public class URLUtils
{
	/**
	 * @return the URL, or null when the string is null or not a well-formed URL
	 */
	public static URL URLWithString(String string)
	{
		URL url = null;

		if (string != null)
		{
			try
			{
				url = new URL(string);
			}
			catch (MalformedURLException e)
			{
			}
		}

		return url;
	}

	/**
	 * Resolves the string against the base URL; with a null base it must be absolute.
	 */
	public static URL URLWithString(String string, URL baseURL)
	{
		if (baseURL == null)
			return URLWithString(string);

		URL url = null;

		if (string != null)
		{
			try
			{
				url = new URL(baseURL, string);
			}
			catch (MalformedURLException e)
			{
			}
		}

		return url;
	}

	/**
	 * A file URL for a local path, written "file:" + path with no escaping, so getPath() gives the
	 * path back as it was.
	 */
	public static URL fileURLWithPath(String path)
	{
		URL url = null;

		if (path != null)
		{
			try
			{
				url = new URL("file", "", path);
			}
			catch (MalformedURLException e)
			{
			}
		}

		return url;
	}

	/**
	 * Two null URLs are equal. File URLs compare by path, so "file:/a" equals "file:///a"; others
	 * compare by their text (URL.equals would look up host names).
	 */
	public static boolean URLIsEqualToURL(URL url1, URL url2)
	{
		if (url1 == null || url2 == null)
			return url1 == url2;

		if (url1.getProtocol().equals("file") && url2.getProtocol().equals("file"))
			return url1.getFile().equals(url2.getFile());

		return url1.toExternalForm().equals(url2.toExternalForm());
	}

	/**
	 * Adds the component to the end of the path, with one slash between; the query is kept.
	 */
	public static URL URLByAppendingPathComponent(URL url, String component)
	{
		if (url == null)
			return null;

		String path = StringUtils.stringByAppendingPathComponent(url.getPath(), component);
		return urlWithPath(url, path, url.getQuery());
	}

	/**
	 * Drops the last path component and keeps the trailing slash: "http://a/b/c.html" gives
	 * "http://a/b/". The query is dropped.
	 */
	public static URL URLByDeletingLastPathComponent(URL url)
	{
		if (url == null)
			return null;

		String path = url.getPath();
		int end = path.endsWith("/") ? path.length() - 2 : path.length() - 1;
		int slash = end >= 0 ? path.lastIndexOf('/', end) : -1;
		path = slash >= 0 ? path.substring(0, slash + 1) : "/";
		return urlWithPath(url, path, null);
	}

	/**
	 * @return the last component of the path, ignoring a trailing slash ("" for an empty path)
	 */
	public static String URLLastPathComponent(URL url)
	{
		if (url == null)
			return null;

		String path = url.getPath();
		if (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * @return the extension of the last path component without the dot, or null when it has none
	 */
	public static String URLPathExtension(URL url)
	{
		String name = URLLastPathComponent(url);
		if (name == null)
			return null;

		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(dot + 1) : null;
	}

	/**
	 * Splits the query into decoded name/value pairs; a name without "=" gets "". A name given
	 * twice keeps its last value. A URL without a query gives an empty dictionary.
	 */
	public static Dictionary URLQueryParameters(URL url)
	{
		if (url == null)
			return null;

		Dictionary parameters = new Dictionary();
		String query = url.getQuery();

		if (query != null)
		{
			for (String pair : query.split("&"))
			{
				if (pair.length() == 0)
					continue;

				int eq = pair.indexOf('=');
				String name = eq >= 0 ? pair.substring(0, eq) : pair;
				String value = eq >= 0 ? pair.substring(eq + 1) : "";
				parameters.setObject(decode(value), decode(name));
			}
		}

		return parameters;
	}

	private static String decode(String s)
	{
		try
		{
			return URLDecoder.decode(s, "UTF-8");
		}
		catch (UnsupportedEncodingException | IllegalArgumentException e)
		{
			// Malformed escapes are left as they are.
			return s;
		}
	}

	private static URL urlWithPath(URL url, String path, String query)
	{
		try
		{
			return new URL(url.getProtocol(), url.getHost(), url.getPort(), query != null ? path + "?" + query : path);
		}
		catch (MalformedURLException e)
		{
			return null;
		}
	}
}
