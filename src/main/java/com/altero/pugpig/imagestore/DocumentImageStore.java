package com.altero.pugpig.imagestore;

import android.graphics.Bitmap;

import com.altero.pugpig.util.RunnableWith;

/**
 * Rendered images of a document's pages (snapshots, thumbnails), kept per page number under a
 * variant name.
 */
public interface DocumentImageStore {

    /** Drops the images held in memory; stored copies stay. */
    public void releaseMemory();

    /** Saves an image for a page number and variant name. */
    public void saveImage(Bitmap image, int pageNumber, String variant);

    /** Returns a previously saved image for a page number and variant name, or null. */
    public Bitmap imageForPageNumber(int pageNumber, String variant);

    /** As above; options are store-specific flags (e.g. 2: don't keep the image in memory). */
    public Bitmap imageForPageNumber(int pageNumber, String variant, int options);

    /**
     * Hands a previously saved image (or null) to completion, possibly on another thread at the
     * given priority. Returns false when the store cannot do this, and completion is never run.
     */
    public boolean threadedImageForPageNumber(int pageNumber, String variant, int priority, RunnableWith<Bitmap> completion);

    /** Whether an image is saved for a page number and variant name. */
    public boolean hasImageForPageNumber(int pageNumber, String variant);

    /** Removes the image for a page number and variant name. */
    public void removeImageForPageNumber(int pageNumber, String variant);

    /** Removes every variant for a page number. */
    public void removeImagesForPageNumber(int pageNumber);

    /** Removes every image of the store. */
    public void removeAllImages();

}
