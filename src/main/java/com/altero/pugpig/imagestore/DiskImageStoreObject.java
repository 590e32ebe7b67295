/*
 * Per-key entry for DiskImageStore: a flag saying a cache file exists, plus a bitmap held through
 * a SoftReference, so the garbage collector may clear it and image() then returns null.
 */
package com.altero.pugpig.imagestore;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;

class DiskImageStoreObject 
{
	protected SoftReference<Bitmap> image;
	protected boolean onDisk;
	
	protected Object init() {
		return this;
	}

	void setOnDisk(boolean newOnDisk) {
		this.onDisk = newOnDisk;
	}
	boolean onDisk() {
		return this.onDisk;
	}
	
	void setImage(Bitmap newImage) {
		this.image = (newImage == null ? null : new SoftReference<Bitmap>(newImage));
	}
	Bitmap image() {
		return (this.image != null ? this.image.get() : null);
	}
}
