package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Color;
import android.os.Build;
import android.transition.Fade;
import android.transition.TransitionManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;

class ImageViewInstance extends AbsoluteLayout {

	protected ImageViewController controller;
	protected int pageNumber, pageCount;
	/**
	 * Size reserved for the count label, measured once at setup and taken off the caption's width
	 * while the count shows.
	 */
	protected Size countSize;
	protected Bitmap image;
	protected String caption, copyright;
	protected boolean showingCount, showingCaption;
	protected Label captionLabel, copyrightLabel, countLabel;
	protected ZoomableImageView imageView;
	/**
	 * The template's line limit, kept so a caption tap can switch between it and unlimited (0).
	 */
	protected int captionNumberOfLines;
	protected View captionView;
	

	/*
	Methods
	*/

	public ImageViewInstance(Context context) {
		super(context);
	}

	public ImageViewInstance(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageViewInstance(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	Object initWithController(final ImageViewController initController, int initPageCount) {
		if (this!=null) {
			setController(initController);
			// Zero-based, since refresh shows pageNumber + 1.
			setPageNumber(-1);
			setPageCount(initPageCount);
			// Set once here: the count shows only when the controller's position indicator is on
			// and there is more than one page.
			setShowingCount(controller.showsPositionIndicator() && pageCount > 1);
			
			setImageView(new ZoomableImageView(getContext()));
			imageView.setBackgroundColor(initController.backgroundColor());
			
			// While the image moves, overlaid labels are hidden; the end callback lays them out
			// over the new image rectangle, which shows them again.
			imageView.setOnChangeStart(new Runnable() {
				@Override
				public void run() {
					if (controller.captionOverlaysImage())
						showLabels(false);
				}
			});
			imageView.setOnChangeEnd(new Runnable() {
				@Override
				public void run() {
					if (controller.captionOverlaysImage())
						positionLabels(imageView.imageRect());
				}
			});
			// The controller's touches are off while zoomed and back on when unzoomed.
			imageView.setOnZoomChanged(new RunnableWith<Boolean>() {
				@Override
				public void run(Boolean zoomed) {
					controller().setTouchesEnabled(!zoomed);
				}
			});
			imageView.setOnDismiss(new Runnable() {
				@Override
				public void run() {
					controller.dismissAction(null);
				}
			});
			ViewUtils.setViewFrame(imageView, new Rect(0, 0, -1, -1));
			
			setCaptionView(new View(getContext()));
			// The strip takes the caption template's background, while the caption and count
			// labels are made transparent below so it shows through as one band.
			captionView.setBackgroundColor(ViewUtils.getBackgroundColor(controller.captionLabel()));
			captionView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					captionTapHandler();
				}
			});
			
			setCaptionLabel(createLabelFromTemplate(controller.captionLabel()));
			captionNumberOfLines = captionLabel.getMaxLines();
			setCopyrightLabel(createLabelFromTemplate(controller.copyrightLabel()));
			setCountLabel(createLabelFromTemplate(controller.captionLabel()));
			
			captionLabel.setBackgroundColor(Color.TRANSPARENT);
			countLabel.setBackgroundColor(Color.TRANSPARENT);
			countLabel.setGravity(Gravity.RIGHT);
			
			addView(imageView);
			addView(captionView);
			addView(captionLabel);
			addView(copyrightLabel);
			addView(countLabel);
			
			// Room for the widest count is reserved by measuring the text formatted with 999 and
			// 999 in a 1000 by 1000 bound, then adding the caption insets; text of 60 by 20 with
			// 8-pixel insets on each side gives 76 by 36.
			countSize = new Size(1000, 1000);
			String measuringString = String.format(StringUtils.getLocalizedString(
					"pugpig_label_image_position", "%d of %d"), 999, 999);
			countSize = StringUtils.stringSizeWithLabel(measuringString, captionLabel, countSize);
			
			EdgeInsets countInsets = controller.captionEdgeInsets();
			countSize.width += countInsets.left + countInsets.right;
			countSize.height += countInsets.top + countInsets.bottom;
		}
		return this;
	}

	void setPageNumber(int newPageNumber) {
		pageNumber = newPageNumber;
	}

	int pageNumber() {
		return pageNumber;
	}

	void setImage(Bitmap newImage) {
		image = newImage;
	}

	Bitmap image() {
		return image;
	}

	void setCaption(String newCaption) {
		caption = newCaption;
	}

	String caption() {
		return caption;
	}

	void setCopyright(String newCopyright) {
		copyright = newCopyright;
	}

	String copyright() {
		return copyright;
	}

	private void setController(ImageViewController newController) {
		controller = newController;
	}

	private ImageViewController controller() {
		return controller;
	}

	private void setPageCount(int newPageCount) {
		pageCount = newPageCount;
	}

	private int pageCount() {
		return pageCount;
	}

	private void setImageView(ZoomableImageView newImageView) {
		imageView = newImageView;
	}

	private ImageView imageView() {
		return imageView;
	}

	private void setCaptionView(View newCaptionView) {
		captionView = newCaptionView;
	}

	private View captionView() {
		return captionView;
	}

	private void setCaptionLabel(Label newCaptionLabel) {
		captionLabel = newCaptionLabel;
	}

	private Label captionLabel() {
		return captionLabel;
	}

	private void setCopyrightLabel(Label newCopyrightLabel) {
		copyrightLabel = newCopyrightLabel;
	}

	private Label copyrightLabel() {
		return copyrightLabel;
	}

	private void setCountLabel(Label newCountLabel) {
		countLabel = newCountLabel;
	}

	private Label countLabel() {
		return countLabel;
	}

	private void setCountSize(Size newCountSize) {
		countSize = newCountSize;
	}

	private Size countSize() {
		return countSize;
	}

	private void setShowingCount(boolean newShowingCount) {
		showingCount = newShowingCount;
	}

	private boolean showingCount() {
		return showingCount;
	}

	void refresh() {
		// With no image set, the image view gets a new 1x1 alpha-only bitmap.
		if (image == null)
			image = Bitmap.createBitmap(1, 1, Config.ALPHA_8);
		
		// caption must be non-null here; an empty one leaves the strip visible only for the count.
		showingCaption = caption.length() != 0;
		captionLabel.setText(caption);
		copyrightLabel.setText(copyright);
		
		countLabel.setText(String.format(StringUtils.getLocalizedString(
				"pugpig_label_image_position", "%d of %d"),pageNumber + 1, pageCount));
		
		Rect frame = new Rect(0, 0, getWidth(), getHeight());
		
		float frameWidth = frame.size.width;
		float frameHeight = frame.size.height;
		// Without overlay the image view is shortened by the strip height so the strip sits below
		// it; 800 pixels high with a 60-pixel strip leaves 740 for the image.
		if (controller.captionOverlaysImage() == false) {
			frameHeight -= heightOfLabel(captionLabel, frame,
					controller.captionEdgeInsets(), captionLabel.getMaxLines());
		}
		
		ViewUtils.setViewFrame(imageView, new Rect(0, 0, frameWidth, frameHeight));
		imageView().setImageBitmap(image);
		
		positionLabels(imageView.imageRect());
		setVisibility(VISIBLE);
	}

	public void showLabels(boolean visible) {
		if (visible) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				TransitionManager.beginDelayedTransition(this, new Fade());
			}
			captionView.setVisibility((showingCaption || showingCount)
					? VISIBLE
					: GONE);
			captionLabel.setVisibility(VISIBLE);
			copyrightLabel.setVisibility(VISIBLE);
			countLabel.setVisibility(showingCount ? VISIBLE : GONE);
		} else {
			captionView.setVisibility(GONE);
			captionLabel.setVisibility(GONE);
			copyrightLabel.setVisibility(GONE);
			countLabel.setVisibility(GONE);
		}
	}

	/**
	 * The reference rectangle is the whole view, or, when the caption overlays and an image
	 * rectangle is given, that rectangle with its origin clamped to zero and its size capped at
	 * the view's; the strip sits along its bottom.
	 */
	public void positionLabels(Rect imagePosition) {
		showLabels(true);
		
		Rect frame = new Rect(0, 0, getWidth(), getHeight());
		Rect r = frame;
		
		if (controller.captionOverlaysImage() && imagePosition != null) {
			r.origin.x = Math.max(imagePosition.origin.x, 0);
			r.origin.y = Math.max(imagePosition.origin.y, 0);
			r.size.width = Math.min(imagePosition.size.width, frame.size.width);
			r.size.height = Math.min(imagePosition.size.height, frame.size.height);
		}
		
		float captionHeight = heightOfLabel(captionLabel, r,
				controller.captionEdgeInsets(), captionLabel.getMaxLines());
		
		Rect captionFrame = new Rect(r.origin.x, r.origin.y + r.size.height -
				captionHeight, r.size.width, captionHeight);
		
		ViewUtils.setViewFrame(captionView, captionFrame);
		
		// With a count, the caption label gives up countSize.width and the count sits just after
		// it: a 600-wide strip with a 76-wide count leaves 524 for the caption and puts the count
		// at x + 524.
		if (showingCount)
			captionFrame.size.width -= countSize.width;
		ViewUtils.setViewFrame(captionLabel, captionFrame);
		
		Rect countFrame = new Rect(captionFrame);
		countFrame.size = countSize;
		countFrame.origin.x += captionFrame.size.width;
		ViewUtils.setViewFrame(countLabel, countFrame);
		
		float x = r.origin.x + r.size.width;
		float y = r.origin.y;
		// One line high plus top and bottom insets, used as the strip's width.
		float width = (float) (copyrightLabel.getLineHeight() +
				controller.copyrightEdgeInsets().top +
				controller.copyrightEdgeInsets().bottom);
		float height = r.size.height;
		
		// A strip that would pass the view's right edge moves inside the rectangle's right edge
		// and, with the caption visible, is shortened by the caption height so it ends above the
		// caption strip.
		if (x > frame.size.width - width) {
			x = x - width;
			if (captionLabel.getVisibility() == VISIBLE)
				height -= captionHeight;
		}
		height = widthOfLabel(copyrightLabel, new Rect(0, 0, height, 1000),
				controller.copyrightEdgeInsets());
		
		ViewUtils.setViewFrame(copyrightLabel, new Rect(x, y, width, height));
	}

	/**
	 * Toggles the caption between its template limit and unlimited, then lays out again; without a
	 * caption or a template limit a tap does nothing.
	 */
	private void captionTapHandler() {
		if (!showingCaption || captionNumberOfLines <= 0) {
			return;
		}
		
		captionLabel.setMaxLines(captionLabel.getMaxLines() == 0
				? captionNumberOfLines
				: 0);
		refresh();
	}

	/**
	 * Text width measured within r's width less horizontal insets (at least zero) and a 1000
	 * height bound, with the insets added back.
	 */
	private float widthOfLabel(Label label, Rect r, EdgeInsets insets) {
		Size size = new Size(Math.max(r.size.width - insets.left -
				insets.right, 0), 1000);
		return StringUtils.stringSizeWithLabel(label.getText(), label,
				size).width + insets.left + insets.right;
	}

	/**
	 * Strip height: the text is measured in the width left after insets and any count, and in the
	 * height of numberOfLines lines (unbounded for 0); vertical insets are added and, with a
	 * count, the result is at least the count's height.
	 */
	private float heightOfLabel(Label label, Rect r, EdgeInsets insets,
			int numberOfLines) {
		Size size = new Size(r.size.width - insets.left - insets.right,
				label.getExpectedHeight(numberOfLines));
		if (showingCount)
			size.width -= countSize.width;
		if (size.width < 0)
			size.width = 0;
		
		size = StringUtils.stringSizeWithLabel(label.getText(),
				label, size);
		size.height += insets.top + insets.bottom;
		if (showingCount)
			size.height = Math.max(size.height, countSize.height);
		return size.height;
	}

	@SuppressWarnings("deprecation")
	private Label createLabelFromTemplate(Label templateLabel) {
		Label label = new Label(getContext());
		Label srcLabel = templateLabel;
		label.setFont(srcLabel.getFont());
		label.setBackgroundColor(ViewUtils.getBackgroundColor(srcLabel));
		label.setTextColor(srcLabel.getTextColors());
		label.setShadowLayer(srcLabel.getShadowRadius(), srcLabel.getShadowDx(), srcLabel.getShadowDy(), srcLabel.getShadowColor());
		label.setMaxLines(srcLabel.getMaxLines());
		label.setEllipsize(srcLabel.getEllipsize());
		label.setRotation(srcLabel.getRotation());
		label.setGravity(srcLabel.getGravity());
		label.setEdgeInsets(srcLabel.getEdgeInsets());
		label.setVisibility(GONE);
		return label;
	}
}
