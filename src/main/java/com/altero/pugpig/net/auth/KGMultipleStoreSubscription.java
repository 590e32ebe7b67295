/*
 * Holds one subscription SKU, its description, an availability flag that starts true, and its
 * Google subscription back end.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.net.auth.google.GoogleSubscriptionAuthorisation;

class KGMultipleStoreSubscription {

	String sku;
	String description;
	boolean available = true;
	GoogleSubscriptionAuthorisation googleSubscriptionAuthorisation;

	boolean googleStoreIsAvailable() {
		// True only when a back end exists and reports TRUE; null counts as unavailable.
		return (googleSubscriptionAuthorisation != null && googleSubscriptionAuthorisation.storeIsAvailable() != null && googleSubscriptionAuthorisation.storeIsAvailable());
	}
}
