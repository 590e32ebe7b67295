package com.altero.pugpig.util;

import android.content.SharedPreferences;

import com.altero.pugpig.app.Application;

import java.util.ArrayList;

/**
 * Settings kept across runs in the application's shared preferences (Application.preferences(),
 * which AppDelegate points at the global preferences name). Every instance reads the same store.
 * Writes are buffered in one editor and only reach the preferences on synchronize().
 * Lists of strings and dictionaries are stored as JSON text.
 */
public class UserDefaults {

	private final SharedPreferences settings;
	private SharedPreferences.Editor settingsEditor = null;

	public UserDefaults() {
		settings = Application.preferences();
	}

	private SharedPreferences.Editor editor() {
		if (settingsEditor == null) {
			settingsEditor = settings.edit();
		}
		return settingsEditor;
	}

	public boolean keyExists(String key) {
		return settings.contains(key);
	}

	public ArrayList<String> allKeys() {
		return new ArrayList<String>(settings.getAll().keySet());
	}

	public void remove(String key) {
		editor().remove(key);
	}

	public void setBool(boolean value, String key) {
		editor().putBoolean(key, value);
	}

	/**
	 * A missing key reads as false; a value stored under another type is converted as
	 * Dictionary.boolForKey does.
	 */
	public boolean boolForKey(String key) {
		return Dictionary.boolValue(settings.getAll().get(key));
	}

	public void setInteger(int value, String key) {
		editor().putInt(key, value);
	}

	/**
	 * A missing key reads as 0.
	 */
	public int integerForKey(String key) {
		return Dictionary.intValue(settings.getAll().get(key));
	}

	public void setFloat(float value, String key) {
		editor().putFloat(key, value);
	}

	/**
	 * A missing key reads as 0.
	 */
	public float floatForKey(String key) {
		return Dictionary.floatValue(settings.getAll().get(key));
	}

	/**
	 * A null value removes the key.
	 */
	public void setObject(String value, String key) {
		if (value == null) {
			editor().remove(key);
		} else {
			editor().putString(key, value);
		}
	}

	/**
	 * Stored as a JSON array, keeping the order of the list.
	 */
	public void setObject(ArrayList<String> value, String key) {
		setObject(value != null ? PPJSONSerialization.serialize(value) : null, key);
	}

	/**
	 * Stored as a JSON object; values come back as their JSON forms (strings, numbers, lists,
	 * dictionaries).
	 */
	public void setObject(Dictionary value, String key) {
		setObject(value != null ? PPJSONSerialization.serialize(value) : null, key);
	}

	/**
	 * Returns null when the key is missing or holds something other than a string.
	 */
	public String stringForKey(String key) {
		Object value = settings.getAll().get(key);
		return (value instanceof String) ? (String) value : null;
	}

	/**
	 * Reads a list stored with setObject(ArrayList, key); null when missing or unreadable.
	 */
	public ArrayList<String> stringsForKey(String key) {
		ArrayList list = PPJSONSerialization.deserializeArrayList(stringForKey(key));
		if (list == null) {
			return null;
		}
		ArrayList<String> strings = new ArrayList<String>(list.size());
		for (Object o : list) {
			strings.add(o != null ? o.toString() : null);
		}
		return strings;
	}

	/**
	 * Reads a dictionary stored with setObject(Dictionary, key); null when missing or unreadable.
	 */
	public Dictionary dictionaryForKey(String key) {
		return PPJSONSerialization.deserializeDictionary(stringForKey(key));
	}

	public void synchronize() {
		// apply() updates memory at once and writes to disk in the background.
		editor().apply();
	}
}
