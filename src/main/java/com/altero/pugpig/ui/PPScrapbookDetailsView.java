/*
 * Shows a scrapbook's heading, last-updated date and the title and summary of its current page
 * inside the document-actions panel, with the parent's primary action, subscribe, archive and
 * progress controls hidden. Setting a scrapbook fills the heading and date, then
 * updateDescriptions fills the page text from the scrapbook's data source. Key-value change
 * notifications re-run that update asynchronously.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class PPScrapbookDetailsView extends PPDocumentActionsView
{
	
	public PPScrapbookDetailsView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public PPScrapbookDetailsView(Context context)
	{
		super(context);
	}
	
	public PPScrapbookDetailsView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	
	/**
	 * Applies the frame and returns this view, so creating and framing can be chained.
	 */
	public PPScrapbookDetailsView initWithFrame(Rect frame)
	{
		ViewUtils.setViewFrame(this, frame);
		return this;
	}

	public void setCurrentScrapbook(Scrapbook currentScrapbook) { 
		
		// Labels are rebuilt only when a different scrapbook reference is passed; setting the same
		// one again does nothing.
		if (currentScrapbook != _currentScrapbook) {
			_currentScrapbook = currentScrapbook; 
			_issueLabel.setText(PPStringUtils.getLocalizedString("pugpig_scrapbook_title", "My Scrapbook"));
			if (currentScrapbook.updatedDate() != null) {
				// The date is written as day, full month name and four-digit year in the UK
				// locale, after the localized last-updated text; with no date the label is
				// cleared.
				SimpleDateFormat dateFormatter = new SimpleDateFormat("d MMMM yyyy", Locale.UK);
				String lastUpdated = PPStringUtils.getLocalizedString("pugpig_scrapbook_lastupdated", "Last Updated:");
				_dateLabel.setText(PPStringUtils.userFormat("%s %s", lastUpdated, dateFormatter.format(currentScrapbook.updatedDate())));
			}
			else {
				_dateLabel.setText("");
			}
			updateDescriptions();
		} 
	}
	
	void initControl()
	{
		// Uses the theme's scrapbook background colour, then hides the parent controls that a
		// scrapbook does not use.
		initControl(PPTheme.currentTheme().colorForKey("Scrapbook.BackgroundColor"));
		primaryActionButton().setVisibility(View.GONE);
		_subscribeButton.setVisibility(View.GONE);
		_archiveButton.setVisibility(View.GONE);
		downloadProgress().setVisibility(View.GONE);
	}
	
	void updateDescriptions()
	{
		if (_currentScrapbook != null)
		{
			DocumentExtendedDataSource ds = null;
			if (_currentScrapbook.dataSource() != null) {
				ds = (DocumentExtendedDataSource) _currentScrapbook.dataSource();
			}
			
			// A missing data source, or a page number outside 0 to numberOfPages-1, shows the
			// empty-scrapbook text and resets the page to 0. With zero pages every page number
			// lands here.
			if (ds == null || _currentPageNumber < 0 || _currentPageNumber >= ds.numberOfPages()) {

				_currentPageNumber = 0;
				
				_titleLabel.setText(PPStringUtils.getLocalizedString("pugpig_scrapbook_title_nopages", "You have no saved articles"));
				_summaryLabel.setText(PPStringUtils.getLocalizedString("pugpig_scrapbook_copy_nopages", "The scrapbook feature allows you to save your favourite articles to a single place. Tap the star icon to save content and view it here in your scrapbook."));
			}

			else {

				Document sourceDocument = _currentScrapbook.documentForIndex(_currentPageNumber);
				String pageTitle = ds.titleForPageNumber(_currentPageNumber);
				
				// When the page's source document is known, the title is the document name and the
				// page title separated by a padded bar; otherwise it is just the page title.
				_titleLabel.setText(sourceDocument != null ? PPStringUtils.userFormat("%s   |   %s", sourceDocument.name(), pageTitle) : pageTitle);
				_summaryLabel.setText(ds.summaryForPageNumber(_currentPageNumber));
			}
					
			refreshItems();
		}
	}
	
	public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context)
	{
		// Queues a refresh of the texts before the parent handles the notification.
		updateDescriptionsAsync();
		super.observeValueForKeyPath(keyPath, object, change, context);
	}
	

	private Scrapbook _currentScrapbook;

}
