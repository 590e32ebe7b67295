/*
 * Shows one promotional image in a layout inflated from promo_slot, picking from several image
 * sizes the one that best fits the view. Whenever the view's size changes during layout,
 * URLForSize picks a URL from the parallel imageUrls and imageDimensions lists. PromoSlotsManager
 * then supplies the bytes from its cache or a download. A progress view is shown while fetching
 * and hidden once the decoded bitmap is set; the other fields are filled in by the manager and
 * exposed through plain accessors.
 */
package com.altero.pugpig.promoslots;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.RunnableWith;

import java.net.URL;
import java.util.ArrayList;

public class PromoSlot extends RelativeLayout
{
	/**
	 * Size recorded at the last re-layout; the temp instance is reused so a layout pass allocates
	 * nothing.
	 */
	private final Size lastLayoutSize = new Size(0,0);
	private final Size tempLayoutSize = new Size(0,0);

	/**
	 * Nothing in this class reads identifier, placement, the layout sizes, spacing, link or type;
	 * they are only stored for callers.
	 */
	private String identifier;
	private String placement;
	private int layoutWidth;
	private int layoutHeight;
	private int spacing;
	private URL link;
	private PromoSlotTypes type;

	/**
	 * Parallel lists: the dimension at index i describes the image at URL index i, and URLForSize
	 * relies on that pairing.
	 */
	private ArrayList<URL> imageUrls;
	private ArrayList<Size> imageDimensions;
	/**
	 * Kept for the life of the slot, so the failure callback schedules exactly two retries at
	 * most, when the count reaches 1 and 2.
	 */
	private int imageDownloadAttempts = 0;

	private ImageView imageView;
	private View activityIndicator;

	public PromoSlot(Context context) {
		super(context);
		init(context);
	}
	
	public PromoSlot(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public PromoSlot(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	} 

	/**
	 * Only a change of size triggers layoutSubviews, so repeated layout passes at the same size do
	 * not refetch the image.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) 
	{
		super.onLayout(changed, left, top, right, bottom);
		tempLayoutSize.width = getWidth();
		tempLayoutSize.height = getHeight();
		if (!lastLayoutSize.equals(tempLayoutSize)) 
		{
			layoutSubviews();
			lastLayoutSize.width = tempLayoutSize.width;
			lastLayoutSize.height = tempLayoutSize.height;
		}
	}

	private void init(Context context) {
		inflate(context, R.layout.promo_slot, this);
		imageView = (ImageView) findViewById(R.id.promoImage);
		activityIndicator = findViewById(R.id.promoProgress);
		activityIndicator.setVisibility(View.GONE);
	}

	/**
	 * Scales by the aspect ratio of the first listed dimension, so imageDimensions must be set and
	 * non-empty. For example, with 600x300 and width 320 the result is 160.
	 */
	public float promoHeightForWidth(float width) {
		Size dim = imageDimensions.get(0);
		return width * dim.height / dim.width;
	}

	public float promoWidthForHeight(float height) {
		Size dim = imageDimensions.get(0);
		return height * dim.width / dim.height;
	}

	/**
	 * Compares each candidate's longer side with the view's matching side, using the candidate's
	 * orientation for the current best too. A candidate replaces the best if it is larger than the
	 * view while the best is smaller, or if it is closer to the view's size, unless that would
	 * swap an oversized best for an undersized one.
	 */
	private URL URLForSize() 
	{
		Size bestFit = new Size(0,0);
		ArrayList<Size> dimensions = imageDimensions;
		for (int i = 0; i < dimensions.size(); i++) {
			Size dimension = dimensions.get(i);
			float oldDiff;
			float newDiff;
			if (dimension.width > dimension.height) {
				newDiff = dimension.width - this.getWidth() * 1.0f;
				oldDiff = bestFit.width - this.getWidth() * 1.0f;
			} else {
				newDiff = dimension.height - this.getHeight() * 1.0f;
				oldDiff = bestFit.height - this.getHeight() * 1.0f;
			}
			// Trace for a view 320 wide with 300x100, 640x200 and 400x200: 300x100 is closer than
			// the 0x0 start, so it becomes best. 640x200 wins because it is larger than the view
			// while 300x100 is smaller. 400x200 wins by closeness, since 80 is less than 320.
			if (oldDiff < 0 && newDiff > 0) {
				bestFit = dimension;
			} else if (Math.abs(oldDiff) > Math.abs(newDiff)) {
				if (oldDiff > 0 && newDiff < 0) {
					continue;
				}
				bestFit = dimension;
			}
		}

		// If no candidate was chosen, the best is still the 0x0 placeholder and is not found in
		// the list. That case, or an index beyond the URL list, falls back to the first URL.
		int bestFitIdx = imageDimensions.indexOf(bestFit);
		if (bestFitIdx >= 0 && bestFitIdx < imageUrls.size()) {
			return imageUrls.get(bestFitIdx);
		} else {
			return imageUrls.get(0);
		}
	}

	private void layoutSubviews() 
	{
		updateImage();
	}

	private void updateImage() 
	{
		activityIndicator.setVisibility(View.VISIBLE);
		URL urlForImage = URLForSize();
		if (urlForImage == null) {	return;	}

		PromoSlotsManager.sharedInstance().fetchDataForURL(urlForImage, new RunnableWith<byte[]>() { //Uses a cached copy or downloads the image
			@Override
			public void run(byte[] promoImageData) 
			{
				// Null data means the cache had nothing and the download failed. The retry calls
				// updateImage again by name, waiting 20 times the attempt count.
				if (promoImageData == null) {
					imageDownloadAttempts++;
					if (imageDownloadAttempts <= 2) {
						Dispatch.performSelectorAfterDelay(PromoSlot.this, "updateImage", null, 20  * imageDownloadAttempts);//Retry after a delay of 20 * current number of attempts, up to 2 times
					}
					return;
				}

				Bitmap image = BitmapUtils.decodeByteArray(promoImageData);
				if (image == null) {	return;	}
				imageView.setImageBitmap(image);
				// The decoded image fades in over 300 ms before the progress view is hidden.
				imageView.animate().alpha(1.0f).setDuration(300);
				activityIndicator.setVisibility(View.GONE);
			}
		});
	}

	public String identifier() {
		return identifier;
	}
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}
	public String placement() {
		return placement;
	}

	public ArrayList<URL> imageUrls() {
		return imageUrls;
	}
	public void setPlacement(String placement) {
		this.placement = placement;
	}
	public void setSpacing(int spacing) {
		this.spacing = spacing;
	}
	public void setLayoutWidth(int layoutWidth) {
		this.layoutWidth = layoutWidth;
	}
	public void setLayoutHeight(int layoutHeight) {
		this.layoutHeight = layoutHeight;
	}
	public URL link() {
		return link;
	}
	public void setLink(URL link) {
		this.link = link;
	}
	public PromoSlotTypes type() {
		return type;
	}
	public void setType(PromoSlotTypes type) {
		this.type = type;
	}
	public void setImageUrls(ArrayList<URL> imageUrls) {
		this.imageUrls = imageUrls;
	}
	public void setImageDimensions(ArrayList<Size> imageDimensions) {
		this.imageDimensions = imageDimensions;
	}
	public int spacing() {
		return spacing;
	}
	public int layoutWidth() {
		return layoutWidth;
	}
	public int layoutHeight() {
		return layoutHeight;
	}

}
