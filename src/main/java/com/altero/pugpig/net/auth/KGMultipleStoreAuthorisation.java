/*
 * Combines up to three store back ends (Amazon, Google and a test store) and routes each call to
 * one of them. The add methods create the back ends; a creation failure is logged and leaves that
 * field null. findStoreToBuyFrom picks a store and caches it in a static field shared by all
 * instances. After that, credentials, key, price and purchase checks go to that store only.
 * hasPurchasedProductIdentifier differs: it asks every configured back end.
 */
package com.altero.pugpig.net.auth;

import com.amazon.device.iap.model.PurchaseResponse;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.auth.google.GoogleAuthorisation;
import com.altero.pugpig.net.auth.google.Purchase;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.DeviceIdentity;
import com.altero.pugpig.util.PPLog;

public class KGMultipleStoreAuthorisation implements com.altero.pugpig.net.auth.Authorisation {
	
	
	enum Store { UNDEFINED, AMAZON_STORE, GOOGLE_STORE, TEST_STORE };
	
	/**
	 * Static, so the choice is shared by all instances. Once set to a store, nothing in this class
	 * sets it back to UNDEFINED.
	 */
	static Store storeToBuyFrom = Store.UNDEFINED;

    protected Authorisation amazonAuthorisation;
    protected Authorisation googleAuthorisation;
    protected Authorisation testStoreAuthorisation;

    public void addGoogle(String endPoint, String keyPrefix) {
        // The public key and the test mode are set on GoogleAuthorisation before the instance is
        // built.
        GoogleAuthorisation.setPublicKey(PPConfig.sharedConfig().googlePlayPublicKey());
        try {
			GoogleAuthorisation.setTestMode(PPConfig.isDevelopmentMode());
	        this.googleAuthorisation = new GoogleAuthorisation(endPoint, keyPrefix, DeviceIdentity.deviceIdentity());
        } catch (Exception e) {
			PPLog.Log("KGMultipleStoreAuthorisation: addGoogle: %s", e.getLocalizedMessage());
		} 
    }

    public void addAmazon(String endPoint, String keyPrefix) {
        try {
            this.amazonAuthorisation = new com.altero.pugpig.net.auth.AmazonAuthorisation(endPoint, keyPrefix, DeviceIdentity.deviceIdentity());
        } catch (Exception e) {
			PPLog.Log("KGMultipleStoreAuthorisation: addAmazon: %s", e.getLocalizedMessage());
		} 
    }
    
    public void addTestStore(String endPoint, String keyPrefix) {
        this.testStoreAuthorisation = new TestStoreAuthorisation(keyPrefix);
    }

    @Override
    public boolean hasPurchasedProductIdentifier(String productIdentifier) {
        
        // Any back end that reports a purchase wins. Exceptions from the Amazon and Google checks
        // are swallowed and count as not purchased; the test store check is not wrapped.
        try {
        	if (amazonAuthorisation != null && amazonAuthorisation.hasPurchasedProductIdentifier(productIdentifier)) {
        		return true;
        	}        	
        } catch (Exception e) {}
        
        try {
        	if (googleAuthorisation != null && googleAuthorisation.hasPurchasedProductIdentifier(productIdentifier)) {
        		return true;
        	}        	
        } catch (Exception e) {}

        if (testStoreAuthorisation != null && testStoreAuthorisation.hasPurchasedProductIdentifier(productIdentifier)) {
      		return true;
        }

        return false;
    }

    @Override
    public void requestCredentialsForProductIdentifier(String productIdentifier, AuthCompletionHandler authCompletionHandler) {

    	// Each request goes only to the selected store. With no store found, the handler gets
    	// AuthError -1 at once.
    	switch (findStoreToBuyFrom()) {
		case AMAZON_STORE:
			PPLog.Log("KGMultipleStoreAuthorisation Amazon item requestCredentialsForProductIdentifier %s (store: %s)", productIdentifier, storeToBuyFrom);
			amazonAuthorisation.requestCredentialsForProductIdentifier(productIdentifier, authCompletionHandler);
			break;			
		case GOOGLE_STORE:
			PPLog.Log("KGMultipleStoreAuthorisation Google item requestCredentialsForProductIdentifier %s (store: %s)", productIdentifier, storeToBuyFrom);
			googleAuthorisation.requestCredentialsForProductIdentifier(productIdentifier, authCompletionHandler);
			break;			
		case TEST_STORE:
			PPLog.Log("KGMultipleStoreAuthorisation TestStore item requestCredentialsForProductIdentifier %s (store: %s)", productIdentifier, storeToBuyFrom);
			testStoreAuthorisation.requestCredentialsForProductIdentifier(productIdentifier, authCompletionHandler);
			break;			
		default:
			authCompletionHandler.run(productIdentifier, null, null, null, new AuthError(-1));
			break;			
		}   	
    }

    @Override
    public String key() {
    	switch (findStoreToBuyFrom()) {
		case AMAZON_STORE:
			return (amazonAuthorisation == null ? null : amazonAuthorisation.key());
		case GOOGLE_STORE:
			return (googleAuthorisation == null ? null : googleAuthorisation.key());
		case TEST_STORE:
			return (testStoreAuthorisation == null ? null : testStoreAuthorisation.key());
		default:
			break;
		}   	
    	
		return null;
    }
    
	private Store setStoreToBuyFrom(Store aStore) {
		storeToBuyFrom = aStore;
		return storeToBuyFrom;
	}
	
	Store findStoreToBuyFrom() {

		if (storeToBuyFrom != Store.UNDEFINED) return storeToBuyFrom;
		
		// Priority order: the test store in development mode; then the installing package; Amazon
		// reporting TRUE; Google reporting TRUE; Amazon reporting FALSE; Google in development
		// mode. Every choice that is made needs its back end to be non-null.
		if (testStoreAuthorisation != null && PPConfig.isDevelopmentMode()) {
			PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : TestStoreAuthorisation active");
			return setStoreToBuyFrom(Store.TEST_STORE);
		}

		PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : checking for package installer reference");
		try {
			// Asks Android which package installed this app. Any exception, or an installer whose
			// back end is missing, falls through to the availability checks.
			final String installerPackage = Application.context().getPackageManager().getInstallerPackageName(Application.context().getPackageName());
			if ("com.android.vending".equals(installerPackage) && googleAuthorisation != null) {
				PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : GoogleAuthorisation store is available (via package)");
				return setStoreToBuyFrom(Store.GOOGLE_STORE);
			} else if ("com.amazon.venezia".equals(installerPackage) && amazonAuthorisation != null) {
				PPLog.Log("KGMultipleStoreAuthorisation : AmazonAuthorisation store is available (via package)");
				return setStoreToBuyFrom(Store.AMAZON_STORE);
			}
		} catch (Exception e) {}	
		
		// Null means unknown. A null from storeIsAvailable, or an Amazon back end of neither
		// class, leaves it null, and that also skips the later FALSE fallback.
		Boolean amazonStoreIsAvailable = null;
		if (amazonAuthorisation != null) {
			try {
				if (amazonAuthorisation instanceof com.altero.pugpig.net.auth.AmazonAuthorisation) {
					amazonStoreIsAvailable =  ((com.altero.pugpig.net.auth.AmazonAuthorisation) amazonAuthorisation).storeIsAvailable();
				}
				if (amazonAuthorisation instanceof com.altero.pugpig.net.auth.AmazonSubscriptionAuthorisation) {
					amazonStoreIsAvailable =  ((com.altero.pugpig.net.auth.AmazonSubscriptionAuthorisation) amazonAuthorisation).storeIsAvailable();
				}
				if (Boolean.TRUE.equals(amazonStoreIsAvailable)) {
					PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : AmazonAuthorisation store is available");
					return setStoreToBuyFrom(Store.AMAZON_STORE);
				}
			} catch (Exception e) {}
		}

		// The cast relies on addGoogle being the only place that assigns googleAuthorisation.
		if (googleAuthorisation != null && Boolean.TRUE.equals(((GoogleAuthorisation) googleAuthorisation).storeIsAvailable())) {
			PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : GoogleAuthorisation store is available");
			return setStoreToBuyFrom(Store.GOOGLE_STORE);
		} 
		
		// Only an explicit FALSE, not null, selects Amazon at this point.
		if (amazonAuthorisation != null && Boolean.FALSE.equals(amazonStoreIsAvailable)) {
			PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : AmazonAuthorisation (sandbox mode)");
			return setStoreToBuyFrom(Store.AMAZON_STORE);
		}
		
		if (googleAuthorisation != null && PPConfig.isDevelopmentMode()) {
			PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : GoogleAuthorisation (sandbox mode)");
			return setStoreToBuyFrom(Store.GOOGLE_STORE);
		}
		
		PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : no store found");
		// UNDEFINED is not cached, so the whole search runs again on the next call.
		return Store.UNDEFINED;
	}

	//========================================================
	// Replicate Google / Amazon Authorisation methods
	//========================================================	

	/**
	 * @param productId
	 * @return the price string of this SKU
	 */
	public String price(String productId) {
    	switch (findStoreToBuyFrom()) {
		case AMAZON_STORE:
			return (amazonAuthorisation == null ? null : ((AmazonAuthorisation)amazonAuthorisation).price(productId));
		case GOOGLE_STORE:
			return (googleAuthorisation == null ? null : ((GoogleAuthorisation)googleAuthorisation).price(productId));
		case TEST_STORE:
			return (testStoreAuthorisation == null ? null : ((TestStoreAuthorisation)testStoreAuthorisation).price(productId));
		default:
			break;
		}    	
		return null;
	}	

	/**
	 * @param productId
	 * @return the numeric price of this SKU
	 */
	public double getPriceValue(String productId) {
    	switch (findStoreToBuyFrom()) {
		case AMAZON_STORE:
			// The Amazon branch returns fixed values: 0.0 here and an empty currency below.
			return 0.0;
		case GOOGLE_STORE:
			return (googleAuthorisation == null ? 0.0 : ((GoogleAuthorisation)googleAuthorisation).priceValue(productId));
		case TEST_STORE:
			return (testStoreAuthorisation == null ? 0.0 : ((TestStoreAuthorisation)testStoreAuthorisation).priceValue(productId));
		default:
			break;
		}    	
		return 0.0;
	}	

	/**
	 * @param productId
	 * @return the price currency of this SKU
	 */
	public String getPriceCurrency(String productId) {
    	switch (findStoreToBuyFrom()) {
		case AMAZON_STORE:
			return "";
		case GOOGLE_STORE:
			return (googleAuthorisation == null ? null : ((GoogleAuthorisation)googleAuthorisation).priceCurrency(productId));
		case TEST_STORE:
			return (testStoreAuthorisation == null ? null : ((TestStoreAuthorisation)testStoreAuthorisation).priceCurrency(productId));
		default:
			break;
		}    	
		return null;
	}	

	/**
	 * Does not depend on the selected store: an Amazon PurchaseResponse gives its receipt id, a
	 * Google Purchase gives its order id, and any other object gives null.
	 */
	public String getTransactionId(Object purchaseData) {
		if (purchaseData instanceof PurchaseResponse) {
			return ((PurchaseResponse)purchaseData).getReceipt().getReceiptId();
		}
		if (purchaseData instanceof Purchase) {
			return ((Purchase) purchaseData).getOrderId();
		}
		return null;
	}	

	/**
	 * @param productId
	 * @return whether it is possible to buy the item from the current store
	 */
	public boolean canPurchaseProductIdentifier(String productId) {
    	// The answer is false when no store is found or the chosen back end is null.
    	switch (findStoreToBuyFrom()) {
		case AMAZON_STORE:
			return (amazonAuthorisation == null ? false : ((AmazonAuthorisation)amazonAuthorisation).canPurchaseProductIdentifier(productId));
		case GOOGLE_STORE:
			return (googleAuthorisation == null ? false : ((GoogleAuthorisation)googleAuthorisation).canPurchaseProductIdentifier(productId));
		case TEST_STORE:
			return (testStoreAuthorisation == null ? false : ((TestStoreAuthorisation)testStoreAuthorisation).canPurchaseProductIdentifier(productId));
		default:
			break;
		}    	
		return false;
	}

	
	
}
