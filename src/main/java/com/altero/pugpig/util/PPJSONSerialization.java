/*
 * Converts between JSON text and the app's Dictionary and ArrayList types, recursing through
 * nested objects and arrays in both directions. The public serialize and deserialize methods are
 * the entry points and never throw: unsupported types, null input and parse errors are logged and
 * give null. The private converters walk each level and pass scalar values through unchanged.
 */
package com.altero.pugpig.util;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PPJSONSerialization
{
	static public String serialize(Object object)
	{
		String result = null;

		// Only a Dictionary or ArrayList at the top level is supported; anything else, including
		// null, is logged and yields null.
		if (object instanceof Dictionary)
		{
			result = jsonObjectFromDictionary((Dictionary) object).toString();
		}
		else if (object instanceof ArrayList)
		{
			result = jsonArrayFromArrayList((ArrayList) object).toString();
		}
		else
		{
			PPLog.Log("JSON serialize does not support this object type: %s", (object == null ? "NULL" : object.getClass()));
		}

		return result;
	}

	static public ArrayList deserializeArrayList(String jsonString)
	{
		ArrayList result = null;

		if (jsonString != null)
		{
			try
			{
				// Malformed text, or JSON whose top level is not an array, throws JSONException
				// here, which the catch turns into a null result.
				JSONArray jsonArray = new JSONArray(jsonString);
				result = arrayListFromJsonArray(jsonArray);
			}
			catch (Exception e)
			{
				// Something went wrong deserialising the array
				PPLog.Log("JSON deserialise arraylist error: %s", e.getMessage());
			}
		}

		return result;
	}

	static public Dictionary deserializeDictionary(String jsonString)
	{
		Dictionary result = null;

		if (jsonString != null)
		{
			try
			{
				JSONObject jsonObject = new JSONObject(jsonString);
				result = dictionaryFromJsonObject(jsonObject);
			}
			catch (Exception e)
			{
				// Something went wrong deserialising the JSON
				PPLog.Log("JSON deserialise dictionary error: %s", e.getMessage());
			}
		}

		return result;
	}

	static private Dictionary dictionaryFromJsonObject(JSONObject jsonObject) throws JSONException
	{
		Dictionary dictionary = new Dictionary();

		@SuppressWarnings("unchecked")
		Iterator<String> keys = jsonObject.keys();
		while (keys.hasNext())
		{
			String key = keys.next();
			// Nested JSONObject and JSONArray values are converted recursively, so the result
			// holds only Dictionary, ArrayList and scalar values; JSONObject.NULL and primitives
			// are stored as they are.
			Object object = jsonObject.get(key);
			if (object instanceof JSONArray)
			{
				dictionary.setObject(arrayListFromJsonArray((JSONArray) object), key);
			}
			else if (object instanceof JSONObject)
			{
				dictionary.setObject(dictionaryFromJsonObject((JSONObject) object), key);
			}
			else
			{
				dictionary.setObject(object, key);
			}
		}

		return dictionary;
	}

	@SuppressWarnings("unchecked")
	static private JSONObject jsonObjectFromDictionary(Dictionary map)
	{
		JSONObject jsonObject = new JSONObject();

		for (String key : map.allKeys())
		{
			Object object = map.objectForKey(key);

			// A failure on one key is logged and that key is skipped, so the rest of the map is
			// still written.
			try
			{
				if (object instanceof ArrayList)
				{
					jsonObject.put(key, jsonArrayFromArrayList((ArrayList) object));
				}
				else if (object instanceof Dictionary)
				{
					jsonObject.put(key, jsonObjectFromDictionary((Dictionary) object));
				}
				else
				{
					jsonObject.put(key, object);
				}
			}
			catch (JSONException e)
			{
				// Something went wrong writing the key
				PPLog.Log("JSON object mapping error: %s", e.getMessage());
			}
		}

		return jsonObject;
	}

	static private ArrayList arrayListFromJsonArray(JSONArray jsonArray) throws JSONException
	{
		ArrayList arrayList = new ArrayList();

		// Index order is kept, so element n of the JSON array becomes element n of the list.
		for (int index=0; index<jsonArray.length(); ++index)
		{
			Object object = jsonArray.get(index);
			if (object instanceof JSONArray)
			{
				arrayList.add(arrayListFromJsonArray((JSONArray) object));
			}
			else if (object instanceof JSONObject)
			{
				arrayList.add(dictionaryFromJsonObject((JSONObject) object));
			}
			else
			{
				arrayList.add(object);
			}
		}

		return arrayList;
	}

	static private JSONArray jsonArrayFromArrayList(ArrayList list)
	{
		JSONArray jsonArray = new JSONArray();

		for (Object object : list)
		{
			if (object instanceof ArrayList)
			{
				jsonArray.put(jsonArrayFromArrayList((ArrayList) object));
			}
			else if (object instanceof Dictionary)
			{
				jsonArray.put(jsonObjectFromDictionary((Dictionary) object));
			}
			else
			{
				// JSONArray.put(Object) declares no checked exception, so unlike the dictionary
				// conversion no catch is needed here.
				jsonArray.put(object);
			}
		}

		return jsonArray;
	}
}
