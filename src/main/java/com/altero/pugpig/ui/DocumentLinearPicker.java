/*
 * A horizontally scrolling strip of document covers that snaps to whole items and acts on the
 * document a user taps. A DocumentPickerSource owns the document list and the per-document views,
 * and calls back here as it adds, refreshes, renders and removes each view. The callbacks size
 * every view from the picker height and place it on the scroll content by index. A focused index
 * tracks the item nearest the scroll position; only that document is observed, so an external
 * download button, label and progress bar follow its state. The last snapped document's unique
 * name is saved in UserDefaults and restored after each refresh or resize, and destroy must be
 * called before the picker is discarded.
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
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.UserDefaults;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Registers itself as the delegate of both its scroll view and its picker source, so scrolling and
 * source events flow back into the methods below.
 */
public class DocumentLinearPicker extends FrameLayout implements AbstractDocumentPicker, ScrollViewDelegate, DocumentPickerSourceDelegate, Control
{
	protected DocumentPickerDelegate delegate;
	protected Button delegateDownloadButton;
	protected Label delegateLabel;
	protected ProgressView delegateProgressBar;
	/**
	 * When false, the index order is reversed on the scroll content: the last document sits at
	 * offset zero and index 0 sits at the far end.
	 */
	protected boolean mostRecentDocumentFirst;
	protected boolean shouldShowDocumentName;
	protected boolean shouldShowDownloadButton;
	protected boolean shouldSnap;
	/**
	 * Gap between covers as a fraction of the item width; it is read only when a view is laid out,
	 * so changing it takes effect on the next layout.
	 */
	protected float coverSpacing;
	/**
	 * Text shown when the document list exists but is empty; a null or zero-length message shows
	 * nothing in that case.
	 */
	protected String blankErrorMessage;

	protected ScrollView scrollView;
	protected DocumentPickerSource documentPickerSource;
	protected View noDocsView;
	/**
	 * Written by layoutControlsInView from the cover height, and read by every offset-to-index
	 * conversion, so those conversions are only meaningful after a view has been laid out.
	 */
	protected float itemWidth;
	protected float interItemGap;
	protected Document selectedDocument;
	/**
	 * Compared in onLayout so that subviews are rebuilt only when the picker's size really
	 * changes.
	 */
	protected Size lastLayoutSize;
	/**
	 * Index of the document nearest the scroll position, or -1 for none; only the document at this
	 * index carries this picker's state and downloadProgress observers.
	 */
	protected int focusedIdx;
	/**
	 * Number of neighbouring document views kept visible around the focused index; views outside
	 * this window are set to GONE.
	 */
	protected int coverImageCacheSize;

	public DocumentLinearPicker(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initControl();
	}

	public DocumentLinearPicker(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initControl();
	}

	public DocumentLinearPicker(Context context)
	{
		super(context);
		initControl();
	}
	
	public void setDelegate(DocumentPickerDelegate newDelegate)
	{
		delegate = newDelegate;
	}

	public DocumentPickerDelegate delegate()
	{
		return delegate;
	}

	public void setDelegateDownloadButton(Button button)
	{
		// The old button's listener is cleared so it stops driving this picker, and refresh then
		// applies the current document count to the new button's visibility.
		if (delegateDownloadButton != button) {
			if (delegateDownloadButton != null)
				delegateDownloadButton.setOnClickListener(null);
			
			delegateDownloadButton = button;

			if (delegateDownloadButton != null) {
				delegateDownloadButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						delegateButtonPressed(view);
					}
				});
			}
	
			refresh();
		}
	}

	public Button delegateDownloadButton()
	{
		return delegateDownloadButton;
	}

	public void setDelegateLabel(Label newDelegateLabel)
	{
		delegateLabel = newDelegateLabel;
	}

	public Label delegateLabel()
	{
		return delegateLabel;
	}

	public void setDelegateProgressBar(ProgressView newDelegateProgressBar)
	{
		delegateProgressBar = newDelegateProgressBar;
	}

	public ProgressView delegateProgressBar()
	{
		return delegateProgressBar;
	}

	public void setSelectedDocument(Document document)
	{
		// Compares by identity; if the document is not in the list, only the field changes and
		// nothing scrolls.
		if (document != selectedDocument)
		{
			selectedDocument = document;
			for (int i = 0; i < documents().size(); ++i)
			{
				Document d = (Document)documents().get(i);
				if (d == selectedDocument)
				{
					snapToIssue(i, false);
					break;
				}
			}
		}
	}

	public Document selectedDocument()
	{
		return selectedDocument;
	}

	public void setMostRecentDocumentFirst(boolean mostRecentFirst)
	{
		if (mostRecentDocumentFirst != mostRecentFirst)
		{
			mostRecentDocumentFirst = mostRecentFirst;
			// With no documents there are no item views to re-lay out, so the refresh is skipped
			// and the new value is used on the next refresh.
			if (documents() != null && documents().size() != 0)
				refresh();
		}
	}

	public boolean mostRecentDocumentFirst()
	{
		return mostRecentDocumentFirst;
	}
	
	public void setShouldShowDocumentName(boolean shouldShowDocumentName)
	{
		if (this.shouldShowDocumentName != shouldShowDocumentName)
		{
			this.shouldShowDocumentName = shouldShowDocumentName;
			if (documents() != null && documents().size() != 0)
				refresh();
		}
	}

	public boolean shouldShowDocumentName()
	{
		return shouldShowDocumentName;
	}

	public void setShouldShowDownloadButton(boolean shouldShowDownloadButton)
	{
		if (this.shouldShowDownloadButton != shouldShowDownloadButton)
		{
			this.shouldShowDownloadButton = shouldShowDownloadButton;
			if (documents() != null && documents().size() != 0)
				refresh();
		}
	}

	public boolean shouldShowDownloadButton()
	{
		return shouldShowDownloadButton;
	}

	public void setShouldSnap(boolean shouldSnap)
	{
		if (this.shouldSnap != shouldSnap)
		{
			this.shouldSnap = shouldSnap;
			if (documents() != null && documents().size() != 0)
				refresh();
		}
	}

	public boolean shouldSnap()
	{
		return shouldSnap;
	}

	public void setCoverSpacing(float coverSpacing)
	{
		this.coverSpacing = coverSpacing;
	}

	public float coverSpacing()
	{
		return coverSpacing;
	}

	public void setBlankErrorMessage(String newBlankErrorMessage)
	{
		blankErrorMessage = newBlankErrorMessage;
	}

	public String blankErrorMessage()
	{
		return blankErrorMessage;
	}

	/*properties*/


	void setScrollView(ScrollView scrollView)
	{
		this.scrollView = scrollView;
	}

	ScrollView scrollView()
	{
		return scrollView;
	}

	void setDocumentPickerSource(DocumentPickerSource documentPickerSource)
	{
		this.documentPickerSource = documentPickerSource;
	}

	DocumentPickerSource documentPickerSource()
	{
		return documentPickerSource;
	}

	void setNoDocsView(View noDocsView)
	{
		this.noDocsView = noDocsView;
	}

	View noDocsView()
	{
		return noDocsView;
	}

	void setItemWidth(float itemWidth)
	{
		this.itemWidth = itemWidth;
	}

	float itemWidth()
	{
		return itemWidth;
	}

	void setInterItemGap(float interItemGap)
	{
		this.interItemGap = interItemGap;
	}
	
	float interItemGap()
	{
		return this.interItemGap;
	}

	void setLastLayoutSize(Size lastLayoutSize)
	{
		this.lastLayoutSize = lastLayoutSize;
	}

	Size lastLayoutSize()
	{
		return lastLayoutSize;
	}

	void setFocusedIdx(int focusedIdx)
	{
		if (focusedIdx != this.focusedIdx)
		{
			// Observers are moved from the old focused document to the new one; an out-of-range
			// index such as -1 detaches without attaching anything.
			if (documents() != null &&
				this.focusedIdx >= 0 &&
				this.focusedIdx < documents().size())
			{
				Document doc = (Document)documents().get(this.focusedIdx);

				doc.removeObserver(this, "state");
				doc.removeObserver(this, "downloadProgress");
			}

			this.focusedIdx = focusedIdx;

			if (documents() != null &&
				this.focusedIdx >= 0 &&
				this.focusedIdx < documents().size())
			{
				Document doc = (Document)documents().get(this.focusedIdx);

				doc.addObserver(this, "state", 0, null);
				doc.addObserver(this, "downloadProgress", 0, null);
				
				// The external controls are synced right away because the observers added above
				// fire only on later changes.
				if (delegateDownloadButton != null)
				{
					documentPickerSource.refreshButton(delegateDownloadButton, doc);
				}
				if (delegateProgressBar != null)
				{
					// The bar is shown only while the state is 3 or 4; otherwise it stays
					// INVISIBLE and keeps its space in the layout.
					delegateProgressBar.setVisibility(doc.state() == 3 ||
													  doc.state() == 4 ? View.VISIBLE : View.INVISIBLE);
					
					float f = doc.downloadProgress();

					delegateProgressBar.setProgress(f);
				}
				if (delegateLabel != null)
				{
					delegateLabel.setText(doc.name());
				}
				
				// Tells the source which document to favour, which follows the focus as the user
				// scrolls.
				documentPickerSource.setPriorityDocument(doc);
			}
		}
	}

	int focusedIdx()
	{
		return focusedIdx;
	}

	void setCoverImageCacheSize(int coverImageCacheSize)
	{
		this.coverImageCacheSize = coverImageCacheSize;
	}

	int coverImageCacheSize()
	{
		return coverImageCacheSize;
	}

	public Document documentForView(View view)
	{
		return documentPickerSource.documentForView(view);
	}
	
	/* Initialization */

	void initControl()
	{
		// Called from init functions, used to avoid repeated code

		if (isInEditMode())
			Application.initialiseInEditModeForView(this);
		
		// Defaults: a window of 11 covers kept visible and a gap of 5% of the item width.
		this.setCoverImageCacheSize(11);
		this.setCoverSpacing(0.05f);
		this.setDocumentPickerSource((DocumentPickerSource)new DocumentPickerSource().init());
		this.documentPickerSource.setDelegate(this);
		this.documentPickerSource.setContext(getContext());
		// Before the first layout pass the view is normally 0 by 0, so onLayout sees a change and
		// builds the subviews once real dimensions arrive.
		this.setLastLayoutSize(new Size(this.getWidth(), this.getHeight()));

		this.setScrollView(new ScrollView(this.getContext()));

        ViewUtils.addSubview(this, this.scrollView, new Rect(0, 0, this.getWidth(), this.getHeight()), 18);
        this.scrollView.setBackgroundColor(0x00000000);

		this.scrollView.setHorizontalScrollBarEnabled(false);
		this.scrollView.setVerticalScrollBarEnabled(false);
		this.scrollView.setDelegate(this);
		// The field starts at Java's default of 0, so passing -1 makes the setter take its change
		// branch and leaves no document observed.
		this.setFocusedIdx(-1);

		// Auth-change notifications and reachability changes both run refreshDelegateButton;
		// destroy removes both registrations.
		NotificationCenter.addObserver(this, "refreshDelegateButton", "KGAuthChangeNotification", null);
		NetworkReachability.addObserver(this, "refreshDelegateButton");
	}

	/**
	 * Call this before discarding the picker. It detaches the documents and removes the
	 * reachability and notification observers of the picker and of its picker source.
	 */
	public void destroy()
	{
		// Clearing the documents first runs setFocusedIdx(-1), which detaches the observers from
		// the focused document before the source is dropped.
		setDocuments(null);
		NetworkReachability.removeObserver(documentPickerSource);
		NotificationCenter.removeObserver(documentPickerSource, "KGAuthChangeNotification", null);
		NetworkReachability.removeObserver(this);
		NotificationCenter.removeObserver(this, "KGAuthChangeNotification", null);
	}

	/* Actions */

	void delegateButtonPressed(Object sender)
	{
		boolean networkReachable = NetworkReachability.isNetworkReachable();
		// Relies on focusedIdx being a valid index, which holds once documents are shown and a
		// render pass has set the focus.
		Document document = (Document)documents().get(focusedIdx);

		primaryDocumentActionFor(document, networkReachable);
	}

	/**
	 * With snapping on, a first tap on an unfocused cover only scrolls it to the centre; a tap on
	 * the focused cover, or any tap with snapping off, runs the primary action.
	 */
	void itemSelected(Object sender)
	{
		Document document = documentPickerSource.documentForView((View)sender);

		if (document != null)
		{
			int viewIdx = documents().indexOf(document);
			
			if (shouldSnap && viewIdx != focusedIdx)
			{
				snapToIssue(viewIdx, true);
			}
			else
				primaryDocumentActionFor(document, false);
		}
	}

	void downloadClicked(Object sender)
	{
		Document document = documentPickerSource.documentForView((View)sender);

		if (document != null)
		{
			boolean networkReachable = NetworkReachability.isNetworkReachable();

			primaryDocumentActionFor(document, networkReachable);
		}
	}

	void primaryDocumentActionFor(Document document, boolean allowUpdates)
	{
		// The cache status is checked first so the state read below reflects what is on disk now.
		document.checkCacheStatus();

		boolean primaryAction;
		
		int state = document.state();
		
		// State 5 opens the document; state 1 opens it only when updates are not allowed. Example:
		// a state-1 document opens from a cover tap but downloads from the button while the
		// network is reachable. Any other state downloads.
		primaryAction = (state == 5 || (!allowUpdates && state == 1));

		if (primaryAction)
		{
			setSelectedDocument(document);
			// Control event 2 is dispatched after selectedDocument is set, so registered targets
			// can read the chosen document.
			sendActionsForControlEvents(2);
		}
		else
		{
			document.authoriseAndDownload();
		}
	}

	/**
	 * Out-of-range indices, including -1, are ignored, and a document with a null unique name
	 * overwrites nothing, so the last valid saved name stays stored.
	 */
	void savePosition(int index)
	{
		if (documents() == null || documents().size() == 0)
			return;

		if (index < 0 || index >= documents().size())
			return;

		Document document = (Document)documents().get(index);
		String uniqueName = document.uniqueName();
		if (uniqueName != null)
		{
			UserDefaults userDefaults = new UserDefaults();
			userDefaults.setObject(uniqueName, "KGDocumentPickerSelectedDocument");
			userDefaults.synchronize();
		}
	}

	void restorePosition()
	{
		if (documents() == null || documents().size() == 0)
			return;

		UserDefaults userDefaults = new UserDefaults();
		String uniqueName = userDefaults.stringForKey("KGDocumentPickerSelectedDocument");
		
		// If no saved name matches, or none was saved, focus falls back to index 0.
		int idx = 0, foundIdx = 0;
		
		for (Iterator<Document> it = documents().iterator(); it.hasNext(); ++idx)
		{
			Document d = it.next();
			if (d.uniqueName().equals(uniqueName))
			{
				foundIdx = idx;
				break;
			}
		}
		
		// Focus is set before snapping, so the external controls and the cover window already
		// match the restored document when the snap renders.
		setFocusedIdx(foundIdx);
		snapToIssue(foundIdx, false);
	}

	void snapToClosestIssue()
	{
		if (shouldSnap)
		{
			if (documents() != null && documents().size() != 0)
			{
				int closestIssue = contentOffsetToDocumentIndex(scrollView().contentOffset().x);
				
				// The position is saved on every snap, so a later refresh or resize returns to
				// this document.
				savePosition(closestIssue);
				snapToIssue(closestIssue, true);
			}
		}
	}

	void snapToIssue(int issue, boolean animated)
	{
		// The index is clamped to the last item and then to 0 below, so callers may pass -1 or a
		// stale index.
		if (issue >= documents().size())
			issue = documents().size() - 1;

		float newX = documentIndexToContentOffset((issue >= 0 ? issue : 0));

		// An animated move to the current offset would produce no scroll callbacks, so it is made
		// immediate and renders below; an animated move relies on scrollViewDidScroll to render.
		if (newX == scrollView().contentOffset().x)
			animated = false;
		scrollView().setContentOffset( new Point(newX, 0), animated);
		if (!animated)
		{
			documentPickerSource.renderDocuments();
		}
	}

	private int contentOffsetToDocumentIndex(float contentOffset)
	{
		// The offset is clamped to the scrollable range, zero to content width minus visible
		// width, before dividing by the item stride.
		float pickerBoundsWidth = scrollView().contentSize().width;
		
		pickerBoundsWidth -= this.scrollView.getWidth();
		if (contentOffset > pickerBoundsWidth)
			contentOffset = pickerBoundsWidth;
		if (contentOffset < 0)
			contentOffset = 0;

		// Example: item width 300 with gap 15 gives a stride of 315; offset 400 gives 1.27,
		// rounded to 1. With five documents and oldest first, that maps to 5 - 1 - 1 = 3.
		float realContentOffset = contentOffset / (itemWidth + interItemGap);
		
		return mostRecentDocumentFirst ? Math.round(realContentOffset) : documents().size() - 1 - Math.round(realContentOffset);
	}

	private float documentIndexToContentOffset(int issue)
	{
		// Inverse of the mapping above: with five documents oldest first and a stride of 315,
		// index 3 sits at (5 - 1 - 3) * 315 = 315.
		return (mostRecentDocumentFirst ? issue : documents().size() - 1 - issue) * (itemWidth + interItemGap); 
	}

	private Size contentSizeThatFits()
	{
        // N items with N - 1 gaps between them: five items at a stride of 315 give 5 * 315 - 15 =
        // 1560; the caller adds the side insets.
        return new Size(documents().size() * (itemWidth + interItemGap) - interItemGap, this.scrollView.getHeight());
	}

	/* Notifications */
	
	public void observeValueForKeyPath(String path, Object object, Dictionary change, Object context)
	{
		// The key path and change are ignored; since only the focused document is observed, any
		// state or progress change reaches the external controls.
		refreshDelegateProgress();
	}

	/* Document array accessor */

	public void setDocuments(ArrayList documents)
	{
		if (documents() != documents)
		{
			// Focus is cleared while documents() still returns the old list, so the observers come
			// off a document of that list rather than being looked up in the new one.
			setFocusedIdx(-1);
			this.documentPickerSource.setDocuments(documents);
			refresh();
		}
	}

	public ArrayList documents()
	{
		return documentPickerSource.documents();
	}

	/* Drawing */

	private void layoutControlsInView(View view)
	{
		/*the control must be a view contains
			FixedAbsoluteLayout(tag = 1)
						|
						ImageView(tag = 2)
			TextView(tag = 3)
			Button(tag = 4)
			ProgressView(tag = 5)
			ActivityIndicatorView(tag = 6)	*/
		
		Label label = (Label)view.findViewWithTag(3);
		Button button = (Button)view.findViewWithTag(4);
		ProgressView progress = (ProgressView)view.findViewWithTag(5);
		FixedAbsoluteLayout cover = (FixedAbsoluteLayout)view.findViewWithTag(1);
		ImageView coverImage = (ImageView)cover.findViewWithTag(2);
		ActivityIndicatorView spinner = (ActivityIndicatorView)view.findViewWithTag(6);
		Rect rect;

		// Every size derives from the picker height. At 800 px: spacing 10, text 48, button 60,
		// font 25.2; with name and button shown the cover is 800 - 58 - 70 = 672 tall and 504
		// wide.
		float frameHeight = this.getHeight();
		float spacingSize = frameHeight * 0.0125f;
		float textHeight = Math.max(frameHeight * 0.06f, 21);
		float buttonHeight = Math.max(frameHeight * 0.075f, 30);
		float fontSize = textHeight * 0.525f;
		
		float coverHeight = frameHeight;

		if (shouldShowDocumentName)
			coverHeight -= textHeight + spacingSize;
		if (shouldShowDownloadButton)
			coverHeight -= buttonHeight + (shouldShowDocumentName ? spacingSize : spacingSize * 2);

		float coverWidth = 0.75f * coverHeight;

		itemWidth = coverWidth;
		// These shared fields are overwritten on every item layout, and all items get the same
		// values because they depend only on the picker height and flags.
		interItemGap = itemWidth * coverSpacing;

		ViewUtils.setViewFrame(view, new Rect(0, 0, coverWidth, frameHeight));

		float offset = 0;

		rect = new Rect(0, 0, coverWidth, coverHeight);
		
		ViewUtils.setViewFrame(cover, rect);
		ViewUtils.setViewFrame(coverImage, rect);

        ViewUtils.setViewFrame(spinner, rect);
		
		if (progress != null)
		{
			float pheight = 10;
			float width = coverWidth * 0.8f;
			float xOffset = (coverWidth - width) / 2;
			// The bar is 10 px tall and 80% of the cover width, centred, with its bottom edge at
			// 90% of the cover height.
			rect = new Rect(xOffset, coverHeight - pheight - coverHeight*0.1f, width, pheight);
			ViewUtils.setViewFrame(progress, rect);
		}
		offset += coverHeight;

        label.setVisibility(shouldShowDocumentName ? View.VISIBLE : View.GONE);
		if (shouldShowDocumentName)
		{
			offset += spacingSize;
			rect = new Rect(0, offset, coverWidth, textHeight);
			label.setFont(new Font("Helvetica", 1, fontSize));
			ViewUtils.setViewFrame(label, rect);
			offset += textHeight;
		}

        button.setVisibility(shouldShowDownloadButton ? View.VISIBLE : View.GONE);
		if (shouldShowDownloadButton)
		{
			offset += spacingSize * (shouldShowDocumentName ? 1 : 2);
			rect = new Rect(coverWidth * 0.2f, offset, coverWidth * 0.6f, buttonHeight);
			button.setTextSize(0);
			button.setTypeface(Typeface.DEFAULT_BOLD);
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			button.setPadding(0,0,0,0);
            ViewUtils.setViewFrame(button, rect);
		}

		view.measure((int)coverWidth, (int)frameHeight);
	}

	/* Drawing delegates & helpers */

	public void documentPickerSourceDidAddControlsForDocument(final DocumentPickerSource controls, final Document document, final View view)
	{
		// The first document view to arrive removes the busy indicator or empty-list message.
		if (noDocsView != null)
		{
			((ViewGroup)noDocsView.getParent()).removeView(noDocsView);
			setNoDocsView(null);
		}

		/*the control must be a view contains
		FixedAbsoluteLayout(tag = 1)
					|
					ImageView(tag = 2)
		TextView(tag = 3)
		Button(tag = 4)
		ProgressView(tag = 5)
		ActivityIndicatorView(tag = 6)
		
		documentPickerSourceDidAddControlsForDocument will get called in creating items   */
		
		FixedAbsoluteLayout cover = (FixedAbsoluteLayout)view.findViewWithTag(1);
		Button button = (Button)view.findViewWithTag(4);
		
		// Cover taps go to itemSelected and button taps go to downloadClicked; both listeners are
		// cleared again in the removal callback.
		cover.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				itemSelected(view);
			}
		});
		
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				downloadClicked(view);
			}
		});
		
		// The delegate sees the view before it joins the scroll view, so it can add or change
		// controls first.
		if (delegate != null)
			delegate.documentPickerDidAddControlsForDocument(this, document, view);
		
		scrollView().addView(view);
    }
	
	public void documentPickerSourceDidRefreshDocument(final DocumentPickerSource controls, final Document document, final View view)
	{
		// Layout runs first so itemWidth is current before the view's position is computed from
		// it.
		layoutControlsInView(view);

		int viewIdx = documents().indexOf(document);
		
		// The inset centres an item in the visible width: with a 1080 px scroll view and 504 px
		// items it is 288, so content offset k * stride centres item k.
		float inset = (scrollView.getWidth() - itemWidth) / 2;
		Rect frame = new Rect(view.getLeft(), view.getTop(), view.getWidth(), view.getHeight());

		frame.origin.x = documentIndexToContentOffset(viewIdx) + inset;
		ViewUtils.setViewFrame(view, frame);

        // The content size is set only when the last index is refreshed; the two insets let the
        // first and last items reach the centre.
        if (viewIdx == documents().size() - 1)
        {
            Size contentSize = contentSizeThatFits();
            
            contentSize.width += inset * 2;
            scrollView().setContentSize(contentSize);
        }

        if (delegate != null)
			delegate.documentPickerDidRefreshDocument(this, document, view);
    }

	public void documentPickerSourceWillRenderDocument(final DocumentPickerSource controls, final Document document, View view)
	{
		int viewIdx = documents().indexOf(document);

		// Focus is recomputed only while rendering the document at index 0, not for every view.
		if (viewIdx == 0)
		{
			setFocusedIdx(contentOffsetToDocumentIndex(scrollView().contentOffset().x));
		}

        view.setVisibility(shouldLoadCoverImageForDocument(document) ? View.VISIBLE : View.GONE);

		if (delegate != null)
		{
			float contentOffset = scrollView().contentOffset().x;

			// Converts the offset into a fractional item position. Example: stride 315 at offset
			// 472.5 is 1.5, so document 2 gets 0.5; with five documents oldest first the position
			// is 2.5 and document 2 gets -0.5.
			contentOffset /= itemWidth + interItemGap;
			if (!mostRecentDocumentFirst)
				contentOffset = documents().size() - 1 - contentOffset;
			delegate.documentPickerWillRenderDocument(this, document, view, viewIdx - contentOffset);
		}
    }

	public void documentPickerSourceDidRemoveDocument(final DocumentPickerSource controls, final Document document, View view)
	{
		boolean removeNativeViews = true;

		// A delegate that returns false keeps the view in its parent; the listeners are cleared in
		// either case.
		if (delegate != null)
			removeNativeViews = delegate.documentPickerDidRemoveDocument(this, document, view);

		if (removeNativeViews)
			((ViewGroup)view.getParent()).removeView(view);

		/*the control must be a view contains
		FixedAbsoluteLayout(tag = 1)
					|
					ImageView(tag = 2)
		TextView(tag = 3)
		Button(tag = 4)
		ProgressView(tag = 5)
		ActivityIndicatorView(tag = 6)
		
		documentPickerSourceDidAddControlsForDocument will get called in creating items   */

		FixedAbsoluteLayout cover = (FixedAbsoluteLayout)view.findViewWithTag(1);
		Button button = (Button)view.findViewWithTag(4);

		cover.setOnClickListener(null);
		button.setOnClickListener(null);
	}

	private boolean shouldLoadCoverImageForDocument(Document document)
	{
		int lowLim;
		int upLim;

		// The window is cacheSize items around the focus, shifted at the ends. With 11 and 30
		// documents: focus 3 gives 0 to 10, focus 27 gives 19 to 29, and focus 12 gives 7 to 17.
		int halfCache = coverImageCacheSize / 2;

		if (focusedIdx <= halfCache)
		{
			lowLim = 0;
			upLim = coverImageCacheSize - 1;
		}
		else if (focusedIdx >= (documents().size() - halfCache - 1))
		{
			lowLim = documents().size() - coverImageCacheSize;
			upLim = documents().size() - 1;
		}
		else
		{
			lowLim = focusedIdx - halfCache;
			upLim = focusedIdx + halfCache;
		}

		int docPos = documents().indexOf(document);
		
		return (lowLim <= docPos && docPos <= upLim);
	}

	/* Refresh */



	private void refresh()
	{
		// Documents present: show the external controls, rebuild the views, restore the saved
		// focus, then render, so rendering uses the restored focus.
		int doccount = (documents() != null ? documents().size() : 0);

		if (doccount != 0)
		{
			if (delegateDownloadButton != null)
				delegateDownloadButton.setVisibility(View.VISIBLE);
			if (delegateLabel != null)
				delegateLabel.setVisibility(View.VISIBLE);

			documentPickerSource.refreshDocuments();
			restorePosition();
			documentPickerSource.renderDocuments();
		}
		else
		{
			if (delegateDownloadButton != null)
				delegateDownloadButton.setVisibility(View.GONE);
			if (delegateLabel != null)
				delegateLabel.setVisibility(View.GONE);
			refreshNoDocuments();
		}

		// The bar is hidden in both branches and reappears only through setFocusedIdx or an
		// observed change.
		if (delegateProgressBar != null)
			delegateProgressBar.setVisibility(View.INVISIBLE);
	}

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);

        // The busy indicator takes its style from the background colour, so it is rebuilt while
        // the list is still null.
        if (documents() == null) {
            refreshNoDocuments();
        }
    }

	private void refreshNoDocuments()
	{
		// The old placeholder is removed first so at most one spinner or message is attached.
		if (noDocsView != null)
		{
			((ViewGroup)noDocsView.getParent()).removeView(noDocsView);
			setNoDocsView(null);
		}

		if (documents() == null) {

            ActivityIndicatorView busyView = new ActivityIndicatorView(this.getContext());

            Rect busyFrame = new Rect();
            busyFrame.size = new Size(this.getWidth(), this.getHeight());
            busyFrame.origin.x = (this.getWidth() - busyFrame.size.width) / 2;
            busyFrame.origin.y = (this.getHeight() - busyFrame.size.height) / 2;
            busyView.setStyleForColor(ViewUtils.getBackgroundColor(this));
            this.addView(busyView, new LayoutParams((int) busyFrame.size.width, (int) busyFrame.size.height, Gravity.CENTER));
            this.setNoDocsView(busyView);
        }
		
		// A list that exists but is empty gets a rounded, translucent message box instead of a
		// spinner.
		if (documents() != null && blankErrorMessage != null && blankErrorMessage.length() > 0) {

			float frameHeight = this.getHeight();
			float frameWidth = this.getWidth();

			// Text width is capped at 80% of the width, or 80% of the height when the height is
			// below that. Example: 1000 by 600 gives 480.
			float maxDim = frameWidth * 0.8f;

			if (frameHeight < maxDim)
				maxDim = frameHeight * 0.8f;

			// Padding is 14 density-scaled units, used for the font size and for each side of the
			// box; the corner radius is half of it.
			float padding = 14.0f * ViewUtils.screenDensity();
			float borderRadius = padding / 2.0f;

			int backgroundColor = Color.argb(63, 0, 0, 0);
			int textColor = Color.WHITE;
			int shadowColor = Color.DKGRAY;

			Font textFont = new Font("Helvetica", 1, padding);

			String text = blankErrorMessage;

			Size textSize = StringUtils.stringSizeWithFont(text, textFont, new Size(maxDim, frameHeight));

			Rect viewFrame = new Rect();

			viewFrame.size.width = textSize.width + padding * 2;
			viewFrame.size.height = textSize.height + padding * 2;

			viewFrame.origin.x = (this.getWidth() - viewFrame.size.width) / 2;
			viewFrame.origin.y = (this.getHeight() - viewFrame.size.height) / 2;

			FrameLayout view = new FrameLayout(this.getContext());

			this.addView(view, new LayoutParams((int)viewFrame.size.width,
												(int)viewFrame.size.height, Gravity.CENTER));
								
			view.setBackgroundColor(backgroundColor);
			
			ViewUtils.setCornerRadius(view, borderRadius);

			Label textLabel = new Label(this.getContext());

			view.addView(textLabel,	new LayoutParams((int)textSize.width,
															  (int)textSize.height,
															   Gravity.CENTER));

			textLabel.setText(text);
			textLabel.setBackgroundColor(Color.TRANSPARENT);
			textLabel.setTextColor(textColor);
			textLabel.setShadowLayer(1.0F, 1, 1, shadowColor);
			textLabel.setGravity(Gravity.CENTER);
			textLabel.setEllipsize(TextUtils.TruncateAt.END);
			textLabel.setMaxLines(10);
			textLabel.setFont(textFont);
            setNoDocsView(view);
		}
	}

	/**
	 * Handler for auth and reachability changes: re-evaluates the external button for the focused
	 * document, if any.
	 */
	private void refreshDelegateButton()
	{
		if (delegateDownloadButton != null &&
			focusedIdx >= 0 &&
			focusedIdx < documents().size())
		{
			Document doc = (Document)documents().get(focusedIdx);
			
			documentPickerSource.refreshButton(delegateDownloadButton, doc);
		}
	}

	private void refreshDelegateProgress()
	{
		// Runs only when at least one external control exists and the focus is a valid index.
		if ((delegateDownloadButton != null || delegateProgressBar != null) &&
			focusedIdx >= 0 && focusedIdx < documents().size())
		{
			Document focusedDoc = (Document)documents().get(focusedIdx);
			
			if (delegateProgressBar != null)
			{
				delegateProgressBar.setVisibility(focusedDoc.state() == 3 ||
												  focusedDoc.state() == 4 ? View.VISIBLE : View.INVISIBLE);
				
				float f = focusedDoc.downloadProgress();
				
				delegateProgressBar.setProgress(f);
			}

			if (delegateDownloadButton != null)
			{
				documentPickerSource.refreshButton(delegateDownloadButton, focusedDoc);
			}
		}
	}

	 /* Scroll view delegates */


    public void scrollViewWillBeginDragging(final ScrollView scrollView)
	{

	}

	public void scrollViewDidEndDragging(final ScrollView scrollView, boolean decelerate)
	{
		// A drag that ends without a fling snaps now; a fling snaps in
		// scrollViewDidEndDecelerating.
		if (!decelerate)
			snapToClosestIssue();
	}

	public void scrollViewDidScroll(final ScrollView scrollView)
	{
		// Every scroll step re-renders, which also updates the focus, the cover window and the
		// delegate's relative positions.
		documentPickerSource.renderDocuments();
	}

	public void scrollViewWillBeginDecelerating(final ScrollView scrollView)
	{

	}

	public void scrollViewDidEndDecelerating(final ScrollView scrollView)
	{
		snapToClosestIssue();
	}

	/* Raw */

	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);

	    Size size = new Size(this.getWidth(), this.getHeight());

		// Rebuilds only on a real size change; the size stored at construction ensures the first
		// real layout counts as one.
		if (!lastLayoutSize.equals(size))
		{
			this.layoutSubviews();
			lastLayoutSize = size;
		}
	}

	public void layoutSubviews()
	{
		// The focused document is saved before rebuilding, because new geometry changes every
		// offset; restorePosition then snaps back to the same document.
		savePosition(focusedIdx);

        int doccount = (documents() != null ? documents().size() : 0);

        if (doccount != 0) {
            documentPickerSource.refreshDocuments();
            documentPickerSource.renderDocuments();
        } else {
            refreshNoDocuments();
        }

        restorePosition();
    }

    /**
     * Dispatches control events to targets registered by method name; primaryDocumentActionFor
     * sends event 2 through it.
     */
    private EventManager em = new EventManager(this);

    public void addActionForControlEvents(Object target, String method, int controlEvents) {
        em.addActionForControlEvents(target, method, controlEvents);
    }

    public void removeActionForControlEvents(Object target, String method, int controlEvents) {
        em.removeActionForControlEvents(target, method, controlEvents);
    }

    public void sendActionsForControlEvents(int controlEvents) {
        em.sendActionsForControlEvents(controlEvents, this);
    }

    /**
     * Like sendActionsForControlEvents but passes the given sender to the targets instead of this
     * picker.
     */
    public void sendActionsForControlEvent(int controlEvents, Object sender) {
        em.sendActionsForControlEvents(controlEvents, sender);
    }
}
