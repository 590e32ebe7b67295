package com.altero.pugpig.util;

import android.net.Uri;
import android.os.AsyncTask;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.StartViewController;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts a content deep link: the constructor refreshes the OPDS feed, then a background task
 * reads the linked page for an edition ID and opens the matching document.
 */
public class PPDeepLinkUtils
{
	URL url;
	
	// Deep link hosts
	public static final String LOGIN = "login";
	public static final String SUBSCRIBE = "subscribe";
	public static final String STORE_FRONT = "storefront";
	public static final String ACCOUNT = "account";
	public static final String PREVIEWFEED = "previewfeed";
	public static final String SETTINGS = "settings";
	public static final String CONTENT = "content";
	public static final String DOWNLOAD = "download";
	public static final String SCRAPBOOK = "scrapbook";
	
	// URL param keys
	public static final String PROVIDER_URL_PARAM = "provider";
	public static final String CODE_URL_PARAM = "code";
	public static final String PAGE_URL_PARAM = "pageURL";
	public static final String TITLE_URL_PARAM = "title";
	public static final String INDEX_URL_PARAM = "index";
	public static final String EDITION_ID_PARAM = "editionID";
	
	// Appended to download links that arrived via a push notification
	public static final String PUSH_TRIGGER_FLAG = "triggered_by_push";
	
	private final WeakReference<StartViewController> startViewControllerWeakReference;

	public static Uri deepLinkReceivedUri(String url)
	{
		Uri result = null;

		if (url != null)
		{
			// Ensures a query separator exists, so the "://download?" test also matches links that
			// arrived with no query.
			url += (url.contains("?") ? "&" : "?");

			if (url.contains("://download?"))
			{
				// The url always contains "?" here, so this always appends "&" before the flag.
				url += (url.contains("?") ? "&" : "?") + PUSH_TRIGGER_FLAG;
				result = Uri.parse(url);
			}
		}
		
		return result;
	}
	
	/**
	 * Rewrites a download link into a content link so a tap opens content rather than starting a
	 * download; null gives null.
	 */
	public static Uri deepLinkClickedUri(String url)
	{
		Uri result = null;
	
		if (url != null)
		{
			// Guarantees "?" so "://download" with no query is still matched by the replace below.
			url += url.contains("?") ? "" : "?";		
			url = url.replace("://download?", "://content?");

			result = Uri.parse(url);
		}
		
		return result;
	}

	/**
	 * Runs after the OPDS refresh; the background step finds the edition ID and the UI step
	 * decides whether to open, wait for download, or fall back to the browser.
	 */
	private class DownloadTask extends AsyncTask<Void, Void, String>
	{
		@Override
		protected String doInBackground(Void ... params)
		{
			String result = null;
			
			try
			{
				// Read the downloaded HTML from the server
				String html = StringUtils.stringWithContentsOfURL(url);

				if (html != null)
				{
					Matcher matcher = dctermsIsPartOfPattern.matcher(html);	
					
					// Only the first meta tag found is used; no match leaves the result null.
					if (matcher.find())
					{
						result = matcher.group(1);
					
						PPLog.Log("DeepLinkDownloader: Edition ID = %s", result);
					}
				}
			}
			catch (Exception e)
			{
				PPLog.Log("DeepLinkDownloader: Exception %s", e);
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(String editionId)
		{
			AppDelegate appDelegate = (AppDelegate) Application.delegate();
		
			try
			{
				// Returns null if document is not known to the document manager
				Document doc = DocumentManager.sharedManager().documentWithUuid(editionId);

				// New download request can be in the collection but we can't open it until it is actually downloaded
				if (((doc != null) && (doc.state() == 5)))
				{
					openURL(doc);
				}
				else if (PPDocumentUtils.canDownloadAutomatically(doc))
				{
					// Waits for state changes and also schedules a 60 second timeout; whichever
					// comes first opens the document, and openURL cancels the other.
					doc.addObserver(this, "state", Observable.OptionNew, null);
					PPDocumentUtils.previewDocument(doc);
					Dispatch.performSelectorAfterDelay(this, "documentTimeout", doc, 60.0);
				}
				else
				{
					// Fallback when the edition is unknown or cannot be downloaded: the link is
					// opened in the browser from the document picker.
					appDelegate.returnToDocumentPicker(new RunnableWith<ViewController>()
					{
						@Override
						public void run(ViewController parm)
						{
							PPBrowserHelper.openURL(url, false);
						}
					});
					
					closeSplash();
				}
			}
			catch (Exception e)
			{
				// Something went wrong, go straight to product UI
				appDelegate.showSplashScreen();
			}
		}
		
		/**
		 * Runs at most once: url is cleared after opening, so a later state change or the timeout
		 * does nothing.
		 */
		private void openURL(Document doc)
		{
			//	Once the document has been opened, url is null.
			if (url != null)
			{
				// Cancels the pending 60 second timeout so it cannot fire after the document is
				// opened.
				Dispatch.cancelPreviousPerformRequest(this);

				try
				{
					doc.removeObserver(this, "state");
				}
				catch(NullPointerException e)
				{
					// Not entirely sure how we get here but it seems we can
				}
				
				AppDelegate appDelegate = (AppDelegate) Application.delegate();

				// We have to convert the standard URL we have to a cached URL but we can get this from the
				// document standard URL
				URL cacheUrl = doc.cache().cacheURLForURL(url);
				PPLog.Log("DeepLinkDownloader: Cache URL = %s", cacheUrl);
				PPLog.Log("DeepLinkDownloader: Page number = %s", doc.dataSource().pageNumberForURL(cacheUrl));

				appDelegate.openDocument(doc, cacheUrl);

				// Clearing url marks the link as handled for the guard above.
				url = null;
				
				closeSplash();
			}
		}

		public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context)
		{
			if (keyPath.equals("state"))
			{
				Document doc = (Document) object;
				
				// Only state 5 triggers opening; other transitions are ignored and the timeout
				// remains the backstop.
				if (doc.state() == 5)
				{
					openURL(doc);
				}
			}
		}
		
		private void documentTimeout(Document doc)
		{
			PPLog.Log("DeepLinkDownloader: Timeout, opening anyway");
			openURL(doc);
		}

		/**
		 * The splash controller is held weakly; if it is already gone, nothing is notified.
		 */
		private void closeSplash()
		{
			if (startViewControllerWeakReference != null)
			{
				StartViewController startViewController = startViewControllerWeakReference.get();
				
				if (startViewController != null)
				{
					startViewController.finishedContentDeepLink();
				}
			}
		}
	}

	/**
	 * Compiled lazily by the first instance and shared by all later ones.
	 */
	static Pattern dctermsIsPartOfPattern;

	/**
	 * Returns false only when the Uri cannot become a java.net.URL; the rest of the work finishes
	 * asynchronously.
	 */
	public static boolean loadDeepLink(Uri uri, WeakReference<StartViewController> startViewControllerWeakReference)
	{
		boolean result = true;
		
		try
		{
			PPLog.Log("DeepLinkDownloader: Link = %s", uri);
			
			// First thing to do is to make sure we have the up to date OPDS feed
			new PPDeepLinkUtils(new URL(uri.toString()), startViewControllerWeakReference);
		}
		catch (Exception e)
		{
			result = false;
		}
		
		return result;
	}
	
	private PPDeepLinkUtils(URL url, WeakReference<StartViewController> startViewControllerWeakReference)
	{
		this.url = url;
		this.startViewControllerWeakReference = startViewControllerWeakReference;

		// Regular expression used to find the edition ID in the HTML of the download link.
		// Something like <meta name="DCTERMS.isPartOf" content="f98s1d9f32h1f98d9s" />
		if (dctermsIsPartOfPattern == null) 
		{
			// Case insensitive; the capture group takes the content value up to the next double
			// quote.
			dctermsIsPartOfPattern = Pattern.compile("<meta\\s+name=\\\"DCTERMS.isPartOf\\\"\\s+content=\\\"([^\"]+)\\\"\\s+/?>", 
					Pattern.CASE_INSENSITIVE);
		}

		final AppDelegate appDelegate = (AppDelegate) Application.delegate();

		final URL opds = URLUtils.URLWithString(appDelegate.activeEndpoint());

		// With no active endpoint the feed cannot be refreshed, so the splash screen is shown and
		// no task runs.
		if (opds == null)
		{
			PPLog.Log("DeepLinkDownloader: No endpoint found, aborting");
			appDelegate.showSplashScreen();
		}
		else
		{
			// Use the document manager to kick off the OPDS feed fetch. When this's done, our task will be run
			final DownloadTask task = new DownloadTask();

			DocumentManager.sharedManager().addDocumentsFromOPDSFeedURL(opds, true, new DocumentManager.OPDSResponseHandler()
			{
				@Override
				public void apply(int newAdditions, Exception error)
				{
					PPLog.Log("DeepLinkDownloader: OPDS new additions = %s, error = %s", newAdditions, error);
					appDelegate.setOPDSUpdated(opds, error);
					// The task runs whether or not the feed refresh failed, so an already known
					// edition can still open.
					task.execute();
				}
			});
		}
	}
}
