package com.altero.pugpig.util;

import java.util.ArrayList;

public class PPArrayUtils
{
	/**
	 * True when both lists hold equal elements in the same order, or both are null. A null list
	 * does not equal an empty one.
	 */
	public static boolean arraysAreEqual(ArrayList array1, ArrayList array2)
	{
		if (array1 == null || array2 == null)
			return array1 == array2;

		return array1.equals(array2);
	}
}
