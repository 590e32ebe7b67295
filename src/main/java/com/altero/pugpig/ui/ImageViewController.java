package com.altero.pugpig.ui;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.altero.pugpig.app.StandardViewController;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Observable;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

public class ImageViewController extends StandardViewController implements ScrollViewDelegate, Observable {
	
	protected	Label						captionLabel;
	protected	Label						copyrightLabel;
	protected	boolean						captionOverlaysImage;
	protected	boolean						showsPositionIndicator;
	protected	int							backgroundColor;
	protected	int							pageNumber;
	protected	ArrayList<URL>				imageURLs;
	protected	ArrayList					captions;
	protected	ArrayList					copyrights;
	protected	boolean						rotating;
	protected	boolean						dismissing;
	protected	int							numberOfPages;
	protected	ScrollView					scrollView;
	protected	ImageViewInstance			leftView;
	protected	ImageViewInstance			centerView;
	protected	ImageViewInstance			rightView;

	/**
	 * Reads the figure's data-image-group attribute. With a non-empty group, every figure carrying
	 * the same value is included in document order; otherwise only the tapped figure is.
	 * initControllerDefaults must run first, because the loop appends to the lists it creates.
	 */
	public Object initWithPagedDocControl(PagedDocControl docControl, String imageID) { if ((this != null)) {
		initControllerDefaults();

		// Each id or group value spliced into a quoted JavaScript literal goes through
		// escapeJavaScriptString, so a quote or backslash in it cannot end the literal early.
		String script = String.format("document.getElementById('%s').getAttribute('data-image-group')", escapeJavaScriptString(imageID));
		String imageGroup = docControl.stringByEvaluatingScript(script);

		ArrayList<String> imageIDS;
		if (imageGroup != null && imageGroup.length() > 0) {
			// Collect the ids of all figures in the document that share this image group
			String groupScript =
					"function getFigureGroup() {" +
						"  var figs = document.querySelectorAll('figure[data-image-group]');" +
						"  var groupFigIds = '';" +
						"  var count = 0;" +
						"  for (var i = 0; i < figs.length; i++) {" +
						"    if (figs[i].getAttribute('data-image-group') !== '%s') continue;" +
						"    if (count != 0) groupFigIds += ' ';" +
						"    groupFigIds += figs[i].id;" +
						"    count++;" +
						"  }" +
						"  return groupFigIds;" +
						"}" +
					"getFigureGroup();";
			// String.format fills the single %s with the group value; any other percent sign added
			// to groupScript would have to be doubled.
			String prunedScript = String.format(groupScript, escapeJavaScriptString(imageGroup));
			String groupFiguresString = docControl.stringByEvaluatingScript(prunedScript);
			imageIDS = StringUtils.componentsSeparatedByString(groupFiguresString, " ");
		} else {
			imageIDS = new ArrayList<String>(Arrays.asList(imageID));
		}

		int startPageNumber = 0;
		for (int i = 0; i < imageIDS.size(); i++) {
			String nextImageID = imageIDS.get(i);

			// The page opened first is the tapped figure's position among the figures with an image.
			if (nextImageID.equals(imageID)) {
				// Taken before this figure's URL is appended, so it is the index the figure will
				// get. Example: with ids A, B, C, where A has no image and B was tapped,
				// imageURLs.size() is 0 when B is reached, so B opens as page 0. If the tapped
				// figure has no image, the index points at the next figure that has one, or one
				// past the end if none follow.
				startPageNumber = imageURLs.size();
			}

			// Image
			script = String.format("var els = document.getElementById('%s').getElementsByTagName('img'); " + 
									"els.length ? els[0].src : ''", escapeJavaScriptString(nextImageID));
			String strImageURL = docControl.stringByEvaluatingScript(script);
			URL imageURL = null;
			// An empty result means the figure has no img element, and the figure is then left out
			// entirely.
			if ((strImageURL != null) && (strImageURL.length() != 0)) {
				imageURL = URLUtils.URLWithString(strImageURL);
			}

			// Caption
			script = String.format("var els = document.getElementById('%s').getElementsByTagName('figcaption'); " + 
									"els.length ? els[0].textContent : ''", escapeJavaScriptString(nextImageID));
			String strCaption = docControl.stringByEvaluatingScript(script);

			// Copyright
			script = String.format("var els = document.getElementById('%s').getElementsByClassName('copyright'); " + 
									"els.length ? els[0].textContent : ''", escapeJavaScriptString(nextImageID));
			String strCopyright = docControl.stringByEvaluatingScript(script);

			if (imageURL != null) {
				imageURLs.add(imageURL);
				captions.add(strCaption.trim());
				copyrights.add(strCopyright.trim());
			}
		}

		numberOfPages = imageURLs.size();
		pageNumber = startPageNumber;
	} return this; }

	private static String escapeJavaScriptString(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\u2028': sb.append("\\u2028"); break;
			case '\u2029': sb.append("\\u2029"); break;
			default:
				if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int)c));
				} else {
					sb.append(c);
				}
				break;
			}
		}
		return sb.toString();
	}

	private void setCaptionLabel(Label newCaptionLabel) {
		captionLabel = newCaptionLabel;
	}

	public Label captionLabel() {
		return captionLabel;
	}


	private void setCopyrightLabel(Label newCopyrightLabel) {
		copyrightLabel = newCopyrightLabel;
	}

	public Label copyrightLabel() {
		return copyrightLabel;
	}


	public void setCaptionEdgeInsets(EdgeInsets newCaptionEdgeInsets) {
		captionLabel.setEdgeInsets(newCaptionEdgeInsets);
	}

	public EdgeInsets captionEdgeInsets() {
		return captionLabel.getEdgeInsets();
	}

	public void setCopyrightEdgeInsets(EdgeInsets newCopyrightEdgeInsets) {
		copyrightLabel.setEdgeInsets(newCopyrightEdgeInsets);
	}

	public EdgeInsets copyrightEdgeInsets() {
		return copyrightLabel.getEdgeInsets();
	}

	public void setCaptionOverlaysImage(boolean newCaptionOverlaysImage) {
		captionOverlaysImage = newCaptionOverlaysImage;
		// An overlaid caption uses alpha 0xBF (about 75% opaque black) so the image shows through;
		// otherwise the background is solid black.
		captionLabel.setBackgroundColor(captionOverlaysImage ? 0xBF000000 : Color.BLACK);
	}

	public boolean captionOverlaysImage() {
		return captionOverlaysImage;
	}


	public void setShowsPositionIndicator(boolean newShowsPositionIndicator) {
		showsPositionIndicator = newShowsPositionIndicator;
	}

	public boolean showsPositionIndicator() {
		return showsPositionIndicator;
	}


	public void setBackgroundColor(int newBackgroundColor) {
		backgroundColor = newBackgroundColor;
	}

	public int backgroundColor() {
		return backgroundColor;
	}


	private void setImageURLs(ArrayList<URL> newImageURLs) {
		imageURLs = newImageURLs;
	}

	private ArrayList<URL> imageURLs() {
		return imageURLs;
	}


	private void setCaptions(ArrayList newCaptions) {
		captions = newCaptions;
	}

	private ArrayList captions() {
		return captions;
	}


	private void setCopyrights(ArrayList newCopyrights) {
		copyrights = newCopyrights;
	}

	private ArrayList copyrights() {
		return copyrights;
	}


	/**
	 * Only a real change notifies, with willChange/didChange bracketing the assignment, so
	 * repeated scroll callbacks on the same page send nothing.
	 */
	public void setPageNumber(int newPageNumber) {
		if (pageNumber != newPageNumber) {
			willChangeValueForKey("pageNumber");
			pageNumber = newPageNumber;
			didChangeValueForKey("pageNumber");
		}
	}

	public int pageNumber() {
		return pageNumber;
	}


	public int numberOfPages() {
		return numberOfPages;
	}


	/**
	 * Page numbers are 0-based indexes into the lists filled at init; an out-of-range number
	 * throws IndexOutOfBoundsException from ArrayList.
	 */
	public URL urlForPageNumber(int pageNumber) {
		return imageURLs.get(pageNumber);
	}


	public String captionForPageNumber(int pageNumber) {
		return (String)captions.get(pageNumber);
	}


	private void setRotating(boolean newRotating) {
		rotating = newRotating;
	}

	private boolean rotating() {
		return rotating;
	}


	private void setDismissing(boolean newDismissing) {
		dismissing = newDismissing;
	}

	private boolean dismissing() {
		return dismissing;
	}


	private void setScrollView(ScrollView newScrollView) {
		scrollView = newScrollView;
	}

	private ScrollView scrollView() {
		return scrollView;
	}


	private void setLeftView(ImageViewInstance newLeftView) {
		leftView = newLeftView;
	}

	private ImageViewInstance leftView() {
		return leftView;
	}


	private void setCenterView(ImageViewInstance newCenterView) {
		centerView = newCenterView;
	}

	private ImageViewInstance centerView() {
		return centerView;
	}


	private void setRightView(ImageViewInstance newRightView) {
		rightView = newRightView;
	}

	private ImageViewInstance rightView() {
		return rightView;
	}


	/**
	 * Must run before the inset and overlay setters, because those dereference the labels created
	 * here; 32 is only the initial capacity of the three lists.
	 */
	private void initControllerDefaults() {
		int defaultCacheSize = 32;
		setImageURLs(new ArrayList<URL>(defaultCacheSize));
		setCaptions(new ArrayList(defaultCacheSize));
		setCopyrights(new ArrayList(defaultCacheSize));

		setCaptionLabel(new Label(getContext()));
		captionLabel.setFont(new Font("Georgia", 2, 16.0f * ViewUtils.screenDensity()));
		captionLabel.setBackgroundColor(0xBF000000);
		captionLabel.setTextColor(Color.WHITE);
		captionLabel.setMaxLines(0);
		captionLabel.setEllipsize(TextUtils.TruncateAt.END);

		setCopyrightLabel(new Label(getContext()));
		copyrightLabel.setFont(new Font("Helvetica", 0, 12.0f * ViewUtils.screenDensity()));
		copyrightLabel.setBackgroundColor(Color.TRANSPARENT);
		copyrightLabel.setTextColor(Color.WHITE);
		copyrightLabel.setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);
		copyrightLabel.setMaxLines(1);
		copyrightLabel.setEllipsize(TextUtils.TruncateAt.END);
		copyrightLabel.setRotation(90);

		setCaptionEdgeInsets(new EdgeInsets(10, 10, 10, 10));
		setCopyrightEdgeInsets(new EdgeInsets(5, 10, 5, 10));
		setCaptionOverlaysImage(true);
		setBackgroundColor(Color.BLACK);
		setShowsPositionIndicator(true);
	}

	/**
	 * Content width is one frame width per page; for example, 5 pages on a 1080-wide view gives
	 * 5400. Setting all three views to page -1 makes positionView reload and reframe each one at
	 * the new size instead of treating it as already placed.
	 */
	private void layoutToFrame(Rect frame) {
		scrollView.setContentSize(new Size(frame.size.width * numberOfPages, frame.size.height));
		leftView.setPageNumber(-1);
		centerView.setPageNumber(-1);
		rightView.setPageNumber(-1);
		positionViewsForPage(pageNumber);
	}

	/**
	 * For slot i (0 left, 1 center, 2 right), the wanted page is target + i - 1. If another slot's
	 * view already shows it, the two views swap, so only views needing a new page reload. Example:
	 * with views on 2, 3, 4 and a target of 4, the result is left = old center (3), center = old
	 * right (4), and right = old left, which then loads page 5. While rotating, the swap is
	 * skipped.
	 */
	private void positionViewsForPage(int targetPageNumber) {
		if (!rotating) {
			ImageViewInstance[] imageViews = { leftView, centerView, rightView };

			for (int i = 0; i < 3; i++) {
				int relpane = targetPageNumber + i - 1;
				ImageViewInstance imageView = imageViews[i];

				for (int j = 0; j < 3; j++) {
					ImageViewInstance otherView = imageViews[j];
					if ((i != j) && (otherView.pageNumber() == relpane)) {
						imageViews[i] = otherView;
						imageViews[j] = imageView;
						break;
					}
				}
			}
			leftView = imageViews[0];
			centerView = imageViews[1];
			rightView = imageViews[2];
		}

		positionView(centerView, targetPageNumber);
		positionView(leftView, targetPageNumber - 1);
		positionView(rightView, targetPageNumber + 1);
	}

	private void positionView(ImageViewInstance view, int targetPageNumber) {
		byte[] imageData;
		Rect frame;
		
		if (targetPageNumber >= 0 && targetPageNumber < numberOfPages) {
			if (view.pageNumber() != targetPageNumber) {
				view.setPageNumber(targetPageNumber);
				view.setCaption((String)captions.get(targetPageNumber));
				view.setCopyright((String)copyrights.get(targetPageNumber));
				// The image bytes are read on the calling thread each time a view changes page.
				imageData = DataUtils.dataWithContentsOfURL(imageURLs.get(targetPageNumber));
				view.setImage(BitmapUtils.decodeByteArray(imageData));
				frame = new Rect(scrollView.getLeft(), scrollView.getTop(), 
				                 scrollView.getWidth(), scrollView.getHeight());
				frame.origin.x += targetPageNumber * frame.size.width;
				ViewUtils.setViewFrame(view, frame);
				view.refresh();
			} else if (view.image() != null) {
				view.refresh();
			}
		} else {
			view.setVisibility(View.GONE);
		}
	}

	@Override
	public void viewDidLoad() { 
		super.viewDidLoad(); 
		scrollView = new ScrollView(getContext());
		scrollView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
		                                                        ViewGroup.LayoutParams.MATCH_PARENT));
		scrollView.setHorizontalScrollBarEnabled(false);
		scrollView.setVerticalScrollBarEnabled(false);
		scrollView.setPagingEnabled(true);
		scrollView.setDelegate(this);
		// Only these three views exist, whatever the page count; positionViewsForPage recycles
		// them as the user pages.
		setLeftView((ImageViewInstance)new ImageViewInstance(getContext()).initWithController(this, numberOfPages));
		setCenterView((ImageViewInstance)new ImageViewInstance(getContext()).initWithController(this, numberOfPages));
		setRightView((ImageViewInstance)new ImageViewInstance(getContext()).initWithController(this, numberOfPages));
		view().addView(scrollView);
		scrollView.addView(leftView);
		scrollView.addView(centerView);
		scrollView.addView(rightView);
	}

	@Override
	public void viewDidUnload() {
		// After this, the scroll view and page views are null until viewDidLoad runs again, so
		// layout and the touch accessors need a fresh load.
		setScrollView(null);
		setLeftView(null);
		setCenterView(null);
		setRightView(null);
		super.viewDidUnload();
	}

	@Override
	public void viewWillAppear() {
		super.viewWillAppear();
		// Lay out once the view has been measured
		view().postDelayed(new Runnable() {
			@Override
			public void run() {
				layoutToFrame(new Rect(0, 0, view().getWidth(), view().getHeight()));
				scrollView.setContentOffset(new Point(pageNumber * scrollView.getWidth(), 0), false);
			}
		}, 50);
	}

	@Override
	public void viewDidAppear() { 
		super.viewDidAppear(); 
		// Clearing rotating lets scrollViewDidScroll and positionViewsForPage resume page tracking
		// and view swapping.
		rotating = false;
	}

	@Override
	public void didReceiveMemoryWarning() {
		super.didReceiveMemoryWarning();
	}

	protected void willRotateToInterfaceOrientation(int toInterfaceOrientation, float duration) { }
	protected void willAnimateRotationToInterfaceOrientation(int toInterfaceOrientation, float duration) { }

	@Override
	public void didRotateFromInterfaceOrientation(int fromInterfaceOrientation) {
		// The old offset was measured in the old width, so the content size is rebuilt and the
		// offset restored from pageNumber at the new width before tracking resumes.
		layoutToFrame(new Rect(0, 0, view().getWidth(), view().getHeight()));
		scrollView.setContentOffset(new Point(pageNumber * scrollView.getWidth(), 0), false);
		rotating = false;
	}

	// ScrollViewDelegate methods
	public void scrollViewWillBeginDragging(ScrollView scrollView) { }
	public void scrollViewDidEndDragging(ScrollView scrollView, boolean willDecelerate) { }
	public void scrollViewWillBeginDecelerating(ScrollView scrollView) { }
	public void scrollViewDidEndDecelerating(ScrollView scrollView) { }

	@Override
	public void scrollViewDidScroll(ScrollView sender) {
		if (!rotating) {
			// The page comes from the field scrollView's offset divided by its width, so it
			// follows both user drags and setContentOffset calls. setPageNumber notifies observers
			// before the views are reshuffled.
			int newPageNumber = Math.round(scrollView.contentOffset().x / scrollView.getWidth());

			setPageNumber(newPageNumber);
			positionViewsForPage(newPageNumber);
		}
	}
	
	/**
	 * The dismissing flag stops repeated calls from dismissing twice; nothing here resets it.
	 */
	void dismissAction(Object sender) {
		if (!dismissing) {
			dismissing = true;
			dismissViewController();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home (up) item dismisses; returning true consumes every item, handled or not.
		switch (item.getItemId()) {
		case android.R.id.home:
			dismissViewController();
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Reads and writes the scroll view's interceptTouches flag, so it needs the scroll view
	 * created in viewDidLoad.
	 */
	boolean touchesEnabled() {
		return scrollView.interceptTouches;
	}

	void setTouchesEnabled(boolean enableTouches) {
		scrollView.interceptTouches = enableTouches;
	}

	// *** START of Observable code ***
	private ObservationManager om = new ObservationManager(this);

	/**
	 * All four Observable methods forward to the one ObservationManager built with this controller
	 * as the observed object; setPageNumber drives it for the pageNumber key.
	 */
	@Override
	public void addObserver(Object observer, String keyPath, int options, Object context) {
		om.addObserver(observer, keyPath, options, context);
	}

	@Override
	public void removeObserver(Object observer, String keyPath) {
		om.removeObserver(observer, keyPath);
	}

	@Override
	public void willChangeValueForKey(String key) {
		om.willChangeValueForKey(key);
	}

	@Override
	public void didChangeValueForKey(String key) {
		om.didChangeValueForKey(key);
	}
	// *** END of Observable code ***
}
