/*
 * Runs one background thread that deletes files no longer needed from a document's cache after its
 * download succeeds. downloadCompleted queues documents in state 5 under gcLock and wakes the
 * thread, and gcThread takes them in order by gcDocumentOffset. For Atom feed documents,
 * removeStaleFiles lists every cached file, builds the needed set from the source URL, cover image
 * and each page's URL, manifest, manifest assets and zip enclosures, and deletes the rest except
 * plists of needed files. After each document a main-queue task sets its state to 5, removes it
 * from the list and shifts the offset. sharedGarbageCollector must be called once to register the
 * observer and start the thread.
 */
package com.altero.pugpig.net;

import android.util.Log;

import com.android.internal.util.Predicate;
import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.container.HTMLManifest;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.documenttype.AtomFeedDocumentType;
import com.altero.pugpig.util.ConditionLock;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;

import org.w3c.dom.Node;

/**
 * Background deleter: after a document finishes downloading, removes cache files that its cover,
 * feed, pages, manifests and enclosures no longer reference.
 */
public class GarbageCollector {
	
	/**
	 * Created lazily by sharedGarbageCollector, which also registers the observer and starts the
	 * thread in the same step.
	 */
	private static GarbageCollector sharedInstance;
	
	// protect list below and gcDocumentOffset
	private final ConditionLock gcLock       = new ConditionLock();
	/**
	 * Entries before gcDocumentOffset are already processed and await removal on the main queue;
	 * the rest still wait for the gc thread.
	 */
	private final ArrayList<Document> gcDocumentList = new ArrayList<Document>();

	/**
	 * Index of the next document for the gc thread; with list [A, B] and offset 1, A is done and B
	 * is next.
	 */
	private int gcDocumentOffset;

	public static GarbageCollector sharedGarbageCollector() {
		if (sharedInstance == null) {
			sharedInstance = new GarbageCollector();
			// register for completions of doc downloads
			NotificationCenter.addObserver(sharedInstance, "downloadCompleted", Document.DownloadDidSucceedNotification, null);
			
			// start the gc thread
			new Thread(new Runnable() {
				@Override
				public void run() {
					// gcThread loops forever, so this thread runs for the life of the process.
					sharedInstance.gcThread();						
				}
			}).start();
		}
		return sharedInstance;
	}

	/**
	 * Called by name through the notification center; only documents in state 5 are queued, and
	 * one already in the list is not added again.
	 */
	void downloadCompleted(Notification note) {
		Document doc = (Document)note.object();
		if (doc != null && doc.state() == 5) {
			gcLock.lock();
			if (!gcDocumentList.contains(doc)) {
				gcDocumentList.add(doc);
				// Wakes the gc thread blocked in gcLock.await.
				gcLock.signalAll();
			}
			gcLock.unlock();
		}
	}

	// Static utility methods for recursive file manager operations
	static HashSet<String> buildCachedFileList(final String base) {
		// Accepts every file, so the one-argument overload lists everything under base.
		Predicate<File> alwaysTruePredicate = new Predicate<File>() {
            @Override
			public boolean apply(File file) {
                return true;
            }
        };
		return buildCachedFileList(base, alwaysTruePredicate);
	}
	
	/**
	 * Recurses into subdirectories and returns canonical paths of files that pass predicate;
	 * directories themselves are never added, and a missing or unreadable base makes listFiles
	 * return null and yields an empty set.
	 */
	static HashSet<String> buildCachedFileList(final String base, Predicate<File> predicate) {
		HashSet<String> fileSet = new HashSet<String>();
		File baseFile = new File(base);
		
		File[] files = baseFile.listFiles();
		if (files != null) {
			for (File f : files) {
				String path = null;
				try {
					// A file whose canonical path cannot be resolved is skipped and so is never
					// deleted by the collector.
					path = f.getCanonicalPath();
				} catch (IOException e) {
					// Ignored
				}
				if (path != null) {
					if (f.isDirectory()) {
						fileSet.addAll(buildCachedFileList(path, predicate));
					} else {
						if (predicate.apply(f)) {
							fileSet.add(path);
						}
					}
				}
			}
		}
		return fileSet;
	}
	
	/*
	 * Maps a cache file URL back to the remote URL it was stored for,
	 * relative to the "http:///" base.
	 */
	private URL remoteURLForCacheURL(URL url, DocumentCache cache) {
		URL baseURL = URLUtils.URLWithString("http:///");
		URL baseCacheURL = cache.cacheURLForURL(baseURL);
		String basePath = baseCacheURL.getPath();
		String urlPath = url.getPath();
		// url must lie under the cache root; a path shorter than the root makes substring throw
		// StringIndexOutOfBoundsException.
		String path = urlPath.substring(basePath.length());
		return URLUtils.URLWithString(path, baseURL);
	}
	
	private HashSet<String> assetsForPageNumber(int pageNumber, Document document) {
		HashSet<String> requirements = new HashSet<String>();
		
		// Each page's URL path is decoded so percent escapes compare equal to file names on disk.
		requirements.add(decodedPath(document.dataSource().urlForPageNumber(pageNumber)));
				
		if (document.dataSource() instanceof AtomFeedDataSource) {
		
			URL manifestUrl = ((AtomFeedDataSource)document.dataSource()).entryForPageNumber(pageNumber).relatedLinkOfType("text/cache-manifest");
			if (manifestUrl != null) {
				requirements.add(decodedPath(manifestUrl));
				// The manifest is read from the given URL, then rebased on its remote URL so
				// relative asset entries resolve remotely and can be mapped back through
				// cacheURLForURL.
				HTMLManifest manifest = (HTMLManifest) new HTMLManifest().initWithContentsOfURL(manifestUrl);
				URL remoteManifestURL = remoteURLForCacheURL(manifestUrl, document.cache());
				manifest.setBaseURL(remoteManifestURL);
				if (manifest.cacheURLs() != null) {
					for (URL assetURL : (ArrayList<URL>) manifest.cacheURLs()) {
						requirements.add(getUnescapedPath(document.cache().cacheURLForURL(assetURL)));
					}
				}
			}
			
			HashSet<String> enclosures = enclosuresForPageNumber(pageNumber, (AtomFeedDataSource)document.dataSource());
			requirements.addAll(enclosures);
			
		}
		return requirements;
	}
	
	private HashSet<String> enclosuresForPageNumber(int pageNumber, AtomFeedDataSource dataSource) {
		// Selects the entry's links whose rel is "enclosure" and type is "application/zip".
		String query = "atom:link[@rel='enclosure' and @type='application/zip']";
		
		HashSet<String> enclosures = new HashSet<String>();
		AtomEntry entry = dataSource.entryForPageNumber(pageNumber);
		AtomFeed feed = entry.feed();
		// The query runs relative to this entry's node, so only this page's enclosures are
		// collected.
		Node[] enclosureQuery = feed.nodesFromQuery(query, entry.node());
		if (enclosureQuery != null) {
			for (Node node : enclosureQuery) {
				URL href = feed.urlFromQuery("@href", node);
				enclosures.add(decodedPath(href));
			}
		}
		return enclosures;
	}
	
	/**
	 * Decodes the same way as FileURLCache.filePathForURL, falling back to the raw path when the
	 * URL is not a valid URI.
	 */
	private String decodedPath(URL url) {
		try {
			return url.toURI().getPath();
		} catch (URISyntaxException e) {
			return url.getPath();
		}
	}
	
	private String getUnescapedPath(URL url) {
		// Drops the scheme and its colon from the URL text, e.g. "file:/d/Cache/a.png" becomes
		// "/d/Cache/a.png", before leading slashes are trimmed; unlike decodedPath, escapes stay
		// as written.
		return PPStringUtils.removeUnwantedLeadingSlashes(url.toString().substring(url.getProtocol().length() + 1));
	}
	
	//- (void)gcThread
	// runs in separate thread
	@SuppressWarnings("unused")
	private void gcThread() {
		
		for(;;) {
			gcLock.lock();
			
			// Blocks until an unprocessed document exists; await releases the lock while waiting.
			while (gcDocumentOffset >= gcDocumentList.size()) {
				gcLock.await();
			}
			
			final Document doc = gcDocumentList.get(gcDocumentOffset);			
			// The lock is released before collection, so queuing and main-queue removal do not
			// wait on file deletion.
			gcLock.unlock();
			
			// only atom feed documents are collected
			if (doc.sourceTypeDelegate() instanceof AtomFeedDocumentType) {
				
				// report failures instead of letting the gc thread die
				try {
					removeStaleFiles(doc);
				} catch (Exception e) {
					// The stack trace and document uuid are sent as a developer event, and the
					// loop continues with the next document.
					KGAnalyticsManager.sharedInstance().trackDeveloperEvent(PPStringUtils.machineFormat("gcThread: %s (doc:%s)", Log.getStackTraceString(e), doc.uuid()));
				}
			}
			
			gcLock.lock();
			// The offset advances even after a failure, so a failing document is not retried.
			gcDocumentOffset++;
			gcLock.unlock();
			
			// Removal shifts the offset when the removed entry lies before it: list [A, B, C] with
			// offset 1 becomes [B, C] with offset 0, still pointing at B.
			Dispatch.mainQueue().post(new Runnable() {
				@Override
				public void run() {
					// update document state
					doc.setState(5);
					
					gcLock.lock();
					int offset = gcDocumentList.indexOf(doc);
					if (offset != -1) {
						
						gcDocumentList.remove(offset);
						if (offset < gcDocumentOffset) {
							gcDocumentOffset--;
						}
						gcLock.signalAll();
					}
					gcLock.unlock();
				}
			});
		}
	}
	
	private void removeStaleFiles(Document doc) {
		// The cast requires a PPFileURLCache; any other cache throws ClassCastException, which
		// gcThread catches and reports.
		PPFileURLCache docCache = (PPFileURLCache)doc.cache;

		final URL cacheBase = docCache.cacheURLForURL(URLUtils.URLWithString("http:///"));				

		HashSet<String> cachedURLs = buildCachedFileList(cacheBase.getPath());

		HashSet<String> neededURLs = new HashSet<String>();

		// The source document and cover image are always kept.
		neededURLs.add(docCache.cacheURLForURL(doc.sourceURL).getPath());
		if (doc.coverImageURL() != null)
			neededURLs.add(docCache.cacheURLForURL(doc.coverImageURL()).getPath());

		// Without a data source there are no pages, so only the source and cover are kept.
		int pages = (doc.dataSource() != null) ? doc.dataSource().numberOfPages() : 0;
		
		for (int i = 0; i < pages; i++) {
			neededURLs.addAll(assetsForPageNumber(i, doc));
		}

		cachedURLs.removeAll(neededURLs);
		for(String s : neededURLs) {
			// Each needed file's "plist" header sibling is also kept, so metadata stays with its
			// data.
			cachedURLs.remove(StringUtils.stringByAppendingPathExtension(s, "plist"));
		}

		// Remove all "unneeded" files from cache
		for (String staleFile : cachedURLs) {
			// Every cached file still in the set is deleted.
			FileManager.removeItemAtPath(staleFile);
		}
		
		// Runs only after this document's own stale files are gone.
		docCache.gcSharedCache();		

	}

}
