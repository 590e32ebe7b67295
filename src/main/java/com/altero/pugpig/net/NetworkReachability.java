/*
 * Reports current connectivity through Android's ConnectivityManager and lets objects register a
 * method name to be called, with no arguments, on each connectivity broadcast. Observers sit in a
 * static list; the broadcast receiver is registered when the first observer is added and
 * unregistered when removal empties the list. Every method relies on Application.context() being
 * available.
 */
package com.altero.pugpig.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dispatch;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class NetworkReachability 
{
	public enum State
	{
		Unknown,
		Unreachable,
		Wifi,
		Mobile,
	};
	
	/**
	 * Non-null only while the receiver is registered.
	 */
	private static BroadcastReceiver networkStateReceiver;
	
	//--------------------------------------------------------------------------
	//+ (BOOL)isNetworkReachable
	//--------------------------------------------------------------------------
	public static boolean isNetworkReachable() 
	{
		ConnectivityManager cm =(ConnectivityManager)Application.context().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// The network must be both available and connected; one that is still connecting counts as
		// unreachable.
		return netInfo != null && netInfo.isAvailable() && netInfo.isConnected();
	}
	
	//--------------------------------------------------------------------------
	//+ (NetworkReachabilityState)networkReachabilityState
	//--------------------------------------------------------------------------
	public static State networkReachabilityState()
	{
		ConnectivityManager cm =(ConnectivityManager)Application.context().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// No active network gives Unreachable; types other than Wi-Fi and mobile give Unknown.
		return activeNetwork == null ? State.Unreachable :
		       activeNetwork.getType() == ConnectivityManager.TYPE_WIFI ? State.Wifi :
		       activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE ? State.Mobile :
		       State.Unknown;
	}
			   
	
	/**
	 * The same observer may appear more than once, and each entry is called once per broadcast.
	 */
	private static ArrayList<Target> targets = new ArrayList<Target>();
	private static class Target
	{
		private Object target;
		private Method method;
		private Target(Object _target, String methodName)
		{
			target = _target;
			// The method is looked up once, by name, on the observer's runtime class.
			method = Dispatch.method(_target.getClass(), methodName, null, false);
		}
	}
	
	public static void addObserver(Object observer, String selector)
	{
		targets.add(new Target(observer, selector));
		// Only the first addition registers the receiver; later additions reuse it until the list
		// is emptied.
		if (targets.size() == 1)
		{
			startWatchingReachability();		
		}
	}
	
	//--------------------------------------------------------------------------
	//+ (void)removeObserver:(id)object
	//--------------------------------------------------------------------------
	public static void removeObserver(Object object) 
	{
		// Searches from the end, comparing by identity, and removes only the newest entry for the
		// object; an observer added twice needs two calls.
		for (int i = targets.size(); i > 0; i--) 
		{
			if (targets.get(i-1).target == object) 
			{
				targets.remove(i-1);
				break;
			}
		}
		// The null check keeps the receiver from being unregistered when it is not registered.
		if (targets.size() == 0 && networkStateReceiver != null)
		{
			stopWatchingReachability();
		}
	}
	
	//--------------------------------------------------------------------------
	//+ (void)startWatchingReachability
	//--------------------------------------------------------------------------
	private static void startWatchingReachability() 
	{
		networkStateReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				// clone the collection	so the underlying array can be altered 
				ArrayList<Target> localTargets = (ArrayList<Target>)targets.clone();
				for (Target t : localTargets)
				{
					// Observers receive no state; they read it themselves, e.g. through
					// networkReachabilityState.
					Dispatch.invokeMethod(t.method, t.target);
				}
			}
		};
		// CONNECTIVITY_ACTION is broadcast when the device's network connectivity changes.
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		Application.context().registerReceiver(networkStateReceiver, filter);
	}
	
	//--------------------------------------------------------------------------
	//+ (void)stopWatchingReachability
	//--------------------------------------------------------------------------
	private static void stopWatchingReachability() 
	{
		Application.context().unregisterReceiver(networkStateReceiver);
		// Clearing the field marks the receiver as unregistered for later checks in
		// removeObserver.
		networkStateReceiver = null;
	}	
}
