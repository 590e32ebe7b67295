/*
 * Wraps the app's shared preferences for long values. setLong stages changes on one lazily created
 * editor and synchronize applies them, so longForKey sees staged values only after synchronize;
 * missing keys read as 0.
 */
package com.altero.pugpig.util;

import android.content.SharedPreferences;

import com.altero.pugpig.app.Application;

public class PPUserDefaults {

	private final SharedPreferences settings;
	private SharedPreferences.Editor settingsEditor = null;
	
	public PPUserDefaults() {
		settings = Application.preferences();
	}

    public void setLong(long value, String key) {
		if (settingsEditor == null) {
			settingsEditor = settings.edit();
		}
        settingsEditor.putLong(key, value);
	}

    public long longForKey(String key) {
        return settings.getLong(key, 0L);
    }

	public void synchronize() {
		if (settingsEditor == null) {
			settingsEditor = settings.edit();
		}
		settingsEditor.apply();
	}
}
