/*
 * Static wrappers over Dispatch; performNewSelectorAfterDelay first cancels any pending request
 * with the same selector and parameter, then schedules the new one.
 */
package com.altero.pugpig.util;

public class PPDispatchUtils
{
	static public void performNewSelectorAfterDelay(Object object, String selector, Object parm, double delay)
	{
		Dispatch.cancelPreviousPerformRequestsWithSelector(object, selector, parm);
		Dispatch.performSelectorAfterDelay(object, selector, parm, delay);
	}

	static public void performSelectorOnMainThread(Object object, String selector, Object parm)
	{
		Dispatch.performSelectorOnMainThread(object, selector, parm);
	}
	
	static public void cancelPreviousPerformRequest(Object object)
	{
		Dispatch.cancelPreviousPerformRequest(object);
	}
}
