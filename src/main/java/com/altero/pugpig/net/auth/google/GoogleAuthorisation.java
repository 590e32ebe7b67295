/*
 * Connects to Google Play in-app billing through one static IabHelper and keeps a static Inventory
 * of product details and owned purchases. A credentials request for a product either starts a
 * purchase flow or, once a purchase is known, sends that purchase to the auth endpoint to be
 * exchanged for credentials. Requests wait in pendingCredentialsRequests and are handled one at a
 * time by processPendingCredentialRequests, which retries every 0.2 s until the helper is set up
 * and idle. Purchase results are matched back through developerPayloads, and every outcome is
 * posted as a "KGAuthChangeNotification". setPublicKey must be called before the public
 * constructor runs.
 */
package com.altero.pugpig.net.auth.google;

import android.content.Intent;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.net.auth.AuthCompletionHandler;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.ui.AlertView;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.XMLDOMParser;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GoogleAuthorisation implements Authorisation {
	/**
	 * Static, so it is set once through setPublicKey and shared by every instance; the public
	 * constructor throws InstantiationError while it is still null.
	 */
	static String base64EncodedPublicKey;
	/**
	 * Holds a String.format template with three %s slots for sku, signature and signed data, which
	 * validateAccess fills with URL-encoded values.
	 */
	String authEndPoint;
	/**
	 * Stored lowercased; product ids that do not start with it are refused or skipped throughout.
	 */
	String skuPrefix;

	/**
	 * Shared by all instances, created lazily in connectToGooglePlay, and read directly through
	 * its mSetupDone, mAsyncInProgress, mServiceConn and mPurchaseListener fields.
	 */
	static IabHelper mHelper;
	/**
	 * Flat list of alternating entries: a product id at an even index and its
	 * AuthCompletionHandler at the next index; every removal takes two entries at the same index
	 * so the pairs stay aligned.
	 */
	ArrayList pendingCredentialsRequests = new ArrayList();
	/**
	 * True while the head of the queue is being worked on; new requests only start the queue when
	 * this is false.
	 */
	boolean processingRequests;

	/**
	 * Maps a purchase request code to the product id it was launched for; an entry lives until the
	 * purchase fails or its credential check completes, and its presence blocks a second purchase
	 * flow for the same id.
	 */
	Map<Integer, String> developerPayloads = new HashMap<Integer, String>();
	
	/**
	 * Shared across instances, so every authoriser reads the same prices and purchases.
	 */
	static Inventory inventory = new Inventory();
	/**
	 * Keeps inventory queries to one at a time; calls arriving while one runs are retried after
	 * 0.2 s.
	 */
	static boolean fetchingInventory = false;

	/*                       Setup & Teardown                       */
	
	GoogleAuthorisation() {
		// This package-private constructor skips the public-key check, the Google Play connection
		// and all observer registration.
		super();
	}
	
	public GoogleAuthorisation(String authEndPoint, String skuPrefix, String uuid) {
		super();	
		
		if (base64EncodedPublicKey == null) {
			throw new InstantiationError("GoogleAuthorisation.setPublicKey() must be set to your base64 encoded key before creating any GoogleAuthorisation objects.");
		}
		
		// For an endpoint E this gives "E?sku=%s&sig=%s&data=%s".
		this.authEndPoint =	authEndPoint + "?sku=%s&sig=%s&data=%s";
		if (uuid != null && uuid.length() != 0) {
			try {
				// The uuid is appended after the three format slots and stays fixed text in every
				// request URL.
				this.authEndPoint += "&uuid=" + URLEncoder.encode(uuid, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// Ignore this
			}
		}
		
		// Lowercased so that startsWith checks against lowercased product ids match.
		this.skuPrefix = consistentProductId(skuPrefix);
			
		// Connect now and maintain the connection as long as possible.
		// If the user backgrounds the app and then returns, we'll have to reconnect.
		connectToGooglePlay();
		
		// Watch for activity lifecycle changes to keep Google Play connected
		NotificationCenter.addObserver(this, "fetchInventory", Application.DidFinishLaunchingNotification, null);
		NotificationCenter.addObserver(this, "fetchInventory", Application.WillEnterForegroundNotification, null);
		NotificationCenter.addObserver(this, "fetchInventory", Application.DidBecomeActiveNotification, null);
		NotificationCenter.addObserver(this, "fetchInventory", DocumentManager.OPDSChangedNotification, null);
		// On termination the helper is disposed and any queued requests are failed through
		// cleanUpAuthReferences.
		NotificationCenter.addObserver(this, "disconnectFromGooglePlay", Application.WillTerminateNotification, null);

		if (!subscriptionMode()) {
			NotificationCenter.addObserver(this, "fetchInventory", DocumentManager.OPDSChangedNotification, null);					
		}
	}

	
	/**
	 * Sets the key for every instance and for the helper, which reads it only when
	 * connectToGooglePlay first creates the helper.
	 */
	public static void setPublicKey(String key) {
		GoogleAuthorisation.base64EncodedPublicKey = key;
	}
	
	public boolean hasPurchasedProductIdentifier(String productIdentifier) {
		// The answer comes only from the cached inventory, with no network call, so it is false
		// until a fetch has returned the purchase.
		productIdentifier = consistentProductId(productIdentifier);
		if (productIdentifier.startsWith(skuPrefix) == false) return false;
		
		Purchase purchase = inventory.getPurchase(productIdentifier);
		return (purchase != null && verifyDeveloperPayload(purchase));
	}
	
	public boolean canPurchaseProductIdentifier(String productIdentifier) {
		// Unlike the purchase check, no prefix test is made here; an id counts as purchasable once
		// a fetch has returned its SkuDetails.
		productIdentifier = consistentProductId(productIdentifier);
		SkuDetails details = inventory.getSkuDetails(productIdentifier);
		return (details != null);
	}


	public void requestCredentialsForProductIdentifier(String productIdentifier, AuthCompletionHandler completionHandler) {
		// Reconnect to Google Play if necessary
		connectToGooglePlay();
		
		productIdentifier = consistentProductId(productIdentifier);
		
		// Ids outside the prefix fail at once with AuthError(-1) and are never queued.
		if (productIdentifier.startsWith(skuPrefix) == false) {
			completionHandler.run(productIdentifier, null, null, null, new AuthError(-1));
			return;
		}

		// The same id may be queued several times; sendSuccessfulNotifications and
		// sendFailedNotifications answer every matching pair together.
		pendingCredentialsRequests.add(productIdentifier);
		pendingCredentialsRequests.add(completionHandler);

		// This will start processing the next pending request
		if (processingRequests == false) {
			processPendingCredentialRequests();
		}
	}

	public String key() {
		// Returns a fixed schema URI string as this authoriser's key.
		return "http://schema.pugpig.com/productid/google";
	}

	
	/*                       Pricing Interface                      */

	public String price(String productId) {
		// The pricing methods only lowercase the id and defer to the inventory, so their results
		// depend on a completed fetch.
		productId = consistentProductId(productId);
		return inventory.getPrice(productId);
	}

	public double priceValue(String productId) {
		productId = consistentProductId(productId);
		return inventory.getPriceValue(productId);		
	}
	
	public String priceCurrency(String productId) {
		productId = consistentProductId(productId);
		return inventory.getPriceCurrency(productId);		
	}
	
	/*                       Google Landing Interface               */
	
	public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Static so an activity can forward its results; returns false whenever no helper exists
		// yet.
		if (mHelper == null) return false;
		
		// Pass on the activity result to the helper for handling
		if (!mHelper.mSetupDone && mHelper.mRequestCode == requestCode) {
			if (mHelper.mPurchaseListener != null) {
				IabHelper.logError("mHelper.mPurchaseListener needs to be handled despite setup not done");
		        IabResult result = new IabResult(requestCode, -1002, "Null data in IAB result");
		        mHelper.mPurchaseListener.onIabPurchaseFinished(result, null);
			}
		    return false;
		}
		else if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
			return true;
		}
		
		return false;		
	}
	

	
	
	/*                      Purchase Handling                       */
	
	static int requestCode = 1000;
	
	static boolean testMode = false;

	/**
	 * Pre-increment: successive calls return 1001, 1002 and so on, and each value serves as both
	 * the activity request code and the developer payload.
	 */
	int newDeveloperPayload() {
		return ++requestCode;
	}
	
	/**
	 * Linear reverse lookup by product id; returns 0 when none is found, a value
	 * newDeveloperPayload does not produce while the counter stays positive.
	 */
	int getDeveloperPayload(String productIdentifier) {
		
		for (Integer id : developerPayloads.keySet()) {
			if (developerPayloads.get(id).equals(productIdentifier)) {
				return id;
			}			
		}
		
		return 0;
	}
	
	/**
	 * Returns true for every purchase, so the purchase check above reduces to whether the
	 * inventory holds the purchase.
	 */
	boolean verifyDeveloperPayload(Purchase purchase) {
		return true;
	}

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			
			String productIdentifier = null;

			// Prefers the sku on the purchase; on failure there is no purchase, so the id is
			// recovered from the request code.
			if (purchase != null) {
				productIdentifier = purchase.getSku();
			} else if (developerPayloads!= null && developerPayloads.containsKey(result.getRequestCode())) {
				productIdentifier = developerPayloads.get(result.getRequestCode());
			}
		    	
			// Stays an error unless the branch that matches the request code succeeds.
			Authorisation.ChangeType changetype = Authorisation.ChangeType.error;
				
	        if (result.isFailure()) {
	        	IabHelper.logError(result.getMessage());

	        	// Store response codes map to AuthError types: user cancel (1 or the helper's
	        	// -1005) gives -3 with the alert suppressed, 2 gives -2, 4 gives -5, 7 gives -1
	        	// plus a forced inventory refresh, and anything else gives -1.
	        	switch (result.getResponse()) {
				// Purchase cancelled by the user
	        	case -1005:
				case 1:
					processErrorMessage(result.getRequestCode(), -3, null, true);
					break;
				
				// Store service unavailable
				case 2:
					processErrorMessage(result.getRequestCode(), -2, null, false);
					break;

				// Item unavailable
				case 4:
					processErrorMessage(result.getRequestCode(), -5, null, false);
					break;

				// Item already owned
				case 7:
					processErrorMessage(result.getRequestCode(), -1, 
										StringUtils.getLocalizedString("pugpig_auth_google_error_item_already_owned", "You already own this item."), false);

					// Re-fetch the Google Play inventory so the owned item is picked up
					fetchInventory(true);
					break;
				default:
					// In test mode, a refunded test result consumes the purchased test sku so it
					// can be bought again.
					if (testMode && "android.test.refunded".equals(productIdentifier)) {
						deleteTestPurchase("android.test.purchased");
					}
					processErrorMessage(result.getRequestCode(), -1, 
										StringUtils.getLocalizedString("pugpig_auth_google_error_unknown", "The store did not complete this purchase."), false);
				}
				
	        }
	        else if (!verifyDeveloperPayload(purchase)) {
	        	IabHelper.logError("Error purchasing. Authenticity verification failed.");
	        	processErrorMessage(result.getRequestCode(), -1, 
						StringUtils.getLocalizedString("pugpig_auth_google_verify_failed", "We could not verify this purchase."), false);
	        }
	        else if (developerPayloads.containsKey(result.getRequestCode())) {
	        	// The id comes from the map, which holds the lowercased form, rather than from the
	        	// purchase's sku.
	        	productIdentifier = developerPayloads.get(result.getRequestCode());
	        	changetype = (subscriptionMode() ? Authorisation.ChangeType.subscribe : Authorisation.ChangeType.purchase);
	        	// With the purchase in the inventory, the next processPendingCredentialRequests
	        	// pass finds it owned and moves on to validateAccess; the payload entry is kept
	        	// until that check finishes.
	        	inventory.addPurchase(purchase);
	        }
	        else {
	        	IabHelper.logError(String.format("Unknown payload: %d", result.getRequestCode()));
	        	processErrorMessage(result.getRequestCode(), -1, 
						StringUtils.getLocalizedString("pugpig_auth_google_error_unknown", "The purchase data could not be verified."), false);
	        }

	        // A notification is posted for every outcome, with the raw IabResult added under
	        // "google_iab_result".
	        Dictionary dict = buildNotificationDictionary(changetype, productIdentifier, purchase);
	        dict.setObject(result, "google_iab_result");
        	NotificationCenter.postNotification("KGAuthChangeNotification", GoogleAuthorisation.this, dict);

			// We need to check what to do next
			processPendingCredentialRequests();
		}
    };
    
    void processPendingCredentialRequests() {
    	// Cancels any scheduled retry so that only one delayed call is ever pending.
    	Dispatch.cancelPreviousPerformRequestsWithSelector(this, "processPendingCredentialRequests", null);
    	
    	// Wait until the helper is available before trying to do anything
    	if (isHelperReady() == false) {
    		// Polls every 0.2 s until setup is done and no asynchronous helper call is running.
    		Dispatch.performSelectorAfterDelay(this, "processPendingCredentialRequests", null, 0.2f);
    		return;
    	}
    	
    	// Process the first in line, assuming we have anything left to do
    	if (pendingCredentialsRequests.size() > 0) {
    		// Only the head is examined; its pair stays queued until a success or failure
    		// notification removes it.
    		String productIdentifier = (String) pendingCredentialsRequests.get(0);
    		
    		// So long as we have something worthy of checking, we must be processing a request
    		processingRequests = true;

    		// If the user has purchased this title, we can send it off for a subscription check
    		// If they haven't purchased this title, we can start a purchase on it (provided we haven't already started one for this product identifier)
    		if (hasPurchasedProductIdentifier(subscriptionMode() ? skuPrefix : productIdentifier)) {
    			// validateAccess removes the answered pairs through the notification methods and
    			// then calls back here to take the next head.
    			validateAccess(productIdentifier);
    		}
    		else if (developerPayloads.containsValue(productIdentifier) == false && isHelperReady()) {
    			// No purchase is queued for this item yet, so start one
    			
    			Integer developerPayload = newDeveloperPayload();
    			// Stored before the flow launches so the finish listener can map the request code
    			// back to the product.
    			developerPayloads.put(developerPayload, productIdentifier);

    			// The same number is passed as the request code and, in string form, as the
    			// payload; viewResultListener forwards the activity result to the helper.
    			mHelper.launchPurchaseFlow(
    			   Application.topViewController(), productIdentifier, 
    			   (subscriptionMode() ? "subs" : "inapp"), 
    			   developerPayload, mPurchaseFinishedListener, developerPayload.toString(),
    			   viewResultListener);
    		}
    	}
    	else {
    		// The queue is empty, so the next request will start processing again.
    		processingRequests = false;
    	}
    	
	}
    
    
    void processErrorMessage(int requestCode, int authErrorType, String authError, boolean suppressAlert) {
    	// Unknown request codes are ignored; for a known code, every queued request for its
    	// product fails, and removing the mapping lets a later request launch a new purchase.
    	if (developerPayloads.containsKey(requestCode)) {
    		String productIdentifier = developerPayloads.get(requestCode);
    		sendFailedNotifications(productIdentifier, authErrorType, authError, suppressAlert);
    		developerPayloads.remove(requestCode);
    	}    	
    }
    
    /*                  Subscription Validation                     */
    
    void validateAccess(final String productIdentifier) {
    	// Lowercased again because this method is also reached directly from the queue.
    	final String productId = consistentProductId(productIdentifier);
    	
    	try {
			// In subscription mode the purchase is stored under the sku prefix rather than the
			// document's own id.
			Purchase purchase = inventory.getPurchase(subscriptionMode() ? skuPrefix : productId);
			String signature = purchase.getSignature();
			String signedData = purchase.getOriginalJson();
			// Is 0 when the purchase was found in the inventory rather than bought in this
			// session; removing key 0 later then changes nothing.
			final int requestCode = getDeveloperPayload(productId);	    	
	    	// For productId "abc" the URL becomes E?sku=abc&sig=<encoded signature>&data=<encoded
	    	// JSON>, plus any uuid.
	    	URL url = URLUtils.URLWithString(String.format(authEndPoint, 	
	    					URLEncoder.encode(productId, "UTF-8"),
	    					URLEncoder.encode(signature, "UTF-8"), 
	    					URLEncoder.encode(signedData, "UTF-8")
	    					));
	    	URLRequest request = new URLRequest(url);
	    											
			// The log line replaces the signature and signed data with placeholders.
			IabHelper.logNote("GoogleAuth RequestCredentials %s", String.format(authEndPoint, productId, "[SIGNATURE]", "[SIGNED DATA]"));
			
			AsynchronousDownloader downloader = new AsynchronousDownloader();
			downloader.initWithRequest(request, new AsynchronousDownloadCompletionHandler() {
				public void run(URLResponse response, byte[] data, Exception e) {
					// parse it here and send the notifications sorted out
					boolean successful = false;
					String username = null, password = null;
					Dictionary headers = null;
					// Defaults to -2 when there is no body; a received body lowers it to -1, and a
					// parsed status can refine it to -3 (cancelled) or -4 (expired).
					int authErrorType = -2;
					String authError = null;
					
					if (data != null && e == null) {
						// The response holds credentials, so only its size is logged
						IabHelper.logNote("GoogleAuth RequestedCredentials: %d bytes", data.length);
						authErrorType = -1;
						
						// Parse Response 
						XMLDOMParser parser = (XMLDOMParser) new XMLDOMParser().initWithData(data);
						// May now be in form <error status="unauthorized"/>
						String errorCode = parser.stringFromQuery("/error/@status");
						if (errorCode == null) {
							errorCode = parser.stringFromQuery("/credentials/error/@status");
						}
						// The error message is only read from inside the credentials element.
						authError = parser.stringFromQuery("/credentials/error/@message");
						if (errorCode != null && errorCode.length() > 0) {
							if (errorCode.equalsIgnoreCase("PurchaseCancelled")) {
								authErrorType = -3;
							} else if (errorCode.equalsIgnoreCase("SubscriptionExpired")) {
								authErrorType = -4;
							}
						}
						
						username = parser.stringFromQuery("/credentials/userid");
						password = parser.stringFromQuery("/credentials/password");
						headers = parser.dictionaryFromQuery("/credentials/header", "@name");
						
						// Success needs either a non-empty username and password or at least one
						// header; a reply with headers alone succeeds with null username and
						// password.
						if ((username != null && password != null && username.length() > 0 && password.length() > 0) 
								|| (headers != null && headers.count() > 0)) {
							
							successful = true;
							sendSuccessfulNotifications(productId, username, password, headers);
						}
					}
					else {
						IabHelper.logNote("GoogleAuth RequestedCredentials error: %s", 	(e != null ? e.getLocalizedMessage() : "(null)"));
					}					
										
					if (!successful) {
						// Fails every queued request for this product and posts an error change
						// notification.
						sendFailedNotifications(productId, authErrorType, authError, false);
			        	NotificationCenter.postNotification("KGAuthChangeNotification", GoogleAuthorisation.this, 
			        				buildNotificationDictionary(Authorisation.ChangeType.error, productIdentifier, null));
					}

					// The mapping is removed whatever the outcome, so a later request can start a
					// fresh purchase or check.
					developerPayloads.remove(requestCode);	    	
					processPendingCredentialRequests();												
				}
			});			
    	} catch (UnsupportedEncodingException e) {
    		// Our encoding should always support UTF-8, surely?
    	}
		
	}
	
	/**
	 * Advances i only on a miss, because removing a pair shifts the next pair into slot i.
	 * Example: [a,h1,b,h2,a,h3] with id a runs h1, leaving [b,h2,a,h3]; i moves to 2, and h3 runs.
	 */
	void sendSuccessfulNotifications(String productIdentifier, String username, String password, Dictionary headers) {
		// Go through all the pending credentials requests and if they match this, send them the successful response
		for (int i = 0; i < pendingCredentialsRequests.size(); ) {
			String storedId = (String)pendingCredentialsRequests.get(i);	    			
			if (storedId.equals(productIdentifier)) {
				AuthCompletionHandler handler = (AuthCompletionHandler)pendingCredentialsRequests.get(i + 1);
				handler.run(storedId, username, password, headers, null);
				pendingCredentialsRequests.remove(i);
				pendingCredentialsRequests.remove(i);
			}
			else i += 2;
		}		
	}

	void sendFailedNotifications(String productIdentifier, int authErrorType, String authError, boolean suppressAlert) {
		// Go through all the pending credentials requests and send them the failed response
		AuthError error = new AuthError(authErrorType, authError, null, suppressAlert);
		for (int i = 0; i < pendingCredentialsRequests.size(); ) {
			String storedId = (String)pendingCredentialsRequests.get(i);			
			if (storedId.equals(productIdentifier)) {
				AuthCompletionHandler handler = (AuthCompletionHandler)pendingCredentialsRequests.get(i + 1);	
				handler.run(storedId, null, null, null, error);
				pendingCredentialsRequests.remove(i);
				pendingCredentialsRequests.remove(i);
			}
			else i += 2;
		}		
	}
	
	/**
	 * This no-argument form is the target of the notification observers and the delayed selector
	 * calls.
	 */
	void fetchInventory() {
		fetchInventory(false);
	}
	
	void fetchInventory(boolean refreshLookups) {
    	// Drops any scheduled retry so repeated triggers collapse into a single fetch.
    	Dispatch.cancelPreviousPerformRequestsWithSelector(this, "fetchInventory", null);
		
    	if (refreshLookups) {
    		// Emptying the lookup list makes the next query ask for owned purchases again, since
    		// that flag is tied to an empty list.
    		inventory.mSkuLookups = new ArrayList<String>();
    	}
    	
		// Reconnect to Google Play if necessary
		connectToGooglePlay();
		
    	// Wait until the helper is available before trying to do anything
    	if (isHelperReady() == false || fetchingInventory == true) {
    		// Retries every 0.2 s while the helper is busy or another fetch is running.
    		Dispatch.performSelectorAfterDelay(this, "fetchInventory", null, 0.2f);
    		return;
    	}

    	final ArrayList<String> docSkus = new ArrayList<String>();
		final ArrayList<String> subSkus = new ArrayList<String>(); 

		IabHelper.logDebug("GoogleAuthorisation: fetchInventory: %s refresh: %s", skuPrefix, (refreshLookups ? "Y" : "N"));

		// subscriptionMode returns false in this class, so the per-document branch runs unless a
		// subclass overrides it.
		if (subscriptionMode()) {
			// Query for the subs that never change
			if (inventory.hasSku(skuPrefix) == false) {
				subSkus.add(skuPrefix);
			}
		
		} else {

			// Collect the documents whose store product still needs a lookup
			Iterator<Document> documents = DocumentManager.sharedManager().documents().iterator();
			while (documents.hasNext()) {
				Document document = (Document)documents.next();
				// productIdForAuthoriser may give null; consistentProductId passes null through,
				// and the next check skips it.
				String storeProductId = consistentProductId(document.productIdForAuthoriser(GoogleAuthorisation.this));
				IabHelper.logDebug("GoogleAuthorisation: fetchInventory: storeProductId: %s", storeProductId);
				
				if (storeProductId != null) {
					if (storeProductId.startsWith(skuPrefix) && 
									(inventory.hasSku(storeProductId) == false)) {
						// Only documents that require authorisation and are not yet in the
						// inventory are looked up.
						if (document.requiresAuthorisation()) {
							docSkus.add(storeProductId);	
						}
					}
				}
			}			
		}

		// Query again for the details of each purchase
		if (inventory.mSkuLookups.size() == 0 || subSkus.size() > 0 || docSkus.size() > 0) {	    
			// A query runs only on the first fetch, after a refresh, or when new skus appear;
			// otherwise the method does nothing.
			fetchingInventory = true;

			if (inventory.mSkuLookups.size() == 0) IabHelper.logDebug("Fetching inventory for purchases");
			if (subSkus.size() > 0) IabHelper.logDebug(String.format("Fetching inventory for subscription: %s", subSkus.get(0)));
			if (docSkus.size() > 0) IabHelper.logDebug(String.format("Fetching inventory for %d item%s", docSkus.size(), (docSkus.size() == 1 ? ": " + docSkus.get(0) : "s")));
			try {
	    		// The first argument asks Google Play for owned purchases only while no lookups
	    		// have been recorded yet.
	    		mHelper.queryInventoryAsync(inventory.mSkuLookups.size() == 0, docSkus, subSkus, new IabHelper.QueryInventoryFinishedListener() {
	    			public void onQueryInventoryFinished(IabResult result, Inventory inv) {
	    				IabHelper.logDebug("GoogleAuthorisation: onQueryInventoryFinished: %s", result.getRequestCode());

	    				// Success here means request code 0 and a non-null inventory; the queried
	    				// skus are then recorded so they are not asked for again.
	    				if (result.getRequestCode() == 0 && (inv != null)) {
			    			inventory.addInventory(inv);
			    			inventory.addLookups(docSkus);
			    			inventory.addLookups(subSkus);
			    			
			    			// Notify the parent object of this change
			    			NotificationCenter.postNotification("KGAuthChangeNotification", GoogleAuthorisation.this, 
					        		buildNotificationDictionary(Authorisation.ChangeType.restore, null, inv));
	    				}
	    				else {
	    					// A failed query is retried after 30 s.
	    					Dispatch.performSelectorAfterDelay(GoogleAuthorisation.this, "fetchInventory", null, 30.0f);
	    				}
	    				
	    				// Cleared on both paths so that waiting fetches can proceed.
	    				fetchingInventory = false;
	    			}
	    		});
			} catch (IllegalStateException ex) {
				// If the helper throws IllegalStateException, the fetch is retried after 1 s.
				Dispatch.performSelectorAfterDelay(GoogleAuthorisation.this, "fetchInventory", null, 1.0f);
			}
		}    	
		
	}
	
	boolean subscriptionMode() {
		// Always false here, so purchases use the "inapp" type and each document has its own sku.
		return false;
	}
	
	boolean isHelperReady() {
		// Reads mHelper without a null check, so connectToGooglePlay must have created the helper
		// before this is called.
		return (mHelper.mSetupDone && !mHelper.mAsyncInProgress);
	}
	
	/*                      Google Play Connection                  */
	
	void disconnectFromGooglePlay() {
		// Queued requests are failed and the helper flags reset before the helper is disposed.
		cleanUpAuthReferences();
		
		if (mHelper != null) {
			mHelper.dispose();
		}		
	}
	
	void connectToGooglePlay() {
		
		// Connect to Google Play
		if (mHelper == null) {
			// Created once; logging is turned on only if test mode was already set at this point.
			mHelper = new IabHelper(Application.context(), base64EncodedPublicKey);
			IabHelper.showLogs = testMode;			
		}
		
		// Without a service connection, reset and redo the setup
		if (mHelper.mServiceConn == null) {
			// cleanUpAuthReferences clears mSetupDone, so the setup below always starts after this
			// reset.
			cleanUpAuthReferences();

			if (!mHelper.mSetupDone) {
				// Connect
				mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					public void onIabSetupFinished(IabResult result) {
						if (!result.isSuccess()) {
							// Oh noes, there was a problem.
							IabHelper.logError("Failed to setup in-app billing: " + result);
							// Marks the store as unavailable and skips the inventory fetch.
							storeIsAvailableFlag = false;
							return;
						}

						storeIsAvailableFlag = true;
						// The first inventory fetch runs once setup has succeeded.
						fetchInventory();
					}
				});
			}
		}
	}
	
	void cleanUpAuthReferences() {
		// Clears the payload map, so purchase results still in flight will not map back to a
		// product.
		developerPayloads.clear();
		
    	// Each queued pair is removed and a handler is called with AuthError(-1); the call is
    	// wrapped so an exception cannot stop the loop.
    	for (int i = 0; i < pendingCredentialsRequests.size(); ) {
    		String productIdentifier = (String) pendingCredentialsRequests.get(i);
    		try {
				((AuthCompletionHandler)pendingCredentialsRequests.get(1)).run(productIdentifier, null, null, null, 
						new AuthError(-1));      			
    		} catch (Exception ex) {
    			
    		}
			pendingCredentialsRequests.remove(i);
			pendingCredentialsRequests.remove(i);
    	}
    	// Lets the next request start the queue again.
    	processingRequests = false;

    	// Reset in-progress
		mHelper.mAsyncInProgress = false;
		
		// Drop any pending purchase listener
    	mHelper.mPurchaseListener = null;
    	
    	// Force a new setup
    	mHelper.mSetupDone = false;
	}

	/**
	 * The completion handler receives no request code, so the helper's current mRequestCode is
	 * passed instead.
	 */
	ViewController.IntentCompletionHandler viewResultListener = new ViewController.IntentCompletionHandler() {
		public void run(int resultCode, Intent data) {
			GoogleAuthorisation.handleActivityResult(mHelper.mRequestCode, resultCode, data);
		}
	};

	
	/**
	 * Null until the first setup finishes, so storeIsAvailable reports null for unknown, then TRUE
	 * or FALSE.
	 */
	static Boolean storeIsAvailableFlag = null;
	
	public Boolean storeIsAvailable() {
		return GoogleAuthorisation.storeIsAvailableFlag;
	}
	
	/*                      Utilities                */
	
	String consistentProductId(String id) {
		// Every product id in this class passes through here, so comparisons and map keys are
		// lowercase; null stays null.
		return (id == null ? null : id.toLowerCase());
	}
	
	/**
	 * Builds the change payload with the keys "provider", "type", "identifier" (only when id is
	 * non-null) and "extra" (only when extra is non-null).
	 */
	static Dictionary buildNotificationDictionary(ChangeType type, String id, Object extra) {
		Dictionary dict = new Dictionary();
		dict.setObject("Google Play", "provider");
		if (id != null) {
			dict.setObject(id, "identifier");			
		}
		dict.setObject(type, "type");
		if (extra != null) {
			dict.setObject(extra, "extra");
		}
		return dict;
	}
				
	public static void setTestMode(boolean enable) {
		// The flag is static; it affects helper logging only if set before the helper is created.
		GoogleAuthorisation.testMode = enable;
		if (GoogleAuthorisation.testMode) {
			IabHelper.logNote("Google Play IAP: TEST MODE IS ENABLED - DO NOT SUBMIT THIS APP TO THE STORE");
		}
	}
	
	// Consumes a test purchase so it can be bought again (test mode only)
	void deleteTestPurchase(final String sku) {
		// Outside test mode this method does nothing.
		if (!testMode) return;
		// Cancels any delayed retry for the same sku before trying again.
		Dispatch.cancelPreviousPerformRequestsWithSelector(GoogleAuthorisation.this, "deleteTestPurchase", sku);		
		
		try {
			Purchase purchase = inventory.getPurchase(sku);
			if (purchase != null) {
				mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
					public void onConsumeFinished(Purchase purchase, IabResult result) {
						// The purchase is erased from the inventory whatever the consume result
						// reports.
						inventory.erasePurchase(sku);
						
						IabHelper.logDebug("Reset " + purchase.getSku());
						new AlertView("TEST BEHAVIOUR", sku + " has been removed from purchases, but you need to stop your app and clear all data to see this change.",
								null, StringUtils.getLocalizedString("pugpig_button_ok", "OK"), (String[]) null).show();
					}
				});			
			}
		} catch (IllegalStateException ex) {
			// IllegalStateException from a busy helper is retried after 0.5 s; any other exception
			// is only logged.
			Dispatch.performSelectorAfterDelay(GoogleAuthorisation.this, "deleteTestPurchase", sku, 0.5f);
		} catch (Exception ex) {
			IabHelper.logDebug(ex.getMessage());
		}
	}
}
