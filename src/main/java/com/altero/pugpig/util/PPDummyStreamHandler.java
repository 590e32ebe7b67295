/*
 * URL stream handler whose openConnection returns null, so URLs built with it carry a protocol but
 * never provide a connection.
 */
package com.altero.pugpig.util;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class PPDummyStreamHandler extends URLStreamHandler 
{
	private final ClassLoader classLoader;

	public PPDummyStreamHandler() 
	{
		classLoader = getClass().getClassLoader();
	}
		
	public PPDummyStreamHandler (ClassLoader _classLoader) 
	{
		classLoader = _classLoader;
	}
		
	@Override
	protected URLConnection openConnection(URL url) 
	{
		return null;
	}
}
