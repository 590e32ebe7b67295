package com.altero.pugpig.util;

import android.os.Build;

import org.json.JSONArray;

public class PPJSONUtils
{
	// There is no remove method on API <19, so we have to roll-our-own
	static public JSONArray removeArrayItem(JSONArray jsonArray, int index)
	{
		JSONArray result = jsonArray;

		// Check if the index is valid
		if ((index >= 0) && (index < result.length()))
		{
			// Below API 19 a new array is returned; from 19 the same array is changed in place, so
			// callers must use the return value.
			if (Build.VERSION.SDK_INT < 19)
			{
				// Copy every item other than the one we've been asked to remove into the new JSONArray
				result = new JSONArray();

				for (int i=0; i<jsonArray.length(); i++)
				{
					if (i != index)
					{
						try
						{
							Object object = jsonArray.get(i);
							result.put(object);
						}
						catch (Exception e)
						{
							PPLog.Log("Failed to retrieve item from array (%d)", i);
						}
					}
				}
			}
			else
			{
				result.remove(index);
			}
		}

		return result;
	}
}
