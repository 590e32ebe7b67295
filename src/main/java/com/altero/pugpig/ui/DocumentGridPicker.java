/*
 * Shows a list of documents as a scrolling grid of cover items, optionally with the first document
 * enlarged as a hero item above or before the grid. A DocumentPickerSource created in initControl
 * holds the list and the per-document views, and calls back into this picker as views are added,
 * refreshed, rendered and removed. Those callbacks place each view by its list index and set the
 * scroll view's content size when the last one renders. Taps on a cover or download button go
 * through itemSelected, which either selects the document and sends control event 2 or starts a
 * download. With no documents a spinner or a blank-list message is shown instead, and onLayout
 * redoes the whole layout whenever the view's size changes.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;

/**
 * Acts as its own picker-source delegate, scroll-view delegate and control. Clients learn of a
 * selection either through control event 2, sent after selectedDocument is set, or through the
 * DocumentPickerDelegate callbacks forwarded from each source callback.
 */
public class DocumentGridPicker extends FrameLayout implements AbstractDocumentPicker, ScrollViewDelegate, DocumentPickerSourceDelegate, Control {

	/**
	 * Optional; every source callback forwards to it when non-null, and on removal its return
	 * value decides whether the item view is detached.
	 */
	protected DocumentPickerDelegate delegate;
	/**
	 * Set just before control event 2 is sent, so action targets can read it while handling that
	 * event.
	 */
	protected Document selectedDocument;

	/* Subviews */
	protected ScrollView scrollView;
	/**
	 * Created in initControl; it owns the document list, so documents() and setDocuments go
	 * through it, and it supplies each item view.
	 */
	protected DocumentPickerSource documentPickerSource;

	/**
	 * The placeholder currently shown in place of the grid (spinner or error box), or null; it is
	 * removed before a new placeholder is added and as soon as the first item view arrives.
	 */
	protected View noDocsView;

	/* Render state */
	protected Size lastLayoutSize;

	/* Configuration */
	protected ScrollDirection scrollDirection;
	/**
	 * Items per line across the scroll axis, used as columns when scrolling vertically and as rows
	 * when scrolling horizontally. isPortrait picks this or the landscape count, and the value is
	 * used as a divisor, so it must be positive.
	 */
	protected int numberOfRowsInPortrait;
	protected int numberOfRowsInLandscape;
	protected boolean shouldShowLatestAsHero;
	/**
	 * Extent of the hero item along the scroll axis, and the offset that pushes grid items past
	 * it. -1 means unset, and onLayout replaces any negative value with two thirds of the smaller
	 * side.
	 */
	protected float heroIssueSize;
	/**
	 * In vertical mode it is added to itemHeight and subtracted again before the controls are laid
	 * out; in horizontal mode it is added to itemWidth.
	 */
	protected float issuePadding;
	protected boolean shouldShowDocumentName;
	protected boolean shouldShowDownloadButton;
	/**
	 * Shown only when the document list is non-null but empty, and only if the message itself is
	 * non-empty.
	 */
	protected String blankErrorMessage;
	/**
	 * Gap between neighbouring items and before the first line; it also shortens the hero cover in
	 * vertical mode.
	 */
	protected float gridSpacing;
	/**
	 * Computed by setItemHeightAndWidth when document 0 is refreshed; until then both are zero.
	 */
	protected float itemWidth;
	protected float itemHeight;

	/**
	 * Keeps the target/action pairs registered through the Control methods at the end of the
	 * class.
	 */
	private Control.EventManager em = new Control.EventManager(this);

	/*
	 * Constructors
	 */

	public DocumentGridPicker(Context context) {
		super(context);
		initControl();
	}

	public DocumentGridPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		initControl();
	}

	public DocumentGridPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initControl();
	}

	public void setDelegate(DocumentPickerDelegate newDelegate) {
		delegate = newDelegate;
	}

	public DocumentPickerDelegate delegate() {
		return delegate;
	}

	public void setSelectedDocument(Document newSelectedDocument) {
		selectedDocument = newSelectedDocument;
	}

	public Document selectedDocument() {
		return selectedDocument;
	}

	public void setScrollDirection(ScrollDirection newScrollDirection) {
		scrollDirection = newScrollDirection;
	}

	public ScrollDirection scrollDirection() {
		return scrollDirection;
	}

	public void setNumberOfRowsInPortrait(int newNumberOfRowsInPortrait) {
		numberOfRowsInPortrait = newNumberOfRowsInPortrait;
	}

	public int numberOfRowsInPortrait() {
		return numberOfRowsInPortrait;
	}

	public void setNumberOfRowsInLandscape(int newNumberOfRowsInLandscape) {
		numberOfRowsInLandscape = newNumberOfRowsInLandscape;
	}

	public int numberOfRowsInLandscape() {
		return numberOfRowsInLandscape;
	}

	public void setShouldShowLatestAsHero(boolean newShouldShowLatestAsHero) {
		shouldShowLatestAsHero = newShouldShowLatestAsHero;
	}

	public boolean shouldShowLatestAsHero() {
		return shouldShowLatestAsHero;
	}

	public void setHeroIssueSize(float newHeroIssueSize) {
		heroIssueSize = newHeroIssueSize;
	}

	public float heroIssueSize() {
		return heroIssueSize;
	}

	public void setIssuePadding(float newIssuePadding) {
	    issuePadding = newIssuePadding;
	}
	
	public float issuePadding() {
	    return issuePadding;
	}

	public void setShouldShowDocumentName(boolean showDocumentName) {
		if(shouldShowDocumentName != showDocumentName) {
			shouldShowDocumentName = showDocumentName;
			if(documents() != null && documents().size() != 0)
				// Relayout the views only if the flag has actually changed and the data has loaded already.
				refresh();
		}
	}

	public boolean shouldShowDocumentName() {
		return shouldShowDocumentName;
	}

	public void setShouldShowDownloadButton(boolean showDownloadButton) {
		if(shouldShowDownloadButton != showDownloadButton) {
			shouldShowDownloadButton = showDownloadButton;
			if(documents() != null && documents().size() != 0)
				// Relayout the views only if the flag has actually changed and the data has loaded already.
				refresh();
		}
	}

	public boolean shouldShowDownloadButton() {
		return shouldShowDownloadButton;
	}

	public void setBlankErrorMessage(String newBlankErrorMessage) {
		blankErrorMessage = newBlankErrorMessage;
	}

	public String blankErrorMessage() {
		return blankErrorMessage;
	}

	void setScrollView(ScrollView newScrollView) {
		scrollView = newScrollView;
	}

	ScrollView scrollView() {
		return scrollView;
	}

	void setDocumentPickerSource(DocumentPickerSource newDocumentPickerSource) {
		documentPickerSource = newDocumentPickerSource;
	}

	DocumentPickerSource documentPickerSource() {
		return documentPickerSource;
	}

	void setNoDocsView(View newNoDocsView) {
		noDocsView = newNoDocsView;
	}

	View noDocsView() {
		return noDocsView;
	}

	void setGridSpacing(float newGridSpacing) {
		gridSpacing = newGridSpacing;
	}

	float gridSpacing() {
		return gridSpacing;
	}

	void setItemWidth(float newItemWidth) {
		itemWidth = newItemWidth;
	}

	float itemWidth() {
		return itemWidth;
	}

	void setItemHeight(float newItemHeight) {
		itemHeight = newItemHeight;
	}

	float itemHeight() {
		return itemHeight;
	}

	/**
	 * Maps an item view, or a control inside it as itemSelected passes, back to its document
	 * through the source.
	 */
	public Document documentForView(View view) {
		return documentPickerSource.documentForView(view);
	}
	/*
	 * Private Instance Methods
	 */

	void initControl() {

		if(isInEditMode()) {
			Application.initialiseInEditModeForView(this);
		}

		// Create and store documentPickerSource.
		setDocumentPickerSource((DocumentPickerSource) new DocumentPickerSource().init());
		// The source reports every add, refresh, render and removal back to this picker through
		// the delegate callbacks below.
		documentPickerSource.setDelegate(this);

		documentPickerSource.setContext(getContext());

		// Create and configure scrollView subview.
		setScrollView(new ScrollView(getContext()));
		// At construction getWidth and getHeight are normally zero, so this frame is provisional;
		// onLayout lays everything out again once a real size arrives.
		ViewUtils.addSubview(this, scrollView, new Rect(0, 0, getWidth(), getHeight()), 18);

		scrollView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		scrollView.setHorizontalScrollBarEnabled(false);
		scrollView.setVerticalScrollBarEnabled(false);
		scrollView.setDelegate(this);

		// Create and store initial layout size.
		lastLayoutSize = new Size( getWidth(), getHeight());

		// Set up configurable property defaults.
		setShouldShowLatestAsHero(true);
		// A negative size marks the hero size as not yet chosen, for onLayout to fill in.
		setHeroIssueSize(-1.0f);
		setNumberOfRowsInPortrait(3);
		setNumberOfRowsInLandscape(4);
		setScrollDirection(ScrollDirection.Vertical);
		// The name and download-button flags are not set here, so both start false and item views
		// hide their label and button until they are enabled.
		setGridSpacing(40);
	}
	
	/**
	 * sender is the clicked cover (tag 1) or button (tag 4) of an item view, and its tag must be a
	 * Number for the cast below.
	 */
	void itemSelected(Object sender) {
		Document doc = documentPickerSource.documentForView((View)sender);
		if(doc != null) {
			// Updates are allowed only from the download button (tag 4) while the network is reachable.
			primaryDocumentActionFor(doc, (NetworkReachability.isNetworkReachable() && (((Number)((View)sender).getTag()).intValue() == 4)));
		}
	}
	
	/**
	 * Refreshes the cache status first so state() is current. State 5 always selects the document;
	 * state 1 selects it only when updates are not allowed; any other case starts authorisation
	 * and download. Example: tapping the cover of a state-1 document opens it, while tapping its
	 * button with the network reachable downloads it again.
	 */
	void primaryDocumentActionFor(Document doc, boolean allowUpdates) {
		doc.checkCacheStatus();
		boolean view = (doc.state() == 5);
		if(!allowUpdates && (doc.state() == 1))
			view = true;
		if(view) {
			setSelectedDocument(doc);
			sendActionsForControlEvents(2);
		} else {
			doc.authoriseAndDownload();
		}
	}

	@Override //AbstractDocumentPicker
	public void setDocuments(ArrayList documents) {
		// A null list makes refresh show the busy spinner; an empty one shows the blank message.
		documentPickerSource.setDocuments(documents);
		refresh();
	}
	
	@Override //AbstractDocumentPicker
	public ArrayList documents() {
		return documentPickerSource.documents();
	}

	/**
	 * Call this before discarding the picker. It detaches the documents and removes the
	 * reachability and notification observers of its picker source.
	 */
	public void destroy() {
		// Passing null routes through refresh into the no-documents path before the observers are
		// removed.
		setDocuments(null);
		NetworkReachability.removeObserver(documentPickerSource);
		NotificationCenter.removeObserver(documentPickerSource, "KGAuthChangeNotification", null);
	}

	/**
	 * Decides whether an item view is near enough to the visible area to be shown. This view's
	 * bounds are widened by negative insets of twice its width and height, and the item's frame,
	 * shifted by the scroll offset into this view's coordinates, is tested against that area.
	 */
	private boolean shouldShowView(View view) {

		Rect rect1 = new Rect(0, 0, getWidth(), getHeight());
		rect1 = Rect.inset(rect1, rect1.size.width * -2, rect1.size.height * -2);
		Rect rect2 = new Rect(view.getLeft(), view.getTop(), view.getWidth(), view.getHeight());
		
		rect2.origin.x -= scrollView.contentOffset().x;
		rect2.origin.y -= scrollView.contentOffset().y;

		return (rect1.intersects(rect2));
	}

	/**
	 * Lays out the first document as a large hero item. When scrolling vertically it spans the
	 * full width, with a 3:4 cover on the left and the label and button to its right. When
	 * scrolling horizontally it is heroIssueSize wide, with cover, label and button stacked top to
	 * bottom. Tags 1 to 6 are cover, cover image, label, button, progress and spinner; the cover
	 * must exist.
	 */
	private void formatHeroView(View view) {

		FixedAbsoluteLayout cover = (FixedAbsoluteLayout)view.findViewWithTag(1);
		ImageView coverImage = (ImageView)cover.findViewWithTag(2);
		Label label = (Label)view.findViewWithTag(3);
		Button button = (Button)view.findViewWithTag(4);
		ProgressView progress = (ProgressView)view.findViewWithTag(5);
		ActivityIndicatorView spinner = (ActivityIndicatorView)view.findViewWithTag(6);

		if(label != null) label.setVisibility(View.VISIBLE);
		if(button != null) button.setVisibility(View.VISIBLE);

		Rect viewFrame;
		if(scrollDirection == ScrollDirection.Vertical) {

			viewFrame = new Rect(0, 0, scrollView.getWidth(), heroIssueSize());
			int columns = (isPortrait() ? numberOfRowsInPortrait : numberOfRowsInLandscape);
			// Half the width left over after the columns and the gaps between them, matching the
			// left margin placeView gives the grid. Example: width 1000, itemWidth 200, spacing
			// 40, 3 columns gives (1000 - 720 + 40) * 0.5 = 160.
			float padding = (scrollView.getWidth() - ((itemWidth + gridSpacing) * columns) + gridSpacing) * 0.5f;

			float coverHeight = heroIssueSize - gridSpacing;
			float coverWidth = 0.75f * coverHeight;
			Rect coverFrame = new Rect( padding, gridSpacing, coverWidth, coverHeight);
			Rect coverImageFrame = new Rect( 0, 0, coverWidth, coverHeight);
			// Label and button heights scale with the cover but never fall below 21 and 40; the
			// font size is 52.5% of the label height.
			float labelHeight = Math.max(0.10f * coverHeight, 21);
			float buttonHeight = Math.max(0.10f * coverHeight, 40);
			float fontSize = 0.525f * labelHeight;
			
			ViewUtils.setViewFrame(view, viewFrame);
			ViewUtils.setViewFrame(cover, coverFrame);
			ViewUtils.setViewFrame(coverImage, coverImageFrame);
			ViewUtils.setViewFrame(spinner, coverImageFrame);

			if(progress != null) {
				float progressHeight = 10.0f;
				float progressWidth = 0.8f * coverWidth;
				// The progress bar is 10 high and 80% of the cover width, centred, with its bottom
				// a tenth of the cover height above the cover's bottom. It uses coordinates
				// relative to the cover, like the image frame.
				Rect progressRect = new Rect( (coverWidth - progressWidth)/2.0f,
						coverHeight - progressHeight - 0.1f * coverHeight, progressWidth, progressHeight);
				ViewUtils.setViewFrame(progress, progressRect);
			}

			if(button != null) {
				button.setTextSize(0);
				button.setTypeface(Typeface.DEFAULT_BOLD);
				button.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
				button.setPadding(0, 0, 0, 0);

				// The button sits right of the cover, half the cover's width, with its bottom
				// aligned to the cover's bottom.
				ViewUtils.setViewFrame(button,
						new Rect(coverFrame.size.width + gridSpacing + padding, 
								gridSpacing + coverHeight - buttonHeight,
								coverFrame.size.width*0.5f, buttonHeight));
			}

			if(label != null) {
				label.setFont(new Font("Helvetica", 1, fontSize));
				// The label is measured against the space right of the cover and placed
				// top-aligned with the cover, sized to the measured text.
				Size sz = StringUtils.stringSizeWithLabel(label.getText(), label, new Size(viewFrame.size.width - coverFrame.size.width - gridSpacing + 2*padding, labelHeight));

				ViewUtils.setViewFrame(label,
						new Rect( coverFrame.size.width + gridSpacing + padding, gridSpacing,
								sz.width, sz.height));
			}

		} else {
			viewFrame = new Rect(0, 0, heroIssueSize(), scrollView.getHeight());
			ViewUtils.setViewFrame(view, viewFrame);

			float height = view.getHeight();

			// Gap between stacked parts is 1.25% of the hero height.
			float ygap = 0.0125f * height;

			float labelHeight = Math.max(0.06f * height, 21);
			float buttonHeight = Math.max(0.075f * height, 30);
			float fontSize = 0.525f * labelHeight;

			float coverHeight = height;
			coverHeight -= (labelHeight + ygap);
			coverHeight -= (buttonHeight + ygap);
			float coverWidth = 0.75f * coverHeight;

			// If the 3:4 cover would not fit within the width less one grid spacing on each side,
			// it is narrowed to fit and the height is derived again. Example: height 800 gives gap
			// 10, label 48, button 60 and a cover 672 by 504. In a 400-wide hero the width is
			// capped at 320 and the height becomes 425.6.
			if(coverWidth > view.getWidth() - gridSpacing * 2) {
				coverWidth = view.getWidth() - gridSpacing * 2;
				coverHeight = 1.33f * coverWidth;
			}

			float y = 0;

			Rect coverRect = new Rect((view.getWidth()-coverWidth)*0.5f, y, coverWidth, coverHeight);
			Rect coverImageRect = new Rect( 0, 0, coverWidth, coverHeight);

			ViewUtils.setViewFrame(cover,coverRect);
			ViewUtils.setViewFrame(coverImage, coverImageRect);
			ViewUtils.setViewFrame(spinner,coverImageRect);

			if(progress != null) {
				float progressHeight = 10.0f;
				float progressWidth = 0.8f * coverWidth;
				Rect progressRect = new Rect( (coverWidth - progressWidth)/2.0f,
						coverHeight - progressHeight - 0.1f * coverHeight, progressWidth, progressHeight);
				ViewUtils.setViewFrame(progress, progressRect);
			}

			y += coverHeight;
			y += ygap;

			Rect labelRect = new Rect(0, y, view.getWidth(), labelHeight);
			y += labelHeight;

			if(label != null) {
				label.setFont(new Font("Helvetica", 1, fontSize));
				ViewUtils.setViewFrame(label,labelRect);
			}
			y += ygap;

			if(button != null) {
				Rect buttonRect = new Rect( 0.2f*view.getWidth(), y, 0.6f*view.getWidth(), buttonHeight);
				button.setTextSize(0);
				button.setTypeface(Typeface.DEFAULT_BOLD);
				button.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
				button.setPadding(0, 0, 0, 0);

				ViewUtils.setViewFrame(button, buttonRect);
			}
		}
		view.measure((int)(viewFrame.size.width), (int)(viewFrame.size.height));
	}
	
	/**
	 * Positions a grid item by its grid index, which excludes the hero when one is shown: index /
	 * columns gives the line and index % columns the slot within it. Example: width 1000, item 200
	 * by 300, spacing 40, hero 500, 3 columns, index 4 gives x = 320/2 + 240 = 400 and y = 340 +
	 * 500 + 40 = 880.
	 */
	private void placeView(View view, int index) {

		// Determine how many columns we have.
		int columns;
		if (isPortrait()) 
			columns = numberOfRowsInPortrait;
		else 
			columns = numberOfRowsInLandscape;

		// Determine the current row.
		int ratio = index / columns;

		// Determine the vertical offset for the |index|.
		float highlightOffset;
		if (shouldShowLatestAsHero()) 
			highlightOffset = heroIssueSize();
		else 
			highlightOffset = 0;

		Rect issueRect;
		if (scrollDirection() == ScrollDirection.Vertical) 
		{
			float padding = scrollView.getWidth() - ((itemWidth + gridSpacing) * (float)columns) + gridSpacing;

			float xvalue = (index % columns) * (itemWidth + gridSpacing);

			issueRect = new Rect(
			        padding / 2 + xvalue, 
			        (ratio * (itemHeight + gridSpacing)) + highlightOffset + gridSpacing,
			        itemWidth, 
			        itemHeight);
		} else {
			float yvalue = (index % columns) * (itemHeight + gridSpacing);
			issueRect = new Rect(
			        (ratio * (itemWidth + gridSpacing)) + gridSpacing + highlightOffset,
					yvalue,
			        itemWidth,
			        itemHeight);
		}
		
		ViewUtils.setViewFrame(view,issueRect);
		
		// layoutControlsInView sizes the controls from the view's own width and height, so it runs
		// after the frame is applied.
		layoutControlsInView(view);
	}
	
	/**
	 * Stacks the cover, optional label and optional button inside a grid item. Unlike
	 * formatHeroView, label and button are used without null checks, so every item view must carry
	 * tags 3 and 4.
	 */
	private void layoutControlsInView(View view) {

		// Find the subviews we need to manually position.
		FixedAbsoluteLayout cover = (FixedAbsoluteLayout)view.findViewWithTag(1);
		ImageView coverImage = (ImageView)cover.findViewWithTag(2);
		Label label = (Label)view.findViewWithTag(3);
		Button button = (Button)view.findViewWithTag(4);
		ProgressView progress = (ProgressView)view.findViewWithTag(5);
		ActivityIndicatorView spinner = (ActivityIndicatorView)view.findViewWithTag(6);

		// Vertical spread layout the item based on configured dimensions.
		float height = view.getHeight();
		if(scrollDirection == ScrollDirection.Vertical) {
			// Removes the padding that setItemHeightAndWidth added to itemHeight, so the controls
			// fit the unpadded height.
			height -= issuePadding;
		}
		
		float ygap = 0.0125f * height;

		// Allocate view heights based on allotted view height.
		float labelHeight = Math.max(0.06f * height, 21);
		float buttonHeight = Math.max(0.075f * height, 30);
		float fontSize = 0.525f * labelHeight;

		// Allocate the cover height.
		float coverHeight = height;
		if (shouldShowDocumentName) {
			coverHeight -= labelHeight + ygap;
		}
		if (shouldShowDownloadButton) {
			// With no label above it, the button gets a doubled gap, matching the extra height
			// setItemHeightAndWidth reserved. Example: height 400 with both shown gives gap 5,
			// label 24 and button 30, leaving a cover 400 - 29 - 35 = 336 high and 252 wide.
			coverHeight -= (shouldShowDocumentName ? ygap : 2 * ygap) + buttonHeight;
		}
		// Set the cover width based on the assumed aspect ratio.
		float coverWidth = 0.75f * coverHeight;

		// Set the cover view frame.
		float y = 0;
		Rect coverRect = new Rect((view.getWidth()-coverWidth)*0.5f, y, coverWidth, coverHeight);
		Rect coverImageRect = new Rect( 0, 0, coverWidth, coverHeight);

		ViewUtils.setViewFrame(cover, coverRect);
		ViewUtils.setViewFrame(coverImage, coverImageRect);
		ViewUtils.setViewFrame(spinner,coverImageRect);

		if(progress != null) {
			float progressHeight = 10.0f;
			float progressWidth = 0.8f * coverWidth;
			Rect progressRect = new Rect( (coverWidth - progressWidth)/2.0f,
					coverHeight - progressHeight - 0.1f * coverHeight, progressWidth, progressHeight);
			ViewUtils.setViewFrame(progress, progressRect);
		}

		y += coverHeight;

		// Set the label's frame if applicable.
		label.setVisibility(shouldShowDocumentName ? View.VISIBLE : View.GONE);
		if(shouldShowDocumentName) {
			y += ygap;
			Rect labelRect = new Rect(0, y, view.getWidth(), labelHeight);
			y += labelHeight;

			label.setFont(new Font("Helvetica", 1, fontSize));
			ViewUtils.setViewFrame(label,labelRect);
		}

		// Set the button's frame if applicable.
		button.setVisibility(shouldShowDownloadButton ? View.VISIBLE : View.GONE);
		if(shouldShowDownloadButton) {
			if(!shouldShowDocumentName) ygap *= 2;
			y += ygap;
			Rect buttonRect = new Rect( 0.2f*view.getWidth(), y, 0.6f*view.getWidth(), buttonHeight);

			button.setTypeface(Typeface.DEFAULT_BOLD);
			button.setTextSize(0);
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			button.setPadding(0, 0, 0, 0);

			ViewUtils.setViewFrame(button,buttonRect);
		}

		view.measure(view.getWidth(), view.getHeight());
	}

	/**
	 * Returns the total scrollable size. The number of grid lines is the non-hero document count
	 * divided by columns, rounded up. Each line takes one item plus one spacing, after the hero
	 * offset and a leading spacing. Example: 8 documents with a hero and 3 columns leave 7 items,
	 * so 3 lines; with items 300 high, spacing 40 and hero 500 the height is 3*340 + 500 + 40 =
	 * 1560.
	 */
	private Size contentSizeThatFits() {
		// Determine how many columns we have.
		int columns;
		if (isPortrait()){
			columns = numberOfRowsInPortrait;
		} else {
			columns = numberOfRowsInLandscape;
		}
		int rows = (documents().size() - (shouldShowLatestAsHero ? 1 : 0)) / columns;
		if ((documents().size() - (shouldShowLatestAsHero ? 1 : 0)) % columns != 0) {
			rows ++;
		}

		// Determine the offset taken up by the hero issue.
		float highlightOffset;
		if (shouldShowLatestAsHero) {
			highlightOffset = heroIssueSize;
		} else {
			highlightOffset = 0;
		}

		// Determine the size based on scroll direction and the content size.
		Size contentSize;
		if(scrollDirection() == ScrollDirection.Vertical) {
			float height = rows*(gridSpacing + itemHeight);
			contentSize = new Size(scrollView.getWidth(), height + highlightOffset + gridSpacing);
		} else {
			float width = rows*(itemWidth + gridSpacing);
			contentSize = new Size(width + highlightOffset + gridSpacing, scrollView.getHeight());
		}
		return contentSize;
	}

	/**
	 * Derives the item size from the scroll view's size so the configured number of items fits
	 * across the scroll axis.
	 */
	private void setItemHeightAndWidth() {

		// Determine how many columns we have.
		int columns;
		if (isPortrait()) {
			columns = numberOfRowsInPortrait;
		} else {
			columns = numberOfRowsInLandscape;
		}

		// Determine the item width and height based on available screen space and current scroll direction.
		float height;
		if(scrollDirection == ScrollDirection.Vertical) {
			// scrollView.getWidth()/columns is integer division, so the width is truncated before
			// the spacing is subtracted. Example: width 1000 and 3 columns give 333 - 40 = 293
			// wide and 389.69 base high. With name and button shown, gap 4.87, label 23.38 and
			// button 30 (its minimum) make about 452.8 before issuePadding.
			itemWidth = scrollView.getWidth()/columns - gridSpacing;
			itemHeight = 1.33f * itemWidth;

			height = itemHeight;
			float ygap = (0.0125f*height);
			float labelHeight = Math.max(0.06f*height,21);
			float buttonHeight = Math.max(0.075f*height,30);

			if(shouldShowDocumentName) itemHeight += labelHeight + ygap;
			// The button's gap doubles when no label precedes it, as layoutControlsInView expects.
			if(shouldShowDownloadButton) itemHeight += buttonHeight + (shouldShowDocumentName ? ygap : 2 * ygap);

			itemHeight += issuePadding;

		} else {
			// Horizontally only the cover's 3:4 width plus padding is reserved; the label and
			// button heights come out of the item height in layoutControlsInView.
			itemHeight = scrollView.getHeight()/columns - gridSpacing;
			itemWidth = 0.75f*itemHeight + issuePadding;
		}
	}

	
	/*
	 * DocumentPickerSource delegate
	 */

	@Override //DocumentPickerSourceDelegate
	public void documentPickerSourceDidAddControlsForDocument(DocumentPickerSource controls, Document document, View view) {

		// The first item view replaces any placeholder, which is detached from its parent before
		// the field is cleared.
		if (noDocsView != null) {
			((ViewGroup)noDocsView.getParent()).removeView(noDocsView);
			setNoDocsView(null);
		}

		// Add the view to our scrollView.
		scrollView().addView(view);

		// Both the cover and the button feed itemSelected with the clicked view as sender, so its
		// tag (1 or 4) decides whether updates are allowed.
		FixedAbsoluteLayout cover = (FixedAbsoluteLayout)view.findViewWithTag(1);
		Button button = (Button)view.findViewWithTag(4);

		// Configure itemSelected:
		// Allow the user to select a view for a Document.
		cover.setOnClickListener(new android.view.View.OnClickListener() {      
			public void onClick(View view) {
				itemSelected(view);
			}          
		});

		// Configure expanded selector (for hero view)
		// Allow the user to select a view for a Document.
		button.setOnClickListener(new android.view.View.OnClickListener() {      
			public void onClick(View view) {
				itemSelected(view);
			}          
		});

		// Call the delegate if applicable.
		if (delegate != null)  {
			delegate.documentPickerDidAddControlsForDocument(DocumentGridPicker.this, document, view);
		}
	}

	@Override //DocumentPickerSourceDelegate
	public void documentPickerSourceDidRefreshDocument(DocumentPickerSource docPicker, Document document, View view) {

		// Index 0 becomes the hero when enabled and also triggers setItemHeightAndWidth, so every
		// later placement uses the size computed when document 0 was refreshed. With a hero,
		// document 1 becomes grid slot 0.
		int idx = documents().indexOf(document);
		if(idx == 0) 
		{
			// Set item width and height once we know we have an item in the grid which gives us the aspect ratio.
			setItemHeightAndWidth();

			if(shouldShowLatestAsHero) {
				formatHeroView(view);
			} else {
				placeView(view, idx);
			}
		} else {
			if (shouldShowLatestAsHero) {
				idx--;
			}
			placeView(view, idx);
		}

		// Call the delegate if applicable.
		if(delegate != null) {
			delegate.documentPickerDidRefreshDocument(DocumentGridPicker.this, document, view);
		}
	}

	@Override //DocumentPickerSourceDelegate
	public void documentPickerSourceWillRenderDocument(DocumentPickerSource docPicker, Document document, View view) {

		// idx is used only to detect the last document in the list, at which point the scroll
		// content size is recomputed.
		int idx = documents().indexOf(document);

		view.setVisibility(shouldShowView(view) ? View.VISIBLE : View.GONE);
		
		// Call the delegate if applicable.
		if(delegate != null) {
			delegate.documentPickerWillRenderDocument(DocumentGridPicker.this, document, view, 0);
		}

		// Refresh content size if this is the last document.
		if((idx == documents().size() - 1)) {
			scrollView.setContentSize(contentSizeThatFits());
		}
	}

	@Override //DocumentPickerSourceDelegate
	public void documentPickerSourceDidRemoveDocument(DocumentPickerSource docPicker, Document document, View view) {

		// Removal defaults to detaching the view, and a delegate can return false to keep it in
		// place; the click listeners are cleared either way.
		boolean shouldRemoveViews = true;

		if(delegate != null) {
			shouldRemoveViews = delegate.documentPickerDidRemoveDocument(this, document, view);
		}

		if (shouldRemoveViews) {
			((ViewGroup)view.getParent()).removeView(view);
		}

		// Remove the target/action from any subviews we added it to.
		FixedAbsoluteLayout cover = (FixedAbsoluteLayout)view.findViewWithTag(1);
		Button button = (Button)view.findViewWithTag(4);

		cover.setOnClickListener(null);          
		button.setOnClickListener(null);  

	}
	

	/*
	 * Private interface
	 */



	private void refresh() {

		// Unlike layoutSubviews, this only renders; it does not ask the source to refresh item
		// layouts first.
		int doccount = documents() != null ? documents().size() : 0;

		if(doccount != 0) {
			documentPickerSource.renderDocuments();
		} else {
			// Show the loading indicator or the blank error message instead.
			refreshNoDocuments();
		}
	}

	/**
	 * Shows at most one placeholder: a spinner filling this view while the list is null, or a
	 * centred, rounded, translucent box with blankErrorMessage when the list exists but is empty
	 * and the message is non-empty. An empty list with no message leaves the area blank.
	 */
	private void refreshNoDocuments() {
		if(noDocsView != null) {
			((ViewGroup)noDocsView.getParent()).removeView(noDocsView);
			setNoDocsView(null);
		}

		if (documents() == null) {
			ActivityIndicatorView busyView = new ActivityIndicatorView(getContext());

			Rect busyFrame = new Rect();
			busyFrame.size = new Size(getWidth(), getHeight());
			busyFrame.origin.x = (getWidth()-busyFrame.size.width) / 2;
			busyFrame.origin.y = (getHeight()-busyFrame.size.height) / 2;
			
			// The spinner's style is chosen from this view's background colour.
			busyView.setStyleForColor(ViewUtils.getBackgroundColor(this));

			addView(busyView, new LayoutParams((int)busyFrame.size.width, (int)busyFrame.size.height, Gravity.CENTER));
			setNoDocsView(busyView);
		}

		if ((documents() != null) && (blankErrorMessage != null) && (blankErrorMessage.length() > 0)) {
			// Create a text label and add as a subview.
			float height = getHeight();
			// Example: 1200 wide by 800 high gives 960 first, then 640 because the view is wider
			// than tall.
			float width = getWidth()*0.8f;

			if (height < width) width = height * 0.8f;   // if the view is wider than tall, base the width on the height

			float fontSize = 14 * ViewUtils.screenDensity(); 

			// Black at alpha 63 of 255, roughly a quarter opaque.
			int errorColor = Color.argb(63, 0, 0, 0);
			Font errorFont = new Font("Helvetica", 1, fontSize);
			String errorMessage = blankErrorMessage;
			// The border equals the font size, so the box is the measured text size plus twice the
			// font size in each dimension.
			float errorBorder = fontSize;

			Size errorSize = new Size(width, height);
			errorSize = StringUtils.stringSizeWithFont(errorMessage, errorFont, errorSize);
			Rect errorFrame = new Rect();
			errorFrame.size.width = errorSize.width + 2.0f * errorBorder;
			errorFrame.size.height = errorSize.height + 2.0f * errorBorder;
			errorFrame.origin.x = (getWidth()-errorFrame.size.width) / 2;
			errorFrame.origin.y = (getHeight()-errorFrame.size.height) / 2;

			FrameLayout errorBackground = new FrameLayout(getContext());
			errorBackground.setLayoutParams(new LayoutParams((int)errorFrame.size.width, (int)errorFrame.size.height, Gravity.CENTER));
			addView(errorBackground);
			errorBackground.setBackgroundColor(errorColor);
			ViewUtils.setCornerRadius(errorBackground, fontSize / 2);

			Label errorLabel = new Label(getContext());
			errorBackground.addView(errorLabel, new LayoutParams((int)errorSize.width, (int)errorSize.height, Gravity.CENTER));

			errorLabel.setText(errorMessage);
			errorLabel.setBackgroundColor(Color.TRANSPARENT);
			errorLabel.setTextColor(Color.WHITE);
			errorLabel.setShadowLayer(1, 1, 1, Color.DKGRAY);
			errorLabel.setGravity(Gravity.CENTER);
			errorLabel.setEllipsize(TextUtils.TruncateAt.END);
			// Text wraps to at most ten lines and is ellipsized at the end beyond that.
			errorLabel.setMaxLines(10);
			errorLabel.setFont(errorFont);

			setNoDocsView(errorBackground);
		}
	}

	/*
	 * ScrollViewDelegateMethods
	 */

	@Override //ScrollViewDelegate
	public void scrollViewWillBeginDragging(ScrollView scrollView) {
	}

	@Override //ScrollViewDelegate
	public void scrollViewDidScroll(ScrollView scrollView) {
		// Each scroll change re-renders through the source; the will-render callback above is
		// where visibility is recomputed against the new offset.
		documentPickerSource.renderDocuments();
	}

	@Override //ScrollViewDelegate
	public void scrollViewDidEndDragging(ScrollView scrollView, boolean decelerate) {
	}

	@Override //ScrollViewDelegate
	public void scrollViewWillBeginDecelerating(ScrollView scrollView) {
	}

	@Override //ScrollViewDelegate
	public void scrollViewDidEndDecelerating(ScrollView scrollView) {
	}

	/**
	 * A square counts as portrait. It reads the parent's size, so the picker must have a parent
	 * View before any layout method calls it.
	 */
	private boolean isPortrait() {
		return ((View)getParent()).getHeight() >= ((View)getParent()).getWidth();
	}

	@Override
	protected void onLayout(boolean changed,
			int left,
			int top,
			int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Check to see if our bounds have actually changed.
		Size size = new Size(getWidth(), getHeight());
		// Only a real size change triggers relayout; repeated layout passes at the same size do
		// nothing.
		if(!lastLayoutSize.equals(size)) {

			// Update heroIssueSize if it has never been set.
			if (heroIssueSize < 0) {
				// Example: 1200 by 800 gives a hero size of about 533.4. A value set before the
				// first real layout is kept.
				heroIssueSize = 0.6667f * Math.min(size.width, size.height);
			}

			// Layout out our subviews to reflect the change in size.
			layoutSubviews();

			// Save the new size.
			lastLayoutSize = size;
		}
	}

	/**
	 * Public entry for a full layout: it refreshes the source's items and then renders them, or
	 * shows the placeholder when there are no documents.
	 */
	public void layoutSubviews() {

		// Determine if we should layout the content view or the loading view.
		int doccount = (documents() != null ? documents().size() : 0);

		if(doccount != 0) {
			// Layout the documents issue controls.
			documentPickerSource.refreshDocuments();
			documentPickerSource.renderDocuments();
		} else {
			// Show the loading indicator or the blank error message instead.
			refreshNoDocuments();
		}
	}

	/*
	 * Control
	 */

	@Override //Control
	public void addActionForControlEvents(Object target, String action, int controlEvents) {
		em.addActionForControlEvents(target, action, controlEvents);
	}
	
	@Override //Control
	public void removeActionForControlEvents(Object target, String action, int controlEvents) {
		em.removeActionForControlEvents(target, action, controlEvents);
	}
	
	@Override //Control
	public void sendActionsForControlEvents(int controlEvents) {
		// Sends with this picker as the sender; sendActionsForControlEvent below lets a caller
		// name a different sender.
		em.sendActionsForControlEvents(controlEvents, this);
	}
	
	public void sendActionsForControlEvent(int controlEvents, Object sender) {
		em.sendActionsForControlEvents(controlEvents, sender);
	}


	/**
	 * Chooses the scroll axis; every layout method branches on it, and initControl sets Vertical
	 * as the default.
	 */
	public enum ScrollDirection {
		Vertical,
		Horizontal
	};
}
