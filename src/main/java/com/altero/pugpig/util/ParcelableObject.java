/*
 * Lets any object pass through Parcelable APIs within one process. Writing stores the object in a
 * static map under an increasing key and writes only that key to the parcel, and reading removes
 * the entry by that key. Each write therefore pairs with one read: reading the same parcel again,
 * or in another process, yields a null object.
 */
package com.altero.pugpig.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class ParcelableObject implements Parcelable {

	private Object object;

	private static long hashKey = 0;
	private static final HashMap<Long, Object> hashMap = new HashMap<Long, Object>(3);
	
	public ParcelableObject(Object object) {
		this.object = object;
	}

	private ParcelableObject(Parcel in) {
        readFromParcel(in);
    }

	public Object object() {
		return object;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		put(out);
	}

	private void readFromParcel(Parcel in) {
		get(in);
	}

	public static final Parcelable.Creator<ParcelableObject> CREATOR = new Parcelable.Creator<ParcelableObject>() {
        public ParcelableObject createFromParcel(Parcel in) {
            return new ParcelableObject(in);
        }

        public ParcelableObject[] newArray(int size) {
            return new ParcelableObject[size];
        }
    };

	// Only a key is written to the parcel; the object itself stays in the in-process map
	private synchronized void put(Parcel out) {
		out.writeLong(hashKey);
		hashMap.put(hashKey, object);
		hashKey++;
	}
	
	/**
	 * Removing the entry frees the map slot once the object has been read back.
	 */
	private synchronized void get(Parcel in) {
		long usedHashKey = in.readLong();
		object = hashMap.remove(usedHashKey);
	}

}
