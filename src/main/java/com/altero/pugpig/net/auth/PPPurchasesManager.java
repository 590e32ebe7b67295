/*
 * Turns purchase and sign-in provider descriptions into live authorisers and answers the app's
 * questions about buying, login and subscription state. Descriptions come from saved user
 * defaults, from the app config, or from an OPDS feed's pp:authorisation element. All of them are
 * first turned into Dictionary objects keyed by the constants below, and applyProviders rebuilds
 * three things from them: one single-issue store authoriser, one subscription store authoriser and
 * a list of Pugpig authorisers. These are also registered in PPDocumentUtils.authProviders() and
 * DocumentManager. setup() should run early and setupWithFeed() after each feed load; the latter
 * only re-applies and posts the auth-change notification when the providers' signature string
 * changes, and the observer then pushes user info to analytics.
 */
package com.altero.pugpig.net.auth;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.container.OPDSFeed;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.AlertView;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.DeviceIdentity;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPJSONSerialization;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;

import java.net.URL;
import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * Supports notification of {@link #KGAuthChangeNotification}
 *
 * see also {@link KGAnalyticsManager}, {@link KGMultipleStoreAuthorisation}, {@link PPPugpigAuthorisation}
 */
public class PPPurchasesManager {
    /**
     * Created on the first sharedManager call and kept for the life of the process.
     */
    private static PPPurchasesManager sharedInstance = null;
    /**
     * Single-issue store authoriser shared by every store provider that supplies a single purchase
     * prefix; null when none does.
     */
    public KGMultipleStoreAuthorisation appStoreSingleAuth;
    /**
     * Subscription store authoriser, created on the first store provider that lists subscriptions;
     * null otherwise.
     */
    public KGMultipleStoreSubscriptionAuthorisation appStoreSubsAuth;
    /**
     * One entry per Pugpig or store-less provider, in the order applied; final, so rebuilding
     * clears it in place instead of replacing it.
     */
    public final ArrayList<PPPugpigAuthorisation> pugpigAuths = new ArrayList<PPPugpigAuthorisation>();

    /**
     * Package-visible provider dictionary keys and the test store name, so other classes in this
     * package can read and build the same dictionaries.
     */
    static final String KGAuthProviderName = "Name", KGAuthProviderStore = "Store",
            KGAuthProviderStoreTestStore = "teststore";

    /**
     * Dictionary keys written by the feed parsers are the same ones read by applyProviders,
     * initPugpigAuthorisation and hashForProviders, and saved lists are read back with them too,
     * so changing a value breaks providers already stored on the device. Both KGAuthProviderName
     * and KGSubscriptionName are "Name", but they are used in different dictionaries.
     */
    private static final String KGAuthChangeNotification = "KGAuthChangeNotification",
            KGActiveAuthProviderList = "KGActiveAuthProviderList", KGActiveAuthProvidersHash = "KGActiveAuthProvidersHash",
            KGAuthMethodKeySignIn = "Sign In", KGAuthMethodKeyRenew = "Renew Token",
            KGAuthMethodKeyVerify = "Verify Subscription", KGAuthMethodKeyEditionCredentials = "Edition Credentials",
            KGAuthMethodKeySignOut = "Sign Out", KGAuthParameterShouldPost = "Should POST",
            KGAuthParameterAutoLogin = "Automatic Login",
            KGAuthProviderStoreGoogle = "google",
            KGAuthProviderStoreAmazon = "amazon", KGAuthProviderStorePugpig = "pugpig",
            KGAuthProviderMethods = "Methods",
            KGAuthProviderParameters = "Parameters", KGAuthProviderParameterFormatting = "Parameter Formatting",
            KGAuthProviderParametersUserId = "User ID", KGAuthProviderParametersPassword = "User Password",
            KGAuthParameterToken = "Token", KGAuthParameterProductId = "Product ID", KGAuthParameterDeviceId = "Device ID",
            KGAuthProviderEndpoint = "Endpoint", KGAuthProviderSingleAuthProductPrefix = "Single Purchase Prefix",
            KGAuthProviderAllowSingleIssuePurchase = "Allow Single Issue Purchase",
            KGAuthProviderRestMode = "NoQuery",
            KGAuthProviderSubscriptions = "Subscriptions", KGAuthProviderSubscriptionsParent = "Subscriptions Parent",
            KGSubscriptionIdentifier = "Identifier", KGSubscriptionName = "Name", KGSubscriptionAvailable = "Available";

    /**
     * Lazily creates the singleton and, only at that moment, subscribes it to the auth-change
     * notification. This means the observer is registered once, and every later post refreshes the
     * analytics user properties.
     */
    public static PPPurchasesManager sharedManager() {
        if (sharedInstance == null) {
            sharedInstance = new PPPurchasesManager().init();
            NotificationCenter.addObserver(sharedInstance, "authChangeNotification", KGAuthChangeNotification, null);
        }
        return sharedInstance;
    }

    private PPPurchasesManager() {
    }

    /**
     * Placeholder initialiser kept as a step of construction; it sets no state.
     */
    private PPPurchasesManager init() {
        return this;
    }

    /**
     * Must run before setupWithFeed so that providers exist from the start. The test store is
     * enabled first so that applyProviders can append it to whichever list is used.
     */
    public void setup() { // early setup
        TestStoreAuthorisation.enableIfInConfigAndDebugMode();
        // use the providers saved from the last feed, otherwise fall back to PPConfig
        ArrayList<Dictionary> authProviders = (ArrayList<Dictionary>) PPJSONSerialization.deserializeArrayList(new UserDefaults()
                .stringForKey(KGActiveAuthProviderList));
        // Null when nothing has been saved yet, or when the saved text does not deserialize to a
        // list; the config providers are then used instead.
        if (authProviders == null) {
            authProviders = PPConfig.sharedConfig().authProviders();
        }
        // With neither source available nothing is applied, and the fields keep their current
        // values.
        if (authProviders != null) applyProviders(authProviders);
        // applyProviders posts nothing, so the observer method is called directly with a null
        // notification, which it ignores.
        authChangeNotification(null); // updates analytics user info
    }

    /**
     * Rebuilds providers only when the feed's provider set differs from the saved one. A feed with
     * no pp:authorisation element yields null and leaves the current providers untouched.
     */
    public void setupWithFeed(OPDSFeed feed) {
        ArrayList<Dictionary> feedAuthProviders = authProvidersFromFeed(feed);
        if (feedAuthProviders != null) {
            UserDefaults userDefaults = new UserDefaults();
            String feedAuthProvidersHash = hashForProviders(feedAuthProviders);
            String activeAuthProvidersHash = userDefaults.stringForKey(KGActiveAuthProvidersHash);
            // The comparison is on the signature string, not the objects. Reloading an identical
            // feed therefore keeps the existing Pugpig authorisers and their login state instead
            // of recreating them.
            if (activeAuthProvidersHash == null || !activeAuthProvidersHash.equals(feedAuthProvidersHash)) {
                // The list and its signature are saved before applying, so the next setup() starts
                // from this feed's providers even if the app stops early.
                userDefaults.setObject(PPJSONSerialization.serialize(feedAuthProviders), KGActiveAuthProviderList);
                userDefaults.setObject(feedAuthProvidersHash, KGActiveAuthProvidersHash);
                userDefaults.synchronize();

                applyProviders(feedAuthProviders);
                // Posted only after a real change; the registered observer then updates analytics.
                NotificationCenter.postNotification(KGAuthChangeNotification, null);
            }
        }
    }

    /**
     * Logs out every Pugpig authoriser and then drops all providers. Removing the saved list and
     * signature makes the next setupWithFeed re-apply even an unchanged feed, and makes setup()
     * fall back to the config. No notification is posted here.
     */
    public void resetAuthorisationProviders() {
        if (PPDocumentUtils.authProviders() != null) {
            PPDocumentUtils.authProviders().clear();
        }
        for (PPPugpigAuthorisation auth : pugpigAuths) {
            auth.logout();
        }
        appStoreSingleAuth = null;
        appStoreSubsAuth = null;
        pugpigAuths.clear();
        // The store preference is static on KGMultipleStoreAuthorisation, so it has to be reset
        // explicitly; clearing the fields alone would not reset it.
        KGMultipleStoreAuthorisation.storeToBuyFrom = KGMultipleStoreAuthorisation.Store.UNDEFINED;
        UserDefaults userDefaults = new UserDefaults();
        userDefaults.remove(KGActiveAuthProviderList);
        userDefaults.remove(KGActiveAuthProvidersHash);
        userDefaults.synchronize();
    }

    /**
     * Target of the notification registered in sharedManager and also called directly from setup;
     * the notification argument is not read.
     */
    private void authChangeNotification(Notification notification) {
        KGAnalyticsManager.sharedInstance().setCustomUserProperties(userInfo());
    }

    /**
     * Returns the first authoriser's info, unless some authoriser has an active subscription; the
     * first such one wins. For example, with [A inactive, B active], A's info is taken first and
     * then replaced by B's. An empty list gives null.
     */
    public Dictionary userInfo() { // prefers an auth with an active subscription, else the first one
        Dictionary userInfo = null;
        for (PPPugpigAuthorisation auth : pugpigAuths) {
            if (auth.subscriptionActive) {
                userInfo = auth.userInfo();
                break;
            } else if (userInfo == null) {
                userInfo = auth.userInfo();
            }
        }
        return userInfo;
    }

    /**
     * Walks the Pugpig authorisers in order and uses the first one with non-empty global
     * credentials. A token "abc" with global credentials "xyz" gives "abc:xyz". When no authoriser
     * has any global credentials the result is null.
     */
    public String globalAuthCredentials() {
        // prepend pugpig token, but only return an actual value if a global auth is set
        for (PPPugpigAuthorisation auth : pugpigAuths) {
            String globalAuth = auth.globalCredentials();
            if (globalAuth != null && globalAuth.length() > 0) {
                return PPStringUtils.machineFormat("%s:%s", auth.activeToken(), globalAuth);
            }
        }
        return null;
    }

    // client API starts here
    public boolean canBuySingleIssues() {
        return appStoreSingleAuth != null;
    }

    /**
     * A null document or a missing single-issue authoriser gives false. Otherwise the product id
     * is derived from the document for that authoriser and checked against it.
     */
    public boolean canBuySingleDocument(Document doc) {
        return doc != null && canBuySingleIssues() && ((appStoreSingleAuth.canPurchaseProductIdentifier(
                documentProductIdForAuthoriser(doc, appStoreSingleAuth))));
    }

    /**
     * Starts from the localized no-price string and replaces it with the store price only when a
     * single-issue authoriser exists.
     */
    public String priceStringForDocument(Document doc) {
        String price = Application.context().getResources().getString(R.string.pugpig_if_no_price);
        if (appStoreSingleAuth != null) {
            price = appStoreSingleAuth.price(documentProductIdForAuthoriser(doc, appStoreSingleAuth));
        }
        return price;
    }

    /**
     * doc must not be null; the document's own purchased flag is checked before any provider is
     * asked.
     */
    public boolean hasPurchasedDocument(Document doc) {
        return doc.isPurchased() || isCurrentlyAuthorisedFor(doc);
    }

    /**
     * Asks each registered provider in turn and stops at the first yes. The product id is always
     * derived with appStoreSingleAuth's key, so when that authoriser is null the document uuid is
     * used for every provider.
     */
    public boolean isCurrentlyAuthorisedFor(Document doc) { // doesn't check isPurchased
        boolean isAuthorised = false;
        for (Object auth : PPDocumentUtils.authProviders()) {
            if (((Authorisation) auth).hasPurchasedProductIdentifier(documentProductIdForAuthoriser(doc, appStoreSingleAuth))) {
                isAuthorised = true;
                break;
            }
        }
        return isAuthorised;
    }

    /**
     * Uses the document category whose scheme equals the authoriser's key, and falls back to the
     * document uuid when there is no authoriser, no key or no such category. For example, key "k"
     * with a category "issue42" under scheme "k" gives "issue42".
     */
    public static String documentProductIdForAuthoriser(Document doc, Authorisation authoriser) {
        String authKey = authoriser != null ? authoriser.key() : null;
        String productId = authKey != null ? doc.categoryWithScheme(authKey) : null;
        if (productId == null) {
            productId = doc.uuid();
        }
        return productId;
    }

    /**
     * True only with a subscription authoriser that lists at least one subscription, and only when
     * the user is not already a subscriber through either a Pugpig provider or a store.
     */
    public boolean canBuySubscription() {
        return appStoreSubsAuth != null && appStoreSubsAuth.availableSubscriptions().size() > 0 && !isSubscriber();
    }

    public boolean hasPugpigProviders() {
        return pugpigAuths != null && pugpigAuths.size() > 0;
    }

    public boolean canLogin() { // AKA: hasPugpigProviders && !isLoggedIn
        return hasPugpigProviders() && !isLoggedIn();
    }

    /**
     * True as soon as any one Pugpig authoriser reports a login; an empty list gives false.
     */
    public boolean isLoggedIn() {
        boolean isLoggedIn = false;
        for (PPPugpigAuthorisation auth : pugpigAuths) { // any provider can support login
            if (auth.hasLoggedIn()) {
                isLoggedIn = true;
                break;
            }
        }
        return isLoggedIn;
    }

    /**
     * Either route counts, so a store subscription alone makes the user a subscriber even when no
     * Pugpig login exists.
     */
    public boolean isSubscriber() { // isPugpigSubscriber OR isAppStoreSubscriber
        return isPugpigSubscriber() || isAppStoreSubscriber();
    }

    public boolean isAppStoreSubscriber() {
        return appStoreSubsAuth != null && appStoreSubsAuth.isSubscribed();
    }

    public String nameOfSubscriptionAppStore() {
        return deriveAppStoreName(appStoreSubsAuth);
    }

    public String nameOfSingleItemAppStore() {
        return deriveAppStoreName(appStoreSingleAuth);
    }

    /**
     * Used for both the single-issue and the subscription authoriser, despite the parameter name.
     * A null authoriser, or a store value not listed here, gives "None".
     */
    @NonNull private String deriveAppStoreName(KGMultipleStoreAuthorisation appStoreSingleAuth) {
        if (appStoreSingleAuth != null) {
            switch (appStoreSingleAuth.findStoreToBuyFrom()) {
                case AMAZON_STORE:
                    return "Amazon";
                case GOOGLE_STORE:
                    return "GooglePlay";
                case TEST_STORE:
                    return "TestStore";
                case UNDEFINED:
                    return "Undefined";
                default:
                    break;
            }
        }
        return "None";
    }

    /**
     * Elements are read through the PugpigAuthorisation type; the first authoriser with a
     * purchased subscription ends the scan.
     */
    public boolean isPugpigSubscriber() {
        boolean isPugpigSubscriber = false;
        for (PugpigAuthorisation auth : pugpigAuths) {
            if (auth.hasPurchasedSubscription()) {
                isPugpigSubscriber = true;
                break;
            }
        }
        return isPugpigSubscriber;
    }

    ///////////////
    // PURCHASES //
    ///////////////
    private Runnable buySubscriptionDelegate = null;

    /**
     * A non-null Runnable replaces the built-in chooser dialog in buySubscription; passing null
     * restores the dialog.
     */
    public void setBuySubscriptionDelegate(Runnable delegate) {
        buySubscriptionDelegate = delegate;
    }

    /**
     * The analytics action is tracked before either the custom delegate or the built-in dialog
     * runs.
     */
    public void buySubscription() {
        KGAnalyticsManager.sharedInstance().trackSubscriptionAction();
        if (buySubscriptionDelegate != null) {
            buySubscriptionDelegate.run();
        } else {
            buySubscriptionInternal();
        }
    }

    /**
     * Shows a list of subscription descriptions, or a plain alert when there are none. The dialog
     * builder is created from the top view controller's context before the emptiness check, so
     * that controller must exist either way.
     */
    private void buySubscriptionInternal() {
        final AlertDialog.Builder alert =
                new AlertDialog.Builder(Application.topViewController().getContext());
        alert.setTitle(R.string.pugpig_alert_title_subscription);
        final ArrayList<KGMultipleStoreSubscription> availableSubscriptions = availableSubscriptions();
        if (availableSubscriptions.size() == 0) {
            new AlertView("Subscriptions", "No active subscriptions have been defined.", null,
                    PPStringUtils.getLocalizedString("pugpig_button_ok", "OK"), (String) null).show();
        } else {
            // The item array is filled in the same order as availableSubscriptions, so the clicked
            // index maps straight back to the matching sku.
            final CharSequence[] subscriptions = new CharSequence[availableSubscriptions.size()];
            for (int i = 0; i < availableSubscriptions.size(); i++) {
                subscriptions[i] = availableSubscriptions.get(i).description;
            }
            alert.setItems(subscriptions, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // `which` indexes the captured list, which stays fixed while the dialog is
                    // open.
                    String productIdentifier = availableSubscriptions.get(which).sku;
                    buySubscription(productIdentifier);
                }
            });
            alert.show();
        }
    }

    /**
     * Never returns null; without a subscription authoriser an empty list is returned.
     */
    public ArrayList<KGMultipleStoreSubscription> availableSubscriptions() {
        return appStoreSubsAuth == null ? new ArrayList<KGMultipleStoreSubscription>() : appStoreSubsAuth.availableSubscriptions();
    }

    /**
     * Requires appStoreSubsAuth to be set; a non-empty availableSubscriptions() or a true
     * canBuySubscription() guarantees that. The chosen sku is tracked before the purchase is
     * started.
     */
    public void buySubscription(String productIdentifier) {
        KGAnalyticsManager.sharedInstance().trackSubscriptionChosen(productIdentifier);
        appStoreSubsAuth.subscribe(productIdentifier);
    }


    /////////////
    // PARSERS //
    /////////////
    private void applyProviders(@NonNull ArrayList<Dictionary> authProviders) {
        // Replaces every provider: the shared registry, both store fields and the Pugpig list are
        // emptied first, so applying twice does not accumulate authorisers.
        if (PPDocumentUtils.authProviders() != null) {
            PPDocumentUtils.authProviders().clear();
        }
        appStoreSingleAuth = null;
        appStoreSubsAuth = null;
        pugpigAuths.clear();
        // The test store entry is added to the list being applied, so it goes through the same
        // dispatch as feed providers.
        TestStoreAuthorisation.addTestStoreToProviders(authProviders);
        // A missing store or "pugpig" means a Pugpig provider. Google is used only when the app
        // config has a Play public key. Store names not matched here are ignored without a log.
        for (Dictionary provider : authProviders) {
            String store = (String) provider.objectForCaseInsensitiveStringKey(KGAuthProviderStore);
            if (store == null || store.equalsIgnoreCase(KGAuthProviderStorePugpig)) {
                applyPugpigProvider(provider);
            } else if (store.equalsIgnoreCase(KGAuthProviderStoreGoogle)) {
                if (PPConfig.sharedConfig().googlePlayPublicKey() != null) {
                    applyMultipleStoreProvider(provider);
                } else {
                    PPLog.Log("PPPurchasesManager: Error: Google Play configured in feed, but the app has no key.");
                }
            } else if (store.equalsIgnoreCase(KGAuthProviderStoreAmazon)) {
                applyMultipleStoreProvider(provider);
            } else if (store.equalsIgnoreCase(KGAuthProviderStoreTestStore)) {
                applyMultipleStoreProvider(provider);
            }
        }
        // Runs after every provider is built, so each authoriser without a valid token can try to
        // migrate state from the others.
        for (PPPugpigAuthorisation auth : pugpigAuths) {
            if (!auth.hasValidToken()) {
                auth.migrateFromAnyProvider();
            }
        }

        // Automatic sign-in only fires for authorisers flagged autoLogin that still lack a valid
        // token after migration, and only while the network is reachable. The login is
        // asynchronous, so this method returns before it completes.
        for (PPPugpigAuthorisation auth : pugpigAuths) {
            // only log in automatically when there is no valid token yet
            if (auth.autoLogin && !auth.hasValidToken() && NetworkReachability.isNetworkReachable()) {
                // The subscriber data is keyed by the provider's configured user-id and password
                // parameter names, each set to the same literal value; a name that is not
                // configured adds no entry.
                Dictionary subscriberData = new Dictionary();
                if (auth.userIDParameter != null) subscriberData.setObject("LOCATION", auth.userIDParameter);
                if (auth.passwordParameter != null) subscriberData.setObject("LOCATION", auth.passwordParameter);
                auth.loginWithSubscriberData(subscriberData, new PugpigAuthorisation.PugpigAuthorisationLoginCompletionHandler() {
                    @Override public void run(AuthError err) {
                        // Failures are only logged; nothing is retried and no notification is
                        // posted.
                        if (err != null) {
                            PPLog.Log("automatic sign-in failed: %s", err.toString());
                        }
                    }
                });
            }
        }
    }

    /**
     * Each Pugpig authoriser is registered both with DocumentManager and in pugpigAuths, because
     * the login and subscriber queries here read only the local list.
     */
    private void applyPugpigProvider(Dictionary provider) {
        PPPugpigAuthorisation pugpigAuthorisation = initPugpigAuthorisation(provider);
        DocumentManager.sharedManager().addAuthorisation(pugpigAuthorisation);
        pugpigAuths.add(pugpigAuthorisation);
    }

    /**
     * Builds one Pugpig authoriser from a provider dictionary. The sign-in URL keeps its raw
     * parameter placeholder, while the verify, edition, renew and sign-out URLs get token and
     * product-id name=%s pairs filled in by authMethodForKeyWithParameters. Should POST defaults
     * to true when the key is absent and Automatic Login defaults to false.
     */
    @NonNull
    static PPPugpigAuthorisation initPugpigAuthorisation(Dictionary provider) {
        String authSignIn = authMethodForKey(KGAuthMethodKeySignIn, provider);
        String verifySubscription = authMethodForKeyWithParameters(KGAuthMethodKeyVerify, new String[]{KGAuthParameterToken}, provider);
        String editionCredentials = authMethodForKeyWithParameters(KGAuthMethodKeyEditionCredentials, new String[]{KGAuthParameterToken, KGAuthParameterProductId}, provider);
        String authRenewToken = authMethodForKeyWithParameters(KGAuthMethodKeyRenew, new String[]{KGAuthParameterToken}, provider);
        String authSignOut = authMethodForKeyWithParameters(KGAuthMethodKeySignOut, new String[]{KGAuthParameterToken}, provider);

        // POST unless explicitly switched off
        boolean shouldPost = provider.objectForKey(KGAuthParameterShouldPost) == null || provider.boolForKey(KGAuthParameterShouldPost);
        boolean autoLogin = provider.objectForKey(KGAuthParameterAutoLogin) != null && provider.boolForKey(KGAuthParameterAutoLogin);
        PPPugpigAuthorisation pugpigAuthorisation = PPPugpigAuthorisation.initWithName((String) provider.objectForCaseInsensitiveStringKey(KGAuthProviderName), authSignIn, authRenewToken, verifySubscription, editionCredentials, authSignOut, shouldPost);
        pugpigAuthorisation.parameterFormatting = (String) provider.objectForCaseInsensitiveStringKey(KGAuthProviderParameterFormatting);
        // The Parameters dictionary is optional here; without it, the user-id and password
        // parameter names stay unset.
        Dictionary parameters = (Dictionary) provider.objectForCaseInsensitiveStringKey(KGAuthProviderParameters);
        if (parameters != null) {
            pugpigAuthorisation.userIDParameter = (String) parameters.objectForCaseInsensitiveStringKey(KGAuthProviderParametersUserId);
            pugpigAuthorisation.passwordParameter = (String) parameters.objectForCaseInsensitiveStringKey(KGAuthProviderParametersPassword);
        }
        pugpigAuthorisation.autoLogin = autoLogin;
        return pugpigAuthorisation;
    }

    /**
     * Adds one store provider's entries to the shared single-issue and subscription authorisers.
     * The test store is accepted even without an endpoint; Amazon and Google need an endpoint plus
     * either a single purchase prefix or a subscription list, or else they are ignored.
     */
    private void applyMultipleStoreProvider(Dictionary provider) {
        String store = (String) provider.objectForCaseInsensitiveStringKey(KGAuthProviderStore);
        String appStoreAuthURL = (String) provider.objectForCaseInsensitiveStringKey(KGAuthProviderEndpoint);
        String singleAuthProductPrefix = (String) provider.objectForCaseInsensitiveStringKey(KGAuthProviderSingleAuthProductPrefix);
        String parentSubscriptionSku = (String) provider.objectForCaseInsensitiveStringKey(KGAuthProviderSubscriptionsParent);
        @SuppressWarnings("unchecked") ArrayList<Dictionary> appStoreSubs = (ArrayList<Dictionary>) provider.objectForCaseInsensitiveStringKey(KGAuthProviderSubscriptions);
        // && binds tighter than ||, so the endpoint and content test applies only to stores other
        // than the test store.
        if (store.equalsIgnoreCase(KGAuthProviderStoreTestStore) || appStoreAuthURL != null && (singleAuthProductPrefix != null || appStoreSubs != null)) {
            if (singleAuthProductPrefix != null) {
                if (appStoreSingleAuth == null) {
                    appStoreSingleAuth = new KGMultipleStoreAuthorisation();
                }
                if (store.equalsIgnoreCase(KGAuthProviderStoreAmazon)) {
                    appStoreSingleAuth.addAmazon(appStoreAuthURL, singleAuthProductPrefix);
                } else if (store.equalsIgnoreCase(KGAuthProviderStoreGoogle)) {
                    appStoreSingleAuth.addGoogle(appStoreAuthURL, singleAuthProductPrefix);
                } else if (store.equalsIgnoreCase(KGAuthProviderStoreTestStore)) {
                    appStoreSingleAuth.addTestStore(appStoreAuthURL, singleAuthProductPrefix);
                }
                // The single-issue authoriser is inserted at the front of the registry, ahead of
                // any Pugpig authorisers added earlier. This happens each time a provider supplies
                // a prefix.
                PPDocumentUtils.authProviders().add(0, appStoreSingleAuth);
            }
            if (appStoreSubs != null) {
                if (appStoreSubsAuth == null) {
                    // The subscription authoriser goes right after the single-issue one when that
                    // exists, otherwise first. For example, a Google provider with both prefix and
                    // subscriptions ends up with single-issue at index 0 and subscriptions at
                    // index 1.
                    int position = appStoreSingleAuth == null ? 0 : 1;
                    appStoreSubsAuth = new KGMultipleStoreSubscriptionAuthorisation();
                    PPDocumentUtils.authProviders().add(position, appStoreSubsAuth); // after the single issue authoriser, if any
                }
                for (Dictionary sub : appStoreSubs) {
                    String productIdentifier = (String) sub.objectForCaseInsensitiveStringKey(KGSubscriptionIdentifier);
                    // A subscription with no Available entry counts as available; only an explicit
                    // false hides it.
                    boolean isAvailable = sub.objectForCaseInsensitiveStringKey(KGSubscriptionAvailable) == null || sub.boolForKey(KGSubscriptionAvailable);
                    String description = (String) sub.objectForCaseInsensitiveStringKey(KGSubscriptionName);
                    if (store.equalsIgnoreCase(KGAuthProviderStoreAmazon)) {
                        // Only Amazon subscriptions carry the parent sku, and the test store gets
                        // no endpoint.
                        appStoreSubsAuth.addAmazon(appStoreAuthURL, parentSubscriptionSku, productIdentifier, description, isAvailable);
                    } else if (store.equalsIgnoreCase(KGAuthProviderStoreGoogle)) {
                        appStoreSubsAuth.addGoogle(appStoreAuthURL, productIdentifier, description, isAvailable);
                    } else if (store.equalsIgnoreCase(KGAuthProviderStoreTestStore)) {
                        appStoreSubsAuth.addTestStore(productIdentifier, description, isAvailable);
                    }
                }
            }
        }
    }

    private static String authMethodForKey(String key, Dictionary provider) {
        String uri = null;
        Dictionary authMethods = (Dictionary) provider.objectForCaseInsensitiveStringKey(KGAuthProviderMethods);
        String mainURL = (String) provider.objectForCaseInsensitiveStringKey(KGAuthProviderEndpoint);
        // The provider is expected to carry a Methods dictionary; this line reads it without a
        // null check.
        String path = (String) authMethods.objectForCaseInsensitiveStringKey(key);
        if (path != null && path.length() != 0) {
            URL url = null, baseURL = mainURL != null && mainURL.length() != 0 ? URLUtils.URLWithString(mainURL) : null;
            if (baseURL != null) {
                url = URLUtils.URLWithString(path, baseURL);
            } else {
                url = URLUtils.URLWithString(path);
            }
            if (url != null && url.getHost() != null) {
                uri = url.toString();
                int queryIndex = uri.lastIndexOf("?");
                String queryAppend = queryIndex != -1 ? "&" : "?";
                uri = PPStringUtils.machineFormat("%s%s%%s", uri.replace("%", "%%"), queryAppend); // leaves a %s placeholder for the parameters
            }
        }
        boolean shouldNotQuery = provider.objectForKey(KGAuthProviderRestMode) != null && provider.boolForKey(KGAuthProviderRestMode);
        if (uri != null && shouldNotQuery) {
            uri = uri.replace("?", "/");
        }
        if (uri != null) { // add the device ID if a parameter name is configured for it
            Dictionary authParameters = (Dictionary) provider.objectForKey(KGAuthProviderParameters);
            if (authParameters != null) {
                String deviceParameterName = (String) authParameters.objectForKey(KGAuthParameterDeviceId);
                if (!PPStringUtils.isNullOrEmpty(deviceParameterName)) {
                    // The device pair is appended after the slot, as in "...?%s&device=ID". Its
                    // parameter name is looked up with a case-sensitive key, unlike most lookups
                    // here.
                    uri = uri + PPStringUtils.machineFormat("&%s=%s", deviceParameterName, DeviceIdentity.deviceIdentity());
                }
            }
        }
        return uri; // may still hold the %s placeholder
    }

    private static String authMethodForKeyWithParameters(String key, String[] params, Dictionary authProvider) {
        String method = authMethodForKey(key, authProvider);
        if (method != null && params != null) {
            Dictionary authMethodParameters = (Dictionary) authProvider.objectForCaseInsensitiveStringKey(KGAuthProviderParameters);
            StringBuilder paramList = new StringBuilder();
            for (String param : params) {
                if (paramList.length() != 0) {
                    paramList.append("&");
                }
                String paramName = (String) authMethodParameters.objectForCaseInsensitiveStringKey(param);
                paramList.append(PPStringUtils.machineFormat("%s=%%s", paramName));
            }
            method = PPStringUtils.machineFormat(method, paramList.toString());
        }
        return method;
    }

    /**
     * Builds a plain concatenated signature string, not a digest. It covers the Pugpig method
     * paths, HTTP verb, name, formatting and parameter names, plus each store's endpoint, prefix
     * and subscriptions. Fields left out, such as Automatic Login or the Amazon parent sku, do not
     * change the string, so setupWithFeed will not re-apply when only they change.
     */
    private static String hashForProviders(ArrayList<Dictionary> authProviders) {
        StringBuilder settingsAuthProvidersHash = new StringBuilder();
        for (Dictionary provider : authProviders) {
            String hashString = null;
            Object store = provider.objectForCaseInsensitiveStringKey(KGAuthProviderStore);
            if (store == null || ((String) store).equalsIgnoreCase(KGAuthProviderStorePugpig)) {
                Dictionary authMethods = (Dictionary) provider.objectForCaseInsensitiveStringKey(KGAuthProviderMethods);
                Dictionary parameters = (Dictionary) provider.objectForCaseInsensitiveStringKey(KGAuthProviderParameters);
                // GET is used only when Should POST is present and false; the value is cast to
                // Boolean, so it must be stored as one.
                String method = provider.objectForCaseInsensitiveStringKey(KGAuthParameterShouldPost) != null && !(Boolean) provider.objectForCaseInsensitiveStringKey(KGAuthParameterShouldPost) ? "GET" : "POST";
                hashString = PPStringUtils.machineFormat("%s/%s/%s/%s/%s/%s/%s/%s/%s/%s/%s/%s",
                        authMethods.objectForCaseInsensitiveStringKey(KGAuthMethodKeySignIn),
                        authMethods.objectForCaseInsensitiveStringKey(KGAuthMethodKeyRenew),
                        authMethods.objectForCaseInsensitiveStringKey(KGAuthMethodKeyVerify),
                        authMethods.objectForCaseInsensitiveStringKey(KGAuthMethodKeyEditionCredentials),
                        authMethods.objectForCaseInsensitiveStringKey(KGAuthMethodKeySignOut),
                        method, provider.objectForCaseInsensitiveStringKey(KGAuthProviderName),
                        provider.objectForCaseInsensitiveStringKey(KGAuthProviderParameterFormatting),
                        parameters.objectForCaseInsensitiveStringKey(KGAuthProviderParametersUserId),
                        parameters.objectForCaseInsensitiveStringKey(KGAuthProviderParametersPassword),
                        parameters.objectForCaseInsensitiveStringKey(KGAuthParameterToken),
                        parameters.objectForCaseInsensitiveStringKey(KGAuthParameterProductId));
                // The device parameter is appended only when it is configured, so adding one later
                // changes the signature.
                if (!PPStringUtils.isNullOrEmpty((String) parameters.objectForKey(KGAuthParameterDeviceId))) {
                    hashString = PPStringUtils.machineFormat("%s/%s", hashString, parameters.objectForKey(KGAuthParameterDeviceId));
                }
            } else if (((String) store).equalsIgnoreCase(KGAuthProviderStoreGoogle)
                    || ((String) store).equalsIgnoreCase(KGAuthProviderStoreAmazon)
                    || ((String) store).equalsIgnoreCase(KGAuthProviderStoreTestStore)) {
                // Store entries end with "/" and then grow by identifier/name/available for each
                // subscription. Stores not matched here contribute nothing.
                hashString = PPStringUtils.machineFormat("multiple/%s/%s/", provider.objectForCaseInsensitiveStringKey(KGAuthProviderEndpoint),
                        provider.objectForCaseInsensitiveStringKey(KGAuthProviderSingleAuthProductPrefix));
                ArrayList<Dictionary> subs = (ArrayList<Dictionary>) provider.objectForCaseInsensitiveStringKey(KGAuthProviderSubscriptions);
                if (subs != null) {
                    for (Dictionary sub : subs) {
                        hashString = PPStringUtils.machineFormat("%s/%s/%s/%s", hashString, sub.objectForCaseInsensitiveStringKey(KGSubscriptionIdentifier),
                                sub.objectForCaseInsensitiveStringKey(KGSubscriptionName), sub.objectForCaseInsensitiveStringKey(KGSubscriptionAvailable));
                    }
                }
            }
            if (hashString != null) {
                settingsAuthProvidersHash.append(hashString);
            }
        }
        return settingsAuthProvidersHash.toString();
    }

    /**
     * Returns null when the feed has no pp:authorisation element, which setupWithFeed treats as no
     * change. An authorisation element with no usable providers returns an empty list, which, once
     * it differs from the saved signature, removes all current providers.
     */
    private ArrayList<Dictionary> authProvidersFromFeed(OPDSFeed opdsFeed) {
        // pull these from the FEED, and add to authorisation
        String KGOPDSAuthorisation = "//pp:authorisation", KGOPDSProviderStore = "@store";
        // The pp prefix must be registered before any pp: query below can match.
        opdsFeed.registerNamespacePrefix("pp", "http://pugpig.com/2014/atom/");
        Node authorisationNode = opdsFeed.nodeFromQuery(KGOPDSAuthorisation);
        boolean isAuthorised = authorisationNode != null;
        ArrayList<Dictionary> providers = null;
        if (isAuthorised) {
            providers = new ArrayList<Dictionary>();
        }
        Node[] n = opdsFeed.nodesFromQuery(KGOPDSAuth_providerPathFmt);
        if (n != null) {
            for (Node node : n) {
                Dictionary authProvider = null;
                String store = opdsFeed.stringFromQuery(KGOPDSProviderStore, node);
                if (store == null || store.equalsIgnoreCase(KGAuthProviderStorePugpig)) {
                    authProvider = pugpigProviderForFeed(opdsFeed, node);
                } else if (store.equalsIgnoreCase(KGAuthProviderStoreAmazon)) {
                    authProvider = multipleStoreProviderForFeed(KGMultipleStoreAuthorisation.Store.AMAZON_STORE, opdsFeed, node);
                } else if (store.equalsIgnoreCase(KGAuthProviderStoreGoogle)) {
                    authProvider = multipleStoreProviderForFeed(KGMultipleStoreAuthorisation.Store.GOOGLE_STORE, opdsFeed, node);
                } else if (store.equalsIgnoreCase(KGAuthProviderStoreTestStore)) {
                    authProvider = multipleStoreProviderForFeed(KGMultipleStoreAuthorisation.Store.TEST_STORE, opdsFeed, node);
                }
                if (authProvider != null) {
                    // providers is non-null here, because provider nodes are found only under a
                    // pp:authorisation element, and that element existing is what creates the
                    // list.
                    providers.add(authProvider);
                }
            }
        }
        return providers;
    }

    private static final String KGOPDSAuth_providerPathFmt = "//pp:authorisation/" + "pp:authorisationprovider";
    private static final String KGProviderPath_authPathFmt = "pp:endpoint[@type='%s']";
    private static final String KGProviderPath_paramPath = "pp:parameter";

    private static final String KGOPDSURLTemplate = "@template",
            KGOPDSMethod = "@method", KGOPDSAutoLogin = "@autologin",
            KGOPDSName = "@name";

    /**
     * Builds a Pugpig provider dictionary from one feed provider node. Sign-in, verify and
     * edition-credentials endpoints are all required, or null is returned and the provider is
     * skipped; renew-token and sign-out are optional. The token parameter name comes only from the
     * verify endpoint, the product id only from edition credentials, and the device id only from
     * sign-in.
     */
    private Dictionary pugpigProviderForFeed(OPDSFeed opdsFeed, Node node) {
        String KGAuthType_signIn = "signin", KGAuthType_signOut = "signout", KGAuthType_verify = "verify",
                KGAuthType_editioncredentials = "editioncredentials", KGAuthType_renewToken = "renewtoken";
        String KGParam_user = "user", KGParam_password = "password", KGParam_token = "token",
                KGParam_productid = "productid", KGParam_deviceid = "deviceid";

        Dictionary authProvider = null;

        String name = opdsFeed.stringFromQuery(KGOPDSName, node);

        boolean shouldPost = true;
        boolean autoLogin = false;

        String pathURLSignIn = null, pathURLVerify = null, pathURLRenew = null;
        String pathURLEditionCredentials = null, pathURLSignOut = null;
        String pathParameterUserID = null, pathParameterPassword = null, pathParameterToken = null;
        String pathParameterProductID = null, pathParameterFormattingString = null;

        // SignIn
        String signInPathSuffix = String.format(KGProviderPath_authPathFmt, KGAuthType_signIn), deviceID = null;
        Node n = opdsFeed.nodeFromQuery(signInPathSuffix, node);
        if (n != null) {
            String method = opdsFeed.stringFromQuery(KGOPDSMethod, n);
            // POST unless a method attribute is present and is not exactly "POST"; the comparison
            // is case-sensitive.
            shouldPost = method == null || method.equals("POST");
            // The autologin attribute's presence alone turns automatic login on, whatever its
            // value.
            autoLogin = opdsFeed.stringFromQuery(KGOPDSAutoLogin, n) != null;
            Dictionary urlParams = endpointFromFeed(opdsFeed, n, new String[]{KGParam_user, KGParam_password, KGParam_deviceid});
            deviceID = (String) urlParams.objectForCaseInsensitiveStringKey(KGParam_deviceid);
            pathURLSignIn = (String) urlParams.objectForCaseInsensitiveStringKey("__URL__");
            if (pathURLSignIn != null) {
                String userIDFormat = null, passwordFormat = null;
                // Keys are placeholder texts such as "user:email" mapped to query names, for
                // example {"user:email": "u", "password": "p"} from
                // "signin?u={user:email}&p={password}". The "__URL__" key matches neither prefix
                // and is skipped.
                for (String paramName : (ArrayList<String>) urlParams.allKeys()) {
                    if (paramName == null) continue;
                    ArrayList<String> paramDetail = StringUtils.componentsSeparatedByString(paramName, ":"); // "name:format"
                    if (paramName.startsWith(KGParam_user)) {
                        pathParameterUserID = (String) urlParams.objectForCaseInsensitiveStringKey(paramName);
                        if (paramDetail.size() == 2)
                            userIDFormat = paramDetail.get(1);
                    } else if (paramName.startsWith(KGParam_password)) {
                        pathParameterPassword = (String) urlParams.objectForCaseInsensitiveStringKey(paramName);
                        if (paramDetail.size() == 2)
                            passwordFormat = paramDetail.get(1);
                    }
                }
                // A formatting string is stored only when the user or the password placeholder
                // carried a ":format" suffix, and it is written as user format, then a colon, then
                // password format.
                if (userIDFormat != null || passwordFormat != null) {
                    pathParameterFormattingString = PPStringUtils.machineFormat("%s:%s", userIDFormat, passwordFormat);
                }
            }
        }

        // Verify
        String verifyPathSuffix = String.format(KGProviderPath_authPathFmt, KGAuthType_verify);
        n = opdsFeed.nodeFromQuery(verifyPathSuffix, node);
        if (n != null) {
            Dictionary urlParams = endpointFromFeed(opdsFeed, n, new String[]{KGParam_token, KGParam_deviceid});
            pathURLVerify = (String) urlParams.objectForCaseInsensitiveStringKey("__URL__");
            pathParameterToken = (String) urlParams.objectForCaseInsensitiveStringKey(KGParam_token);
        }

        // EditionCredentials
        String editionCredentialsPathSuffix = String.format(KGProviderPath_authPathFmt, KGAuthType_editioncredentials);
        n = opdsFeed.nodeFromQuery(editionCredentialsPathSuffix, node);
        if (n != null) {
            Dictionary urlParams = endpointFromFeed(opdsFeed, n, new String[]{KGParam_token, KGParam_productid, KGParam_deviceid});
            pathURLEditionCredentials = (String) urlParams.objectForCaseInsensitiveStringKey("__URL__");
            pathParameterProductID = (String) urlParams.objectForCaseInsensitiveStringKey(KGParam_productid);
        }

        // Renew and sign-out are parsed only once the three required endpoints have URLs, because
        // otherwise no provider is produced.
        if (pathURLSignIn != null && pathURLVerify != null && pathURLEditionCredentials != null) {
            // RenewToken
            String renewTokenPathSuffix = String.format(KGProviderPath_authPathFmt, KGAuthType_renewToken);
            n = opdsFeed.nodeFromQuery(renewTokenPathSuffix, node);
            if (n != null) {
                Dictionary urlParams = endpointFromFeed(opdsFeed, n, new String[]{KGParam_token, KGParam_deviceid});
                pathURLRenew = (String) urlParams.objectForCaseInsensitiveStringKey("__URL__");
            }

            // SignOut
            String signOutPathSuffix = String.format(KGProviderPath_authPathFmt, KGAuthType_signOut);
            n = opdsFeed.nodeFromQuery(signOutPathSuffix, node);
            if (n != null) {
                Dictionary urlParams = endpointFromFeed(opdsFeed, n, new String[]{KGParam_token, KGParam_deviceid});
                pathURLSignOut = (String) urlParams.objectForCaseInsensitiveStringKey("__URL__");
            }

            authProvider = new Dictionary();
            if (name != null) authProvider.setObject(name, KGAuthProviderName);

            Dictionary methods = new Dictionary();
            methods.setObject(pathURLSignIn, KGAuthMethodKeySignIn);
            if (pathURLRenew != null) methods.setObject(pathURLRenew, KGAuthMethodKeyRenew);
            methods.setObject(pathURLVerify, KGAuthMethodKeyVerify);
            methods.setObject(pathURLEditionCredentials, KGAuthMethodKeyEditionCredentials);
            if (pathURLSignOut != null) methods.setObject(pathURLSignOut, KGAuthMethodKeySignOut);

            authProvider.setObject(methods, KGAuthProviderMethods);

            if (autoLogin) {
                authProvider.setObject(true, KGAuthParameterAutoLogin);
            }
            authProvider.setBool(shouldPost, KGAuthParameterShouldPost); // currently ALWAYS set
            if (pathParameterFormattingString != null) {
                authProvider.setObject(pathParameterFormattingString, KGAuthProviderParameterFormatting);
            }

            Dictionary parameters = new Dictionary();
            if (pathParameterUserID != null) {
                parameters.setObject(pathParameterUserID, KGAuthProviderParametersUserId);
            }
            if (pathParameterPassword != null) {
                parameters.setObject(pathParameterPassword, KGAuthProviderParametersPassword);
            }
            if (pathParameterToken != null) {
                parameters.setObject(pathParameterToken, KGAuthParameterToken);
            }
            if (pathParameterProductID != null) {
                parameters.setObject(pathParameterProductID, KGAuthParameterProductId);
            }
            if (deviceID != null) {
                parameters.setObject(deviceID, KGAuthParameterDeviceId);
            }
            authProvider.setObject(parameters, KGAuthProviderParameters);
        }
        return authProvider;
    }

    /**
     * Builds a store provider dictionary from one feed node; it requires an endpoint template and
     * either a single purchase prefix or at least one subscription. Unlike the config path, the
     * feed always writes Available, so a subscription without available="true" is stored as
     * unavailable.
     */
    private Dictionary multipleStoreProviderForFeed(KGMultipleStoreAuthorisation.Store store, OPDSFeed opdsFeed, Node node) {
        Dictionary authProvider;
        String endpointPathSuffix = "pp:endpoint", appStoreAuthURL = null,
                singleAuthProductPrefix = null, parentSubscriptionSku;
        Node n = opdsFeed.nodeFromQuery(endpointPathSuffix, node);
        if (n != null) {
            appStoreAuthURL = opdsFeed.stringFromQuery(KGOPDSURLTemplate, n);
        }
        String deprecatedAllowSingle = opdsFeed.stringFromQuery(KGProviderPath_paramPath + "[@name='" + KGAuthProviderAllowSingleIssuePurchase + "']/@value", node);
        singleAuthProductPrefix = opdsFeed.stringFromQuery(KGProviderPath_paramPath + "[@name='" + KGAuthProviderSingleAuthProductPrefix + "']/@value", node);
        // The older allow-single-issue flag, with no prefix, becomes an empty prefix, which still
        // enables single-issue buying.
        if (singleAuthProductPrefix == null && deprecatedAllowSingle != null && deprecatedAllowSingle.equalsIgnoreCase("true")) {
            singleAuthProductPrefix = "";
        }
        ArrayList<Dictionary> appStoreSubs = new ArrayList<Dictionary>();
        Node[] subscriptions = opdsFeed.nodesFromQuery("pp:subscription", node);
        if (subscriptions != null) {
            for (Node subs : subscriptions) {
                String productId = opdsFeed.stringFromQuery("@term", subs);
                String description = opdsFeed.stringFromQuery("@label", subs);
                String availableString = opdsFeed.stringFromQuery("@available", subs);
                boolean isAvailable = availableString != null && availableString.equalsIgnoreCase("true");
                // Subscriptions missing a term or a label are logged and dropped, while the rest
                // of the provider is kept.
                if (productId != null && description != null) {
                    Dictionary subscription = new Dictionary();
                    subscription.setObject(productId, KGSubscriptionIdentifier);
                    subscription.setObject(description, KGSubscriptionName);
                    subscription.setBool(isAvailable, KGSubscriptionAvailable);
                    appStoreSubs.add(subscription);
                } else {
                    PPLog.Log("PPPurchasesManager: OPDS: malformed store subscription in feed (%s)", productId != null ? productId : "?");
                }
            }
        }
        if (appStoreAuthURL != null && (singleAuthProductPrefix != null || appStoreSubs.size() > 0)) {
            authProvider = new Dictionary();
            if (store == KGMultipleStoreAuthorisation.Store.AMAZON_STORE) {
                authProvider.setObject(KGAuthProviderStoreAmazon, KGAuthProviderStore);
                parentSubscriptionSku = opdsFeed.stringFromQuery(KGProviderPath_paramPath + "[@name='" + KGAuthProviderSubscriptionsParent + "']/@value", node);
                if (appStoreSubs.size() > 0) {
                    // An Amazon provider that lists subscriptions must name a parent sku,
                    // otherwise the whole provider is dropped, including its single-issue part.
                    if (parentSubscriptionSku == null || parentSubscriptionSku.isEmpty()) {
                        PPLog.Log("PPPurchasesManager: OPDS: Amazon store settings specifies subs but has no '%s' in feed", KGAuthProviderSubscriptionsParent);
                        return null;
                    }
                    authProvider.setObject(parentSubscriptionSku, KGAuthProviderSubscriptionsParent);
                }
            } else if (store == KGMultipleStoreAuthorisation.Store.GOOGLE_STORE) {
                authProvider.setObject(KGAuthProviderStoreGoogle, KGAuthProviderStore);
            } else if (store == KGMultipleStoreAuthorisation.Store.TEST_STORE) {
                authProvider.setObject(KGAuthProviderStoreTestStore, KGAuthProviderStore);
            }
            authProvider.setObject(appStoreAuthURL, KGAuthProviderEndpoint);
            if (singleAuthProductPrefix != null) {
                authProvider.setObject(singleAuthProductPrefix, KGAuthProviderSingleAuthProductPrefix);
            }
            if (appStoreSubs.size() > 0) {
                authProvider.setObject(appStoreSubs, KGAuthProviderSubscriptions);
            }
        } else {
            authProvider = null;
        }
        return authProvider;
    }

    private static Dictionary endpointFromFeed(OPDSFeed opdsFeed, Node n, String[] includeNames) {
        Node endpoint = n;
        Dictionary pathURLDict = new Dictionary();
        String rawURL = opdsFeed.stringFromQuery(KGOPDSURLTemplate, endpoint);
        if (rawURL != null) {
            int qIndex = rawURL.indexOf('?');
            if (qIndex != -1) {
                Uri queryURL = Uri.parse(rawURL);
                StringBuilder revisedQString = new StringBuilder();
                // Query names come back as a set, so a repeated parameter is handled once, using
                // its first value.
                for (final String name : queryURL.getQueryParameterNames()) {
                    String placeholder = queryURL.getQueryParameter(name);
                    // placeholder params {name} or {name:format} listed in includeNames are pulled out, the rest stay in the query
                    boolean canKeep = false, matchesName = false;
                    // Only values wrapped in braces, at least two characters long, are treated as
                    // placeholders; every other parameter is written back into the query.
                    if (placeholder.length() >= 2 && placeholder.startsWith("{") && placeholder.endsWith("}")) {
                        placeholder = placeholder.substring(1, placeholder.length() - 1);
                        canKeep = true;
                    } else {
                        placeholder = null;
                    }
                    if (placeholder != null) {
                        for (String includeName : includeNames) { // EXACT MATCH or STARTS WITH name followed by ':'
                            if (placeholder.equals(includeName)
                                    || placeholder.startsWith(includeName) && placeholder.charAt(includeName.length()) == ':') {
                                matchesName = true;
                                break;
                            }
                        }
                        canKeep = matchesName;
                    }
                    if (canKeep) {
                        pathURLDict.setObject(name, placeholder); // placeholder -> query parameter name
                    } else {
                        if (revisedQString.length() > 0) {
                            revisedQString.append("&");
                        }
                        String unencodedValue = queryURL.getQueryParameter(name);
                        // Kept parameters are re-encoded; a parameter with a null value is written
                        // as the bare name without "=".
                        String keyValue = PPStringUtils.machineFormat("%s%s%s",
                                Uri.encode(name), unencodedValue != null ? "=" : "", Uri.encode(unencodedValue));
                        revisedQString.append(keyValue);
                    }
                }
                // The original query is dropped and replaced by the rebuilt one, or by none when
                // every parameter was pulled out.
                rawURL = rawURL.substring(0, qIndex);
                if (revisedQString.length() > 0) {
                    rawURL += "?" + revisedQString.toString();
                }
            }
            URL filledURL = URLUtils.URLWithString(rawURL, opdsFeed.baseURL());
            if (filledURL != null) {
                rawURL = filledURL.toString();
            } else {
                // A template that cannot be resolved against the feed base URL leaves no "__URL__"
                // entry, so for a sign-in, verify or edition endpoint the Pugpig provider is not
                // built.
                rawURL = null;
            }
            if (rawURL != null) {
                pathURLDict.setObject(rawURL, "__URL__");
            }
        }
        return pathURLDict;
    }
}
