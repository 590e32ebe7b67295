/*
 * Saves and restores string lists with Java object serialization, filters string lists by prefix
 * or suffix, and builds arrays pre-filled through a type's no-argument constructor.
 * withContentsOfFile reads back the object that writeToFile stored. Both report failure through
 * their return value (null or false) rather than by throwing.
 */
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
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;

public class ArrayUtils
{
	/*
	** Reconstitute an ArrayList from a file
	*/
	
	public static ArrayList<String> withContentsOfFile(String path)
	{
		// Stays null when the file is missing or unreadable or the stored class cannot be loaded,
		// so callers must check for null.
		ArrayList<String> arrayList = null;

        try
        {
            File file = new File(path);
            FileInputStream fs = new FileInputStream(file);
            ObjectInputStream ios = new ObjectInputStream(new BufferedInputStream(fs));

            Object obj = ios.readObject();

            // The cast is unchecked, so element types are never verified. A stored object that is
            // not an ArrayList throws ClassCastException, which is not caught here.
            arrayList = (ArrayList<String>) obj;
            ios.close();
        }
        catch (IOException e)
        {
        }
        catch (ClassNotFoundException e)
        {
        }

        return arrayList;
	}
	
	public static boolean writeToFile(ArrayList<String> array, String path)
	{
		// Becomes false on any write failure. NotSerializableException is caught before
		// IOException because it is a subclass, and the broader catch would otherwise take it
		// without the log line.
		boolean result = true;
		
		try
        {
            File file = new File(path);
            OutputStream output = new BufferedOutputStream(new FileOutputStream(file), 8192);

            ObjectOutputStream oos = new ObjectOutputStream(output);
            oos.writeObject(array);
            oos.close();
        }
        catch (NotSerializableException e)
        {
            Log.log("ArrayList not serializable %s", path);
            result = false;
        }
        catch (IOException e)
        {
            result = false;
        }
		
		return result;
	}

	public static ArrayList filteredArrayBySuffix(ArrayList sourceArray, String suffix)
	{
		ArrayList filteredArray = new ArrayList();
		// Every element must be a String or the loop throws ClassCastException. An empty suffix
		// keeps all elements, and matches keep their original order.
		for (String word: (ArrayList<String>)sourceArray)
		{
			if (word.endsWith(suffix))
				filteredArray.add(word);
		}

		return filteredArray;
	}

	public static ArrayList filteredArrayByPrefix(ArrayList sourceArray, String prefix)
	{
		ArrayList filteredArray = new ArrayList();
		for (String word: (ArrayList<String>)sourceArray)
		{
			if (word.startsWith(prefix))
				filteredArray.add(word);
		}

		return filteredArray;
	}

	/*
    ** Creates an array of the given size, filled with new instances of type
    ** built with its no-argument constructor.
    */

    public static <T> T [] newInstance (Class type, int size) {
        try {
            // getDeclaredConstructor also finds non-public constructors, and setAccessible lets
            // them be called. A type without a no-argument constructor ends in an Error.
            Constructor constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            @SuppressWarnings("unchecked")
            T [] res = ((T []) Array.newInstance(type, size));
            for (int i = 0; i < res.length; ++i)
                res[i] = (T) constructor.newInstance();
            return res;
        }
        catch (NoSuchMethodException ex) {
            throw new Error(ex);
        }
        catch (InstantiationException ex) {
            throw new Error(ex);
        }
        catch (IllegalAccessException ex) {
            throw new Error(ex);
        }
        catch (InvocationTargetException ex) {
            // Exceptions thrown by the constructor itself are unwrapped, so unchecked ones reach
            // the caller unchanged and checked ones are wrapped in UndeclaredThrowableException.
            Throwable targetex = ex.getTargetException();
            if (targetex instanceof RuntimeException)
                throw (RuntimeException) targetex;
            throw new UndeclaredThrowableException(targetex);
        }
    }
}
