package com.altero.pugpig.util;

import com.altero.pugpig.ui.PPConfig;

public class PPLog 
{
	private static boolean initialised = false;
	
	/** 
	 * Outputs a formatted string to the log
	 * @param	format string format
	 * @param	arguments arguments as specified in format
	 */
	public static void Log(String format, Object ... arguments)
	{
		// Only echo to the system log if we're in development mode
		if (!initialised) 
		{
			initialised = true;
			Log.echoToSystemLogs(PPConfig.isDevelopmentMode());
		}
		
		Log.log(format, arguments);
	}
}
