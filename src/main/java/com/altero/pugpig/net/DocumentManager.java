/*
 * Keeps the app's ordered list of downloadable documents as a process-wide shared instance. At
 * start-up it reloads the documents saved in a caches folder, and later adds, updates or removes
 * them from OPDS feeds. Outgoing requests get a User-Agent header and can be passed to an optional
 * delegate, whose callbacks are found by reflection. Removing a document queues its issue for a
 * background thread, which deletes the issue's content files. The main queue then drops the issue
 * from the library and resets any matching document.
 */
package com.altero.pugpig.net;

import android.os.Build;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.container.OPDSEntry;
import com.altero.pugpig.container.OPDSFeed;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.net.documenttype.DocumentTypeManager;
import com.altero.pugpig.net.newsstand.AssetURLConnection;
import com.altero.pugpig.net.newsstand.Issue;
import com.altero.pugpig.net.newsstand.Library;
import com.altero.pugpig.util.ArrayUtils;
import com.altero.pugpig.util.ConditionLock;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.Log;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.StringUtils;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DocumentManager
{
/**
 * Set by the first instance whose init runs; sharedManager creates one on demand if none exists
 * yet.
 */
private static DocumentManager StaticSharedManager = null;

protected ArrayList documents;
/**
 * Zero means no limit: both addDocument and removeOldDocuments skip their checks when it is 0.
 */
protected int maximumDocuments;
protected String userAgent;
/**
 * Nesting count kept by startNetworkActivity and endNetworkActivity; the indicator shows while it
 * is above zero.
 */
protected int networkActivityCount;
protected Object downloadDelegate;
/**
 * Delegate callbacks resolved once in setDownloadDelegate; each is null when the delegate does not
 * declare it, and the wrapper methods then return their defaults.
 */
private Method willSendRequest;
private Method connectionDidFailWithError;
private Method shouldDisplayError;
private Method willScheduleDownloadFromQueue;
protected String docDirectory;
protected ArrayList authProviders;
/**
 * Loaded lazily from a file named from docDirectory and rewritten whenever a feed sets a new
 * order.
 */
protected ArrayList<String> preferredDocumentUuidLoadOrder;
/**
 * Issues waiting to have their content cleared, with no duplicates. Entries before
 * clearIssueOffset have had their files deleted but still wait for the main-queue step; all three
 * fields are guarded by clearIssueLock.
 */
protected ArrayList clearIssueList;
protected ConditionLock clearIssueLock;
protected int clearIssueOffset;
public static String OPDSChangedNotification = "OPDSChangedNotification";

private static Class StaticCacheClass = null;
private static boolean StaticUseCacheAge = false;



/**
 * Order matters here: the document folder must be set before addExistingDocs reads it, and the
 * lock and list must exist before the worker thread starts and before clearOrphanedIssues queues
 * anything.
 */
public Object init ()
{
	if (this != null) {
		if (StaticSharedManager == null)
			StaticSharedManager = this;
		
		String path = StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "KGDocuments");
		FileManager.createDirectoryAtPath(path, true);
		setDocDirectory(path);
		
		setDocuments(new ArrayList());
		setAuthProviders(new ArrayList());
		
		setClearIssueLock(new ConditionLock());
		setClearIssueList(new ArrayList());
		setClearIssueOffset(0);
		
		// Worker that runs for the life of the process, blocking on clearIssueLock until issues
		// are queued.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				clearIssueThread();
			}
		});
		thread.start();

        // Combines the library version, the app version name, the device maker and model, and the
        // SDK level into one header value.
        setUserAgent(String.format("PugpigNetwork %s, %s (%s %s, Android %d)",
            "2.7.2",
            Application.versionName(),
            Build.MANUFACTURER,
            Build.MODEL,
            Build.VERSION.SDK_INT)
        );

        // Routes each issue's download-completed notification to the document whose uuid equals
        // the issue name.
        NotificationCenter.addObserver(this, "downloadCompletedNotification", Issue.DownloadCompletedNotification, null);

		// Saved documents must be loaded first, so that clearOrphanedIssues keeps the library
		// issues that still have a live document.
		addExistingDocs();
		clearOrphanedIssues();
		}
		
	return this;
}

void setDocuments (ArrayList newDocuments)
{
	documents = newDocuments;
}
public ArrayList<Document> documents ()
{
	return documents;
}

/**
 * A new limit trims at once: lowering it from 5 to 3 removes the last two documents in the list.
 */
public void setMaximumDocuments (int newMaximumDocuments)
{
	if (maximumDocuments != newMaximumDocuments) {
		maximumDocuments = newMaximumDocuments;
		removeOldDocuments();
		}
}
public int maximumDocuments ()
{
	return maximumDocuments;
}

/**
 * The current choice lives in the library as an issue, not here. The old document's data source
 * cache is dropped and the new one has its issue status checked before the switch.
 */
public void setCurrentlyReadingDocument (Document currentlyReadingDocument)
{
	Document previous = currentlyReadingDocument();
	if (currentlyReadingDocument != previous) {
		if (previous != null)
			previous.setDataSourceCache(null);
		if (currentlyReadingDocument != null)
			currentlyReadingDocument.checkIssueStatus();
			
		Library.sharedLibrary().setCurrentlyReadingIssue(currentlyReadingDocument != null ? currentlyReadingDocument.issue() : null);
		}
}

/**
 * Maps the library's current issue back to a document through the issue name, which is used as the
 * document uuid.
 */
public Document currentlyReadingDocument ()
{
	Issue readingIssue = Library.sharedLibrary().currentlyReadingIssue();
	return readingIssue != null ? documentWithUuid(readingIssue.name()) : null;
}

public void setUserAgent (String newUserAgent)
{
	userAgent = newUserAgent;
}
public String userAgent ()
{
	return userAgent;
}

/**
 * Each optional callback is looked up separately, so a delegate may implement any subset of the
 * four.
 */
public void setDownloadDelegate (Object newDownloadDelegate)
{
	downloadDelegate = newDownloadDelegate;
	
	try {
		willSendRequest = Dispatch.method(downloadDelegate.getClass(), "willSendRequest", URLRequest.class, false);
		} 
	catch (NoSuchMethodError nsme) {
		willSendRequest = null;
		}
	
	try {
		connectionDidFailWithError = Dispatch.method(downloadDelegate.getClass(), "connectionDidFailWithError", new Class[] {AssetURLConnection.class, Exception.class});
		}
	catch (NoSuchMethodError nsme) {
		connectionDidFailWithError = null;
		}
	

	try {
		shouldDisplayError = Dispatch.method(downloadDelegate.getClass(), "shouldDisplayError", Exception.class, String.class, String.class);
		}
	catch (NoSuchMethodError nsme) {
		shouldDisplayError = null;
		}
	
	try {
		willScheduleDownloadFromQueue = Dispatch.method(downloadDelegate.getClass(), "willScheduleDownloadFromQueue", ArrayList.class);
		}
	catch (NoSuchMethodError nsme) {
		willScheduleDownloadFromQueue = null;
		}
}
public Object downloadDelegate ()
{
	return downloadDelegate;
}

void setDocDirectory (String newDocDirectory)
{
	docDirectory = newDocDirectory;
}
String docDirectory ()
{
	return docDirectory;
}

void setAuthProviders (ArrayList newAuthProviders)
{
	authProviders = newAuthProviders;
}
ArrayList authProviders ()
{
	return authProviders;
}

void setNetworkActivityCount (int newNetworkActivityCount)
{
	networkActivityCount = newNetworkActivityCount;
}
int networkActivityCount ()
{
	return networkActivityCount;
}

void setClearIssueLock (ConditionLock newClearIssueLock)
{
	clearIssueLock = newClearIssueLock; 
}
ConditionLock clearIssueLock ()
{
	return clearIssueLock; 
}

void setClearIssueList (ArrayList newClearIssueList)
{
	clearIssueList = newClearIssueList;
}
ArrayList clearIssueList ()
{
	return clearIssueList;
}

void setClearIssueOffset (int newClearIssueOffset)
{
	clearIssueOffset = newClearIssueOffset;
}
int clearIssueOffset ()
{
	return clearIssueOffset;
}


/**
 * Lazily creates the instance; init stores itself in StaticSharedManager, which is what this
 * returns.
 */
public static DocumentManager sharedManager ()
{
	if (StaticSharedManager == null)
		new DocumentManager().init();
	return StaticSharedManager;
}

public void addAuthorisation (Authorisation auth)
{
	authProviders.add(auth);
}

public void resumeDownloads ()
{
	Log.log("resuming downloads for %d documents", documents.size());
	for (int i = 0; i < documents.size(); i++) {
		Document doc = (Document) documents.get(i);
		doc.resumeDownloads();
		}
}

/**
 * Linear search by uuid; returns null when nothing matches.
 */
public Document documentWithUuid (String uuid)
{
	for (int i = 0; i < documents.size(); i++) {
		Document document = (Document) documents.get(i);
		if (document.uuid().equals(uuid))
			return document;
		}
	return null;
}

/**
 * An existing document is moved to the end of the list rather than recreated. A new one gets the
 * path docDirectory/uniqueName. If the list is full, addDocument refuses it, its dirty flag is
 * cleared and null is returned.
 */
public Document addDocumentWithUuid (String uuid, Date issueDate)
{
	Document doc = documentWithUuid(uuid);
	if (doc == null) {
		doc = (Document) new Document().initWithUuid(uuid, issueDate);
		if (doc != null) {
			String docPath = StringUtils.stringByAppendingPathComponent(docDirectory, doc.uniqueName());
			doc.setFilePath(docPath);
			
			if (addDocument(doc) == false) {
				doc.setDirty(false);
				doc = null;
				}
			}
		} 
	else {
		documents.remove(doc);
		documents.add(doc);
		}
	return doc;
}

/**
 * Deletes the document's files, marks it with state 6 (the value clearOrphanedIssues also treats
 * as removed), takes it out of the list, then queues its issue for the clearing thread.
 */
public void removeDocument (Document document)
{
	FileManager.removeItemAtPath(document.filePath());
	document.setFilePath(null);
	document.setState(6);
	document.setCoverModified(false);
	document.setDirty(false);
	documents.remove(document);
	clearIssue(document.issue());
}

public void removeAllDocuments ()
{
	// Works on a copy because removeDocument removes from the list being walked.
	ArrayList copy = (ArrayList) documents.clone();
	for (int i = 0; i < copy.size(); i++) {
		Document document = (Document) copy.get(i);
		removeDocument(document);
		}
}

public void downloadMostRecentDocument ()
{
	Document doc = mostRecentDocument();
	// Starts only when the newest document is in state 0 and is either free or already purchased.
	if ((doc != null) && (doc.state() == 0) && ((doc.requiresAuthorisation() == false) || doc.isPurchased()))
		doc.authoriseAndDownload();
}

/**
 * Returns the first document in list order with state 5, not the one with the latest issue date.
 */
public Document mostRecentDownloadedDocument ()
{
	ArrayList documents = (ArrayList) documents();
	
	for (int i = 0; i < documents.size(); i++) {
		Document document = (Document) documents.get(i);
		if (document.state() == 5)
			return document;
		}
	return null;
}

/**
 * Picks the greatest issueDate; on a tie the earlier document in the list is kept, since before()
 * is strict.
 */
public Document mostRecentDocument ()
{
	Document latestDocument = null;
	for (Document document: (ArrayList<Document>) documents) {
		if ((latestDocument == null) || latestDocument.issueDate.before(document.issueDate)) {
			latestDocument = document;
			}
		}
	return latestDocument; 
}

public ArrayList supportedTypes ()
{
	return DocumentTypeManager.sharedManager().registeredTypes();
}

public void clearRenderState ()
{
	ArrayList documents = (ArrayList) documents();
	for (int i = 0; i < documents.size(); i++) {
		Document document = (Document) documents.get(i);
		document.clearRenderState();
		}
}

public static Class cacheClass ()
{
	// Defaults to FileURLCache on first read.
	if (StaticCacheClass == null) StaticCacheClass = FileURLCache.class;
	return StaticCacheClass;
}

public static void setCacheClass (Class cacheClass)
{
	// Takes effect only while no class is set; once cacheClass() has filled in the default, later
	// calls change nothing.
	if (StaticCacheClass == null) StaticCacheClass = cacheClass;
}

public static boolean useCacheAge ()
{
	return StaticUseCacheAge;
}

public static void setUseCacheAge (boolean useCacheAge)
{
	StaticUseCacheAge = useCacheAge;
}

Document documentWithUniqueName (String name)
{
	for (int i = 0; i < documents.size(); i++) {
		Document document = (Document) documents.get(i);
		if (document.uniqueName().equals(name))
			return document;
		}
	return null;
}

/**
 * Refuses when a limit is set and already reached, so the caller must handle false.
 */
boolean addDocument (Document doc)
{
	if ((maximumDocuments != 0) && (documents.size() >= maximumDocuments))
		return false;
	documents.add(doc);
	removeOldDocuments();
	return true;
}

/**
 * Rebuilds the list from the folder. Documents named in the saved preferred order are added first,
 * in that order, then the rest from newest to oldest. Any file whose loaded uniqueName differs
 * from its file name is skipped.
 */
void addExistingDocs ()
{
	ArrayList fileNames = FileManager.contentsOfDirectoryAtPath(docDirectory);
	Map<String, Document> uuidMap = new HashMap<String, Document>(fileNames.size());
	ArrayList<Document> pendingDocs = new ArrayList<Document>(fileNames.size());
	
	for (int i = 0; i < fileNames.size(); i++) {
		String fileName = (String)fileNames.get(i);
		String docPath = StringUtils.stringByAppendingPathComponent(docDirectory, fileName);
		Document doc = (Document)new Document().initWithContentsOfFile(docPath);
		if (doc != null) {
			if (doc.uniqueName().equals(fileName)) {
				// sort docs by date
				int index = 0;
				for (Document d: pendingDocs) {
					// Insertion sort by date, newest first. With dates Jan, Mar, Feb read in that
					// order, the list becomes [Jan], then [Mar, Jan], then [Mar, Feb, Jan]; equal
					// dates go after the documents already placed.
					if (d.issueDate.before(doc.issueDate)) break; // we found ourselves a home
					index++;
				}
				pendingDocs.add(index, doc);
				uuidMap.put(doc.uuid, doc);
				}
			}
		}
		
	// honour preferredDocumentUuidLoadOrder
	if (preferredDocumentUuidLoadOrder() != null) {
		for (String uuid : preferredDocumentUuidLoadOrder()) {
			Document doc = uuidMap.get(uuid);
			if (doc != null) {
				// addDocument may refuse once the limit is hit; the document is still taken out of
				// pendingDocs so it is not tried again below.
				addDocument(doc);

				//	Remove from both lookups
				uuidMap.remove(uuid);
				pendingDocs.remove(doc);
			}
		}
	}
	
	// make sure we load anything extra in the right date order
	for (Document d: pendingDocs) {
		addDocument(d);
	}
}	

void setPreferredDocumentUuidLoadOrder(ArrayList<String> newPreferredDocumentUuidLoadOrder)
{
	// Compares list identity, not contents, so passing the same list object again skips the write.
	if (newPreferredDocumentUuidLoadOrder != preferredDocumentUuidLoadOrder) {
		preferredDocumentUuidLoadOrder = newPreferredDocumentUuidLoadOrder;
		ArrayUtils.writeToFile(preferredDocumentUuidLoadOrder, docDirectory + "KGPreferredDocumentUuidLoadOrder");
	}
}

ArrayList<String> preferredDocumentUuidLoadOrder ()
{
	if (preferredDocumentUuidLoadOrder == null) {
		preferredDocumentUuidLoadOrder = ArrayUtils.withContentsOfFile(docDirectory + "KGPreferredDocumentUuidLoadOrder");
	}
	return preferredDocumentUuidLoadOrder; 
}


/**
 * Trims from the end of the list: with 7 documents and a limit of 5, the documents at indexes 6
 * and 5 are removed.
 */
void removeOldDocuments ()
{
	if (maximumDocuments != 0) {
		for (int i = documents.size(); i > maximumDocuments; i--) {
			Document doc = (Document) documents.get(i - 1);
			removeDocument(doc);
			}
		}
}

void downloadCompletedNotification (Notification notification)
{
	Issue issue = (Issue) notification.object();
	Document doc = documentWithUuid(issue.name());
	if (doc != null)
		doc.downloadCompleteNotification();
}

/**
 * Shows the indicator on the 0 to 1 step and hides it on the 1 to 0 step, so every start needs one
 * matching end.
 */
void startNetworkActivity ()
{
	if ((networkActivityCount++) == 0)
		Application.setNetworkActivityIndicatorVisible(true);
}

void endNetworkActivity ()
{
	if ((--networkActivityCount) == 0)
		Application.setNetworkActivityIndicatorVisible(false);
}

 

/**
 * The User-Agent header is set before the delegate runs, so the delegate can still change it.
 */
void willSendRequest (URLRequest request)
{
	if (userAgent != null)
		request.setHTTPHeaderField("User-Agent", userAgent);

	if ((downloadDelegate != null) && (willSendRequest != null))
		Dispatch.invokeMethod(willSendRequest, downloadDelegate, request);
}

/**
 * Returns false when there is no delegate or it lacks the callback.
 */
boolean connectionDidFailWithError (AssetURLConnection connection, Exception error)
{
	return ((downloadDelegate != null) && (connectionDidFailWithError != null) ? ((Boolean) Dispatch.invokeMethod(connectionDidFailWithError, downloadDelegate, connection, error)).booleanValue() : false);
}

/**
 * Defaults to true, so errors are shown unless a delegate says otherwise.
 */
boolean shouldDisplayError (Exception error, String title, String message)
{
	return ((downloadDelegate != null) && (shouldDisplayError != null) ? ((Boolean) Dispatch.invokeMethod(shouldDisplayError, downloadDelegate, error, title, message)).booleanValue() : true);
}

public void willScheduleDownloadFromQueue (ArrayList queue)
{
	if ((downloadDelegate != null) && (willScheduleDownloadFromQueue != null))
		Dispatch.invokeMethod(willScheduleDownloadFromQueue, downloadDelegate, queue);
}

/**
 * Queues every library issue that has no document, or whose document is in the removed state 6.
 */
void clearOrphanedIssues ()
{
	Library lib = Library.sharedLibrary();
	ArrayList issues = lib.issues();
	for (int i = 0; i < issues.size(); i++) {
		Issue issue = (Issue) issues.get(i);
		final Document doc = documentWithUuid(issue.name());
		if ((doc == null) || (doc.state() == 6))
			clearIssue(issue);
		}
}

void clearIssue (Issue issue)
{
	clearIssueLock.lock();
	// Queuing is idempotent; signalAll wakes the worker waiting in clearIssueThread.
	if (clearIssueList.contains(issue) == false) {
		clearIssueList.add(issue);
		clearIssueLock.signalAll();
		}
	clearIssueLock.unlock();
}

/**
 * The lock is held only to read and advance the offset, not during file deletion. An issue stays
 * in clearIssueList until the main-queue step runs, so clearingIssue keeps reporting true and
 * clearIssue will not queue it twice.
 */
void clearIssueThread ()
{
	for (;;) {
		clearIssueLock.lock();
		while (clearIssueOffset >= clearIssueList.size())
			clearIssueLock.await();
		final Issue issue = (Issue) clearIssueList.get(clearIssueOffset);
		clearIssueLock.unlock();

		ArrayList contents = FileManager.contentsOfDirectoryAtURL(issue.contentURL());
		if (contents != null) {
			for (int i = 0; i < contents.size(); i++) {
				URL url = (URL) contents.get(i);
				FileManager.removeItemAtURL(url);
				}
			}

		clearIssueLock.lock();
		clearIssueOffset++;
		clearIssueLock.unlock();
	
		// Runs on the main queue. If the library still holds the issue, it is removed and the
		// matching document gets a fresh issue and goes back to state 0.
		Dispatch.mainQueue().post(new Runnable() {
			public void run() {
				String issueName = issue.name();
				Library lib = Library.sharedLibrary();
				if (lib.issueWithName(issueName) != null) {
					lib.removeIssue(issue);
					Document doc = documentWithUuid(issueName);
					if (doc != null) {
						doc.initIssue();
						doc.setState(0);
					}
				}
			
				clearIssueLock.lock();
				int offset = clearIssueList.indexOf(issue);
				if (offset != -1) {
				clearIssueList.remove(offset);
				// Keeps the offset on the next unprocessed entry. With [A, B, C] and offset 2,
				// removing A gives [B, C] and offset 1, which still points at C.
				if (offset < clearIssueOffset) clearIssueOffset--;
				clearIssueLock.signalAll();
				}
				clearIssueLock.unlock();
			}
		});
	}
}

/**
 * True from the moment an issue is queued until its main-queue step removes it from the list.
 */
boolean clearingIssue (Issue issue)
{
	boolean clearing;
	clearIssueLock.lock();
	clearing = clearIssueList.contains(issue);
	clearIssueLock.unlock();
	return clearing;
}

/**
 * Fetches the feed asynchronously; each startNetworkActivity here is paired with the
 * endNetworkActivity in the completion handler. The handler receives 0 new documents when the
 * request fails or returns no data.
 */
public void addDocumentsFromOPDSFeedURL (final URL url, final boolean clear, final OPDSResponseHandler responseHandler)
{
	final URL saveUrl = url;
	URLRequest request = new URLRequest(url);

	willSendRequest(request);
	 
	startNetworkActivity();
	final OPDSResponseHandler fResponseHandler = responseHandler;

	new AsynchronousDownloader()
	.initWithRequest(request, new AsynchronousDownloadCompletionHandler() {
		public void run (final URLResponse response, final byte[] data, final Exception error) {
			endNetworkActivity();
			int newAdditions = 0;
			if (error != null)
				Helper.Log("OPDS %s: %s", saveUrl.toString(), error);
			else if (data != null) {
				OPDSFeed feed = (OPDSFeed) new OPDSFeed().initWithData(data);
				URL baseURL = response.URL();
				// Uses the response URL as the feed base and falls back to the requested URL when
				// the response has none.
				feed.setBaseURL(baseURL != null ? baseURL : saveUrl);
				newAdditions = addDocumentsFromOPDSFeed(feed, clear);
				
				NotificationCenter.postNotification(OPDSChangedNotification, feed);
			}
			if (fResponseHandler != null) {
				fResponseHandler.apply(newAdditions, error);
			}
		}
	});
}

/**
 * Returns only the count of documents not seen before. Existing documents last downloaded before
 * the entry's validity date have their content cleared. The feed's order is saved so the next
 * start-up loads documents in the same order.
 */
public int addDocumentsFromOPDSFeed (OPDSFeed feed, boolean clear)
{
	ArrayList feedDocuments = new ArrayList();
	
	int newCount = 0;
	for (int i = 0; i < feed.numberOfEntries(); i++) {
		OPDSEntry entry = feed.entryAtIndex(i);
		if (entry.deletedEntry()) {
			Document doc = documentWithUuid(entry.deletedUniqueId());
			if (doc != null)
				removeDocument(doc);
			} 
		else {
			boolean alreadyExists = (documentWithUuid(entry.uniqueId()) != null);
			Document doc = addDocumentFromOPDSEntry(entry);
			
			if (doc != null) {
				feedDocuments.add(doc);
				if (alreadyExists) {
					Date validityDate = entry.validityDate();
					if ((doc.lastDownloadedDate() != null) && (validityDate != null) && doc.lastDownloadedDate().before(validityDate))
						doc.clearContent();
					} 
				else
					newCount++;
				}
			}
		}
		
	// Skipped when the feed yielded no documents, so an empty feed never empties the list; it
	// walks backwards because removeDocument shrinks the list.
	if ((clear == true) && (feedDocuments.size() > 0)) {
		for (int i = documents.size(); i > 0; i--) {
			Document doc = (Document) documents.get(i - 1);
			if (feedDocuments.contains(doc) == false) {
				removeDocument(doc);
				}
			}
		}
	
	// record the new order
	ArrayList feedOrderUuids = new ArrayList(feedDocuments.size());
	for (Document d: (ArrayList<Document>)feedDocuments) {
		feedOrderUuids.add(d.uuid);
	}
	setPreferredDocumentUuidLoadOrder(feedOrderUuids);
	
	return newCount;
}

/**
 * Issue date falls back from issued to published to updated. The first supported type with a buy
 * link (requires authorisation) or a plain acquisition link wins. Returns null if no type has a
 * link or the list is full.
 */
public Document addDocumentFromOPDSEntry (OPDSEntry entry)
{
	String name = entry.title();
	String summary = entry.summary();
	String author = entry.author();
	URL coverURL = entry.imageLink();
	Date updated = entry.updatedDate();
	ArrayList categories = entry.attributesForNodeFromQuery("atom:category");
	ArrayList links = entry.attributesForNodeFromQuery("atom:link");
	boolean draft = entry.draft();
	Date issued = entry.issuedDate();
	if (issued == null)
		issued = entry.publishedDate();
	if (issued == null)
		issued = updated;
	
	ArrayList types = supportedTypes();
	for (int i = 0; i < types.size(); i++) {
		String type = (String) types.get(i);
		boolean requiresAuth = true;
		String uuid = entry.uniqueId();
		URL sourceURL = entry.acquisitionBuyLinkOfType(type);
		if (sourceURL == null) {
			requiresAuth = false;
			sourceURL = entry.acquisitionLinkOfType(type);
			}
		if (sourceURL == null)
			continue;
		else {
			Document document = addDocumentWithUuid(uuid, issued);
			if (document != null) {
				document.setName(name);
				document.setDescription(summary);
				document.setAuthor(author);
				document.setCoverImageURL(coverURL);
				document.setSourceURL(sourceURL, type, requiresAuth);
				document.setUpdatedDate(updated);
				document.setIssueDate(issued);
				document.setCategories(categories);
				document.setLinks(links);
				document.setDraft(draft);
				document.synchronize();
				}

			return document;
			}
		}
	return null;
}

/**
 * Called once per feed request with the count of new documents and the request error, or null on
 * success.
 */
public interface OPDSResponseHandler {
	public void apply (int numNewDocs, Exception error);
}

}
