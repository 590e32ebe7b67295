/*
 * Collects Android runtime permissions, each with its own callback, requests any that are not yet
 * granted in one batch, and routes the results back by permission name. Use goes addPermission,
 * then checkingPermissions from an activity, then permissionResult with that activity's result,
 * which looks up callbacks in the shared static map.
 */
package com.altero.pugpig.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import java.util.HashMap;
import java.util.HashSet;

public class PPPermissionUtils
{
	public static class PermissionCallback
	{
		public void granted(String permissionId)
		{
		}
		
		public void denied(String permissionId)
		{
		}
	}

	private static final int PP_PERMISSIONS_REQUEST = 10203;
	
	private static final HashMap<String, PermissionCallback> permissionRequests = new HashMap<String, PPPermissionUtils.PermissionCallback>();
	
	public static void addPermission(@NonNull String permissionId, PermissionCallback callbackHandler)
	{
		// Runtime permissions only exist from API 23
		if (Build.VERSION.SDK_INT >= 23)
		{
			// Below API 23 nothing is registered, so the later check finds no permissions and
			// requests nothing; registering the same permission again replaces the earlier
			// callback.
			permissionRequests.put(permissionId, callbackHandler);
		}
	}
	
	public static boolean checkingPermissions(Activity activity)
	{
		boolean checking = false;
		
		HashSet<String> checks = new HashSet<String>();
		for (String permission : permissionRequests.keySet())
		{
			if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
			{
				checks.add(permission);
			}
		}
		if (!checks.isEmpty())
		{
			checking = true;
			ActivityCompat.requestPermissions(activity, checks.toArray(new String[checks.size()]), PP_PERMISSIONS_REQUEST);
		}
		
		return checking;
	}

	public static boolean permissionResult(int requestCode, String permissions[], int[] grantResults)
	{		
		boolean handled = false;
		
		if (requestCode == PP_PERMISSIONS_REQUEST)
		{
			handled = true;
			for (int i = 0; i < permissions.length; i++)
			{
				String permission = permissions[i];
				PermissionCallback callbackHandler = permissionRequests.get(permission);
				if (callbackHandler != null)
				{
					// grantResults is read in step with permissions by index; permissions with no
					// registered callback are skipped, and any result carrying the private request
					// code counts as handled.
					if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
					{
						callbackHandler.granted(permission);
					}
					else
					{
						callbackHandler.denied(permission);
					}
				}
			}
		}
		
		return handled;
	}
}
