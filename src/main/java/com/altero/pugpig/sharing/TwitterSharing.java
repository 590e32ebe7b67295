/*
 * Builds share intents for the current page of a PagedDocControl, aimed at four Twitter clients
 * that accept plain-text ACTION_SEND. canShare stores the matching apps. getIntents, which must
 * follow it, gives each app a tweet built from tweetFormat with the page title and external URL,
 * plus the page image where allowed.
 */
package com.altero.pugpig.sharing;

import android.content.Intent;
import android.os.Build;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.ui.PagedDocControl;

import java.util.ArrayList;
import java.util.List;

/**
 * Share delegate to various Twitter compatible services.
 */
public class TwitterSharing extends DocumentSharingBase implements DocumentSharingDelegate {

	private PagedDocControl pageControl;
	private String tweetFormat;
	
	private List<Intent> resolvedPackages;
	
	public TwitterSharing(PagedDocControl pageControl) {
		super();
		this.pageControl = pageControl;
		this.tweetFormat = "%title%";
	}

	@Override
	public boolean canShare() {
		boolean shareable = false;

		DocumentDataSource dataSource = pageControl.dataSource();
		// Apps are looked up only when the page number is inside the document and the data source
		// is a DocumentExtendedDataSource.
		if (pageControl.pageNumber() < dataSource.numberOfPages()) {
			if (dataSource instanceof DocumentExtendedDataSource) {
				resolvedPackages = buildPackageList(Intent.ACTION_SEND, "text/plain", "com.twitter.android", "com.levelup.touiteur", "com.twidroid", "com.handmark.tweetcaster");
			}
		}
		if (resolvedPackages != null && resolvedPackages.size() > 0) {
			shareable = true;
		}

		return shareable;
	}
	
	@Override
	public List<Intent> getIntents() {
		ArrayList<Intent> intentList = new ArrayList<>();

		for (Intent intent : resolvedPackages) {
			String packageName = intent.getPackage();
			String className = intent.getComponent().getClassName();
			
			// From com.twidroid only the SendTweet activity is kept.
			if (packageName.equals("com.twidroid") && !(className.equals("com.twidroid.activity.SendTweet"))) {
				continue;
			}

			// No image attachment for the Twitter app on API levels 11 to 13
			boolean allowAttachImage = true;
			if (packageName.equals("com.twitter.android") && 
					(Build.VERSION.SDK_INT == 11 || Build.VERSION.SDK_INT == 12 || Build.VERSION.SDK_INT == 13)) {
					allowAttachImage = false;
			}

			String tweet = tweetFormat;
			tweet = stringReplaceWithSizeLimit(tweet, "title", getPageTitle(pageControl), 0);
			// %url% is replaced after the title, with the page's external URL and no size limit.
			tweet = tweet.replace("%url%", getExternalURL(pageControl));
			intent.putExtra(Intent.EXTRA_TEXT, tweet);
			// The image URI is fetched once to test it and again to attach it.
			if (allowAttachImage) {
				if (sharedImageUri(pageControl) != null) {
					intent.putExtra(Intent.EXTRA_STREAM, sharedImageUri(pageControl));
				}
			}
			
			intentList.add(intent);
		}
		
		return intentList;
	}
	
	public void setTweetFormat(String format) {
		tweetFormat = format;
	}
	
	public String tweetFormat() {
		return tweetFormat;
	}

}
