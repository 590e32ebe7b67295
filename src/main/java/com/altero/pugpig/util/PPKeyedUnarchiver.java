/*
 * Writes one object graph to a file with Java serialization and reads it back; neither method
 * throws.
 */
package com.altero.pugpig.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class PPKeyedUnarchiver
{
	public static boolean archiveRootObject(Object object, String filename)
	{
		boolean worked = true;
		
		try
		{
			BufferedOutputStream fs = new BufferedOutputStream (new FileOutputStream (filename), 8192);
			ObjectOutputStream os = new ObjectOutputStream(fs);
			os.writeObject(object);
			os.close();
		}
		catch (Exception e)
		{
			worked = false;
		}
		
		return worked;
	}
	
	public static Object unarchiveObjectWithFile(String filename)
	{	
		Object object;

		try
		{
			BufferedInputStream fs = new BufferedInputStream (new FileInputStream (filename));
			ObjectInputStream os = new ObjectInputStream(fs);
			// A missing file, an unknown class or a corrupt stream all end in the catch and give
			// null, the same as a stored null object.
			object = os.readObject();
			os.close();
		}
		catch (Exception e)
		{
			object = null;
		}

		return object;
	}
}
