/*
 * Wraps an image store so that its pages can be addressed by a KGFilteredDataSource's filtered
 * page numbers. Each page-specific call converts its number with the filter's
 * getOriginalPageNumber and forwards it. Images are therefore saved and found under the original
 * page numbers, which the unfiltered view of the same store also uses. Calls without a page number
 * go straight through.
 */
package com.altero.pugpig.data_source_filter;

import android.graphics.Bitmap;

import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.util.RunnableWith;

public class KGFilteredImageStore implements DocumentImageStore {

	private final DocumentImageStore mImageSource;
	/**
	 * Used only for its page-number mapping; none of its page data is read here.
	 */
	private final KGFilteredDataSource mFilter;
	
	public KGFilteredImageStore(DocumentImageStore imageSource, KGFilteredDataSource filter) {
		mImageSource = imageSource;
		mFilter = filter;
	}
	
	public void releaseMemory() {
		// Forwarded without any page filtering, so it is not limited to the pages the filter
		// keeps.
		mImageSource.releaseMemory();
	}


	public void saveImage(Bitmap image, int pageNumber, String imageName) {
		// A filtered number at or past the filter's page count becomes -1 and is forwarded as
		// such.
		int originalPageNumber = mFilter.getOriginalPageNumber(pageNumber);
		mImageSource.saveImage(image,originalPageNumber,imageName);	
	}

	public Bitmap imageForPageNumber(int pageNumber, String imageName) {
		int originalPageNumber = mFilter.getOriginalPageNumber(pageNumber);
		return mImageSource.imageForPageNumber(originalPageNumber,imageName);
	}
	 

	public boolean hasImageForPageNumber(int pageNumber, String imageName) {
		int originalPageNumber = mFilter.getOriginalPageNumber(pageNumber);
		return mImageSource.hasImageForPageNumber(originalPageNumber,imageName);
	}


	public void removeImageForPageNumber(int pageNumber, String imageName) {
		int originalPageNumber = mFilter.getOriginalPageNumber(pageNumber);
		mImageSource.removeImageForPageNumber(originalPageNumber,imageName);
	}

	public void removeImagesForPageNumber(int pageNumber) {
		int originalPageNumber = mFilter.getOriginalPageNumber(pageNumber);
		mImageSource.removeImagesForPageNumber(originalPageNumber);
	}


	public void removeAllImages() {
		// Like releaseMemory, this acts on the wrapped store as a whole rather than on filtered
		// pages only.
		mImageSource.removeAllImages();
		
	}
	

	/**
	 * Return a previously saved image for a page number and name.
	 */
	public Bitmap imageForPageNumber(int pageNumber, String name, int sampleSize) {
		int originalPageNumber = mFilter.getOriginalPageNumber(pageNumber);
		return mImageSource.imageForPageNumber(originalPageNumber,name,sampleSize);
	}

	/**
	 * Return a previously saved image for a page number and name through the given worker.
	 */
	public boolean threadedImageForPageNumber(int pageNumber, String name, int sampleSize, RunnableWith<Bitmap> worker) {
		int originalPageNumber = mFilter.getOriginalPageNumber(pageNumber);
		return mImageSource.threadedImageForPageNumber(originalPageNumber,name,sampleSize,worker);
	}

}
