/*
 * Paints the visible thumbnail slots of a scrolled row, reading sizes, padding, borders and images
 * from the control, which setControl must supply before the first draw. onDraw works out which
 * slots fall inside the view from the strip offset and the slot width. It draws each of those
 * slots except the control's current thumb, either as an image or as a white box, with borders.
 * When the control asks for it, a faded mirror image is drawn beneath each page. The fade paint is
 * static and shared by all instances, and it is rebuilt only when the crop height changes. Each
 * instance reuses one Rect and one Paint across draws.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.altero.pugpig.util.BitmapUtils;

public class PPPagedDocThumbnailContentView extends View {
	
	private PPPagedDocThumbnailControl _control;
	
	/**
	 * cachedHeight records the crop height the gradient was built for; -1 means it has not been
	 * built yet.
	 */
	private static Paint cachedFade = null;
	private static float cachedHeight = -1;
		
	public PPPagedDocThumbnailContentView(Context context) {
		super(context);
	}

	public PPPagedDocThumbnailContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public PPPagedDocThumbnailContentView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	public void setControl(PPPagedDocThumbnailControl control) {
		_control = control;
	}
	
	/**
	 * Reused on every draw. reuseRect overwrites tempRect, so a Rect it returns stays valid only
	 * until its next call.
	 */
	private final Paint tempContext = new Paint();
	private final Rect tempRect = new Rect();
	
	@Override
	protected void onDraw(Canvas canvas) {
		Rect frame = reuseRect(getLeft(), getTop(), getWidth(), getHeight());
		Size pageSize = _control.pageSize();
		// x is the strip offset of the view's left edge, after the control's padding, the
		// separation and the left border are applied.
		float x = frame.origin.x - _control.leftHorizontalPadding() + _control.pageSeparation().left + _control.pageBorders().left;
		float y = (frame.size.height - pageSize.height) * 0.5f;
		// The bottom tenth of each page is cut off. Its height also sets the reflection height and
		// the length of the fade gradient.
		float cropHeight = pageSize.height * 0.1f;
		float fullWidth = _control.fullWidth();
		// Example: x 250 with slot width 200 gives first 1. A view 600 wide gives last
		// ceil(850/200) = 5, so slots 1 to 4 are tried.
		int first = (int)Math.floor(x / fullWidth);
		int last = (int)Math.ceil((frame.size.width + x) / fullWidth);
		
		float dest_y = y;
		float dest_width = pageSize.width;
		float dest_height = pageSize.height - cropHeight; 
		
		tempContext.reset();
		
		if (cachedFade==null) {
			cachedFade = new Paint();			
		}
		
		if (cachedHeight != cropHeight) {
			cachedFade.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			cachedFade.setShader(new LinearGradient(0,0, 0, cropHeight, 0x40ffffff, 0x00ffffff, Shader.TileMode.CLAMP));
			cachedHeight = cropHeight;
		}
		
		for (int thumb = first; thumb < last; thumb++) {
			if (thumb >= 0 && thumb < _control.numberOfThumbs() && thumb != _control.thumbNumber()) {
				// Converts the slot to view coordinates: slot 2 at width 200 with x 250 is drawn
				// at 150.
				float dest_x = (thumb * fullWidth) - x;
				Bitmap image = _control.thumbImageForThumbNumber(thumb);
				drawImage(image, reuseRect(dest_x, dest_y, dest_width, dest_height), canvas, tempContext);
				if (_control.showReflection()) {
					// Starts at dest_y plus the full page height, leaving a gap one crop band high
					// below the drawn image.
					drawReflection(image, reuseRect(dest_x, dest_y + dest_height + cropHeight, dest_width, cropHeight), canvas);
				}
			}
		}					
	}
	
	private Rect reuseRect(float x, float y, float w, float h) {
		tempRect.origin.x = x;
		tempRect.origin.y = y;
		tempRect.size.width = w;
		tempRect.size.height = h;
		return tempRect;
	}
	
	private void drawImage(Bitmap image, Rect frame, Canvas canvas, Paint context) {
		if (image != null) {
			// Replaces the frame size with the bitmap's own size, so the borders follow the bitmap
			// rather than the page size.
			frame.size = new Size(image.getWidth(), image.getHeight());
			BitmapUtils.drawInRect(image, frame, canvas);
		} else {
			context.setARGB(255, 255, 255, 255);
			canvas.drawRect(frame.origin.x, frame.origin.y, frame.origin.x + frame.size.width, frame.origin.y + frame.size.height, context);
		}
		drawBordersInFrame(frame, _control.pageBorders(), canvas, context);
	}

	private void drawBordersInFrame(Rect frame, EdgeInsets borders, Canvas canvas, Paint context) {
		// A negative inset grows the frame outward by its size, while a positive one leaves the
		// frame as it is. Each strip is the inset's absolute size. Example: left -2 moves x left
		// by 2, widens w by 2, and gives a 2-wide strip outside the image.
		float x = frame.origin.x + Math.min(0, borders.left);
		float y = frame.origin.y + Math.min(0, borders.top);
		float w = frame.size.width - Math.min(0, borders.left) - Math.min(0, borders.right);
		float h = frame.size.height - Math.min(0, borders.top) - Math.min(0, borders.bottom);
		Rect topBorder = new Rect(x, y, w, Math.abs(borders.top));
		Rect bottomBorder = new Rect(x, y + h - Math.abs(borders.bottom), w, Math.abs(borders.bottom));
		Rect leftBorder = new Rect(x, y, Math.abs(borders.left), h);
		Rect rightBorder = new Rect(x + w - Math.abs(borders.right), y, Math.abs(borders.right), h);
		
		canvas.drawRect(topBorder.origin.x, topBorder.origin.y, topBorder.origin.x + topBorder.size.width, topBorder.origin.y + topBorder.size.height, context);
		canvas.drawRect(bottomBorder.origin.x, bottomBorder.origin.y, bottomBorder.origin.x + bottomBorder.size.width, bottomBorder.origin.y + bottomBorder.size.height, context);
		canvas.drawRect(leftBorder.origin.x, leftBorder.origin.y, leftBorder.origin.x + leftBorder.size.width, leftBorder.origin.y + leftBorder.size.height, context);
		canvas.drawRect(rightBorder.origin.x, rightBorder.origin.y, rightBorder.origin.x + rightBorder.size.width, rightBorder.origin.y + rightBorder.size.height, context);
	}
	
	private void drawReflection(Bitmap image, Rect frame, Canvas canvas) {
		if (image != null) {
			try {
				Matrix flipMatrix = new Matrix();
		        flipMatrix.setScale(0.5f, -0.5f);

		        // Takes the bottom rows of the image, twice the reflection height, then mirrors
		        // the region vertically and halves it, so crop 30 gives a 60-row source and a
		        // 30-row result. Any failure, such as a region larger than the bitmap, skips the
		        // reflection.
		        Bitmap flipped = Bitmap.createBitmap(image, 0, (int)(image.getHeight() - frame.size.height * 2), (int)frame.size.width, (int)frame.size.height * 2,  
		        		flipMatrix, false);

		        Bitmap fadedBitmap = Bitmap.createBitmap(flipped.getWidth(), flipped.getHeight(), Bitmap.Config.ARGB_8888);
		        Canvas fadeCanvas = new Canvas(fadedBitmap);
		        fadeCanvas.drawBitmap(flipped, 0, 0, null);
		        // DST_IN keeps the flipped pixels' colour but scales their alpha by the gradient,
		        // from 0x40 at the top to fully clear at crop height.
		        fadeCanvas.drawRect(0, 0, flipped.getWidth(), flipped.getHeight(), cachedFade);

				BitmapUtils.drawInRect(fadedBitmap, frame, canvas);
			} catch (Exception e) {}
		}
	}
}
