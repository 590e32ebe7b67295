package com.altero.pugpig.net.auth;

import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpig.util.XMLDOMParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * The publisher's own sign-in: a token from the sign-in endpoint, a subscription state from the
 * verification endpoint, and per-edition credentials from the edition credentials endpoint.
 *
 * Endpoints are format templates as built by PPPurchasesManager: the sign-in template has one %s
 * for the query made of the subscriber data ("user=...&password=..."); the renewal and
 * verification templates one %s for the token; the edition credentials template a %s for the
 * token and one for the product id. Literal percent signs are written "%%".
 *
 * The server answers in XML:
 * <ul>
 * <li>sign-in and renewal: {@code <token>TOKEN</token>}, or {@code <error status="..." message="..."/>}</li>
 * <li>verification: {@code <subscription state="active|inactive|stale" message="..." global_auth_password="...">}
 *     with optional {@code <userinfo><property name="KEY">VALUE</property>...</userinfo>};
 *     "stale" means the token must be renewed</li>
 * <li>edition credentials: {@code <credentials><userid/><password/><header name="..."/></credentials>},
 *     or an error as {@code <error status="..."/>} or {@code <credentials><error status="..." message="..."/></credentials>}</li>
 * </ul>
 *
 * The token and the last known subscription state are kept in the user defaults, so a signed-in
 * user stays signed in across launches. Every change posts "KGAuthChangeNotification".
 */
public class PugpigAuthorisation implements Authorisation
{
    public interface PugpigAuthorisationLoginCompletionHandler
    {
        void run(AuthError error);
    }

    enum AuthState { Idle, SigningIn, RenewingToken, VerifyingSubscription }

    protected String name;
    protected String signInEndpoint;
    protected String renewalEndpoint;
    protected String verificationEndpoint;
    protected String subscriberUrlTemplate;
    protected boolean shouldPost;

    protected String activeToken;
    protected boolean subscriptionActive;
    protected String subscriptionMessage;
    protected Dictionary userInfo;
    protected String globalCredentials;
    protected AuthState state = AuthState.Idle;

    /**
     * Sets the endpoints and restores the token and subscription state saved for this provider.
     */
    public Object initWithName(String name, String signInEndpoint, String renewalEndpoint,
            String verificationEndpoint, String subscriberUrlTemplate, boolean shouldPost)
    {
        this.name = name;
        this.signInEndpoint = signInEndpoint;
        this.renewalEndpoint = renewalEndpoint;
        this.verificationEndpoint = verificationEndpoint;
        this.subscriberUrlTemplate = subscriberUrlTemplate;
        this.shouldPost = shouldPost;
        // settingsKey depends on name and signInEndpoint, so the saved state can only be loaded
        // after they are set.
        loadFromSettings();
        return this;
    }

    public String name()
    {
        return name;
    }

    public boolean hasLoggedIn()
    {
        // An empty token counts as signed out, the same as no token.
        return activeToken != null && activeToken.length() != 0;
    }

    /**
     * True only while signed in with a subscription the server last reported as active.
     */
    public boolean hasPurchasedSubscription()
    {
        return hasLoggedIn() && subscriptionActive;
    }

    /**
     * The message the server sent with the subscription state or a refused sign-in, or null.
     */
    public String subscriptionMessage()
    {
        return subscriptionMessage;
    }

    /**
     * User properties from the last verification (for analytics), or null.
     */
    public Dictionary userInfo()
    {
        return userInfo;
    }

    /**
     * The password the server hands out for the feed's own host while the subscription is
     * active, or null.
     */
    public String globalCredentials()
    {
        // Only the sign-in is checked here. The value is whatever the last verification sent, and
        // null when it sent no global_auth_password.
        return hasLoggedIn() ? globalCredentials : null;
    }

    /*                       Authorisation                       */

    public boolean hasPurchasedProductIdentifier(String productIdentifier)
    {
        return hasPurchasedSubscription();
    }

    public String key()
    {
        return null;
    }

    public void requestCredentialsForProductIdentifier(final String productIdentifier, final AuthCompletionHandler completion)
    {
        // Error -7 is also given when there is no credentials template, so no request is made
        // then.
        if (!hasLoggedIn() || subscriberUrlTemplate == null) {
            completion.run(productIdentifier, null, null, null, new AuthError(-7));
            return;
        }

        // Both values are URL-encoded. The token fills the first %s and the product id the second.
        URL url = URLUtils.URLWithString(PPStringUtils.machineFormat(subscriberUrlTemplate, encode(activeToken), encode(productIdentifier)));
        if (url == null) {
            completion.run(productIdentifier, null, null, null, new AuthError(-1));
            return;
        }

        new AsynchronousDownloader().initWithRequest(new URLRequest(url), new AsynchronousDownloadCompletionHandler() {
            public void run(URLResponse response, byte[] data, Exception e) {
                // Network failure gives -2 with the exception as cause. The cause is null when
                // only the body is missing.
                if (data == null || e != null) {
                    completion.run(productIdentifier, null, null, null, new AuthError(-2, null, e, false));
                    return;
                }

                XMLDOMParser parser = (XMLDOMParser) new XMLDOMParser().initWithData(data);
                String userid = parser.stringFromQuery("/credentials/userid");
                String password = parser.stringFromQuery("/credentials/password");
                Dictionary headers = parser.dictionaryFromQuery("/credentials/header", "@name");

                // Credentials count when both user id and password are non-empty, or when at least
                // one header came back. With headers alone, userid and password may reach the
                // handler as null or empty.
                if ((userid != null && password != null && userid.length() > 0 && password.length() > 0)
                        || (headers != null && headers.count() > 0)) {
                    completion.run(productIdentifier, userid, password, headers, null);
                    return;
                }

                // The status is taken from the top-level error first. The message is taken from
                // the nested error first.
                String status = parser.stringFromQuery("/error/@status");
                if (status == null) {
                    status = parser.stringFromQuery("/credentials/error/@status");
                }
                String message = parser.stringFromQuery("/credentials/error/@message");
                if (message == null) {
                    message = parser.stringFromQuery("/error/@message");
                }
                // Only these two statuses are mapped. Anything else, including an answer with no
                // error element, gives -1 with the server's message if there is one.
                int code = -1;
                if ("SubscriptionExpired".equalsIgnoreCase(status)) {
                    code = -4;
                } else if ("PurchaseCancelled".equalsIgnoreCase(status)) {
                    code = -3;
                }
                completion.run(productIdentifier, null, null, null, new AuthError(code, message, null, false));
            }
        });
    }

    /*                       Sign in / out                       */

    /**
     * Signs in with the subscriber data (query parameter name to value), then verifies the
     * subscription. The handler gets null once signed in, whatever the subscription state.
     */
    public void loginWithSubscriberData(Dictionary subscriberData, final PugpigAuthorisationLoginCompletionHandler completion)
    {
        // The reachability check comes first, so an offline device gets -9 at once, before any
        // request is made.
        if (!NetworkReachability.isNetworkReachable()) {
            completion.run(new AuthError(-9));
            return;
        }

        // This builds "key=value&key=value" with both halves URL-encoded, in allKeys order. For
        // example {user: "a b", password: "x&y"} gives "user=a+b&password=x%26y". A null value
        // becomes the text "null".
        StringBuilder query = new StringBuilder();
        if (subscriberData != null) {
            for (String key : subscriberData.allKeys()) {
                if (query.length() > 0) {
                    query.append("&");
                }
                query.append(encode(key)).append("=").append(encode(String.valueOf(subscriberData.objectForKey(key))));
            }
        }

        // For POST the query travels in the body and the template's %s gets an empty string. For
        // GET the query fills the %s.
        URL url = signInEndpoint == null ? null
                : URLUtils.URLWithString(PPStringUtils.machineFormat(signInEndpoint, shouldPost ? "" : query.toString()));
        if (url == null) {
            completion.run(new AuthError(-1));
            return;
        }

        // The previous message is cleared, so any message read afterwards belongs to this attempt.
        state = AuthState.SigningIn;
        subscriptionMessage = null;
        AsynchronousDownloadCompletionHandler handler = new AsynchronousDownloadCompletionHandler() {
            public void run(URLResponse response, byte[] data, Exception e) {
                // Along every path through receiveToken, verifySubscription and renewToken, the
                // completion is called exactly once.
                receiveToken(data, e, completion);
            }
        };
        if (shouldPost) {
            post(url, query.toString(), handler);
        } else {
            new AsynchronousDownloader().initWithRequest(new URLRequest(url), handler);
        }
    }

    /**
     * Forgets the token and subscription state, here and in the saved settings.
     */
    public void logout()
    {
        activeToken = null;
        subscriptionActive = false;
        subscriptionMessage = null;
        userInfo = null;
        globalCredentials = null;
        state = AuthState.Idle;
        saveToSettings();
        // saveToSettings with the cleared fields removes their saved keys, so the sign-out also
        // holds after a relaunch.
        NotificationCenter.postNotification("KGAuthChangeNotification", this);
    }

    /**
     * Asks the server for the subscription state of the signed-in user.
     */
    protected void updateSubscriptionState()
    {
        // No completion is given, so the outcome is seen only through "KGAuthChangeNotification".
        // A stale token may be renewed once.
        verifySubscription(true, null);
    }

    private void receiveToken(byte[] data, Exception e, PugpigAuthorisationLoginCompletionHandler completion)
    {
        if (data == null || e != null) {
            state = AuthState.Idle;
            completion.run(new AuthError(-2, null, e, false));
            return;
        }

        XMLDOMParser parser = (XMLDOMParser) new XMLDOMParser().initWithData(data);
        String token = parser.stringFromQuery("/token");
        if (token != null) {
            // The token is trimmed, so an answer of only whitespace counts as a refused sign-in.
            token = token.trim();
        }
        if (token == null || token.length() == 0) {
            // The refusal message is kept in subscriptionMessage, so it can still be shown after
            // the handler has run.
            subscriptionMessage = parser.stringFromQuery("/error/@message");
            PPLog.Log("PugpigAuthorisation %s: sign-in refused (%s)", name, parser.stringFromQuery("/error/@status"));
            state = AuthState.Idle;
            completion.run(new AuthError(-7, subscriptionMessage, null, false));
            return;
        }

        // The token is saved before verification, so the user stays signed in even if verification
        // then fails offline.
        activeToken = token;
        saveToSettings();
        verifySubscription(true, completion);
    }

    /**
     * On "stale" the token is renewed once (when a renewal endpoint exists) and the state asked
     * again; a token that cannot be renewed signs the user out.
     */
    private void verifySubscription(final boolean mayRenew, final PugpigAuthorisationLoginCompletionHandler completion)
    {
        URL url = hasLoggedIn() && verificationEndpoint != null
                ? URLUtils.URLWithString(PPStringUtils.machineFormat(verificationEndpoint, encode(activeToken))) : null;
        if (url == null) {
            state = AuthState.Idle;
            // Without a URL no request is made. A signed-in user gets -1 (no endpoint or bad URL),
            // while a signed-out user gets null.
            if (completion != null) completion.run(hasLoggedIn() ? new AuthError(-1) : null);
            return;
        }

        state = AuthState.VerifyingSubscription;
        new AsynchronousDownloader().initWithRequest(new URLRequest(url), new AsynchronousDownloadCompletionHandler() {
            public void run(URLResponse response, byte[] data, Exception e) {
                AuthError error = null;

                // On failure the fields and saved settings stay unchanged, but the notification is
                // still posted below with error -2.
                if (data == null || e != null) {
                    // Offline: the last known state stays in force
                    error = new AuthError(-2, null, e, false);
                } else {
                    XMLDOMParser parser = (XMLDOMParser) new XMLDOMParser().initWithData(data);
                    String subscriptionState = parser.stringFromQuery("/subscription/@state");

                    // renewToken verifies again with mayRenew false. A second "stale" therefore
                    // signs out instead of renewing in a loop.
                    if ("stale".equalsIgnoreCase(subscriptionState) && mayRenew && renewalEndpoint != null) {
                        renewToken(completion);
                        return;
                    } else if ("stale".equalsIgnoreCase(subscriptionState)) {
                        // logout posts its own notification, and the return skips the one below,
                        // so only one is posted.
                        logout();
                        if (completion != null) completion.run(new AuthError(-7));
                        return;
                    } else if (subscriptionState != null) {
                        // The comparison ignores case. Any state other than "active" (for example
                        // "inactive") counts as inactive.
                        subscriptionActive = subscriptionState.equalsIgnoreCase("active");
                        subscriptionMessage = parser.stringFromQuery("/subscription/@message");
                        globalCredentials = parser.stringFromQuery("/subscription/@global_auth_password");
                        userInfo = parser.dictionaryFromQuery("/subscription/userinfo/property", "@name");
                        // Every field is replaced from this answer. An attribute the answer lacks
                        // becomes null, and its saved key is removed.
                        saveToSettings();
                    } else {
                        // An answer without a state attribute leaves the known state and settings
                        // untouched and reports -1.
                        error = new AuthError(-1, parser.stringFromQuery("/error/@message"), null, false);
                    }
                }

                state = AuthState.Idle;
                // The notification goes out before the completion runs, on success and on failure
                // alike.
                NotificationCenter.postNotification("KGAuthChangeNotification", PugpigAuthorisation.this);
                if (completion != null) completion.run(error);
            }
        });
    }

    private void renewToken(final PugpigAuthorisationLoginCompletionHandler completion)
    {
        // verifySubscription has just checked that a non-empty token exists, so activeToken is set
        // here.
        URL url = URLUtils.URLWithString(PPStringUtils.machineFormat(renewalEndpoint, encode(activeToken)));
        if (url == null) {
            state = AuthState.Idle;
            if (completion != null) completion.run(new AuthError(-1));
            return;
        }

        state = AuthState.RenewingToken;
        new AsynchronousDownloader().initWithRequest(new URLRequest(url), new AsynchronousDownloadCompletionHandler() {
            public void run(URLResponse response, byte[] data, Exception e) {
                XMLDOMParser parser = (data == null || e != null) ? null : (XMLDOMParser) new XMLDOMParser().initWithData(data);
                String token = parser == null ? null : parser.stringFromQuery("/token");
                // The new token replaces the old one and is saved before the second verification,
                // which is not allowed to renew again.
                if (token != null && token.trim().length() > 0) {
                    activeToken = token.trim();
                    saveToSettings();
                    verifySubscription(false, completion);
                } else if (parser == null) {
                    state = AuthState.Idle;
                    if (completion != null) completion.run(new AuthError(-2, null, e, false));
                } else {
                    // An answer without a token means the renewal was refused, so the user is
                    // signed out.
                    logout();
                    if (completion != null) completion.run(new AuthError(-7));
                }
            }
        });
    }

    /*                       Settings                       */

    private String settingsKey(String what)
    {
        // Keys are per provider: name "main" gives "KGPPAuthToken:main". When there is no name,
        // the sign-in endpoint takes its place, so providers with the same name share their saved
        // state.
        return "KGPPAuth" + what + ":" + (name != null ? name : signInEndpoint);
    }

    private void loadFromSettings()
    {
        UserDefaults settings = new UserDefaults();
        activeToken = settings.stringForKey(settingsKey("Token"));
        subscriptionActive = settings.boolForKey(settingsKey("SubscriptionActive"));
        subscriptionMessage = settings.stringForKey(settingsKey("SubscriptionMessage"));
        globalCredentials = settings.stringForKey(settingsKey("GlobalCredentials"));
        userInfo = settings.dictionaryForKey(settingsKey("UserInfo"));
    }

    private void saveToSettings()
    {
        // A null value removes the key
        UserDefaults settings = new UserDefaults();
        settings.setObject(activeToken, settingsKey("Token"));
        settings.setBool(subscriptionActive, settingsKey("SubscriptionActive"));
        settings.setObject(subscriptionMessage, settingsKey("SubscriptionMessage"));
        settings.setObject(globalCredentials, settingsKey("GlobalCredentials"));
        settings.setObject(userInfo, settingsKey("UserInfo"));
        settings.synchronize();
    }

    /**
     * Moves a token saved under the legacy key "KGPPAuthToken" + hash to this provider's key.
     */
    void migrateLegacyHash(String hash)
    {
        UserDefaults settings = new UserDefaults();
        String legacyKey = "KGPPAuthToken" + hash;
        String token = settings.stringForKey(legacyKey);
        // An existing token under the new key is overwritten. Only the settings change here, so
        // the in-memory token is updated only by a later loadFromSettings.
        if (token != null && token.length() > 0) {
            settings.setObject(token, settingsKey("Token"));
        }
        // The legacy key is removed even when it held no token, so a second call finds nothing to
        // move.
        settings.remove(legacyKey);
        settings.synchronize();
    }

    /**
     * Drops what is held in memory and takes the state saved in the settings again. The
     * subscription counts as unknown (inactive) until it is verified.
     */
    void forceResetFromSettings()
    {
        state = AuthState.Idle;
        loadFromSettings();
        // This is cleared after loading, so a saved "active" is not trusted.
        // hasPurchasedProductIdentifier stays false until a verification succeeds.
        subscriptionActive = false;
        NotificationCenter.postNotification("KGAuthChangeNotification", this);
    }

    /*                       Utilities                       */

    private static String encode(String s)
    {
        try {
            // A null value encodes as an empty string. UTF-8 must be supported by every Java
            // platform, so the fallback is not expected to run.
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /**
     * Sends a form POST on the background queue and hands the body (also of an HTTP error answer)
     * to the handler on the main queue.
     */
    private static void post(final URL url, final String body, final AsynchronousDownloadCompletionHandler handler)
    {
        // The connection is made on the background queue. The handler is always called on the main
        // queue, with a null response.
        Dispatch.globalQueue(0).post(new Runnable() {
            public void run() {
                byte[] data = null;
                Exception error = null;
                try {
                    URLConnection connection = url.openConnection();
                    if (connection instanceof HttpURLConnection) {
                        ((HttpURLConnection) connection).setRequestMethod("POST");
                    }
                    // There are separate 30-second limits for connecting and for reading.
                    connection.setConnectTimeout(30000);
                    connection.setReadTimeout(30000);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = connection.getOutputStream();
                    out.write(body.getBytes("UTF-8"));
                    out.close();

                    InputStream in;
                    // For a status of 400 or more the error body is read, so a server's error XML
                    // still reaches the handler as data rather than only as an exception.
                    if (connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() >= 400) {
                        in = ((HttpURLConnection) connection).getErrorStream();
                    } else {
                        in = connection.getInputStream();
                    }
                    // With no body to read, the status code is passed on as an IOException, which
                    // the handler receives as the error.
                    if (in == null) {
                        throw new java.io.IOException("HTTP " + ((HttpURLConnection) connection).getResponseCode());
                    }
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                    in.close();
                    data = bytes.toByteArray();
                } catch (Exception e) {
                    error = e;
                }

                final byte[] finalData = data;
                final Exception finalError = error;
                Dispatch.mainQueue().post(new Runnable() {
                    public void run() {
                        handler.run(null, finalData, finalError);
                    }
                });
            }
        });
    }
}
