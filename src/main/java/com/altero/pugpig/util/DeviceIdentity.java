package com.altero.pugpig.util;

import java.util.UUID;

/**
 * An identity for this installation, sent to the store and sign-in endpoints. It is made at
 * random on first use and kept in the user defaults, so it lasts until the app's data is cleared.
 */
public class DeviceIdentity
{
	private static final String DeviceIdentityKey = "PPDeviceIdentity";

	private static String identity = null;

	public static synchronized String deviceIdentity()
	{
		if (identity == null)
		{
			UserDefaults defaults = new UserDefaults();
			identity = defaults.stringForKey(DeviceIdentityKey);
			if (identity == null)
			{
				identity = UUID.randomUUID().toString();
				defaults.setObject(identity, DeviceIdentityKey);
				defaults.synchronize();
			}
		}
		return identity;
	}
}
