/*
 * Keeps page images only in memory, in a Dictionary keyed by page number and variant such as
 * "4-thumb", with strong references, no size limit and no disk copy. releaseMemory and
 * removeAllImages both empty the whole store, and init must run before any other method.
 */
package com.altero.pugpig.imagestore;

import android.graphics.Bitmap;

import com.altero.pugpig.util.ArrayUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.RunnableWith;

import java.util.ArrayList;

public class InMemoryImageStore implements DocumentImageStore {
	protected Dictionary store;

	public Object init() {
		if (this != null) {
			this.setStore(new Dictionary());
		}
		return this;
	}
	
	private void setStore(Dictionary newStore) {
		this.store = newStore;
	}
	private Dictionary store() {
		return this.store;
	}

	@Override
	public void releaseMemory() {
		this.store.removeAllObjects();
	}

	@Override
	public void saveImage(Bitmap image, int pageNumber, String variant) {
		this.store.setObject(image, this.keyForPageNumber(pageNumber, variant));
	}

	@Override
	public Bitmap imageForPageNumber(int pageNumber, String variant) {
		return (Bitmap)this.store.objectForKey(this.keyForPageNumber(pageNumber, variant));
	}

	@Override
	public Bitmap imageForPageNumber(int pageNumber, String variant, int options) {
		return this.imageForPageNumber(pageNumber, variant);
	}

	@Override
	public boolean hasImageForPageNumber(int pageNumber, String variant) {
		return this.store.objectForKey(this.keyForPageNumber(pageNumber, variant)) != null;
	}

	@Override
	public void removeImageForPageNumber(int pageNumber, String variant) {
		this.store.removeObjectForKey(this.keyForPageNumber(pageNumber, variant));
	}

	@Override
	public void removeImagesForPageNumber(int pageNumber) {
		ArrayList keys = this.store.allKeys();
		// Page 4 gives the prefix "4-", which matches "4-thumb" but not "14-thumb" or "40-thumb".
		keys = ArrayUtils.filteredArrayByPrefix(keys, String.format("%d-", pageNumber));
		this.store.removeObjectsForKeys(keys);
	}

	@Override
	public void removeAllImages() {
		this.store.removeAllObjects();
	}

	private String keyForPageNumber(int pageNumber, String variant) {
		return String.format("%d-%s", pageNumber, variant);
	}

	@Override
	public boolean threadedImageForPageNumber(int pageNumber, String variant, int priority, RunnableWith<Bitmap> completion) {
		return false;
	}
}
