package com.altero.pugpig.util;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.altero.pugpig.ui.Size;

import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;

//	If the bitmap has been SUCCESSFULLY loaded, it is stored against its key in here	
//	If the key is present, but the result is a null bitmap, it means that an attempt has failed to load it 
//	(We use this check to ensure a particular source is not attempted more than once when it fails to load)
public class PPImageViewBitmapLoader	
{
	private final HashMap<String, Bitmap> itemBitmaps = new HashMap<String, Bitmap>();
	
	/*
	 * Attempts to set the imageView's bitmap from the in-memory cache.
	 * If it cannot, it gets an async to load it from disk.
	 * Both Async-loaded un-loadable files and null-passed parameters will mark the cache as having attempted that bitmap.
	 */
	public void loadImageViewFromMemoryCache(ImageView imageView, URL imageLocator, Size size)
	{
		// Example key: "file:/a.png - 100x50". A null locator still builds a key, with "null" in
		// it.
		String tag = PPStringUtils.machineFormat("%s - %sx%s", imageLocator, size.width, size.height);
		imageView.setTag(tag);
		
		if (itemBitmaps.containsKey(tag))
		{
			Bitmap bitmap = itemBitmaps.get(tag);
			if (bitmap != null)
			{
				imageView.setImageBitmap(bitmap);
			}
			else
			{
				imageView.setImageBitmap(null);
			}
		}
		else
		{
			// Clears any previous bitmap so a reused view does not show another item's image while
			// loading.
			imageView.setImageBitmap(null);
			
			if (imageLocator != null)
			{
				String path = imageLocator.getPath();
				
				try
				{
					// The URI form decodes escapes such as %20; if the conversion fails, the raw
					// URL path is kept.
					path = imageLocator.toURI().getPath();
				}
				catch (URISyntaxException e)
				{
					// Harmless and will be handled by the loading catch
				}
				
				new AsyncLoader(tag, itemBitmaps, path, size, imageView).execute();
			}
			else
			{
				// A null locator is recorded as failed so it is never tried again.
				itemBitmaps.put(tag, null);
			}
		}
	}
	
	/**
	 * Holds the map and view weakly so a pending load does not keep either alive.
	 */
	private static class AsyncLoader extends AsyncTask<Void, Void, Bitmap>
	{
		private final String tag;
		private final WeakReference<HashMap<String, Bitmap>> imageStoreWeakReference;
		private final String path;
		private final Size size;
		private final WeakReference<ImageView> imageViewWeakReference;

		public AsyncLoader(String tag, HashMap<String, Bitmap> imageStore,
				String path, Size size, ImageView imageView)
		{
			this.tag = tag;
			this.imageStoreWeakReference = new WeakReference<HashMap<String,Bitmap>>(imageStore);
			this.path = path;
			this.size = size;
			this.imageViewWeakReference = new WeakReference<ImageView>(imageView);
			// Tagging the view lets the result be dropped if the view has been reused for another
			// key.
			imageView.setTag(this.tag);
		}

		@Override
		protected Bitmap doInBackground(Void... params)
		{
			return BitmapUtils.loadScaledBitmap(this.path, this.size);
		}

		@Override
		protected void onPostExecute(Bitmap result)
		{
			ImageView imageView = this.imageViewWeakReference.get();
			if(imageView != null)
			{
				if(result != null && this.tag.equals(imageView.getTag()))
				{
					imageView.setImageBitmap(result);
				}
			}
			
			HashMap<String, Bitmap> imageStore = this.imageStoreWeakReference.get();
			if(imageStore != null)
			{
				// A null result is stored too, marking the source as failed so it is not loaded
				// again.
				imageStore.put(tag, result);
			}
		}
	}
}
