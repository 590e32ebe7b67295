/*
 * Tracks a list of documents and builds one picker view per document, keeping `views` and
 * `coverImageStates` as lists parallel to `documents` by index. Changes to the document list
 * rebuild those lists and reuse the view of any document that was already present. Document
 * observers and network or auth notifications refresh each view's button, progress bar and cover.
 * Cover images load one at a time: a background thread fetches the image and the main thread
 * applies it. Each new load starts from the priority document and works outward from it.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ImageView;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class DocumentPickerSource {
	/**
	 * Cover lifecycle: Hidden, then Queued, then Loading. A null image moves Loading to Failed,
	 * then RetryLoading, then Broken. A loaded image gives Ready, and a Ready cover becomes
	 * NeedsRefresh when its size changes or its view is reused.
	 */
	protected final int KGCoverStateHidden = 0,KGCoverStateQueued = 1, KGCoverStateLoading = 2, KGCoverStateFailed = 3,KGCoverStateRetryLoading = 4, KGCoverStateBroken = 5, KGCoverStateReady = 6, KGCoverStateNeedsRefresh = 7;
	protected DocumentPickerSourceDelegate delegate;
	protected ArrayList<Document> documents;
	protected ArrayList<View> views;
	protected ArrayList<Integer> coverImageStates;
	private Context context;
	protected ArrayList<String> buttonTitles;
	protected Document priorityDocument;
	/**
	 * True while a cover fetch is in flight, so at most one cover loads at a time.
	 */
	protected boolean loadingCover;
	
	public void setContext(Context context){
		this.context = context;
	}
	private Context getContext() {
		return context;
	}
	public Object init(){
		if(this!=null) {
			// The title order matches button title indexes used by `refreshButton`: 0 Download, 1
			// Update, 2 Authorising, 3 Downloading, 4 Unpacking, 5 Read, 6 Resetting, 7 Buy.
			setButtonTitles(new ArrayList<String>(Arrays.asList(new String[]{
					StringUtils.getLocalizedString("pugpig_button_docpicker_new", "Download"),
					StringUtils.getLocalizedString("pugpig_button_docpicker_updated", "Update"),
					StringUtils.getLocalizedString("pugpig_button_docpicker_authorising", "Authorising..."),
					StringUtils.getLocalizedString("pugpig_button_docpicker_downloading", "Downloading..."),
					StringUtils.getLocalizedString("pugpig_button_docpicker_processing", "Unpacking..."),
					StringUtils.getLocalizedString("pugpig_button_docpicker_downloaded", "Read"),
					StringUtils.getLocalizedString("pugpig_button_docpicker_clearing", "Resetting..."),
					StringUtils.getLocalizedString("pugpig_button_docpicker_requiresauthorisation", "Buy")
			})));
			NetworkReachability.addObserver(this, "refreshButtons");
			NotificationCenter.addObserver(this, "refreshButtons", "KGAuthChangeNotification", null);
		}
		return this;
	}

	public void setDelegate(DocumentPickerSourceDelegate newDelegate){
		// The old delegate is told that every view was removed, and the new one is told that every
		// view was added. A swap therefore looks to both delegates like a full remove and re-add.
		if(newDelegate != delegate) {
			if (views != null && delegate != null) {
				for (int i = 0; i < views.size(); i++) {
					Document doc = documents.get(i);
					View view = views.get(i);
					delegate.documentPickerSourceDidRemoveDocument(this, doc, view);
				}
			}
			delegate = newDelegate;
			if (views != null && delegate != null) {
				for (int i = 0; i < views.size(); i++) {
					Document doc = documents.get(i);
					View view = views.get(i);
					delegate.documentPickerSourceDidAddControlsForDocument(this, doc, view);
				}
			}
		}
	}
	public DocumentPickerSourceDelegate delegate(){
		return delegate;
	}
	
	public void setDocuments(ArrayList<Document> docs) {
		// Observers come off the old documents before the swap and go on the new ones after it.
		// The list is copied, so later edits to `docs` are not seen here.
		if (docs != documents) {
			setPriorityDocument(null);
			removeDownloadObservers();
			ArrayList<Document> prevDocuments = documents;
			documents = docs!=null ? new ArrayList<Document>(docs) : null;
			addDownloadObservers();
			refreshWithPreviousDocuments(prevDocuments);
		}
	}
	public ArrayList<Document> documents(){
		return documents;
	}
	
	public void setPriorityDocument(Document newPriorityDocument){
		priorityDocument = newPriorityDocument;
	}
	public Document priorityDocument(){
		return priorityDocument;
	}
	
	void setViews(ArrayList<View> newViews){
		views = newViews;
	}
	ArrayList<View> views(){
		return views;
	}
	
	void setCoverImageStates(ArrayList<Integer> newCoverImageStates){
		coverImageStates = newCoverImageStates;
	}
	ArrayList<Integer> coverImageStates(){
		return coverImageStates;
	}
	
	void setButtonTitles(ArrayList<String> newButtonTitles){
		buttonTitles = newButtonTitles;
	}
	ArrayList<String> buttonTitles(){
		return buttonTitles;
	}
	
	void setLoadingCover(boolean newLoadingCover){
		loadingCover = newLoadingCover;
	}
	boolean loadingCover(){
		return loadingCover;
	}
	
	public void refreshDocuments(){
		if (delegate!=null && documents!=null) {
			for (int i=0; i<documents.size(); i++) {
				View view = views.get(i);
				Document doc = documents.get(i);
				// Tag 2 is the cover `ImageView`. Its size is compared before and after the
				// delegate refresh. A changed size turns a Ready cover into NeedsRefresh, so the
				// next render reloads it at the new size.
				View coverView = view.findViewWithTag(2);
				Size size = new Size(coverView.getWidth(), coverView.getHeight());
				
				delegate.documentPickerSourceDidRefreshDocument(this, doc, view);
				
				if(!size.equals(new Size(coverView.getWidth(), coverView.getHeight()))){
					if(coverImageStates.get(i) == KGCoverStateReady){
						coverImageStates.set(i, KGCoverStateNeedsRefresh);
					}
				}
			}
		}
	}
	public void renderDocuments(){
		if (documents!=null) {
			for (int i=0; i<documents.size(); i++) {
				Document doc = documents.get(i);
				View view = views.get(i);
				if (delegate!=null)
					delegate.documentPickerSourceWillRenderDocument(this, doc, view);
				// Queues or clears the cover depending on whether the item's view is currently
				// visible.
				updateCoverImageForItem(i);
			}
		}
	}
	
	/**
	 * Returns the document whose root view is `view` itself or any ancestor of `view`. It returns
	 * null when `views` is null or nothing matches.
	 */
	public Document documentForView(View view) {
		Document doc = null;
		if (views!=null) {
			int i = 0;
			for (int index=0; index<views.size(); index++) {
				ViewGroup v = (ViewGroup) views.get(index);
				if (v==view) {
					doc = documents.get(i);
					break;
				} else {
					ViewParent vTree = view.getParent();
					while (vTree!=null) {
						if (v==vTree) {
							doc = documents.get(i);
							break;
						}
						vTree = vTree.getParent();
					}
				}
				i++;
			}
		}
		return doc;
	}
	
	void addDownloadObservers() {
		if (documents!=null) {
			for (int index=0; index<documents.size(); index++) {
				Document d = documents.get(index);
				d.addObserver(this, "state", 0, null);
				d.addObserver(this, "downloadProgress", 0, null);
				d.addObserver(this, "coverImage", 0, null);
			}
		}
	}
	
	void removeDownloadObservers() {
		if (documents!=null) {
			for (int index=0; index<documents.size(); index++) {
				Document d = documents.get(index);
				d.removeObserver(this, "state");
				d.removeObserver(this, "downloadProgress");
				d.removeObserver(this, "coverImage");
			}
		}
	}
					
	/**
	 * Reuse is matched with `indexOf`, so it depends on `Document.equals`. A reused Ready cover
	 * becomes NeedsRefresh; any other reused or new cover starts Hidden. New views are built at
	 * 768 by 1024 and announced to the delegate. Old views that were not reused are reported as
	 * removed.
	 */
	void refreshWithPreviousDocuments(ArrayList prevDocuments) {
		int doccount = documents!=null ? documents.size() : 0;
		ArrayList<View> prevViews = null;
		ArrayList<Integer> prevCoverImageStates = null;
		if (prevDocuments!=null) {
			prevViews = views;
			prevCoverImageStates = coverImageStates;
		}
		if (doccount==0) {
			setViews(null);
			setCoverImageStates(null);

		} else {
			setViews(new ArrayList<View>(doccount));
			setCoverImageStates(new ArrayList<Integer>(doccount));
			
			// The first document becomes the cover-loading priority.
			setPriorityDocument(documents.get(0));

			for (int index=0; index<documents.size(); index++) {
				Document doc = documents.get(index);
				View view = null;
				int state = KGCoverStateHidden;
				if (prevDocuments!=null) {
					int prevDocIdx = prevDocuments.indexOf(doc);
					if (prevDocIdx!=-1) {
						view = prevViews.get(prevDocIdx);
						if(prevCoverImageStates.get(prevDocIdx)==KGCoverStateReady){
							state = KGCoverStateNeedsRefresh;
						} else {
							state = KGCoverStateHidden;
						}
					}
				}
				if(view==null){
					view = createViewForDocument(doc, new Size(768, 1024));
					if(delegate!=null)
						delegate.documentPickerSourceDidAddControlsForDocument(this, doc, view);
				}
				views.add(view);
				coverImageStates.add(state);
			}
		}
		if(prevViews!=null && delegate!=null){
			for(int i=0; i<prevViews.size(); i++){
				View v = prevViews.get(i);
				if(views==null || !views.contains(v)){
					delegate.documentPickerSourceDidRemoveDocument(this, (Document)prevDocuments.get(i), v);
				}
			}
		}
		// Buttons, delegate refresh and cover rendering run only after `views` and
		// `coverImageStates` are rebuilt, since all three index into them.
		refreshButtons();
		refreshDocuments();
		renderDocuments();
	}
	
	// Document states index into buttonTitles; index 7 is the "Buy" title
	public void refreshButton(Button button, Document doc){
		boolean offline;
		if(!NetworkReachability.isNetworkReachable()){
			offline = true;
		} else {
			offline = false;
		}
		
		// A state not covered by any branch below leaves the title empty and the enabled flag
		// unchanged. The Buy branch is checked only after states 6, 3, 4, 2 and 5 (and state 1
		// while offline) have been ruled out.
		String title = "";
		if (doc.state() == 6){
			title = buttonTitles.get( doc.state());
			button.setEnabled(false);
		} else if (doc.state() == 3) {
			title = buttonTitles.get( doc.state());
			button.setEnabled(false);
		}
		else if (doc.state() == 4) {
			title = buttonTitles.get( doc.state());
			button.setEnabled(false);
		}
		else if (doc.state() == 2) {
			title = buttonTitles.get( doc.state());
			button.setEnabled(false);
		}
		else if (doc.state() == 5 || ((doc.state() == 1) && offline) ){
			// offline? switch to Read
			title = buttonTitles.get( 5);
			button.setEnabled(true);
		}
		else if (doc.requiresAuthorisation() && !doc.isPurchased()) {
			title = buttonTitles.get( 7); //buy
			button.setEnabled(true);
		}
		else if (doc.state() == 1) {
			title = buttonTitles.get( doc.state());
			button.setEnabled(true);
		}
		else if (doc.state() == 0) {
			title = buttonTitles.get( doc.state());
			button.setEnabled(true);
		}
		button.setText(title);
	}
	
	void refreshButtons() {
		if (views!=null) {
			for (int i=0; i<documents.size(); i++) {
				View view = views.get(i);
				// Tag 4 is the download button. A view without one is skipped.
				Button download = (Button)view.findViewWithTag(4);
				if (download!=null) {
					refreshButton(download, this.documents.get(i));
				}
			}
		}
	}

	
	void refreshProgressForDocument(Document doc) {
		int idx = documents.indexOf(doc) ;
		if (idx!=-1) {
			View view = views.get(idx);
			// Tag 5 is the progress bar. It is shown only in states 3 and 4, whose titles are
			// Downloading and Unpacking.
			ProgressView progress = (ProgressView)view.findViewWithTag(5);
			if (progress!=null) {
				progress.setVisibility(doc.state() == 3 || doc.state() == 4 ? View.VISIBLE : View.GONE);
				progress.setProgress(doc.downloadProgress());
			}
			Button download = (Button)view.findViewWithTag(4);
			if (download!=null) {
				refreshButton(download, doc);
			}
		}
	}
	
	void refreshCoverImageForDocument(Document doc) {
		int idx = documents.indexOf(doc);
		if (idx!=-1) {
			View view = views.get(idx);
			ImageView imageView = (ImageView)view.findViewWithTag(2);
			if (imageView!=null) {
				// Clears the image and recycles its bitmap. The cover is then marked Hidden, so
				// `renderDocuments` queues it again if its view is visible.
				forceImageUpdate(imageView, null);
			}
			coverImageStates.set(idx, KGCoverStateHidden);
			View spinner = view.findViewWithTag(6);
			if (spinner!=null) {
				spinner.setVisibility(View.GONE);
			}
			
			renderDocuments();
		}
	}
	
	void updateCoverImageForItem(int idx){
		View view = views.get(idx);
		int coverState = coverImageStates.get(idx);
		View spinner = view.findViewWithTag(6);
	
		if(view.getVisibility()==View.VISIBLE){
			if(coverState == KGCoverStateHidden || coverState == KGCoverStateNeedsRefresh){
				coverImageStates.set(idx, KGCoverStateQueued);
				if(spinner!=null){
					// A NeedsRefresh cover keeps its old image on screen, so the spinner is shown
					// only for Hidden covers.
					spinner.setVisibility(coverState==KGCoverStateNeedsRefresh ? View.GONE : View.VISIBLE);
				}
				// Scheduling with zero delay runs the load pass on a later dispatch, not inside
				// this render loop.
				Dispatch.performSelectorAfterDelay(this, "scheduleCoverUpdates", null, 0.f);
			}
		} else {
			if(coverState != KGCoverStateHidden){
				coverImageStates.set(idx, KGCoverStateHidden);
				if(spinner!=null){
					spinner.setVisibility(View.GONE);
				}
				ImageView issueImage = (ImageView) view.findViewWithTag(2);
				// An invisible item drops its bitmap and returns to Hidden, so it reloads when it
				// becomes visible again.
				forceImageUpdate(issueImage, null);
			}
		}
	}
	
	/**
	 * The current drawable must be a `BitmapDrawable` or null, because of the cast. The old bitmap
	 * is recycled after it is detached. The view is put back at its previous child index, so its
	 * stacking order among the cover's children stays the same.
	 */
	void forceImageUpdate(ImageView issueImage, Bitmap finalBmp) {
		ViewGroup parent = (ViewGroup)(issueImage.getParent());
		int zindex = parent.indexOfChild(issueImage);
		parent.removeView(issueImage);

		BitmapDrawable bmpd = (BitmapDrawable)issueImage.getDrawable();
		Bitmap bmp = null;
		if (bmpd!=null) {
			bmp = bmpd.getBitmap();
		}
		issueImage.setImageBitmap(null);
		issueImage.setImageDrawable(null);
		
		if (bmp!=null){
			bmp.recycle();
		}
		
		parent.addView(issueImage, zindex);
		if (finalBmp!=null) {
			issueImage.setImageBitmap(finalBmp);
		}
	}


	
	void scheduleCoverUpdates(){
			// When a load is already running, this pass returns without doing anything. The
			// running load reschedules this method when it finishes.
			if(!loadingCover){
				int idx = nextQueuedItem();
				if(idx!=-1){
					// A Failed item picked here is on its second attempt, so it is marked
					// RetryLoading; a Queued item is marked Loading.
					coverImageStates.set(idx, coverImageStates.get(idx)==KGCoverStateFailed ? KGCoverStateRetryLoading : KGCoverStateLoading);
					setLoadingCover(true);
					final Document finalDoc = documents.get(idx);
	
					final View view = views.get(idx);
					final Size coverSize = new Size(view.findViewWithTag(2).getWidth(), view.findViewWithTag(2).getHeight());
					final DocumentPickerSource source = this;
					Dispatch.globalQueue(0).post(new Runnable() {
						public void run() {
				    		// Call blocking method
							final Bitmap finalImage = finalDoc.coverImage(coverSize);
							
							Dispatch.mainQueue().post(new Runnable(){
								public void run() {
									// The document may have been removed, or its state reset to
									// Hidden, while the load ran. The result is applied only if
									// the document is still listed and still Loading or
									// RetryLoading.
									if(documents!=null){
										int displayIdx = documents.indexOf(finalDoc);
										if(displayIdx != -1){
											int coverState = coverImageStates.get(displayIdx);
											
											if(coverState==KGCoverStateLoading || coverState==KGCoverStateRetryLoading){
												if(finalImage!=null){
													View cover = views.get(displayIdx);
													ImageView issueImage = (ImageView)cover.findViewWithTag(2);
													forceImageUpdate(issueImage, finalImage);
													
													View spinner = cover.findViewWithTag(6);
													if(spinner!=null){
														spinner.setVisibility(View.GONE);
													}
													coverImageStates.set(displayIdx, KGCoverStateReady);
												} else {
													// A first null result gives Failed, which
													// `nextQueuedItem` picks again. A null result on the
													// retry gives Broken, which is never picked again.
													coverImageStates.set(displayIdx, coverState==KGCoverStateLoading ? KGCoverStateFailed : KGCoverStateBroken);
												}
											}
										}
									}
									setLoadingCover(false);
									// Chains the next load. The chain stops when `nextQueuedItem`
									// finds no Queued or Failed item.
									Dispatch.performSelectorAfterDelay(source, "scheduleCoverUpdates", null, 0.f);
								}
							});
						}	
				    });
				}
			}
	}
	
	boolean shouldScaleImage(Bitmap image, Size size){
		// True only when both the width and the height are strictly larger than the target size.
		return image.getWidth() > size.width && image.getHeight() > size.height;
	}

	public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
		// A "coverImage" change reloads the cover; every other key ("state", "downloadProgress")
		// refreshes the progress bar and button.
		if (keyPath.equals("coverImage")) {
			refreshCoverImageForDocument((Document)object);
		} else {
			refreshProgressForDocument((Document)object);
		}
	}
	
	private View createViewForDocument(Document d, Size size){
		// The root and the cover share one frame. Tags are 1 for the cover, 2 for the image, 3 for
		// the label, 4 for the button, 5 for the progress bar and 6 for the spinner.
		Rect viewFrame = new Rect(0, 0, size.width, size.height);

		FixedAbsoluteLayout view = new FixedAbsoluteLayout(getContext());
		ViewUtils.setViewFrame(view, viewFrame);

		FixedAbsoluteLayout cover = new FixedAbsoluteLayout(getContext());
		ViewUtils.setViewFrame(cover, viewFrame);
		
		float coverWidth = cover.getWidth();
		float coverHeight = cover.getHeight();

		cover.setTag(1);
		cover.setBackgroundColor(Color.TRANSPARENT);

		ImageView issueImage = new ImageView(getContext());
		if(Build.VERSION.SDK_INT < 19){
			issueImage.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
		issueImage.setTag(2);
		issueImage.setBackgroundColor(Color.WHITE);
		issueImage.setScaleType(ImageView.ScaleType.FIT_XY);
		
		ViewUtils.addSubview(cover, issueImage, new Rect(0, 0, coverWidth, coverHeight));
		
		ActivityIndicatorView spinner = new ActivityIndicatorView(getContext());
		spinner.setTag(6);
		
		Rect spinnerFrame = new Rect(0, 0, cover.getWidth(), cover.getHeight());
		ViewUtils.addSubview(cover, spinner, spinnerFrame);
		
		ProgressView progress = new ProgressView(getContext());
		progress.setTag(5);
		
		float progressHeight = 10;
		float progressWidth = coverWidth * 0.8f;
		// Progress is 80% of the cover width, centred, with its bottom 10% of the height above the
		// cover bottom. For a 768 by 1024 cover this gives x 76.8, y 911.6, width 614.4.
		Rect progressRect = new Rect((coverWidth-progressWidth)/2.0f, coverHeight-progressHeight-coverHeight*0.1f, progressWidth, progressHeight);
		
		ViewUtils.addSubview(cover, progress, progressRect);
		progress.setVisibility(d.state() == 3 || d.state() == 4 ? View.VISIBLE : View.GONE);
		view.addView(cover);
		
		Label label = new Label(getContext());
		label.setTag(3);
		label.setTextColor(Color.WHITE);
		label.setShadowLayer(1.0f, 1.0f, 1.0f, Color.DKGRAY);
		label.setBackgroundColor(Color.TRANSPARENT);
		label.setGravity(Gravity.CENTER);
		label.setEllipsize(TextUtils.TruncateAt.END);
		label.setMaxLines(1);
		label.setText(d.name());
		view.addView(label);
		
		Button button = new Button(getContext());
		button.setTag(4);
		button.setTextColor(Color.BLACK);
		StateListDrawable buttonDrawable = new StateListDrawable();
		// The button shows dark grey while pressed and white otherwise.
		buttonDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.DKGRAY));
		buttonDrawable.addState(new int[]{}, new ColorDrawable(Color.WHITE));
		DeprecatedUtils.setBackground(button, buttonDrawable);
		button.setPadding(0, 0, 0, 0);
		view.addView(button);
		
		return view;
	}
	
	private int nextQueuedItem(){
		int nextQueuedIdx = -1;
		if(coverImageStates!=null){
			// The search starts at the priority document, then checks indexes alternately below
			// and above it. For priority 2 the order is 2, 1, 3, 0, 4, and indexes outside the
			// list are skipped.
			int focusedIdx = documents.indexOf(priorityDocument);
			int idx = focusedIdx;
			for(int i=2; i<=coverImageStates.size()*2; i++){
				if(idx>=0 && idx<coverImageStates.size() && coverImageStates.get(idx) == KGCoverStateQueued){
					nextQueuedIdx = idx;
					break;
				}
				idx = focusedIdx + (i/2)*(i%2 != 0 ? 1 : -1);
			}
			if(nextQueuedIdx == -1){
				// When no Queued item is found, the first Failed item is retried.
				nextQueuedIdx = coverImageStates.indexOf(KGCoverStateFailed);
			}
		}
		return nextQueuedIdx;
	}
}
