/*
 * Wraps Android bitmap creation, decoding, scaling, saving and drawing. Most out-of-memory
 * failures come back as null and also post an onLowMemory call to the top activity on the main
 * thread. Decoding from files uses the shared preferredConfig. Two size-limited decoders read the
 * image bounds in a first pass and pick a sample size before decoding for real. Shrinking can run
 * through a RenderScript kernel that is set up once, lazily, under renderLock, and the same lock
 * guards the kernel's bound inputs because one script instance serves every caller.
 */
package com.altero.pugpig.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.ui.Rect;
import com.altero.pugpig.ui.Size;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class BitmapUtils
{
    /**
    * The preferredConfig specifies the format of Bitmaps decoded from files.
    * It is initialised to Bitmap.Config.RGB_565.
    *
    */

    public static Bitmap.Config preferredConfig = Bitmap.Config.RGB_565;

    /*
    ** Static accessor methods for various Android Bitmap functions.
    */

    public static Bitmap createBitmap(float width, float height, Bitmap.Config config)
    {
        Bitmap bitmap = null;
        // Fractional sizes are truncated, so 99.9 becomes 99.
        int iWidth = (int)width;
        int iHeight = (int)height;

        try
            { bitmap = Bitmap.createBitmap(iWidth, iHeight, config); }
        catch (OutOfMemoryError ex)
        {
            Helper.Log("Exception in Bitmap.createBitmap: %s", ex);
            // Both an OutOfMemoryError and a NullPointerException from the platform call end here,
            // and the method then returns null.
            outOfMemory();
        }
        catch (NullPointerException ex)
        {
            Helper.Log("Exception in Bitmap.createBitmap: %s", ex);
            outOfMemory();
        }

        return bitmap;
    }

    public static Bitmap decodeFile(String pathName)
    {
        Bitmap bitmap;

        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = preferredConfig;
            // Returns null both when the file cannot be decoded and after an out-of-memory error.
            bitmap = BitmapFactory.decodeFile(pathName, options);
        }
        catch (OutOfMemoryError ex)
        {
            Helper.Log("Exception in BitmapFactory.decodeFile: %s", ex);
            outOfMemory();
            bitmap = null;
        }

        return bitmap;
    }

    public static boolean writeToFile(Bitmap image, String pathName, Bitmap.CompressFormat format, int quality)
    {
        boolean result = false;

        // Returns false for a null image or path or when the file cannot be opened. Otherwise the
        // result is whatever compress reports.
        if (image != null && pathName != null)
        {
            try
            {
                FileOutputStream cacheStream = new FileOutputStream(pathName);
                result = image.compress(format, quality, cacheStream);
                cacheStream.close();
            }
            catch (FileNotFoundException ex)
                { }
            catch (java.io.IOException ioex)
                { }
        }

        return result;
    }

    private static final Object renderLock = new Object();
    /**
     * Above API 19 this starts true, so the setup block in createScaledBitmap never runs,
     * shrinkScript stays null, and all scaling goes through Bitmap.createScaledBitmap.
     */
    private static boolean renderInitialised = Build.VERSION.SDK_INT > 19; // RenderScript shrinking is only set up on API 19 and below
    private static RenderScript renderScript = null;
    /**
     * Null whenever setup failed or was skipped, and createScaledBitmap then uses the platform
     * scaler.
     */
    private static ShrinkBitmap shrinkScript = null;

    public static Bitmap createScaledBitmap(Bitmap srcImage, Size dstSize)
    {
        Bitmap dstImage;
        try
        {
            synchronized (renderLock)
            {
                if (!renderInitialised)
                {
                    // Set before any attempt, so a failed setup is never retried.
                    renderInitialised = true;

                    // Expect the following to throw an exception if RenderScript isn't available
                    try
                    {
                        // Throws NoSuchMethodException when create(Context) is absent, which sends
                        // control to the reflective fallback below.
                        RenderScript.class.getDeclaredMethod("create",Context.class);
                        renderScript = RenderScript.create(Application.context());
                    }
                    catch (Exception xcept)
                    {
                        // Method not available
                        renderScript = null;
                    }

                    if (renderScript == null)
                    {
                        // Get the RenderScript instance using reflection
                        // and then set the message callback to null
                        try
                        {
                            // The fallback calls the no-argument create through reflection and
                            // then clears the public mMessageCallback field. Any failure along the
                            // way leaves renderScript null.
                            Method createMethod = RenderScript.class.getDeclaredMethod("create");
                            renderScript = (RenderScript)createMethod.invoke(RenderScript.class);
                            Field messageCallback = RenderScript.class.getField("mMessageCallback");
                            messageCallback.set(renderScript, null);
                        }
                        catch (Exception xcept)
                        {
                            renderScript = null;
                        }
                    }

                    // Any exception while building the kernel leaves shrinkScript null, so every
                    // later call uses Bitmap.createScaledBitmap.
                    try
                        { shrinkScript = ShrinkBitmap.create(renderScript); }
                    catch (Exception ex)
                        { shrinkScript = null; }
                }
            }

            int srcWidth = srcImage.getWidth();
            int srcHeight = srcImage.getHeight();
            int dstWidth = (int)dstSize.width;
            int dstHeight = (int)dstSize.height;

            // The kernel path only shrinks. If either destination side is larger than the source,
            // or no kernel exists, the platform's filtered scaling is used instead.
            if (shrinkScript == null || srcWidth < dstWidth || srcHeight < dstHeight)
                dstImage = Bitmap.createScaledBitmap(srcImage, dstWidth, dstHeight, true);
            else synchronized (renderLock)
            {
                // The kernel path always produces ARGB_8888, whatever the source config.
                dstImage = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
                // Spans are source pixels per destination pixel. Shrinking 1000x800 to 250x200
                // gives an xspan of 4 and a yspan of 4.
                float xspan = (float)srcWidth / (float)dstWidth;
                float yspan = (float)srcHeight / (float)dstHeight;

                Allocation srcImageAlloc = shrinkScript.createAllocationFromBitmap(renderScript, srcImage, true);
                Allocation dstImageAlloc = shrinkScript.createAllocationFromBitmap(renderScript, dstImage, false);

                int[] srcRows = new int[dstHeight];
                int[] dstRows = new int[dstHeight];
                for (int currentRow = 0; currentRow < dstHeight; ++currentRow)
                {
                    // Each entry is the pixel offset of the source row sampled for destination row
                    // r, found by truncating r times yspan. In the 1000x800 to 250x200 example,
                    // row 3 maps to source row 12 (offset 12000), and dstRows[3] is 750.
                    srcRows[currentRow] = (int)((float)currentRow * yspan) * srcWidth;
                    dstRows[currentRow] = currentRow * dstWidth;
                }
                Allocation srcRowsAlloc = shrinkScript.createAllocationSizedI32(renderScript, dstHeight);
                Allocation dstRowsAlloc = shrinkScript.createAllocationSizedI32(renderScript, dstHeight);
                shrinkScript.copyAllocationFrom(srcRowsAlloc, srcRows);
                shrinkScript.copyAllocationFrom(dstRowsAlloc, dstRows);

                // Binding these values to the Script coded in RenderScript

                shrinkScript.set_script(shrinkScript.script);
                // These set_ and bind_ calls change state on the single shared script, which is
                // why the whole block holds renderLock. Another thread binding its own bitmaps in
                // between would mix up the inputs.
                shrinkScript.set_using32bit(1);
                shrinkScript.set_srcWidth(srcWidth);
                shrinkScript.set_dstWidth(dstWidth);
                shrinkScript.set_xSpan(xspan);
                shrinkScript.set_ySpan(yspan);
                shrinkScript.set_srcRows(srcRowsAlloc);
                shrinkScript.set_dstRows(dstRowsAlloc);
                shrinkScript.set_rowCount(dstHeight);
                shrinkScript.bind_srcImage32(srcImageAlloc);
                shrinkScript.bind_dstImage32(dstImageAlloc);

                // Setup of variables in RenderScript is complete. Shrink the image...

                shrinkScript.bind_parameters();
                // The kernel runs here, and its result reaches dstImage only through the copy that
                // follows, before the bindings are cleared.
                shrinkScript.invoke_filter();

                // End of RenderScript computation

                shrinkScript.copyAllocationTo(dstImageAlloc, dstImage);

                // Release temporary Allocations

                shrinkScript.set_script(null);
                // Clearing the bindings drops the script's references to this call's allocations.
                shrinkScript.set_srcRows(null);
                shrinkScript.set_dstRows(null);
                shrinkScript.bind_srcImage32(null);
                shrinkScript.bind_dstImage32(null);
            }
        }
        catch (OutOfMemoryError ex)
        {
            Helper.Log("Exception in Bitmap.createScaledBitmap: %s", ex);
            outOfMemory();
            // Running out of memory on either path yields null.
            dstImage = null;
        }

        return dstImage;
    }

    public static Bitmap decodeByteArray(byte[] imageData)
    {
        // A null array returns null; otherwise the whole array is decoded.
        return (imageData == null) ? null : decodeByteArray(imageData, 0, imageData.length);
    }

    private static Bitmap decodeByteArray(byte[] imageData, int imageOffset, int imageLength)
    {
        Bitmap bitmap = null;

        if (imageData != null)
        {
            try
            {
                // Returns null when the data cannot be decoded or memory runs out.
                bitmap = BitmapFactory.decodeByteArray(imageData, imageOffset, imageLength);
            }
            catch (OutOfMemoryError ex)
            {
                Helper.Log("Exception in BitmapFactory.decodeByteArray: %s", ex);
                outOfMemory();
            }
        }

        return bitmap;
    }

    public static Bitmap decodeByteArrayWithSizeLimit(byte[] imageData, int offset, int length, Size limits)
    {
        Bitmap bitmap;

        // Determine the size of the required Bitmap

        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, this first decode only fills outWidth and outHeight and
        // allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(imageData, offset, length, options);

        // Calculate inSampleSize that is the size of the actual Bitmap

        if (options.outHeight > limits.height || options.outWidth > limits.width)
        {
            // The ratio uses the shorter side. A 4000x3000 image with 1000x1000 limits is wider
            // than tall, so inSampleSize is round(3000 / 1000) = 3, and the decoder reduces each
            // side by about that factor.
            options.inSampleSize = options.outWidth > options.outHeight
                    ? Math.round((float)options.outHeight / (float)limits.height)
                    : Math.round((float)options.outWidth / (float)limits.width);
        }
        else
            options.inSampleSize = 1;

        // Must be cleared before the second decode, or that decode would again return only bounds
        // and no bitmap.
        options.inJustDecodeBounds = false;

        // Decode to bitmap size limit

        try
            { bitmap = BitmapFactory.decodeByteArray(imageData, offset, length, options); }
        catch (OutOfMemoryError ex)
        {
            Helper.Log("Exception in BitmapFactory.decodeByteArray: %s", ex);
            outOfMemory();
            bitmap = null;
        }

        return bitmap;
    }

    public static void drawInRect(Bitmap image, Rect rect, Canvas canvas)
    {
        // The whole bitmap is stretched into the destination rectangle, whose coordinates are
        // truncated to whole pixels.
        android.graphics.Rect src = new android.graphics.Rect(0, 0, image.getWidth(), image.getHeight());
        android.graphics.Rect dst = new android.graphics.Rect((int)rect.origin.x, (int)rect.origin.y,
                (int)(rect.origin.x + rect.size.width), (int)(rect.origin.y + rect.size.height));
        canvas.drawBitmap(image, src, dst, null);
    }

    private static void outOfMemory()
    {
        // If there is a current activity, send it an onLowMemory() message

        final Activity activity = Application.topActivity();

        // With no top activity nothing is sent, and the failing caller still gets its null result.
        if (activity != null)
        {
            // Posting through the main-thread handler means onLowMemory runs later on the UI
            // thread, not before this method returns.
            Dispatch.mainQueue().post(new Runnable()
            {
                public void run()
                    // An Android onLowMemory() message needs to be sent on the main thread
                {
                    activity.onLowMemory();
                }
            });
        }
    }
    
    
    // ***** Scale Utils - loading scaled images direct into memory *******

    public static Bitmap loadScaledBitmap(final String path, final Size size) {

    	// Any exception or error, including running out of memory or a missing file, is swallowed,
    	// so null is the only failure signal.
    	Bitmap bmp = null;
    	FileInputStream inputStream = null;
    	try {
    		inputStream = new FileInputStream(path);
    		final BitmapFactory.Options opts = new BitmapFactory.Options();
    		opts.inPreferredConfig = preferredConfig;
    		// if width and/or height is -1, don't load the image to scale
    		if (size.width != -1 && size.height != -1) {

				// load bounding data - don't allocate space yet
				opts.inJustDecodeBounds = true;
				// This bounds pass opens the file by path, separately from inputStream, which is
				// used for the real decode below.
				BitmapFactory.decodeFile(path, opts);
				opts.inJustDecodeBounds = false;

				// Load second time to bitmap, with appropriate sub-sampling size
				opts.inSampleSize = calculateInSampleSize(opts,
						(int) size.width, (int) size.height);

				// On API 19 and below this also marks the decoded pixels as purgeable.
				optimisePreKitKat(opts);

				bmp = BitmapFactory.decodeFileDescriptor(inputStream.getFD(),
						null, opts);

    		} else {
				// A width or height of -1 skips the bounds pass and decodes at full size with only
				// preferredConfig applied.
				bmp = BitmapFactory.decodeFileDescriptor(inputStream.getFD(), null,
						opts);
			}

    	} catch (Exception ex) {

    	} catch (Error er) { 			// e.g. OutOfMemoryError

    	} finally {
    		
    		// The finally block closes the stream whichever path was taken, and an error from
    		// close is ignored.
    		if (inputStream != null) try { inputStream.close(); } catch (IOException ex) {}

    	}
    	return bmp;
	}

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        // Starts at 1, which is returned unchanged when the image already fits within both
        // requested sizes.
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Largest power of two that keeps both dimensions above the requested ones
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
            	// For a 4000x3000 image requested at 500x500, the halves are 2000 and 1500. The
            	// factor doubles to 2 and then to 4, and stops because 2000 / 4 is not above 500,
            	// giving a 1000x750 bitmap.
            	inSampleSize *= 2;
            }
        }
        
        return inSampleSize;
    }
    
    static void optimisePreKitKat(final BitmapFactory.Options opts) {

    	// Newer versions leave the options unchanged.
    	if (Build.VERSION.SDK_INT <= 19) {
			opts.inPurgeable = true;
		}

    }
}
