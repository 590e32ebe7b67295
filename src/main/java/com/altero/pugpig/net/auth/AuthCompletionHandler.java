package com.altero.pugpig.net.auth;

import com.altero.pugpig.util.Dictionary;

/**
 * Receives the outcome of {@link Authorisation#requestCredentialsForProductIdentifier}: on success
 * a user id and password and/or HTTP headers and a null error, on failure an error and no
 * credentials.
 */
public interface AuthCompletionHandler
{
    /**
     * The productIdentifier is the one asked for, so one handler can serve several requests.
     */
    void run(String productIdentifier, String userid, String password, Dictionary headers, AuthError error);
}
