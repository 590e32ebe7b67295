/*
 * Declares what a paged document view offers to the screens that host it. This covers page and
 * pane navigation, full-page mode, thumbnail placement, and the wiring of the data source, pane
 * manager and image store. It also covers snapshot control, font size, and body classes and custom
 * data passed to the page. Because it extends Observable, callers can watch its state by key path.
 * Position can be saved to an opaque object and restored later, and unique tokens identify pages
 * independently of their page numbers.
 */
package com.altero.pugpig.ui;

import android.widget.ImageView;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Observable;

public interface PPPagedDocControl extends Observable {

	public void setShowReflection(boolean show);
	public void setThumbnailPositionWithTop(float top, float bottom);
	public void setShowAllPanes(boolean show);
	public void setPageSeparation(EdgeInsets newPageSeparation);

	public void releaseMemory();

	void setDelegate(PagedDocControlDelegate newDelegate);
	/**
	 * Returns the underlying PagedDocControlEx. An implementation that is itself a
	 * PagedDocControlEx can return itself.
	 */
	public PagedDocControlEx innerPagedDocControlEx();
	public DocumentDataSource dataSource();
	void layoutSubviews();
	public boolean isFullPageMode();
	public void setFullPageMode(boolean fullPageMode);
	public void setFullPageMode(boolean fullPageMode, boolean animated);
	public int numberOfPanes();
	public float thumbPageNumber();
	public float fractionalPageNumber();
	public int pageNumber();

	public int numberOfPages();
	public void setPageNumber(int number);

	public void setBackgroundColor(int color);
	public int paneNumber();
	public float fractionalPaneNumber();
	public void setPageNumber(int thePageNumber, boolean animated);
	public ImageView coverView();
	/**
	 * Expects the object produced by savePosition; only the implementation knows its contents.
	 */
	public void restorePosition(Object dictOfPositionData);
	public Object savePosition();
	void setZoomable(boolean newZoomable);

	public void setPaneManager(DocumentPaneManagement newPaneManager);
	public DocumentPaneManagement paneManager();

	public void setMonitorPageUpdates(boolean newMonitorPageUpdates);

	public void startSnapshotting();
	public void stopSnapshotting();

	public void setDataSource(DocumentDataSource newDataSource);

	public void setImageStore(DocumentImageStore newImageStore);
	public void setImageViewingEnabled(boolean newValue);
	/**
	 * The returned flag tells the caller whether the token led to a page.
	 */
	public boolean goToPageForUniqueToken(PPUniquePageToken uniqueToken, boolean animated);
	public PPUniquePageToken uniqueTokenForCurrentPage();
	public void setScrollEnabled(boolean scrollEnabled);
	public void setUserInteractionEnabled(boolean aUserInteractionEnabled);

	public void setCustomDataDictionary(Dictionary customDataObject);
	public Dictionary customDataDictionary();

	public void addBodyClass(String aClass);
	public void removeBodyClass(String aClass);

	public void unregisterLoadEvent();

	public float fontSize();
	public void setFontSize(float newFontSize);

	/**
	 * Loads the font size from stored user settings rather than from a given value.
	 */
	public void initFontSizeFromUserDefaults();

	public void destroy();
	public int getWidth();
	public int getHeight();
	
	public void setPaywall(PaywallView newValue);
}
