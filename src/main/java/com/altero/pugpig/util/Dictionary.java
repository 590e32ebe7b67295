package com.altero.pugpig.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Maps string keys to objects, in the manner of NSMutableDictionary. Keys keep the order in which
 * they were first set. Setting a null object removes the key.
 */
public class Dictionary implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();

	public Dictionary()
	{
	}

	/**
	 * Builds a dictionary from alternating objects and keys: object1, key1, object2, key2...
	 * A trailing object without a key is ignored.
	 */
	public static Dictionary withObjectsAndKeys(Object... objectsAndKeys)
	{
		Dictionary dictionary = new Dictionary();
		for (int i = 0; i + 1 < objectsAndKeys.length; i += 2)
		{
			dictionary.setObject(objectsAndKeys[i], (String) objectsAndKeys[i + 1]);
		}
		return dictionary;
	}

	public static Dictionary withObject(Object object, String key)
	{
		Dictionary dictionary = new Dictionary();
		dictionary.setObject(object, key);
		return dictionary;
	}

	/*
	** Reconstitute a Dictionary from a file written by writeToFile
	*/

	public static Dictionary withContentsOfFile(String path)
	{
		// Stays null when the file is missing, unreadable or does not hold a Dictionary.
		Dictionary dictionary = null;

		try
		{
			ObjectInputStream ios = new ObjectInputStream(new BufferedInputStream(new FileInputStream(new File(path))));
			try
			{
				Object obj = ios.readObject();
				if (obj instanceof Dictionary)
					dictionary = (Dictionary) obj;
			}
			finally
			{
				ios.close();
			}
		}
		catch (IOException e)
		{
		}
		catch (ClassNotFoundException e)
		{
		}

		return dictionary;
	}

	/**
	 * Writes the dictionary with Java serialization, so every value must be Serializable.
	 * Returns false on any I/O failure.
	 */
	public boolean writeToFile(String path)
	{
		boolean result = true;

		try
		{
			OutputStream output = new BufferedOutputStream(new FileOutputStream(new File(path)), 8192);
			ObjectOutputStream oos = new ObjectOutputStream(output);
			try
			{
				oos.writeObject(this);
			}
			finally
			{
				oos.close();
			}
		}
		catch (NotSerializableException e)
		{
			PPLog.Log("Dictionary not serializable %s: %s", path, e.getMessage());
			result = false;
		}
		catch (IOException e)
		{
			result = false;
		}

		return result;
	}

	public Object objectForKey(String key)
	{
		return map.get(key);
	}

	/**
	 * Looks the key up as given, then ignoring case.
	 */
	public Object objectForCaseInsensitiveStringKey(String key)
	{
		Object object = map.get(key);
		if (object == null && key != null)
		{
			for (String k : map.keySet())
			{
				if (key.equalsIgnoreCase(k))
					return map.get(k);
			}
		}
		return object;
	}

	public void setObject(Object object, String key)
	{
		if (object == null)
			map.remove(key);
		else
			map.put(key, object);
	}

	public void removeObjectForKey(String key)
	{
		map.remove(key);
	}

	public void removeObjectsForKeys(ArrayList keys)
	{
		for (Object key : keys)
			map.remove(key);
	}

	public void removeAllObjects()
	{
		map.clear();
	}

	public void addEntriesFromDictionary(Dictionary other)
	{
		if (other != null)
			map.putAll(other.map);
	}

	public int count()
	{
		return map.size();
	}

	/**
	 * Returns a new list of the keys, so callers may change the dictionary while going through it.
	 */
	public ArrayList<String> allKeys()
	{
		return new ArrayList<String>(map.keySet());
	}

	/**
	 * Returns a copy of the entries; changing it leaves the dictionary as it was.
	 */
	public HashMap<String, Object> map()
	{
		return new LinkedHashMap<String, Object>(map);
	}

	/**
	 * Booleans as they are, numbers as non-zero, strings starting with Y, T or a digit 1-9 as
	 * true (as NSString boolValue); anything else, or a missing key, is false.
	 */
	public boolean boolForKey(String key)
	{
		return boolValue(map.get(key));
	}

	static boolean boolValue(Object object)
	{
		if (object instanceof Boolean)
			return (Boolean) object;
		if (object instanceof Number)
			return ((Number) object).doubleValue() != 0;
		if (object instanceof String)
		{
			String s = ((String) object).trim();
			if (s.length() > 0)
			{
				char c = Character.toLowerCase(s.charAt(0));
				return c == 'y' || c == 't' || (c >= '1' && c <= '9');
			}
		}
		return false;
	}

	public void setBool(boolean value, String key)
	{
		map.put(key, value);
	}

	/**
	 * Numbers and numeric strings; anything else, or a missing key, is 0.
	 */
	public int integerForKey(String key)
	{
		return intValue(map.get(key));
	}

	static int intValue(Object object)
	{
		if (object instanceof Number)
			return ((Number) object).intValue();
		if (object instanceof Boolean)
			return ((Boolean) object) ? 1 : 0;
		if (object instanceof String)
		{
			try
			{
				return (int) Double.parseDouble(((String) object).trim());
			}
			catch (NumberFormatException e)
			{
			}
		}
		return 0;
	}

	public void setInteger(int value, String key)
	{
		map.put(key, value);
	}

	/**
	 * Numbers and numeric strings; anything else, or a missing key, is 0.
	 */
	public float floatForKey(String key)
	{
		return floatValue(map.get(key));
	}

	static float floatValue(Object object)
	{
		if (object instanceof Number)
			return ((Number) object).floatValue();
		if (object instanceof String)
		{
			try
			{
				return Float.parseFloat(((String) object).trim());
			}
			catch (NumberFormatException e)
			{
			}
		}
		return 0f;
	}

	public void setFloat(float value, String key)
	{
		map.put(key, value);
	}

	/**
	 * Stores the URL as its string form; a null URL removes the key.
	 */
	public void setURLString(URL url, String key)
	{
		setObject(url != null ? url.toString() : null, key);
	}

	/**
	 * Reads back a URL stored with setURLString (a URL stored as is is returned too).
	 */
	public URL URLStringForKey(String key)
	{
		Object object = map.get(key);
		if (object instanceof URL)
			return (URL) object;
		if (object instanceof String)
			return URLUtils.URLWithString((String) object);
		return null;
	}

	@Override
	public String toString()
	{
		return map.toString();
	}
}
