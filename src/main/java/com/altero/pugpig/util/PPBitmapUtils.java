/*
 * Decodes bitmaps at reduced size from streams or app assets, using power-of-two sample factors.
 * The optimal*InSampleSize methods read only the image bounds to choose a factor for a maximum
 * size, and the loadScaled* methods decode with a given factor. Every Exception and Error thrown
 * inside these methods is swallowed, so the loaders return null and the size helpers return 1. The
 * asset methods each open and close their own stream.
 */
package com.altero.pugpig.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;

import com.altero.pugpig.app.Application;

import java.io.IOException;
import java.io.InputStream;

public class PPBitmapUtils
{
    public static Bitmap loadScaledBitmap(@NonNull InputStream inputStream, int sampleSize)
    {
		Bitmap                bmp = null;
        
		try
		{
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = BitmapUtils.preferredConfig;
            opts.inSampleSize = sampleSize;
			BitmapUtils.optimisePreKitKat(opts);
			// decodeStream returns null when the data cannot be decoded, and that null is
			// returned.
			bmp = BitmapFactory.decodeStream(inputStream, null, opts);
		}
		catch (Exception Ignored) {}
        catch (Error Ignored) {}

		return(bmp);
    }

    /**
     * Reads from the stream without closing or resetting it, so a fresh stream is needed to decode
     * the pixels afterwards.
     */
    public static int optimalBitmapInSampleSize(@NonNull InputStream inputStream, int maxWidthRequired, int maxHeightRequired)
    {
		int inSampleSize = 1;

		try
		{
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // A bounds-only decode allocates no pixels and fills only outWidth and outHeight.
            opts.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(inputStream, null, opts);

			final int bmpWidth  = opts.outWidth;
			final int bmpHeight = opts.outHeight;

			PPLog.Log("Bitmap dimensions: %s x %s", bmpWidth, bmpHeight);

			inSampleSize = calculateInSampleSize(bmpWidth, bmpHeight, maxWidthRequired, maxHeightRequired, 1.0f);
		}
		catch (Exception ignored) {}
        catch (Error ignored) {}

		return (inSampleSize);
    }

	/**
	 * Worked example: a 4000x3000 image with a 1000x1000 limit and a ratio of 1 has halves of
	 * 2000x1500. At factor 1, 1500 > 1000 and 2000 > 1000, so the factor doubles to 2; at 2, 750
	 * is not above 1000, so the loop stops and 2 is returned, giving 2000x1500. An image within
	 * the limits returns 1.
	 */
	private static int calculateInSampleSize(int width, int height, int maxWidthRequired, int maxHeightRequired, float minRatio)
	{
		int inSampleSize        = 1;
        int scaledMaxHeightRequired = (int) (maxHeightRequired * minRatio);
        int scaledMaxWidthRequired = (int) (maxWidthRequired * minRatio);

		if (height > scaledMaxHeightRequired || width > scaledMaxWidthRequired)
		{
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > scaledMaxHeightRequired
					&& (halfWidth / inSampleSize) > scaledMaxWidthRequired)
			{
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}
    
    public static int optimalAssetInSampleSize(String asset, int maxWidthRequired, int maxHeightRequired)
    {
		int inSampleSize = 1;
        InputStream inputStream = null;

		try
		{
            inputStream = Application.assets().open(asset);
			inSampleSize = optimalBitmapInSampleSize(inputStream, maxWidthRequired, maxHeightRequired);
		}
		catch (Exception ignored) {}
        catch (Error ignored) {}
        finally
        {
            // The stream is closed even when measuring fails, and a failure to close is ignored.
            if (inputStream != null)
                try {inputStream.close();} catch (IOException ignored) {}
        }
        
		return (inSampleSize);
    }

	public static Bitmap loadScaledAssetBitmap(final String asset, int sampleSize)
	{
		Bitmap                bmp = null;
        InputStream inputStream = null;
        
		try
		{
            inputStream = Application.assets().open(asset);
            bmp = loadScaledBitmap(inputStream, sampleSize);
		}
		catch (Exception ignored) {}
        catch (Error ignored) {}
        finally
        {
            if (inputStream != null)
                try {inputStream.close();} catch (IOException ignored) {}
        }

		return(bmp);
	}

}
