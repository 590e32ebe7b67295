/*
 * Passes any object through an Android intent extra without serialising it: the object is kept in
 * a static map and only its string key is written to the Parcel, and reading the key back looks
 * the object up again. A key joins the depth of the intent stack when the extra is written with a
 * running counter. popIntent removes the top name only if it matches, then drops every entry whose
 * recorded depth is now deeper than the stack. Because the map is static, a key read where the map
 * lacks that entry gives a null object.
 */
package com.altero.pugpig.app;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

public class ParcelableIntentExtra implements Parcelable {

    private Object object;

    /**
     * Names of presented launch classes, innermost last; its size is the depth stored in each new
     * key.
     */
    static final ArrayList<String> intentStack = new ArrayList<String>(8);
    static void pushIntent(String intentName) {
        intentStack.add(intentName);
    }

    static void popIntent(String intentName) {
        if (intentStack.size() > 0) {
            String lastIntentName = intentStack.get(intentStack.size() - 1);
            // A name that is not on top leaves both the stack and the map unchanged.
            if (lastIntentName.equals(intentName)) {
                intentStack.remove(intentStack.size() - 1);
                clearUnusedParcels();
            }
        }
    }

    public ParcelableIntentExtra(Object object) {
        this.object = object;
    }

    private static long hashSeed = 0;
    final static HashMap<String, Object> hashMap = new HashMap<String, Object>(8);

    private ParcelableIntentExtra(Parcel in) {
        readFromParcel(in);
    }

    public Object object() {
        return this.object;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        put(out);
    }

    private void readFromParcel(Parcel in) {
        get(in);
    }

    private synchronized void put(Parcel out) {
        // With two intents on the stack and hashSeed at 5 the key is "2:5"; the counter keeps keys
        // unique at the same depth.
        String hashKey = Long.toString(intentStack.size()) + ":" + Long.toString(hashSeed);
        out.writeString(hashKey);
        hashMap.put(hashKey, object);
        hashSeed++;
    }

    private synchronized void get(Parcel in) {
        String usedHashKey = in.readString();
        object = hashMap.get(usedHashKey);
    }

    private static void clearUnusedParcels() {
        String[] keys = hashMap.keySet().toArray(new String[hashMap.size()]);
        for (String s : keys) {
            int depth = Integer.parseInt(s.substring(0, s.indexOf(':')));
            // After a pop from depth 2 to depth 1, "2:5" is removed while "1:3" is kept.
            if (depth > intentStack.size()) {
                hashMap.remove(s);
            }
        }
    }

    public static final Parcelable.Creator<ParcelableIntentExtra> CREATOR = new Parcelable.Creator<ParcelableIntentExtra>() {

        @Override
        public ParcelableIntentExtra createFromParcel(Parcel in) {
            return new ParcelableIntentExtra(in);
        }

        @Override
        public ParcelableIntentExtra[] newArray(int size) {
            return new ParcelableIntentExtra[size];
        }

    };
}
