package com.altero.pugpig.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers for HTTP headers.
 */
public class DateUtils
{
	// The three forms HTTP allows for dates (RFC 7231 7.1.1.1): RFC 1123, RFC 850 and asctime.
	private static final String[] HTTPDateFormats = {
		"EEE, dd MMM yyyy HH:mm:ss zzz",
		"EEEE, dd-MMM-yy HH:mm:ss zzz",
		"EEE MMM d HH:mm:ss yyyy"
	};

	/**
	 * Parses an HTTP date such as "Sun, 06 Nov 1994 08:49:37 GMT".
	 * @return the date, or null when the string is null or in none of the HTTP forms
	 */
	public static Date dateWithHTTPDTFString(String string)
	{
		if (string == null)
			return null;

		for (String format : HTTPDateFormats)
		{
			// SimpleDateFormat is not thread-safe, so each call makes its own.
			SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
			parser.setTimeZone(TimeZone.getTimeZone("GMT"));
			try
			{
				return parser.parse(string.trim());
			}
			catch (ParseException e)
			{
			}
		}

		return null;
	}
}
