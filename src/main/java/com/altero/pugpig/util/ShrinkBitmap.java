package com.altero.pugpig.util;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;

/**
 * The image shrinking filter that BitmapUtils.createScaledBitmap uses on API 19 and below, with
 * the interface of a RenderScript script (set_/bind_ for its globals, invoke_filter to run it).
 * The data travels in RenderScript Allocations; the filter itself, a box filter averaging the
 * xSpan by ySpan source pixels under each destination pixel, runs in Java, since no compiled
 * script bitcode ships with the library. Only 32-bit ARGB images are handled.
 */
public class ShrinkBitmap
{
	/** The script handed to set_script while a filter is set up. */
	public final ShrinkBitmap script = this;

	private Object boundScript;
	private int using32bit;
	private int srcWidth;
	private int dstWidth;
	private float xSpan;
	private float ySpan;
	private Allocation srcRows;
	private Allocation dstRows;
	private int rowCount;
	private Allocation srcImage32;
	private Allocation dstImage32;

	private ShrinkBitmap()
	{
	}

	/**
	 * @return the filter, or null without a RenderScript context
	 */
	public static ShrinkBitmap create(RenderScript rs)
	{
		return rs != null ? new ShrinkBitmap() : null;
	}

	/**
	 * @param input true for the source image, false for the destination
	 */
	public Allocation createAllocationFromBitmap(RenderScript rs, Bitmap bitmap, boolean input)
	{
		// Both start with the bitmap's pixels; the destination's are replaced by invoke_filter.
		return Allocation.createFromBitmap(rs, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
	}

	public Allocation createAllocationSizedI32(RenderScript rs, int count)
	{
		return Allocation.createSized(rs, Element.I32(rs), count);
	}

	public void copyAllocationFrom(Allocation allocation, int[] values)
	{
		allocation.copyFrom(values);
	}

	public void copyAllocationTo(Allocation allocation, Bitmap bitmap)
	{
		allocation.copyTo(bitmap);
	}

	public void set_script(Object script)		{ boundScript = script; }
	public void set_using32bit(int value)		{ using32bit = value; }
	public void set_srcWidth(int value)			{ srcWidth = value; }
	public void set_dstWidth(int value)			{ dstWidth = value; }
	public void set_xSpan(float value)			{ xSpan = value; }
	public void set_ySpan(float value)			{ ySpan = value; }
	public void set_srcRows(Allocation value)	{ srcRows = value; }
	public void set_dstRows(Allocation value)	{ dstRows = value; }
	public void set_rowCount(int value)			{ rowCount = value; }
	public void bind_srcImage32(Allocation value)	{ srcImage32 = value; }
	public void bind_dstImage32(Allocation value)	{ dstImage32 = value; }

	/**
	 * Checks that every global the filter reads has been set.
	 */
	public void bind_parameters()
	{
		if (boundScript != this || using32bit != 1 || srcRows == null || dstRows == null || srcImage32 == null || dstImage32 == null)
			throw new IllegalStateException("ShrinkBitmap: parameters not set");
	}

	/**
	 * Shrinks srcImage32 into dstImage32. srcRows holds, for each destination row, the pixel
	 * offset of its first source row; dstRows the pixel offset of the destination row.
	 */
	public void invoke_filter()
	{
		bind_parameters();

		int srcHeight = srcImage32.getType().getY();
		int dstHeight = dstImage32.getType().getY();

		Bitmap srcBitmap = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
		srcImage32.copyTo(srcBitmap);
		int[] src = new int[srcWidth * srcHeight];
		srcBitmap.getPixels(src, 0, srcWidth, 0, 0, srcWidth, srcHeight);
		srcBitmap.recycle();

		int[] srcRowOffsets = new int[rowCount];
		int[] dstRowOffsets = new int[rowCount];
		srcRows.copyTo(srcRowOffsets);
		dstRows.copyTo(dstRowOffsets);

		int[] dst = new int[dstWidth * dstHeight];
		int rowsPerPixel = Math.max(1, (int) ySpan);

		for (int row = 0; row < rowCount; row++)
		{
			int firstSrcRow = srcRowOffsets[row] / srcWidth;
			int lastSrcRow = Math.min(srcHeight, firstSrcRow + rowsPerPixel);

			for (int col = 0; col < dstWidth; col++)
			{
				int firstSrcCol = (int) (col * xSpan);
				int lastSrcCol = Math.min(srcWidth, Math.max(firstSrcCol + 1, (int) ((col + 1) * xSpan)));
				long a = 0, r = 0, g = 0, b = 0;
				int n = 0;

				for (int y = firstSrcRow; y < lastSrcRow; y++)
				{
					for (int x = firstSrcCol; x < lastSrcCol; x++)
					{
						int p = src[y * srcWidth + x];
						a += p >>> 24;
						r += (p >> 16) & 0xff;
						g += (p >> 8) & 0xff;
						b += p & 0xff;
						n++;
					}
				}

				if (n > 0)
					dst[dstRowOffsets[row] + col] = (int) ((a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n));
			}
		}

		Bitmap dstBitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
		dstBitmap.setPixels(dst, 0, dstWidth, 0, 0, dstWidth, dstHeight);
		dstImage32.copyFrom(dstBitmap);
		dstBitmap.recycle();
	}
}
