/*
 * Maps the device's current connection to a short label for analytics: "None", "Wifi", "Cellular"
 * or "Unknown".
 */
package com.altero.pugpig.net.analytics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.NetworkReachability;

public class KGAnalyticsUtils {

	public static String nameForConnection(){
		String status;
		// Reachability is checked first, so the connectivity service is only queried when a
		// network is reachable.
		if (!NetworkReachability.isNetworkReachable()){
			status = "None";
		}else{
			ConnectivityManager connectivityMgr = (ConnectivityManager) Application.context().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = connectivityMgr.getActiveNetworkInfo();
			// The active network info can still be null when no default network exists, which also
			// counts as "None".
			if (netInfo==null)
				status = "None";
			else{
				if (netInfo.getType()==ConnectivityManager.TYPE_WIFI) {
					status = "Wifi";
				}else if(netInfo.getType()==ConnectivityManager.TYPE_MOBILE){
					status = "Cellular";
				}else{
					// Any other transport type, such as Ethernet, falls here.
					status = "Unknown";
				}
			}			
		}
		return status;
	}
}
