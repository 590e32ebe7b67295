package com.altero.pugpig.util;

import java.lang.reflect.Constructor;

/**
 * Odds and ends shared by the net and document code.
 */
public class Helper
{
	/**
	 * Outputs a formatted string to the log, as PPLog.Log does.
	 */
	public static void Log(String format, Object... arguments)
	{
		PPLog.Log(format, arguments);
	}

	/**
	 * Makes an instance with the class's no-argument constructor, which may be non-public.
	 * @return the instance, or null (logged) when the class cannot be built that way
	 */
	public static Object constructClass(Class cls)
	{
		try
		{
			Constructor constructor = cls.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		}
		catch (Exception e)
		{
			PPLog.Log("Could not construct %s: %s", cls, e);
			return null;
		}
	}
}
