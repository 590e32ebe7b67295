/*
 * Page images keyed by page number and variant are kept as files in a cache directory and, for a
 * bounded set of recent keys, as soft-referenced bitmaps in memory. Each key maps in store to a
 * DiskImageStoreObject recording whether its file exists and holding any cached bitmap. queue
 * orders keys from least to most recently used, so enqueueImage can drop the oldest bitmap once
 * more than cacheSize are held. Writes run on a background queue, and pendingWrites lets removals
 * cancel writes not yet started. init or initWithPath must run first, since every other method
 * uses the collections they create.
 */
package com.altero.pugpig.imagestore;

import android.graphics.Bitmap;
import android.os.Handler;

import com.altero.pugpig.util.ArrayUtils;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;

public class DiskImageStore implements DocumentImageStore {
	
	protected String cacheDir;
	protected Bitmap.CompressFormat compressFormat;
	protected int compressQuality;
	/**
	 * Upper bound on bitmaps held in memory through queue; the number of files on disk is not
	 * limited by it.
	 */
	protected int cacheSize;
	protected Dictionary store;
	/**
	 * Keys whose bitmap is held in memory, oldest first; a key moves to the end each time it is
	 * saved or read.
	 */
	protected ArrayList queue;
	/**
	 * Keys whose file write has been posted but not yet run; accessed under its own lock because
	 * the background writer also changes it.
	 */
	protected ArrayList pendingWrites;
	
	/**
	 * A null path selects the caches directory, a relative one such as "thumbs" becomes a
	 * subdirectory of it, and an absolute path is used as is. The directory is created before use.
	 * Defaults are JPEG at quality 75 with 7 images in memory.
	 */
	public Object initWithPath(String path) {
		if (this != null) {
			// default cacheDir to caches directory
			if (path == null) path = FileManager.cachesDirectoryPath();
			else if (!path.startsWith("/")) path = StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), path);
			
			FileManager.createDirectoryAtPath(path, true);

			this.setCompressFormat(Bitmap.CompressFormat.JPEG);
			this.setCompressQuality(75);
			this.setCacheSize(7);
			this.setCacheDir(path);
			
			this.setStore(new Dictionary());
			this.setQueue(new ArrayList());
			this.setPendingWrites(new ArrayList());
		}
		
		return this;
	}
	
	public Object init() {
		return this.initWithPath(null);
	}
	
	public void setCompressFormat(Bitmap.CompressFormat newCompressFormat) {
		this.compressFormat = newCompressFormat;
	}
	public Bitmap.CompressFormat compressFormat() {
		return this.compressFormat;
	}

	public void setCompressQuality(int newCompressQuality) {
		this.compressQuality = newCompressQuality;
	}
	public int compressQuality() {
		return this.compressQuality;
	}

	public void setCacheSize(int newCacheSize) {
		this.cacheSize = newCacheSize;
	}
	public int cacheSize() {
		return this.cacheSize;
	}

	private void setCacheDir(String newCacheDir) {
		this.cacheDir = newCacheDir;
	}
	private String cacheDir() {
		return this.cacheDir;
	}

	private void setStore(Dictionary newStore) {
		this.store = newStore;
	}
	private Dictionary store() {
		return this.store;
	}


	private void setQueue(ArrayList newQueue) {
		this.queue = newQueue;
	}
	private ArrayList queue() {
		return this.queue;
	}

	private void setPendingWrites(ArrayList newPendingWrites) {
		this.pendingWrites = newPendingWrites;
	}
	private ArrayList pendingWrites() {
		return this.pendingWrites;
	}

	@Override
	public void releaseMemory() {
		// Clears the in-memory bitmaps but keeps each entry and its onDisk flag, so later reads
		// fall back to the files; queue keeps its keys.
		ArrayList keys = this.store.allKeys();
		for (int i=0; i<keys.size(); i++) {
			String key = (String)keys.get(i);
			DiskImageStoreObject obj = (DiskImageStoreObject)this.store.objectForKey(key);
			obj.setImage(null);
		}
	}

	@Override
	public void saveImage(android.graphics.Bitmap image, int pageNumber, String variant) {
		// Does nothing if a file is already known for the key; the check also creates the store
		// entry fetched on the next line.
		if (!this.hasImageForPageNumber(pageNumber, variant)) {
			String key = this.keyForPageNumber(pageNumber, variant);
			DiskImageStoreObject obj = (DiskImageStoreObject)this.store.objectForKey(key);
			obj.setOnDisk(true);
			// The bitmap is cached in memory at once, so reads can be served from memory while the
			// file write is still queued.
			obj.setImage(image);
			this.writeImage(image, key);
			this.enqueueImage(image, key);
		}
	}

	@Override
	public Bitmap imageForPageNumber(int pageNumber, String variant) {
		return this.imageForPageNumber(pageNumber, variant, 0);
	}
	
	@Override
	public Bitmap imageForPageNumber(int pageNumber, String variant, int options) {
		Bitmap image = null;
		if (this.hasImageForPageNumber(pageNumber, variant)) {
			String key = this.keyForPageNumber(pageNumber, variant);
			DiskImageStoreObject obj = (DiskImageStoreObject)this.store.objectForKey(key);
			
			// The memory copy may have been cleared by enqueueImage, releaseMemory or the garbage
			// collector, in which case the file is decoded again.
			if (obj.image() != null)
				image = obj.image();
			else 
				image = this.readImageForKey(key);
			
			// A failed read marks the entry as not on disk, so later calls return null without
			// touching the file system until store is replaced.
			if (image == null) {
				obj.setOnDisk(false);
			}
			
			// option bit 2 means: don't keep the image in the memory cache
			if (image != null && (options & 2) == 0) {
				obj.setImage(image);
				this.enqueueImage(image, key);
			}
		}
		
		return image;
	}

	@Override
	public boolean threadedImageForPageNumber(int pageNumber, String variant, final int priority, final RunnableWith<Bitmap> completion) {
		// Called only so the store entry exists; its answer is read through obj.onDisk() below.
		this.hasImageForPageNumber(pageNumber, variant);
		final String key = this.keyForPageNumber(pageNumber, variant);
		DiskImageStoreObject obj = (DiskImageStoreObject)this.store.objectForKey(key);
		
		// With no file known, completion runs at once on the calling thread with null.
		if (!obj.onDisk()) 
			completion.run(null);
		else {	
			// The memory copy is captured now; if it is absent, the file is decoded on the
			// background queue chosen by priority. The method returns true in both branches.
			final Bitmap image = obj.image();
			Handler concqueue = Dispatch.globalQueue(priority);
			concqueue.post(new Runnable() {
				@Override
				public void run() {
					if (image == null) 
						completion.run(readImageForKey(key));
					else 
						completion.run(image);
				}
			});
		}
		
		return true;
	}

	@Override
	public boolean hasImageForPageNumber(int pageNumber, String variant) {
		String key = this.keyForPageNumber(pageNumber, variant);
		DiskImageStoreObject obj = (DiskImageStoreObject)this.store.objectForKey(key);
		
		// The first lookup of a key checks the file system once and caches that answer in a new
		// entry.
		if (obj == null) {
			obj = (DiskImageStoreObject)new DiskImageStoreObject().init();
			obj.setOnDisk(this.imageWrittenForKey(key));
			this.store.setObject(obj, key);
		}
		
		return obj.onDisk();
	}

	@Override
	public void removeImageForPageNumber(int pageNumber, String variant) {
		String key = this.keyForPageNumber(pageNumber, variant);
		String filepath = this.fileNameForKey(key);
		synchronized (this.pendingWrites) {
			this.pendingWrites.remove(key);
		}
		FileManager.removeItemAtPath(filepath);
		// Replacing store and queue discards every entry and cached bitmap, not just this key's;
		// onDisk flags are rebuilt from the files on later lookups.
		this.setStore(new Dictionary());
		this.setQueue(new ArrayList());
	}

	@Override
	public void removeImagesForPageNumber(int pageNumber) {
		// An empty variant yields the prefix shared by all keys of the page: page 3 gives "3-",
		// which matches "3-large" but not "13-large" or "30-large". Files are named "snap-" plus
		// the key.
		String keyPrefix = this.keyForPageNumber(pageNumber, "");
		String baseFilename = String.format("snap-%s", keyPrefix);
		synchronized (this.pendingWrites) {
			int i = this.pendingWrites.size();
			// Walks backwards so that removing by index does not skip the element after it.
			while (i-- > 0) {
				String key = (String)this.pendingWrites.get(i);
				if (key.startsWith(keyPrefix)) 
					this.pendingWrites.remove(i);
			}
		}
		this.removeFilesStartingWith(baseFilename);
		this.setStore(new Dictionary());
		this.setQueue(new ArrayList());
	}
	
	@Override
	public void removeAllImages() {
		synchronized (this.pendingWrites) {
			this.pendingWrites.clear();
		}
		this.removeFilesStartingWith("snap-");
		this.setStore(new Dictionary());
		this.setQueue(new ArrayList());
	}
	
	protected String keyForPageNumber(int pageNumber, String variant) {
		// Keys look like "12-thumb"; the variant is formatted as is, so a null variant gives
		// "12-null".
		return String.format("%d-%s", pageNumber, variant);
	}

	private void removeFilesStartingWith(String prefix) {
		ArrayList filenames = FileManager.contentsOfDirectoryAtPath(this.cacheDir);
		filenames = ArrayUtils.filteredArrayByPrefix(filenames, prefix);
		for (int i=0; i<filenames.size(); i++) {
			String filename = (String)filenames.get(i);
			String filepath = StringUtils.stringByAppendingPathComponent(this.cacheDir, filename);
			FileManager.removeItemAtPath(filepath);
		}
	}

	private String fileNameForKey(String key) {
		// Key "12-thumb" maps to snap-12-thumb.jpg inside cacheDir.
		return StringUtils.stringByAppendingPathComponent(this.cacheDir, String.format("snap-%s.jpg", key));
	}

	private boolean imageWrittenForKey(String key) {
		String cacheFile = this.fileNameForKey(key);
		return FileManager.fileExistsAtPath(cacheFile);
	}

	private Bitmap readImageForKey(String key) {
		String cacheFile = this.fileNameForKey(key);
		return (FileManager.fileExistsAtPath(cacheFile) ? BitmapUtils.decodeFile(cacheFile) : null);
	}

	private void writeImage(Bitmap image, final String key) {
		synchronized (this.pendingWrites) {
			this.pendingWrites.add(key);
		}
		final String cacheFile = this.fileNameForKey(key);
		final Bitmap finalImage = image;
		Handler concqueue = Dispatch.globalQueue(-2);
		concqueue.post(new Runnable() {
			@Override
			public void run() {
				// The file is written while this lock is held, so a removal that takes the lock
				// first cancels the write, and one that takes it later deletes the finished file.
				synchronized (DiskImageStore.this.pendingWrites()) {
					// only write if the image wasn't removed in the meantime
					int index = DiskImageStore.this.pendingWrites().indexOf(key);
					if (index != -1) {
						DiskImageStore.this.pendingWrites().remove(index);
						BitmapUtils.writeToFile(finalImage, cacheFile, DiskImageStore.this.compressFormat, DiskImageStore.this.compressQuality);
					}
				}
			}
		});
	}

	private void enqueueImage(Bitmap image, String key) {
		// A key already queued only moves to the end. A new key is appended, and once the queue
		// holds more than cacheSize keys the oldest key's bitmap is cleared and that key leaves
		// the queue: with cacheSize 7, adding an eighth key evicts the first.
		int keyIdx = this.queue.indexOf(key);
		if (keyIdx != -1) {
			String moveKey = (String)this.queue.get(keyIdx);
			// Appending before removing is fine because the new element lands after keyIdx,
			// leaving that index unchanged.
			this.queue.add(moveKey);
			this.queue.remove(keyIdx);
		} 
		else {
			this.queue.add(key);
			if (this.queue.size() > this.cacheSize) {
				String oldestKey = (String)this.queue.get(0);
				DiskImageStoreObject obj = (DiskImageStoreObject)this.store.objectForKey(oldestKey);
				obj.setImage(null);
				this.queue.remove(0);
			}
		}
	}
}
