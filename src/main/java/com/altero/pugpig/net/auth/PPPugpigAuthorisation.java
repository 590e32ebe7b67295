/*
 * Custom-form Pugpig sign-in provider that keeps the parent's token handling and adds a server
 * sign-out step, credential parameter names and a one-time migration of a legacy stored token. The
 * static factory initialises the inherited endpoints and then sets the sign-out endpoint. On
 * logout, a fire-and-forget sign-out request for the current token is started before the parent
 * logout runs. Subscription refreshes are gated on the shared auth state being Idle and a token
 * being present.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;

import java.net.URL;
import java.net.URLEncoder;

/**
 * Pugpig Auth provider for custom login forms.
 */
public class PPPugpigAuthorisation extends PugpigAuthorisation
{
    public String signOutEndpoint;
    public String userIDParameter;
    public String passwordParameter;
    public String parameterFormatting;
    public boolean autoLogin;

    public static PPPugpigAuthorisation initWithName(String name, String signInEndpoint, String renewalEndpoint,
            String verificationEndpoint, String subscriberUrlTemplate, String signOutEndpoint, boolean shouldPost){
        PPPugpigAuthorisation auth = new PPPugpigAuthorisation();
        // Calls the inherited instance initialiser; the sign-out endpoint is stored separately
        // because that initialiser takes no such argument.
        auth.initWithName(name, signInEndpoint, renewalEndpoint, verificationEndpoint, subscriberUrlTemplate, shouldPost);
        auth.setSignOutEndpoint(signOutEndpoint);
        return auth;
    }

    public String activeToken(){
        return activeToken;
    }

    public boolean hasValidToken(){
        // Only checks that a token is present and non-empty, not that the server still accepts it.
        return activeToken != null && activeToken.length() != 0;
    }


    @Override
    public void logout(){
        // Server sign-out is started before the parent logout. It catches its own exceptions, so
        // the parent logout still runs.
        signOutOfServer();
        super.logout();
    }

    private void signOutOfServer(){
        try {
            // Nothing is sent when either the endpoint or the token is null or empty.
            if (signOutEndpoint == null || signOutEndpoint.equals("") || activeToken == null || activeToken.equals("")) {
                return;
            }

            // The token is URL-encoded before PPStringUtils.machineFormat places it into the
            // endpoint string, so reserved characters cannot break the URL.
            String urlString = PPStringUtils.machineFormat(this.signOutEndpoint, URLEncoder.encode(this.activeToken, "UTF-8"));
            URL url = URLUtils.URLWithString(urlString);
            URLRequest request = new URLRequest(url, false, 30);

            (new AsynchronousDownloader()).initWithRequest(request, new AsynchronousDownloadCompletionHandler() {
                @Override
                public void run(URLResponse response, byte[] data, Exception error) {
                    // logout done
                }
            });
        } catch(Exception e){
            return;
        }
    }

    void setSignOutEndpoint(String newSignOutEndpoint){
        signOutEndpoint = newSignOutEndpoint;
    }
    String signOutEndpoint(){
        return signOutEndpoint;
    }

    void setUserIDParameter(String newUserIDParameter){
        userIDParameter = newUserIDParameter;
    }
    void setPasswordParameter(String newPasswordParameter){
        passwordParameter = newPasswordParameter;
    }
    void setParameterFormatting(String newParameterFormatting){
        parameterFormatting = newParameterFormatting;
    }


    /**
     * Update the subscription state, but only if there is no other request going on.
     */
    public void updateSubscriptionStateIfPossible()
    {
        // Skips the refresh while another request has moved the state away from Idle, or when
        // there is no token to refresh with.
        if(state == AuthState.Idle && hasValidToken()){
            updateSubscriptionState();
        }
    }


    /**
     * Finds a legacy persisted token (stored under "KGPPAuthToken" followed by a hex hash)
     * and migrates it forward.
     * Call only once, at initialisation time.
     */
    void migrateFromAnyProvider(){

        // OK, what auth provider did this person have?
        UserDefaults settings = new UserDefaults();
        for( String key : settings.allKeys()) {
            // A matching key is the 13-character prefix plus 32 more characters (45 − 13 = 32).
            if (key.length() == 45 && key.startsWith("KGPPAuthToken")) {
                String hash = key.substring(13);

                // Now scan this string.
                if( hash.replaceAll("[abcdef0123456789]","").length() == 0){
                    // winner.
                    migrateLegacyHash(hash);

                    // And log out.
                    forceResetFromSettings();
                    // Stops at the first qualifying key, so at most one legacy hash is migrated.
                    return;
                }
            }
        }
    }
}
