package com.altero.pugpig.net.auth;

/**
 * A source of edition credentials: a store (Google Play, Amazon, the test store), the publisher's
 * own sign-in, or a collection of them. Documents ask each registered authorisation whether their
 * product has been bought and which one to request credentials from.
 *
 * Changes are posted as "KGAuthChangeNotification" with a userInfo holding "provider", "type" (a
 * {@link ChangeType}), and where known "identifier" and "extra".
 */
public interface Authorisation
{
    /**
     * The kind of change a "KGAuthChangeNotification" reports.
     */
    enum ChangeType { error, purchase, subscribe, restore }

    /**
     * Whether the product (or a subscription covering it) is owned, from what is known now,
     * without asking anyone.
     */
    boolean hasPurchasedProductIdentifier(String productIdentifier);

    /**
     * Asks for the credentials that unlock the product, buying it first where this authorisation
     * sells it. The handler gets either credentials (user id and password, or headers) or an
     * error.
     */
    void requestCredentialsForProductIdentifier(String productIdentifier, AuthCompletionHandler completion);

    /**
     * The category scheme under which a document names its product id for this authorisation,
     * or null when the document's uuid is used.
     */
    String key();
}
