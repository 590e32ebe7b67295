/*
 * Adapts a PagedDocControlEx into a PPPagedDocControl that always reports full-page mode. Its
 * reflection, pane, separation, paywall and release-memory calls do nothing. When the data source
 * is null or has no pages, the control hides itself and shows a cover image instead. That cover
 * sits in a container added to the parent and is placed from the thumbnail position set earlier.
 * Body classes and custom data are kept in fields and reach the page in two ways: a script runs at
 * once in the current web view, and the same script is inserted into each page's HTML on load
 * through load-event actions registered once.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.PPWebViewUtils;
import com.altero.pugpig.util.StringUtils;

import java.util.HashSet;

/**
 * PagedDocControlEx with a cover view. 
 * Only full page mode, no reflection. 
 *
 */
public class PPPagedDocControlWithCover extends PagedDocControlEx implements PPPagedDocControl {

	/**
	 * A name is in at most one of the two sets, since adding it to one removes it from the other.
	 * Both sets are sent with every script, so changes accumulate.
	 */
	private final HashSet<String> classesToAdd = new HashSet<String>();
	private final HashSet<String> classesToRemove = new HashSet<String>();
	/**
	 * Sent with every page script; setCustomDataDictionary replaces it as a whole.
	 */
	private Dictionary customInformationDictionary = new Dictionary();

	private ImageView _coverView;
	/**
	 * The thumbnail band's height and centre, both used as multipliers of the parent height when
	 * placing the cover.
	 */
	private float _thumbScale;
	private float _thumbCenter;
	
	/**
	 * Guards registerLoadEvent so that the two load actions are registered once until
	 * unregisterLoadEvent clears it.
	 */
	private boolean hasRegisteredForLoadEvents = false;
	/**
	 * Read on each page load, so setZoomable affects only pages loaded afterwards.
	 */
	private boolean zoomable = false;

	public PPPagedDocControlWithCover(Context context) {
		super(context);
		setup();
	}

	public PPPagedDocControlWithCover(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	public PPPagedDocControlWithCover(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup();
	}
	
	private void setup() {
		setBackgroundColor(Color.WHITE);
		// Web storage is kept in a WebViewLocalStorage folder under the caches directory.
		enableStorage(StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "WebViewLocalStorage"));
	}

	public void releaseMemory() {}

	public void setShowAllPanes(boolean show) {}
	public void setShowReflection(boolean show) {}
	public void setPageSeparation(EdgeInsets newPageSeparation) {}
	/**
	 * For example, top 0.2 and bottom 0.6 give scale 0.4 and centre 0.4. Swapping top and bottom
	 * gives the same result.
	 */
	public void setThumbnailPositionWithTop(float top, float bottom) {
		setThumbScale(Math.abs(top - bottom));
		setThumbCenter((top + bottom) * 0.5f);
	}

	public void setDelegate(PagedDocControlDelegate _delegate) {
		super.setDelegate(_delegate); 
	}

	@Override
	public PagedDocControlEx innerPagedDocControlEx() {
		return this;
	}

	public boolean isFullPageMode() {
		return true;
	}
	public float thumbPageNumber() {
		return pageNumber();
	}
	public ImageView coverView() {
		// The cover is created lazily, only once the control has a parent. The parent is cast to
		// ViewGroup and receives a new RelativeLayout that holds the ImageView. Before the control
		// is attached, this returns null.
		if (_coverView == null && getParent() != null) {
			ViewGroup frameLayout = (ViewGroup)getParent();			
			RelativeLayout imageContainer = new RelativeLayout(getContext());
			frameLayout.addView(imageContainer);
			
			setCoverView(new ImageView(getContext()));
			// This inner call returns the field that setCoverView just filled, so it does not
			// create a second cover.
			imageContainer.addView(coverView());
		}
		return _coverView;
	}
	public void setFullPageMode(boolean fullPageMode) {}
	public void setFullPageMode(boolean fullPageMode, boolean animate) {}

	// Overrides to handle thumbnail-specific keys
	@Override
	public void addObserver(Object observer, String keyPath, int options,
			Object context) {
		// Mode and thumbnail keys, and a null key, are ignored because this control never changes
		// those values.
		if (!isObserverKeyNotSupported(keyPath)) 
			super.addObserver(observer, keyPath, options, context);
	}
	@Override
	public void removeObserver(Object observer, String keyPath) {
		if (!isObserverKeyNotSupported(keyPath))
			super.removeObserver(observer, keyPath);
	}

	private boolean isObserverKeyNotSupported(String keyPath) {
		return keyPath == null
				|| keyPath.equals("fullPageMode") 
				|| keyPath.equals("isChangingMode") 
				|| keyPath.equals("thumbPageNumber");
	}

	@Override
	public void addBodyClass(String bodyClasses) {
		// Each name moves from the remove set to the add set. The script then runs on the current
		// page and is hooked in for later loads.
		String[] classes = bodyClasses.split(" ");
		for (String c : classes) {
			c = c.trim();
			classesToAdd.add(c);
			classesToRemove.remove(c);
		}

		// Registering before the update ensures that pages loaded later also receive the classes.
		registerLoadEvent();
		updateCurrentPageView();
	}

	@Override
	public void removeBodyClass(String bodyClasses) {
		String[] classes = bodyClasses.split(" ");
		for (String c : classes) {
			c = c.trim();
			classesToRemove.add(c);
			classesToAdd.remove(c);
		}

		registerLoadEvent();
		updateCurrentPageView();
	}	

	@Override
	public Dictionary customDataDictionary() {
		return customInformationDictionary;
	}

	@Override
	public void setCustomDataDictionary(Dictionary customDataDictionary) {
		customInformationDictionary = customDataDictionary;
		registerLoadEvent();
		updateCurrentPageView();
	}
	
	private void updateCurrentPageView() {
		// The current page is cast to WebView. With no current page, only pages loaded later
		// receive the change.
		WebView wv = (WebView)currentPageView;
		if (wv != null) {
			Dictionary d = new Dictionary();
			// false marks the page in view, whereas the load hooks may pass true for background
			// loads.
			d.setBool(false, "ppIsBackground");
			String pageReadyScript = PPWebViewUtils.scriptWithDataDictionary(d, classesToAdd, classesToRemove, customDataDictionary());
			wv.stringByEvaluatingJavaScriptFromString(pageReadyScript);
		}
	}

	private void registerLoadEvent() {
		if (!hasRegisteredForLoadEvents) {
			addActionForControlEvents(this, "runScriptOnLoadForeground", EventLoadForeground);
			addActionForControlEvents(this, "runScriptOnLoadBackground", EventLoadBackground);
			hasRegisteredForLoadEvents = true;
		}
	}

	@Override
	public void unregisterLoadEvent() {
		if (hasRegisteredForLoadEvents) {
			removeActionForControlEvents(this, "runScriptOnLoadForeground", EventLoadForeground);
			removeActionForControlEvents(this, "runScriptOnLoadBackground", EventLoadBackground);
			hasRegisteredForLoadEvents = false;
		}
	}

	/**
	 * These two method names appear as strings in registerLoadEvent and must stay in step with
	 * them.
	 */
	private void runScriptOnLoadForeground(StringBuilder html) {
		runScriptOnLoad(html, false);
	}

	private void runScriptOnLoadBackground(StringBuilder html) {
		runScriptOnLoad(html, true);
	}

	private void runScriptOnLoad(StringBuilder html, boolean background) {
		Dictionary d = new Dictionary();
		d.setBool(background, "ppIsBackground");
		// Edits the HTML builder in place before loading, adding a script built from the current
		// class sets and custom data.
		PPWebViewUtils.insertOnLoadScriptIntoHTML(html, PPWebViewUtils.scriptWithDataDictionary(d, classesToAdd, classesToRemove, customDataDictionary()));
		if (zoomable) {
			PPWebViewUtils.supportZoomable(html);
		}
		// Zoom is set on the main web view on every load, so turning zoomable off also disables
		// zoom on later pages.
		mainWebView.setZoomEnabled(zoomable);
	}
	
	@Override
	public void destroy() {
		// Page monitoring is switched off before the superclass tears the control down.
		setMonitorPageUpdates(false);
		super.destroy();
	}

	public void setPaywall(PaywallView newValue) {}

	@Override
	public void setDataSource(DocumentDataSource dataSource) {
		// Monitoring follows whether a source exists. For a null or empty source the control is
		// hidden and the cover shown; otherwise it is the reverse. coverView may create the cover
		// here if the control is already attached.
		setMonitorPageUpdates(dataSource != null);
		super.setDataSource(dataSource);
		setVisibility(dataSource == null || dataSource.numberOfPages() == 0 ? View.GONE : View.VISIBLE);
		if (coverView() != null)
			coverView().setVisibility(getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
		layoutSubviews();
	}

	public void layoutSubviews() {
		super.layoutSubviews();
		resetCoverView();
	}

	private void resetCoverView() {
		if (coverView() != null) {
			// Example with parent 800 wide and 1000 high and thumbScale 0.4: the cover is 400 high
			// and 300 wide (3:4), at x 250, and thumbsHeight is 480.
			float parentHeight = ((ViewGroup)PPPagedDocControlWithCover.this.getParent()).getHeight();
			float parentWidth = ((ViewGroup)PPPagedDocControlWithCover.this.getParent()).getWidth();
			float h = parentHeight * thumbScale();
			float w = 0.75f * h;
			float x = (parentWidth - w) * 0.5f;
			
			PPTheme theme = PPTheme.currentTheme();
			// Offset is a density-scaled 30 less the space reserved for document buttons.
			float _yOffset = theme.scaleToDisplayDensity(30)-PPTheme.currentTheme().documentButtonsSpace(); 
			float thumbsHeight = Math.round(h*1.2f);
			float thumbsTop = thumbCenter() * parentHeight - thumbsHeight*0.5f + _yOffset;
			// This simplifies to thumbCenter times parentHeight, minus h/2, plus the offset, so
			// the cover is centred on the band's centre line. Tablets are raised by the button
			// space once more. With centre 0.4 and the example above, y is 400 − 200 = 200 plus
			// the offset.
			float y = thumbsHeight / 2f + thumbsTop  - h * 0.5f - ((theme.isTablet() ) ? theme.documentButtonsSpace():0);
			ViewUtils.setViewFrame(coverView(), new Rect(x, y, w, h));
		}
	}

	private void setCoverView(ImageView coverView) {
		_coverView = coverView;
	}

	private float thumbScale() {
		return _thumbScale;
	}

	private void setThumbScale(float scale) {
		_thumbScale = scale;
	}

	private float thumbCenter() {
		return _thumbCenter;
	}

	private void setThumbCenter(float center) {
		_thumbCenter = center;
	}
	
	@Override
	public PPUniquePageToken uniqueTokenForCurrentPage() {
		return PPUniquePageToken.uniqueTokenForCurrentPage(dataSource(), pageNumber());
	}
	
	@Override
	public boolean goToPageForUniqueToken(PPUniquePageToken token, boolean animated) {
		// A page number of -1 or less means the token matched no page. In that case nothing moves
		// and false is returned.
		int pageNumber = PPUniquePageToken.pageNumberForUniquePageToken(token, dataSource());
		if (pageNumber > -1) {
			setPageNumber(pageNumber, animated);
		}
		return pageNumber > -1;
	}
	
	public void setZoomable(boolean newZoomable) {
		zoomable = newZoomable;
	}
}
