package com.altero.pugpig.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;

import com.altero.pugpig.app.Application;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class PPNetworkUtils
{
	/*
	 * Sends a HEAD request (without download) to the input URL, and checks for an HTTP 200 response. 
	 */ 
	public static void asyncCheckURL(final URL url, final RunnableWith<Boolean> callback)
	{			
		new Thread(new Runnable()
		{			
			@Override
			public void run()
			{
				boolean status = false;

				String urlProtocol = url.getProtocol();

				// If the URL doesn't have an http... it's likely to be a relative path resolving in-app. 
				// Just assume we have valid app content, and carry on.
				if (urlProtocol.equals("http") || urlProtocol.equals("https"))
				{
					HttpURLConnection urlConnection = null;

					try
					{
						urlConnection = (HttpURLConnection) url.openConnection();
						urlConnection.setRequestMethod("HEAD");
						// Timeouts of 5 seconds each cap how long a dead host can stall the check.
						urlConnection.setConnectTimeout(5000);
						urlConnection.setReadTimeout(5000);

						status = urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK;
						
						// Opening and closing the stream releases the connection; for non-200
						// replies this throws, but status is already set.
						InputStream is = urlConnection.getInputStream();
						is.close();
					}
					catch (MalformedURLException e)
					{
						PPLog.Log("PPNetworkUtils: URL malformed: %s -> %s", url, e.getMessage());
					}
					catch (IOException e)
					{
						PPLog.Log("PPNetworkUtils: URL could not be reached: %s -> %s", url, e.getMessage());
					}
					finally
					{
						if (urlConnection != null)
						{
							urlConnection.disconnect();
						}
					}
				}
				else
				{
					status = true;
				}

				final boolean result = status;

				Dispatch.mainQueue().post(new Runnable()
				{
					public void run()
					{
						callback.run(Boolean.valueOf(result));
					}
				});
			}
		}).start();
	}

	/*
	 * Returns true if device has a mobile data connection
	 */
	public static boolean hasMobileDataCapability()
	{
		boolean hasCapability = false;

		try
		{
			// Any failure, such as a missing service, returns false.
			ConnectivityManager connectivityManager = (ConnectivityManager) Application.context().getSystemService(Context.CONNECTIVITY_SERVICE);
			hasCapability = (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null);
		}
		catch (Exception e)
		{
			// Return false
		}

		return hasCapability;
	}

	/*
	 * Returns true if the user has got mobile data enabled
	 */
	@SuppressWarnings("deprecation")
	public static boolean hasMobileDataEnabled()
	{
		String MOBILE_DATA = "mobile_data";

		// A missing setting defaults to 1, meaning enabled; only an exception gives false.
		boolean hasCapability = true;

		try
		{
			// The mobile data setting is a hidden API :(
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			{
				hasCapability = Settings.Global.getInt(Application.context().getContentResolver(), MOBILE_DATA, 1) == 1;
			}
			else
			{
				hasCapability= Settings.Secure.getInt(Application.context().getContentResolver(), MOBILE_DATA, 1) == 1;
			}
		}
		catch (Exception e)
		{
			hasCapability = false;
		}

		return hasCapability;
	}
}
