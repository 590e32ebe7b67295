package com.altero.pugpig.net;

import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.imagestore.DiskImageStore;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.net.auth.AuthCompletionHandler;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.AuthHelper;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.net.documenttype.DocumentTypeDelegate;
import com.altero.pugpig.net.documenttype.DocumentTypeManager;
import com.altero.pugpig.net.newsstand.AssetDownload;
import com.altero.pugpig.net.newsstand.AssetURLConnection;
import com.altero.pugpig.net.newsstand.AssetURLConnectionDelegate;
import com.altero.pugpig.net.newsstand.Issue;
import com.altero.pugpig.net.newsstand.Library;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.ui.AlertView;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.ArrayUtils;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.DomainError;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.Log;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.Observable;
import com.altero.pugpig.util.OperationQueue;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Represents the actual content of a document: a collection of web pages to download and display
 *
 * Properties can be modified at any point and observers will be notified.
 *
 */
@SuppressWarnings("unchecked")
public class Document implements AssetURLConnectionDelegate, Observable
{
	public static final String DocumentErrorDomain = "KGDocumentErrorDomain";

	public static String PageUpdateNotification = "KGDocumentPageUpdateNotification";
	public static String UnpackCompletedNotification = "KGDocumentUnpackCompletedNotification";

	public static String DataSourceReadyNotification = "KGDocumentDataSourceReadyNotification";
    public static String DownloadDidStartNotification = "KGDocumentDownloadDidStartNotification";
    public static String DownloadDidSucceedNotification = "KGDocumentDownloadDidSucceedNotification";
    public static String DownloadDidFailNotification = "KGDocumentDownloadDidFailNotification";

    public static Size coverImageSizeLimit = new Size(256, 256);

	private ObservationManager om = new ObservationManager(this);

	protected String uuid;
	protected String uniqueName;
	protected Date issueDate;
	protected Date updatedDate;
	protected Date lastDownloadedDate;
	protected ArrayList categories;
	protected ArrayList links;
	protected String name;
	protected String description;
	protected String author;
	protected URL coverImageURL;
	protected boolean draft;

	protected float downloadProgress;

	protected URL sourceURL;
	protected String sourceType;
	protected boolean requiresAuthorisation;
	protected boolean hasAuthorisation;
	protected String authUserid;
	protected String authPassword;
	protected Dictionary authHeaders;

	protected int state;

	protected DocumentCache cache;

	protected DocumentDataSource dataSourceCache;
	protected Dictionary sourceResponses;

	protected byte[] dataSourceHash;
	protected DocumentTypeDelegate sourceTypeDelegate;

	protected Issue issue;
	protected boolean dirty;
	protected boolean coverModified;
	protected boolean coverShouldRefresh;
	protected String filePath;

	protected boolean downloadFailed;
	protected int downloadFailureCause;
    protected boolean previousDownloadFailed;

	public Exception pendingDownloadError;
	protected OperationQueue downloadOperationsQueue;
	protected int downloadOperationsTaskId;
	protected int authOperationsTaskId;

	protected SortedSet<String> pendingUnzipURLs;
	protected Set<String> sessionUrls;

	protected float lastCoverImageDownloadAttempt;

	/**
	 * Instantiate a new document
	 *
	 * @return the initialized document object
	 */
	protected Object init()
	{
		return this;
	}

	Object initWithUuid(String initUuid, Date initIssueDate)
	{
		// Initialize what is necessary and leave the rest to 0/nil
		Dictionary dict = new Dictionary();

		dict.setObject(initUuid, "KGDocumentUuid");
		dict.setObject(initIssueDate, "KGDocumentIssueDate");

		// initWithDictionary finishes with setDirty(false), so dirty must be set again afterwards
		// for a newly created document to be written out.
		Object initResult = this.initWithDictionary(dict, null);

		if (initResult != null)
		{
			// Be sure to resave this guy
			this.setDirty(true);
		}

		return(initResult);
	}

	Object initWithContentsOfFile(String path)
	{
		Dictionary dict = Dictionary.withContentsOfFile(path);

		Object initResult = this.initWithDictionary(dict, path);

		// A document just read from disk matches its file, so clearing dirty here avoids rewriting
		// it straight away.
		if (initResult != null)
		{
			// Be sure *NOT* to resave this guy
			this.setDirty(false);
		}

		return(initResult);
	}

	// Expects UID, Issue Date, last downloaded
	Object initWithDictionary(
			Dictionary dictionary,
			String path)
	{
		Document result = this;

		if (result != null)
		{
			if (dictionary != null)
			{
				this.setUuid((String)dictionary.objectForKey("KGDocumentUuid"));
				this.setUniqueName(Document.uniqueNameFromString(this.uuid()));
				this.setIssueDate((Date)dictionary.objectForKey("KGDocumentIssueDate"));
			}

			// A record with no dictionary, uuid or issue date yields null, and the caller must
			// treat the document as unusable; the rest of the fields are read only when all three
			// exist.
			if ((dictionary == null) || (this.uuid() == null) || (this.issueDate() == null))
			{
				result = null;
			}
			else
			{
				this.initIssue();

				this.setUpdatedDate((Date)dictionary.objectForKey("KGDocumentUpdatedDate"));
				this.setLastDownloadedDate((Date)dictionary.objectForKey("KGDocumentLastDownloadedDate"));

				this.setName((String)dictionary.objectForKey("KGDocumentName"));
				this.setDescription((String)dictionary.objectForKey("KGDocumentDescription"));
				this.setAuthor((String)dictionary.objectForKey("KGDocumentAuthor"));

				this.setCategories((ArrayList) dictionary.objectForKey("KGDocumentCategories"));
                this.setLinks((ArrayList) dictionary.objectForKey("KGDocumentLinks"));

				this.setCoverImageURL(dictionary.URLStringForKey("KGDocumentCoverImageURL"));

				this.setDraft(dictionary.boolForKey("KGDocumentDraft"));

                this.setDownloadProgress(dictionary.floatForKey("KGDocumentDownloadProgress"));

				URL url = dictionary.URLStringForKey("KGDocumentSourceURL");
				String type = (String)dictionary.objectForKey("KGDocumentSourceType");
				boolean auth = dictionary.boolForKey("KGDocumentRequiresAuthorisation");

				this.setSourceURL(url, type, auth);

				this.setAuthUserid((String)dictionary.objectForKey("KGDocumentAuthUserid"));
				this.setAuthPassword((String)dictionary.objectForKey("KGDocumentAuthPassword"));
				this.setAuthHeaders((Dictionary)dictionary.objectForKey("KGDocumentAuthHeaders"));
				this.setHasAuthorisation(((this.authUserid() != null) && (this.authPassword() != null)) || (this.authHeaders() != null));

				this.setCoverModified(dictionary.boolForKey("KGDocumentCoverModified"));

				this.setDataSourceHash((byte[])dictionary.objectForKey("KGDocumentDataSourceHash"));

				this.setDownloadFailed(dictionary.boolForKey("KGDocumentDownloadFailed"));
                this.setPreviousDownloadFailed(dictionary.boolForKey("KGDocumentPreviousDownloadFailed"));
				this.setState(dictionary.integerForKey("KGDocumentState"));
				this.setDownloadFailureCause(dictionary.integerForKey("KGDocumentFailureCause"));

				this.setFilePath(path);

				this.setDirty(false);

				// A saved state of 2 (authorising) cannot survive a restart because the credential
				// request is gone, so it is reset to 0 and recorded as failure cause -1 unless an
				// earlier failure cause is already stored.
				if (this.state() == 2)
				{
					// The saved state was an in-progress one that cannot be resumed
					// Reset the state and flag a download failure
					this.setState(0);

					// if we already had a download failure, no need to reset it
					if (this.downloadFailed() == false)
					{
						this.setDownloadFailed(true);
						this.setDownloadFailureCause(-1);
					}
				}

				// An issue still being cleared by the manager overrides any loaded state with 6,
				// so no download resumes or starts while its files are removed.
				if (DocumentManager.sharedManager().clearingIssue(this.issue()))
				{
					this.setState(6);
				}

				// Runs after the state fix-ups above so that a document marked 1 or 5 whose cache
				// has since been emptied drops back to 0 and requests its cover again.
				this.checkCacheStatus();

				// Must run before the state-4 check below, which relies on pendingUnzipURLs having
				// been reloaded from disk; pendingUnzipURLs is null until this call.
				this.restartPendingUnzips();

				// Still unzipping, but nothing left to unzip
				if ((this.state() == 4) &&
                        ((this.pendingUnzipURLs == null) || (this.pendingUnzipURLs.size() == 0)))
                {
                    this.setState(0);

                    if (this.downloadFailed() == false)
                    {
                        this.setDownloadFailed(true);
                        this.setDownloadFailureCause(-1);
                    }
                }

				// These two collections exist only for the current session and are never
				// persisted; download() and downloadURL() assume they are non-null.
				this.setSourceResponses(new Dictionary());
				this.sessionUrls = new HashSet<String>();
			}
		}

		return(result);
	}

	// Documents exist to encapsulate their content
	// Part of encapsulation is not knowing the real cache path
	// Useful to keep the uuid around to redownload however
    void setUuid(String newUuid)
    {
		uuid = newUuid;
	}
	public String uuid()
	{
		return uuid;
	}

	void setUniqueName(String newUniqueName)
	{
		uniqueName = newUniqueName;
	}

	public String uniqueName()
	{
		return uniqueName;
	}

	public void setIssueDate(Date newIssueDate)
	{
		if (newIssueDate != issueDate)
		{
			issueDate = newIssueDate;
			this.setDirty(true);
		}
	}

	public Date issueDate()
	{
		return issueDate;
	}

	public void setUpdatedDate(Date newUpdatedDate)
	{
		if (newUpdatedDate != updatedDate)
        {
			// Only move forwards in time
			if ((updatedDate == null) || (newUpdatedDate != null && newUpdatedDate.compareTo(updatedDate) == 1))
			{
				updatedDate = newUpdatedDate;

				// If this does have modified content, change its state appropriately
				if (this.state == 5)
				{
					this.setState(1);
				}

				// New content very likely needs a new cover
				this.setCoverModified(true);

				this.setDirty(true);
			}
		}
	}

	public Date updatedDate()
	{
		return updatedDate;
	}

    public void setLastDownloadedDate(Date newLastDownloadedDate)
    {
		if (newLastDownloadedDate != lastDownloadedDate)
        {
			lastDownloadedDate = newLastDownloadedDate;

			this.setDirty(true);
		}
	}

	public Date lastDownloadedDate()
	{
		return lastDownloadedDate;
	}

	public void setCategories(ArrayList newCategories)
	{
		if (newCategories != categories)
		{
			categories = newCategories;
			this.setDirty(true);
		}
	}

	public ArrayList categories()
	{
		return categories;
	}

	public void setLinks(ArrayList newLinks)
	{
		if (newLinks != links)
		{
			links = newLinks;
			this.setDirty(true);
		}
	}

	public ArrayList links()
	{
		return links;
	}

	void setSourceURL(URL newSourceURL)
	{
		sourceURL = newSourceURL;
	}

	public URL sourceURL()
	{
		return sourceURL;
	}

	void setSourceType(String newSourceType)
	{
		sourceType = newSourceType;
	}

	public String sourceType()
	{
		return sourceType;
	}

	void setRequiresAuthorisation(boolean newRequiresAuthorisation)
	{
		requiresAuthorisation = newRequiresAuthorisation;
	}

	public boolean requiresAuthorisation()
	{
		return requiresAuthorisation;
	}

	void setHasAuthorisation(boolean newHasAuthorisation)
	{
		hasAuthorisation = newHasAuthorisation;
	}

	public boolean hasAuthorisation()
	{
		return hasAuthorisation;
	}

	public void setName(String newName)
	{
		if (newName != name)
		{
			name = newName;
			this.setDirty(true);
		}
	}

	public String name()
	{
		return name;
	}

	public void setDescription(String newDescription)
	{
		if (newDescription != description)
		{
			description = newDescription;
			this.setDirty(true);
		}
	}

	public String description()
	{
		return description;
	}

    public void setAuthor(String newAuthor)
    {
		if (newAuthor != author)
		{
			author = newAuthor;
			this.setDirty(true);
		}
	}

	public String author()
	{
		return author;
	}

    public synchronized void setCoverImageURL(URL newCoverImageURL)
    {
		if (URLUtils.URLIsEqualToURL(newCoverImageURL, coverImageURL) == false)
		{
			coverImageURL = newCoverImageURL;

			// Set dirty state
			this.setCoverModified(true);
			this.setDirty(true);
		}
	}

	public synchronized URL coverImageURL()
	{
		return coverImageURL;
	}

	public Bitmap coverImage()
	{
		return this.coverImage(Document.coverImageSizeLimit);
	}

	public Bitmap coverImage(Size size)
	{
		Bitmap result = null;
		URL coverImageURL = this.coverImageURL();

		// This is basically offered as a convenience for displaying them in a collection
		if (coverImageURL != null)
		{
			result = BitmapUtils.loadScaledBitmap(this.cache().filePathForURL(coverImageURL), size);

			if (result == null)
			{
				// Start the download on the main thread
				if (Looper.myLooper() == Looper.getMainLooper())
				{
					this.downloadCoverImage();
				}
				else
				{
					Dispatch.mainQueue().post(new Runnable() {
						@Override
						public void run() {
							Document.this.downloadCoverImage();
						}
					});
				}
			}
		}

		return(result);
	}

	public void setDraft(boolean newDraft)
	{
		if (newDraft != draft)
		{
			draft = newDraft;
			this.setDirty(true);
		}
	}

	public boolean isDraft()
	{
		return draft;
	}

	public void setDownloadProgress(float newDownloadProgress)
	{
        willChangeValueForKey("downloadProgress");
        downloadProgress = newDownloadProgress;
        didChangeValueForKey("downloadProgress");
		// No need for a dirty state here
	}

    public float downloadProgress()
    {
		return downloadProgress;
	}

	public int numberOfDownloadingAssets()
	{
		return this.issue().downloadingAssets().size();
	}

	/**
	 * Every transition into 3 starts network activity and every transition out of 3 ends it;
	 * calling with the same state does nothing, which keeps the two calls paired.
	 */
	void setState(int newState)
	{
		if (state != newState)
		{
			// Track network activity while in the downloading state
			if (newState == 3)
			{
				DocumentManager.sharedManager().startNetworkActivity();
			}

			if (state == 3)
			{
				DocumentManager.sharedManager().endNetworkActivity();
			}

			// State is notified explicitly here because automaticallyNotifiesObserversForKey
			// excludes "state".
			this.willChangeValueForKey("state");
			state = newState;
			this.didChangeValueForKey("state");
			this.setDirty(true);
		}
	}

	public int state()
	{
		return state;
	}

	void setCache(DocumentCache newCache)
	{
		cache = newCache;
	}

	public DocumentCache cache()
	{
		return cache;
	}

	public DocumentDataSource dataSource()
	{
		// The data source is built lazily and kept only when it has at least one page; an empty or
		// null result is retried on the next call.
		if (dataSourceCache == null)
		{
			DocumentDataSource newDataSource = sourceTypeDelegate.dataSourceForDocument(this);

			if ((newDataSource != null) && (newDataSource.numberOfPages() != 0))
			{
				this.setDataSourceCache(newDataSource);

				// Now check the hash to see if we should reset
				byte[] newDataSourceHash = Document.hashFromDataSource(dataSourceCache);

				// The hash covers the page URLs in order, so any added, removed or reordered page
				// clears rendered images and pane history before the new hash is stored.
				if (!Arrays.equals(newDataSourceHash, dataSourceHash))
				{
					// These pages have changed, reset rendering state
					this.clearRenderState();

					// Now we've cleared, capture that fact
					this.setDataSourceHash(newDataSourceHash);
					this.setDirty(true);
				}
			}
		}

		return(dataSourceCache);
	}

	public DocumentImageStore imageStore()
	{
		URL imageStoreUrl = URLUtils.URLByAppendingPathComponent(issue.contentURL(), "ImageStore");
		DiskImageStore rawImageStore = new DiskImageStore();

		// Setup core image store parameters
		DocumentImageStore result = (DocumentImageStore)rawImageStore.initWithPath(imageStoreUrl.getPath());

		return(result);
	}

	void setSourceTypeDelegate(DocumentTypeDelegate newSourceTypeDelegate)
	{
		sourceTypeDelegate = newSourceTypeDelegate;
	}

	DocumentTypeDelegate sourceTypeDelegate()
	{
		return sourceTypeDelegate;
	}

	void setSourceResponses(Dictionary newSourceResponses)
	{
		sourceResponses = newSourceResponses;
	}

	Dictionary sourceResponses()
	{
		return sourceResponses;
	}

	void setAuthUserid(String newAuthUserid)
	{
		authUserid = newAuthUserid;
	}

	String authUserid()
	{
		return authUserid;
	}

	void setAuthPassword(String newAuthPassword)
	{
		authPassword = newAuthPassword;
	}

	String authPassword()
	{
		return authPassword;
	}

	void setAuthHeaders(Dictionary newAuthHeaders)
	{
		authHeaders = newAuthHeaders;
	}

	Dictionary authHeaders()
	{
		return authHeaders;
	}

	void setFilePath(String newFilePath)
	{
		filePath = newFilePath;
	}

	String filePath()
	{
		return filePath;
	}

	void setIssue(Issue newIssue)
	{
		issue = newIssue;
	}

	Issue issue()
	{
		return issue;
	}

	public void setDownloadFailed(boolean failed)
	{
		if (downloadFailed != failed)
		{
			downloadFailed = failed;
			setDirty(true);
		}
	}
    public boolean downloadFailed()
    {
        return downloadFailed;
    }

    public void setDownloadFailureCause(int newDownloadFailureCause)
    {
        if (downloadFailureCause != newDownloadFailureCause)
        {
            downloadFailureCause = newDownloadFailureCause;
            setDirty(true);
        }
    }
    public int downloadFailureCause()
    {
        return downloadFailureCause;
    }

    void setPreviousDownloadFailed(boolean failed)
    {
        previousDownloadFailed = failed;
    }
    public boolean previousDownloadFailed()
    {
        return previousDownloadFailed;
    }

	void setDownloadOperationsQueue(OperationQueue newDownloadOperationsQueue)
	{
		downloadOperationsQueue = newDownloadOperationsQueue;
	}

	OperationQueue downloadOperationsQueue()
	{
		return downloadOperationsQueue;
	}

	void setDownloadOperationsTaskId(int newDownloadOperationsTaskId)
	{
		downloadOperationsTaskId = newDownloadOperationsTaskId;
	}

	int downloadOperationsTaskId()
	{
		return downloadOperationsTaskId;
	}

	void setAuthOperationsTaskId(int newAuthOperationsTaskId)
	{
		authOperationsTaskId = newAuthOperationsTaskId;
	}

	int authOperationsTaskId()
	{
		return authOperationsTaskId;
	}

	// Saves the document on the main queue once it has become dirty
	private Runnable releaser;
	void setDirty(boolean newDirty)
	{
		dirty = newDirty;

		// Many setter calls in one main-loop pass post a single save; releaser is cleared when it
		// runs, so later changes post a new one. The save itself goes through synchronize(), which
		// also requires a file path.
		if (dirty && releaser == null)
		{
			releaser = new Runnable() {
				@Override
				public void run()
				{
					Document.this.releaser = null;
					Document.this.release();
				}
			};

			Dispatch.mainQueue().post(releaser);
		}
	}

	boolean isDirty()
	{
		return dirty;
	}

	void setCoverModified(boolean newCoverModified)
	{
		if (coverModified != newCoverModified)
		{
			coverModified = newCoverModified;
			// Any change to coverModified also resets coverShouldRefresh to the same value, so
			// setting it true both marks the cover stale and requests a refresh.
			coverShouldRefresh = coverModified;
			this.setDirty(true);
		}
	}

	boolean isCoverModified()
	{
		return coverModified;
	}

	void setCoverShouldRefresh(boolean newCoverShouldRefresh)
	{
		coverShouldRefresh = newCoverShouldRefresh;
	}

	boolean coverShouldRefresh()
	{
		return coverShouldRefresh;
	}

	void setDataSourceCache(DocumentDataSource newDataSourceCache)
	{
		dataSourceCache = newDataSourceCache;
	}

	DocumentDataSource dataSourceCache()
	{
		return dataSourceCache;
	}

	void setDataSourceHash(byte[] newDataSourceHash)
	{
		dataSourceHash = newDataSourceHash;
	}

	byte[] dataSourceHash()
	{
		return dataSourceHash;
	}

	void setLastCoverImageDownloadAttempt(float newLastCoverImageDownloadAttempt)
	{
		lastCoverImageDownloadAttempt = newLastCoverImageDownloadAttempt;
	}

	float lastCoverImageDownloadAttempt()
	{
		return lastCoverImageDownloadAttempt;
	}

	public DocumentPaneManagement paneManagerWithClass(Class cls)
	{
		DocumentPaneManagement result = null;

		// We make sure this implements the pane manager interface through running through all the interfaces.
		if (Arrays.asList(cls.getInterfaces()).contains(DocumentPaneManagement.class))
		{
			result = (DocumentPaneManagement)Helper.constructClass(cls);
			result.initWithPath(this.paneManagementPath());
		}

		return(result);
	}

	////////////////////////////////////////////////////////////////
	// Main interface for setting up the document source
	// file: URLs for already downloaded content, local installed content
	// the source type is whatever is set up in the DocumentTypeManager

	public void setSourceURL(
			URL url,
			String type,
			boolean auth)
	{
		// Cannot change source while authorising, downloading or unzipping
		if ((state != 2) &&
				(state != 3) &&
				(state != 4))
		{
			boolean changedURL = true;
            // A null url always counts as changed, even when the current source is also null; the
            // same applies to a null type.
            if ((url != null) && (URLUtils.URLIsEqualToURL(url, sourceURL)))
            {
                changedURL = false;
            }

			boolean changedType = true;
			if ((type != null) && (type.equals(sourceType)))
            {
                changedType = false;
            }

            boolean changedAuth = (auth != requiresAuthorisation);

			if (changedURL || changedType || changedAuth)
			{
				// Update our user info
				this.setSourceURL(url);
				this.setSourceType(type);
				this.setSourceTypeDelegate(DocumentTypeManager.sharedManager().delegateForType(type));

				this.setRequiresAuthorisation(auth);

				// Clearing source URL will reflect in this data source
				this.setDataSourceCache(null);

				// Switching URLs will clear this document
				if (changedURL && ((state == 5) || (state == 1)))
				{
					this.setState(0);
				}

				// Mark for saving
				this.setDirty(true);
			}
		}
	}

	////////////////////////////////////////////////////////////////
	// Overall interface for state management

	public void synchronize()
	{
		// Documents without a file path never persist, and dirty stays set for them.
		if (this.isDirty() && (filePath != null))
		{
			// Dirty is cleared before writing, so a change made while the dictionary is built
			// marks the document dirty again and posts another save.
			this.setDirty(false);

			Dictionary dict = new Dictionary();

			dict.setObject(uuid, "KGDocumentUuid");
			dict.setObject(issueDate, "KGDocumentIssueDate");

			if (updatedDate != null)
				dict.setObject(updatedDate, "KGDocumentUpdatedDate");

			if (lastDownloadedDate != null)
				dict.setObject(lastDownloadedDate, "KGDocumentLastDownloadedDate");

			if (name != null)
				dict.setObject(name, "KGDocumentName");
			if (description != null)
				dict.setObject(description, "KGDocumentDescription");
			if (author != null)
				dict.setObject(author, "KGDocumentAuthor");

			if (categories != null)
                dict.setObject(categories, "KGDocumentCategories");
            if (links != null)
                dict.setObject(links, "KGDocumentLinks");

			if (coverImageURL != null)
				dict.setURLString(coverImageURL, "KGDocumentCoverImageURL");

			dict.setBool(draft, "KGDocumentDraft");

            dict.setFloat(downloadProgress, "KGDocumentDownloadProgress");

			// Source type and credentials are written only together with a source URL.
			if (sourceURL != null)
            {
				dict.setURLString(sourceURL, "KGDocumentSourceURL");
				dict.setObject(sourceType, "KGDocumentSourceType");
				dict.setBool(requiresAuthorisation, "KGDocumentRequiresAuthorisation");
				if (authUserid != null)
					dict.setObject(authUserid, "KGDocumentAuthUserid");
				if (authPassword != null)
					dict.setObject(authPassword, "KGDocumentAuthPassword");
				if (authHeaders != null)
					dict.setObject(authHeaders, "KGDocumentAuthHeaders");
			}

			dict.setBool(coverModified, "KGDocumentCoverModified");

			if (dataSourceHash != null)
				dict.setObject(dataSourceHash, "KGDocumentDataSourceHash");

			dict.setBool(downloadFailed, "KGDocumentDownloadFailed");
			dict.setBool(previousDownloadFailed, "KGDocumentPreviousDownloadFailed");
			dict.setInteger(state, "KGDocumentState");
			dict.setInteger(downloadFailureCause, "KGDocumentFailureCause");

			dict.writeToFile(filePath);
		}
	}

	////////////////////////////////////////////////////////////////
	// Interface for auth

	public boolean isPurchased()
	{
		boolean result = false;

		// A document that needs no authorisation reports not purchased.
		if (requiresAuthorisation)
		{
			if (hasAuthorisation)
			{
				// Cheat: we're purchased if we've got it
				result = true;
			}
			else
			{
				ArrayList authProviders = DocumentManager.sharedManager().authProviders();

				for (int i = 0; i < authProviders.size(); i++)
				{
					Authorisation auth = (Authorisation)authProviders.get(i);
					String productId = this.productIdForAuthoriser(auth);

					if (auth.hasPurchasedProductIdentifier(productId))
					{
						result = true;
						break;
					}
				}
			}
		}

		return(result);
	}

	public void authorise()
    {
		this.authoriseWithClass(null);
	}

	public void authoriseAndDownload()
    {
		this.authoriseAndDownloadWithClass(null);
	}

	public void authoriseWithClass(Class authClass)
    {
		this.authoriseWithClass(authClass, null);
	}

	public void authoriseAndDownloadWithClass(Class authClass)
    {
		this.authoriseWithClass(authClass, new RunnableWith<Boolean>() {
			@Override
			public void run(Boolean result)
			{
				if (result)
				{
					Document.this.download();
				}
			}
		});
	}

	public void unAuthorise()
    {
		this.setAuthUserid(null);
		this.setAuthPassword(null);
		this.setAuthHeaders(null);
		this.setHasAuthorisation(false);

		this.setDirty(true);
	}

	////////////////////////////////////////////////////////////////
	// Overall interface for document management

	public boolean download()
	{
		boolean result = false;

		// Only new or downloaded documents, authorised if needed, and online unless the source is a local file
		if (((state == 0) || (state == 1)) &&
				(requiresAuthorisation == false || hasAuthorisation) && (sourceURL != null) && (sourceURL.getProtocol().equals("file") || this.isNetworkReachable()))
		{
			// Called for its side effect of starting a cover download when the cover is not on
			// disk.
			this.coverImage();

			// Clear error tracking
			this.setPreviousDownloadFailed(downloadFailed);
			this.setDownloadFailed(false);
			this.setDownloadFailureCause(0);
			pendingDownloadError = null;
            this.setDownloadProgress(0.0f);

            sourceTypeDelegate.documentReset(this);
            sourceResponses.removeAllObjects();
            sessionUrls.clear();

			synchronized (this)
			{
				if (pendingUnzipURLs != null)
				{
					pendingUnzipURLs.clear();
					FileManager.removeItemAtPath(this.pendingUnzipPath());
				}
			}

			result = this.downloadURL(sourceURL);

			NotificationCenter.postNotification(DownloadDidStartNotification, this);
		}

		return(result);
	}

	public void cancelDownload()
	{
		if (state == 3)
		{
			// Set the cause to user cancelled if it has not failed yet
			if (downloadFailed == false)
			{
				this.setDownloadFailed(true);
				this.setDownloadFailureCause(-5);
			}

			// Cancel current downloads
			this.issue().cancelDownloads();

			synchronized(this)
			{
				if (pendingUnzipURLs != null)
				{
					pendingUnzipURLs.clear();
					FileManager.removeItemAtPath(this.pendingUnzipPath());
				}
			}

			// Cancel pending downloads
			if (downloadOperationsQueue != null)
			{
				downloadOperationsQueue.cancelAllOperations();
			}

			// Force download complete notification
			this.downloadCompleteNotification();
		}
	}

	// Actually download some URLs
	// Primary make the data available at file://, for insertion into the cache in DocumentCache below
	// Caching is currently our responsibility

	public boolean downloadURL(URL url)
	{
		return(this.downloadURL(url, null));
	}

	public boolean downloadURL(
			URL url,
			Dictionary userInfo)
	{
		boolean result = false;

		// Once any part has failed, no further URLs are requested for this download.
		if ((url != null) && (downloadFailed == false))
		{
			String asciiUrl = url.toString();

			// Each URL is requested at most once per session; sessionUrls is cleared on a new
			// download, on completion, and for a URL whose connection failed.
			if (!sessionUrls.contains(asciiUrl))
			{
				// Tracking downloaded URLs for this session
				sessionUrls.add(asciiUrl);

				this.checkIssueStatus();

				// This URL might already be downloading
				if (issue.isDownloadingURL(url) == false)
				{
					// State tracking
					this.setState(3);

					// If we've already downloaded it before, and it hasn't expired, don't bother downloading again
					if (DocumentManager.useCacheAge() && !cache.isURLStale(url))
					{
						if (URLUtils.URLIsEqualToURL(url, sourceURL))
						{
							// Tell the source type delegate
							sourceTypeDelegate.documentDidFinishDownloadingSourceURL(this, url, null, userInfo);

							if (this.numberOfDownloadingAssets() == 0)
							{
								// Tell everyone we're done
								this.downloadCompleteNotification();
							}
						}
						else
						{
							// Tell the source delegate, too
							sourceTypeDelegate.documentDidFinishDownloadingAssetURL(this, url, null, userInfo);
						}
					}
					else
					{
						// Try and download it
						URLRequest request = new URLRequest(url);

						// Tack on any headers to hint at whether we have data cached already or not
						request.setAllHTTPHeaderFields(cache.requestHeadersForURL(url));

						// Tack on any authorisation credentials (basic auth and extra headers)
						if (requiresAuthorisation)
						{
							if ((authUserid != null) && (authPassword != null))
							{
								// Basic authentication: "user:pass" encoded as UTF-8 then Base64
								// without line breaks, for example "a:b" becomes "Basic YTpi".
								String authString = Base64.encodeToString(StringUtils.stringDataUsingEncoding(String.format("%s:%s", authUserid, authPassword), "UTF-8"), Base64.NO_WRAP);
								authString = String.format("Basic %s", authString);

								request.setHTTPHeaderField("Authorization", authString);
							}

							// Extra headers are set after the Authorization header, so one named
							// Authorization replaces the Basic value.
							if (authHeaders != null)
							{
								ArrayList headerNames = authHeaders.allKeys();

								for (int i = 0; i < headerNames.size(); i++)
								{
									String name = (String)headerNames.get(i);

									request.setHTTPHeaderField(name, (String)authHeaders.objectForKey(name));
								}
							}
						}

						// Inform the document manager about it
						DocumentManager.sharedManager().willSendRequest(request);

						// Always add it to keep track of it
						AssetDownload asset = issue.addAssetWithRequest(request);

						if (userInfo != null)
							asset.setUserInfo(userInfo);

						// Have a delegate to respond
						asset.downloadWithDelegate(this);

						result = true;
					}
				}
			}
		}

		return(result);
	}

	public void queueUnzipURL(URL url)
	{
		String urlString = url.toString();
        boolean schedule;

        synchronized (this)
        {
				// A URL already pending is neither queued nor rewritten to disk; the list file is
				// rewritten on every addition so it survives a restart.
				schedule = !pendingUnzipURLs.contains(urlString);
                if (schedule)
                {
                    pendingUnzipURLs.add(urlString);
                    ArrayUtils.writeToFile(new ArrayList<String>(pendingUnzipURLs), this.pendingUnzipPath());
                }
            }

		if (schedule)
		{
			queueUnzipOperationForURL(url);
		}
	}

	public void sendPageUpdateNotificationForURL(URL url)
	{
		// Update our internal state
		// A zip containing image data just got replaced,
		// this means any images cached previously will be invalid
		if (dataSourceHash != null)
		{
			URL cacheURL = cache.cacheURLForURL(url);

			DocumentDataSource ds = this.dataSource();
			int pageNumber = ds.pageNumberForURL(cacheURL);

			// -1 means the URL is not one of the document's pages.
			if (pageNumber != -1)
			{
				this.imageStore().removeImagesForPageNumber(pageNumber);

				Dictionary info = Dictionary.withObject(cacheURL, "url");

				NotificationCenter.postNotification(PageUpdateNotification, this, info);
			}
		}
	}

	public void clearContent()
	{
		// Become a new, unsynced document
		// Source URL and type will be preserved, so this can be redownloaded later
		this.setState(6);
		DocumentManager.sharedManager().clearIssue(issue);

		// Don't reset sourceURL
		// Don't reset sourceType
		// Don't reset sourceTypeDelegate
		// Don't reset requiresAuth/hasAuth

		this.setDataSourceCache(null);
		this.setDataSourceHash(null);
		this.setLastCoverImageDownloadAttempt(0.0f);
        this.setDownloadProgress(0.0f);
        this.setLastDownloadedDate(null);
	}

	public void clearRenderState()
	{
		// Clear the rendered page images
		this.imageStore().removeAllImages();

		// Rendering state has been messed
		// We have some sort of history navigation we need to revert back to the start
		FileManager.removeItemAtPath(this.paneManagementPath());
	}

	public String configurationPath()
	{
		URL configurationURL = URLUtils.URLByAppendingPathComponent(issue.contentURL(), "Configuration");
		return(configurationURL.getPath());
	}

	public ArrayList categoriesWithScheme(String scheme)
	{
		ArrayList result = null;

		if (categories != null)
		{
			for (int i = 0; i < categories.size(); i++)
			{
				Dictionary d = (Dictionary)categories.get(i);

				// Every category entry must be a Dictionary with a string "scheme"; a missing
				// scheme throws. Returns null, not an empty list, when nothing matches.
				if (((String)d.objectForKey("scheme")).equals(scheme))
				{
					if (result == null)
					{
						result = new ArrayList(8);
					}

					result.add(d.objectForKey("term"));
				}
			}
		}

		return(result);
	}

	public String categoryWithScheme(String scheme)
	{
		String result = null;

		if (categories != null)
		{
			for (int i = 0; i < categories.size(); i++)
			{
				Dictionary d = (Dictionary)categories.get(i);

				if (((String)d.objectForKey("scheme")).equals(scheme))
				{
					// Only the first matching term is returned.
					result = (String)d.objectForKey("term");
					break;
				}
			}
		}

		return(result);
	}

	void initIssue()
	{
		Library lib = Library.sharedLibrary();

		this.setIssue(lib.issueWithName(this.uuid()));

		if (issue == null)
		{
			this.setIssue(lib.addIssueWithName(this.uuid(), this.issueDate()));
		}

		String path = this.issue().contentURL().getPath();

		this.setCache((DocumentCache)Helper.constructClass(DocumentManager.cacheClass()));
		this.cache().initWithPath(path);

		// Make sure configuration path is available
		FileManager.createDirectoryAtPath(this.configurationPath(), true);
	}
	
	void authoriseWithClass(
			Class authClass,
			final RunnableWith<Boolean> completion)
	{
		// Check to see if we have the user's username/password
		// Request it if not
		// Fire our completion notice
		final ArrayList authProviders = DocumentManager.sharedManager().authProviders();

		// Completion reports false when not in state 0 or 1, true when no authorisation is needed
		// or it is already held, and false with no providers or no network.
		if ((state != 0) && (state != 1))
		{
            if (completion != null)
            {
                completion.run(false);
            }
		} else if ((requiresAuthorisation == false) || hasAuthorisation)
		{
			// Also considered completed
			if (completion != null)
			{
				completion.run(true);
			}
		} else if ((authProviders.size() == 0) || (! this.isNetworkReachable()))
		{
			if (completion != null)
			{
				completion.run(false);
			}
		}
		else
		{
			// The state before authorising is restored in the callback whatever the outcome, so
			// state 2 only lasts while credentials are requested.
			final int finalSavedState = state;

			// Immediate feedback on our state
			this.setState(2);

			// This will walk the auth providers in order
			Authorisation bestAuth = (Authorisation)authProviders.get(0);

			// A provider that already holds the purchase wins and ends the search; otherwise the
			// last provider matching authClass is used, else the first.
			for (int i = 0; i < authProviders.size(); i++)
			{
				Authorisation auth = (Authorisation)authProviders.get(i);

				// Prefer the requested auth class
				if ((authClass != null) && (authClass.isAssignableFrom(auth.getClass())))
				{
					bestAuth = auth;
				}

				String productId = this.productIdForAuthoriser(auth);

				if (auth.hasPurchasedProductIdentifier(productId))
				{
					bestAuth = auth;
					break;
				}
			}

			final RunnableWith<Boolean> finalCompletion = completion;
			// Just setting this so the UI has something to go on
			this.setAuthOperationsTaskId(1);

			bestAuth.requestCredentialsForProductIdentifier(
					this.productIdForAuthoriser(bestAuth),
					new AuthCompletionHandler() {
						@Override
						public void run(
								String productIdentifier,
								String userid,
								String password,
								Dictionary httpHeaders,
								AuthError error)
                        {
							// hasAuthorisation needs both user id and password, or headers; a half
							// set of credentials reports false to the completion.
							Document.this.setState(finalSavedState);

							if (error != null)
							{
								AuthHelper.displayAuthError(error);

								if (finalCompletion != null)
								{
									finalCompletion.run(false);
								}
							}
							else
							{
								Document.this.setAuthUserid(userid);
								Document.this.setAuthPassword(password);
								Document.this.setAuthHeaders(httpHeaders);
								Document.this.setHasAuthorisation(((userid != null) && (password != null)) || (httpHeaders != null));

								if (finalCompletion != null)
								{
									finalCompletion.run(Document.this.hasAuthorisation());
								}
							}

							// Turn off the fake operation flag
							Document.this.setAuthOperationsTaskId(0);
						}
					});
		}
	}

	public String productIdForAuthoriser(
			Authorisation auth)
    {
		String result;

		// The product id is the category term whose scheme equals the provider key, falling back
		// to the uuid.
		String providerKey = auth.key();

		// Our document doesn't know its product, but its scheme might
		if (providerKey != null)
		{
			result = this.categoryWithScheme(providerKey);
		} else
		{
			result = null;
		}

		if (result == null)
		{
			result = this.uuid();
		}

		return(result);
	}

	boolean isNetworkReachable()
	{
		boolean result;

		if (NetworkReachability.isNetworkReachable())
		{
			result = true;
		}
		else
		{
			// No network connection
			this.displayErrorWithCode(-9);
			result = false;
		}

		return(result);
	}

	void displayErrorWithCode(int code)
	{
		String title;
		String message;
		Dictionary userInfo = new Dictionary();

		userInfo.setObject(this.uuid(), "KGDocumentUUID");

		switch (code)
		{
			case -9: // Cannot connect to the network
				title = StringUtils.getLocalizedString("pugpig_title_download_failed_network", "No internet connection.");
				message = StringUtils.getLocalizedString("pugpig_error_no_internet_connection", "Please connect to a Wi-Fi or mobile data network.");
				break;
			case -2: // Cannot download a particular URL
				title = StringUtils.getLocalizedString("pugpig_title_download_failed", "Download failed");
				if (this.pendingDownloadError != null)
				{
					message = String.format(StringUtils.getLocalizedString("pugpig_error_download_error_detailed", "There was an error while downloading: %s"), this.pendingDownloadError.getLocalizedMessage());
					userInfo.setObject(this.pendingDownloadError, "originalError");
				}
				else
				{
					message = StringUtils.getLocalizedString("pugpig_error_download_error", "There was an error while downloading.");
				}
				break;
			default:
				title = StringUtils.getLocalizedString("pugpig_title_download_failed", "Download failed");
				message = StringUtils.getLocalizedString("pugpig_error_download_error", "There was an error while downloading.");
				break;
		}

		Exception error = new DomainError(DocumentErrorDomain, code, userInfo);

		// Let the document manager decide whether to show the error
		if (DocumentManager.sharedManager().shouldDisplayError(error, title, message))
		{
			AlertView alert = new AlertView(title, message, null, StringUtils.getLocalizedString("pugpig_button_ok", "OK"));
			alert.show();
		}

	}

	public void checkCacheStatus()
	{
		// An empty cache means content marked downloaded (5) or updated (1) is gone, so the
		// document returns to new.
		if (cache.isEmpty() && ((state == 5) || (state == 1)))
		{
			// Reset state if necessary
			this.setState(0);

			// Try and redownload cover page
			this.setCoverModified(true);
		}
	}

	void checkIssueStatus() // update our current issue if necessary
	{
		Library lib = Library.sharedLibrary();

		if (lib.issueWithName(this.uuid()) != this.issue())
		{
			// We've changed issues under your feet
			this.initIssue();
		}
	}

	void downloadCoverImage()
	{
		// When the two flags match, the cover is marked modified so refreshCover will fetch it;
		// setCoverModified also sets coverShouldRefresh.
		if (coverShouldRefresh == coverModified)
		{
			// Automatically progress this guy
			this.setCoverModified(true);
		}

		// Seconds since the epoch stored as a float; at current magnitudes a float step is over a
		// minute, so the 30-second spacing is approximate. The attempt time starts at 0, so the
		// first call always proceeds.
		float now = new Date().getTime() / 1000.0f;

		// Only retry after a timeout
		if ((now - lastCoverImageDownloadAttempt) > 30.0f)
		{
            float newLastDownloadAttempt = now;

            setLastCoverImageDownloadAttempt(newLastDownloadAttempt);

            refreshCover();
		}
	}

	// Downloads the cover image again when it has been flagged for refresh
	void refreshCover()
	{
		// coverShouldRefresh is cleared before the download starts, so further calls do not start
		// a second request for the same cover.
		if (coverShouldRefresh)
		{
			this.checkCacheStatus();

			this.setCoverShouldRefresh(false);

			if (this.coverImageURL() != null)
			{
				// Download the file, clearing cache entries as necessary
				DocumentManager.sharedManager().startNetworkActivity();

				cache.downloadURL(this.coverImageURL(), new RunnableWith<Boolean>() {
					@Override
					public void run(Boolean result)
					{
						DocumentManager.sharedManager().endNetworkActivity();

						Document.this.setCoverModified(false);

						// Cover has changed, notify
						if (result)
						{
							Document.this.willChangeValueForKey("coverImage");
							Document.this.didChangeValueForKey("coverImage");

                            // Don't send DataSourceReadyNotification here
                            // Misleading since it is definitely not ready to be read
							DocumentManager.sharedManager().documents();
						}
					}
				});

			}
		}
	}

	void resumeDownloads()
    {
		if (state == 6)
		{
			// Don't resume while the issue is being cleared
		}
		else if ((state == 3) && (this.numberOfDownloadingAssets() == 0))
		{
			// If we're not downloading but we're in the downloading state, that'll stick us in a permanent spin
			// Force the state and notify
			if (downloadFailed == false)
            {
				this.setDownloadFailed(true);
				this.setDownloadFailureCause(-1);
			}

			this.downloadCompleteNotification();
		}
		else
		{
			// Assets are already downloading (because they weren't cancelled)
			// We need to track them again
			ArrayList assets = this.issue().downloadingAssets();

			// Assets still running in the issue are re-attached to this document so their
			// callbacks reach it again.
			if (assets.size() > 0)
			{
				this.setState(3);

				Log.log("resuming downloads for %s (%d assets)", this.uuid(), assets.size());
			}

			for (int i = 0; i < assets.size(); i++)
			{
				AssetDownload asset = (AssetDownload)assets.get(i);

				asset.downloadWithDelegate(this);
			}
		}
	}

	void downloadCompleteNotification()
	{
		// Only while downloading or unzipping
		if ((state == 3) ||
				(state == 4))
		{
			// Followon unzipping
			if ((downloadOperationsQueue != null) && (downloadOperationsQueue.operationCount() != 0))
			{
                // We'll call again when the unzip is done
                // But update state if necessary
                this.setState(4);
			}
			else
                if ((this.pendingUnzipURLs != null) && (this.pendingUnzipURLs.size() != 0))
                {
                    // As for the above, except we have to actually start them
                    this.setState(4);
                    this.reschedulePendingUnzips();
                }
                else
                {
                    // No more downloads queued up
                    // Destroy our data source
                    // Since it may have crept in early with the wrong data
                    if ((downloadFailed == false) && (DocumentManager.sharedManager().currentlyReadingDocument() != this))
                    {
                        this.setDataSourceCache(null);
                    }

                    // No responses for completed requests
                    sourceResponses.removeAllObjects();
                    sessionUrls.clear();

				// If we cannot get a data source from our content, that's a download error
				DocumentDataSource newDataSource = sourceTypeDelegate.dataSourceForDocument(this);

				// Success needs no recorded failure and a data source with at least one page;
				// otherwise cause -4 is set unless an earlier cause exists.
				if ((downloadFailed == false) && (newDataSource != null) && (newDataSource.numberOfPages() != 0))
				{
					// We're good!
					this.setState(5);

					this.setLastDownloadedDate(new Date());

					NotificationCenter.postNotification(DownloadDidSucceedNotification, this);
				}
				else
				{
					if (downloadFailed == false)
					{
						// No usable content
						this.setDownloadFailed(true);
						this.setDownloadFailureCause(-4);
					}

					// Failure, just go back to new
					this.setState(0);

					// No download date
					this.setLastDownloadedDate(null);

					// Notify we have failed
					NotificationCenter.postNotification(DownloadDidFailNotification, this);

					// Display error
					this.displayErrorWithCode(this.downloadFailureCause());
				}
			}
		}
	}

	private void queueNamedDownloadOperation(
			String name,
			Runnable operation)
	{
		if (downloadOperationsQueue == null)
		{
			this.setDownloadOperationsTaskId(0);
			this.setDownloadOperationsQueue(new OperationQueue());
			// One operation at a time, so unzips into the shared cache never overlap.
			downloadOperationsQueue.setMaxConcurrentOperationCount(1);

			// Observing operationCount is how the document learns the queue has drained; see
			// observeValueForKeyPath.
			downloadOperationsQueue.addObserver(this, "operationCount", 0, null);
		}

		// Task id 1 only marks that work is queued for the UI; it resets to 0 when the queue
		// empties.
		if (downloadOperationsTaskId == 0)
		{
			this.setDownloadOperationsTaskId(1);
		}

		downloadOperationsQueue.addNamedOperation(name, operation);
	}

	void checkIfDownloadOperationsQueueIsEmpty()
	{
		if ((downloadOperationsQueue == null) ||
				(downloadOperationsQueue.operationCount() == 0))
		{
			// No more active unzips
			if (state == 4)
			{
				// Update state as necessary
				// That will also trigger appropriate signals
				this.downloadCompleteNotification();
			}

			// Reset task tracking
			if (downloadOperationsTaskId != 0)
			{
				this.setDownloadOperationsTaskId(0);
			}

		}
	}

	String paneManagementPath()
	{
		URL paneManagementURL = URLUtils.URLByAppendingPathComponent(this.issue().contentURL(), "PaneManagement");
		return(paneManagementURL.getPath());
	}

	/**
	 * MD5 of all page URLs concatenated in page order, as UTF-8 without separators; for example
	 * "ab" then "c" hashes the same as "a" then "bc".
	 */
	static byte[] hashFromDataSource(DocumentDataSource dataSource)
	{
		int pages = dataSource.numberOfPages();
		ByteArrayOutputStream data = new ByteArrayOutputStream();

		for (int i = 0; i < pages; i++)
		{
			URL thisURL = dataSource.urlForPageNumber(i);

			// This should be a unique identifier per-document
			byte[] thisURLData = StringUtils.stringDataUsingEncoding(thisURL.toString(), "UTF-8");
			try
			{
				data.write(thisURLData);
			}
			catch (IOException e)
            {
				// ByteArrayOutputStream does not fail here
			}
		}

		return(DataUtils.MD5Digest(data.toByteArray()));
	}

	/**
	 * The unique name is the MD5 digest string of the uuid in UTF-8.
	 */
	static String uniqueNameFromString(String string)
	{
		byte[] stringData = StringUtils.stringDataUsingEncoding(string, "UTF-8");
		String result = DataUtils.MD5DigestString(stringData);
		return(result);
	}

	void release()
	{
        this.synchronize();
	}
	
	private String pendingUnzipPath()
	{
        return(StringUtils.stringByAppendingPathComponent(this.configurationPath(), "KGPendingUnzips"));
    }

    private void restartPendingUnzips()
    {
        ArrayList<String> zipList = ArrayUtils.withContentsOfFile(this.pendingUnzipPath());
        // With no list on disk the set starts empty; a TreeSet keeps the URLs sorted and without
        // duplicates.
        pendingUnzipURLs = (zipList != null) ? new TreeSet<String>(zipList) : (new TreeSet<String>());
		if (pendingUnzipURLs.size() > 0)
		{
			Log.log("restarting %d pending zip(s) for %s", pendingUnzipURLs.size(), uuid);
		}
        this.reschedulePendingUnzips();
    }

    private void reschedulePendingUnzips()
    {
		synchronized (this)
		{
			if (pendingUnzipURLs != null)
			{
				// Cross reference our currently operating set with pending zips
				// Restart any that are not currently in the queue
				HashSet<String> pendingUnzipOperationURLs = new HashSet<String>();
				if (downloadOperationsQueue != null)
				{
					pendingUnzipOperationURLs.addAll(downloadOperationsQueue.operationNames);
				}

				// URLs whose unzip is already queued by name are skipped, so a URL is never
				// unzipped twice at once.
				for (String sUrl : pendingUnzipURLs)
				{
					if (pendingUnzipOperationURLs.contains(sUrl))
					{
						Log.log("NOT rescheduling in-operation zip %s", sUrl);

						continue;
					}

					Log.log("rescheduling pending zip %s", sUrl);

					this.queueUnzipOperationForURL(URLUtils.URLWithString(sUrl));
				}
			}
		}
    }

    private void queueUnzipOperationForURL(URL url)
    {
		final URL finalUrl = url;
		Runnable op = new Runnable() {
			@Override
			public void run()
			{
				// On success the archive data is replaced with empty bytes; on failure the entry
				// is removed and cause -3 recorded unless an earlier cause exists.
				if (cache.unzipURL(finalUrl, Document.this))
				{
					// Clear the cached archive data
					cache.setData(new byte[0], finalUrl);
				}
				else
				{
					if (downloadFailed == false)
					{
						// Track this failure and reset state
						Document.this.setDownloadFailed(true);
						Document.this.setDownloadFailureCause(-3);
					}

					// If we can't unzip it, it's likely corrupted, so drop it from the cache
					cache.removeURL(finalUrl);
				}

				// Keep the pending list on disk up to date
				synchronized (Document.this)
				{
					String sUrl = finalUrl.toString();

					pendingUnzipURLs.remove(sUrl);

					ArrayUtils.writeToFile(new ArrayList<String>(pendingUnzipURLs), Document.this.pendingUnzipPath());
				}
			}
		};
		
		this.queueNamedDownloadOperation(url.toString(), op);
    }

	public void observeValueForKeyPath(
			String keyPath,
			Object object,
			Dictionary change,
			Object context)
	{
		// Operation count changes may arrive on other threads; the check runs on the main thread.
		Dispatch.performSelectorOnMainThread(this, "checkIfDownloadOperationsQueueIsEmpty", null);
	}

	//////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////// AssetURLConnectionDelegate methods
	//////////////////////////////////////////////////////////////////////////////

	@Override
	public void connectionDidReceiveResponse(
			AssetURLConnection connection,
			URLResponse response)
	{
		// Only the first response per original request URL is used; file: downloads never have one
		// read back.
		if (URLResponse.class.isAssignableFrom(response.getClass()))
		{
			sourceResponses.setObject(response, connection.originalRequest().URL().toString());
		}
	}

	@Override
	public void connectionDidWriteData(
			AssetURLConnection connection,
			long totalBytesWritten,
			long expectedTotalBytes)
	{
		// Progress is reported only when the total size is known; for example 512 of 2048 bytes
		// gives 0.25.
		if (expectedTotalBytes > 0)
		{
			// Update our asset
			AssetDownload asset = connection.newsstandAssetDownload();

			// Tell the delegate
			URL url = asset.URLRequest().URL();
			Dictionary userInfo = asset.userInfo();
			float progress = (float)totalBytesWritten / (float)expectedTotalBytes;
			sourceTypeDelegate.documentDidReceivePartOfURL(this, url, userInfo, progress);
		}
	}

	@Override
	public void connectionDidResumeDownloading(
			AssetURLConnection connection,
			long totalBytesWritten,
			long expectedTotalBytes)
	{
		// Nothing to do
	}

	@Override
	public void connectionDidFailWithError(
			AssetURLConnection connection,
			Exception error)
	{
		// Update our asset
		AssetDownload asset = connection.newsstandAssetDownload();

		URL url = asset.URLRequest().URL();

        Helper.Log("Asset %s: %s", url.toString(), error);

        // Errors the manager handles are not recorded as a download failure, but the connection
        // bookkeeping below is still cleared.
        boolean errorHandled = DocumentManager.sharedManager().connectionDidFailWithError(connection, error);

		if (!errorHandled)
		{
			if (downloadFailed == false)
			{
				// Track the fact that there was a failure
				this.setDownloadFailed(true);
				this.setDownloadFailureCause(-2);
			}

			// Only the first unhandled error is kept for the error message.
			if (pendingDownloadError == null)
			{
				// Report only the first error retrieved
				pendingDownloadError = error;
			}
		}

		// Just cleaning up our connection state
		String urlString = connection.originalRequest().URL().toString();
		// Removing the URL from sessionUrls lets it be requested again within the same session.
		sourceResponses.removeObjectForKey(urlString);
		sessionUrls.remove(urlString);
	}
	
	@Override
	public void connectionDidFinishDownloading(AssetURLConnection connection, URL destinationURL)
	{
		// destinationURL is the temporary location of the file that we will store in the cache

		String urlString = connection.originalRequest().URL().toString();

		URLResponse sourceResponse = urlString.startsWith("file://")
				? null : (URLResponse)sourceResponses.objectForKey(urlString);

		// Without a stored response, such as a file: URL, the result is treated as 200.
		int statusCode = (sourceResponse != null) ? sourceResponse.statusCode() : 200;

		Dictionary headerFields = (sourceResponse != null) ? sourceResponse.allHeaderFields() : null;

		String destinationPath = destinationURL.getPath();

		AssetDownload asset = connection.newsstandAssetDownload();

		URL url = asset.URLRequest().URL();

		Dictionary userInfo = asset.userInfo();

		// Only 2xx or 304 count as success
		boolean addedToCache = true;
		Exception error = null;

		// Success is any 2xx or a 304; for example 404 gives 404 / 100 = 4 and fails with an HTTP
		// DomainError.
		if ((statusCode / 100 != 2) && (statusCode != 304))
		{
			addedToCache = false;

			error = new DomainError("HTTP", statusCode);
		}
		else
		{
			// 304 = not modified
			boolean hasSomeData =
					(statusCode != 304) &&
							(FileManager.fileSize(destinationPath) > 0);

			if (hasSomeData)
			{
				addedToCache = cache.setDataFromFile(destinationPath, url);
				if (addedToCache)
				{
					cache.setHeaderFields(headerFields, url);
				}
			}
			else
			{
				// 304 or empty file
				// refresh date only for warm cache
				cache.setLastModifiedDate(new Date(), url);
				cache.setHeaderFields(headerFields, url);
			}

			// The temporary download file is deleted on every non-error path, whether or not it
			// was cached.
			FileManager.removeItemAtURL(destinationURL); // URL, not path

			// Pass on to our delegate

			if (addedToCache)
			{
				// The delegate's return value decides success, so a delegate that rejects the
				// content turns this into a failure with a null error.
				if (URLUtils.URLIsEqualToURL(url, sourceURL))
				{
					addedToCache = sourceTypeDelegate.documentDidFinishDownloadingSourceURL(this, url, sourceResponse, userInfo);
				}
				else
				{
					addedToCache = sourceTypeDelegate.documentDidFinishDownloadingAssetURL(this, url, sourceResponse, userInfo);
				}
			}
		}

		// Just cleaning up our connection state
		sourceResponses.removeObjectForKey(urlString);

		// Pass on health overall
		if (!addedToCache)
		{
			this.connectionDidFailWithError(connection, error);
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	// Observable interface
	//

	public static boolean automaticallyNotifiesObserversForKey(String theKey)
	{
		// These are notified explicitly
		return(!theKey.equals("state") && !(theKey.equals("coverImage")));
	}

    @Override
    public void addObserver(Object observer, String key, int options, Object context)
    {
        om.addObserver(observer, key, options, context);
    }

    @Override
    public void removeObserver(Object observer, String key)
    {
        om.removeObserver(observer, key);
    }

    @Override
    public void willChangeValueForKey(String key)
    {
        om.willChangeValueForKey(key);
    }

    @Override
    public void didChangeValueForKey(String key)
    {
        om.didChangeValueForKey(key);
    }


}
