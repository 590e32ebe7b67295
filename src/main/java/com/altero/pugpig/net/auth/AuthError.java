package com.altero.pugpig.net.auth;

/**
 * An authorisation failure. Codes:
 * -1 unknown, -2 network failure, -3 purchase cancelled, -4 subscription expired,
 * -5 product unavailable, -6 product access expired, -7 sign-in failed,
 * -8 purchasing disabled, -9 no internet connection.
 */
public class AuthError extends Exception
{
    private final int code;
    private final String customMessage;
    private final Exception originalError;
    private final boolean suppressDisplay;

    public AuthError(int code)
    {
        this(code, null, null, false);
    }

    /**
     * @param customMessage shown instead of the standard wording for the code, may be null
     * @param originalError the failure underneath, may be null
     * @param suppressDisplay true when no alert should be shown for it (e.g. the user cancelled)
     */
    public AuthError(int code, String customMessage, Exception originalError, boolean suppressDisplay)
    {
        // The message is the custom text if given, else the underlying error's localized message,
        // else "Authorisation error " and the code (code -4 gives "Authorisation error -4"). The
        // underlying error also becomes the exception's cause.
        super(customMessage != null ? customMessage
                : (originalError != null ? originalError.getLocalizedMessage() : "Authorisation error " + code),
              originalError);
        this.code = code;
        this.customMessage = customMessage;
        this.originalError = originalError;
        this.suppressDisplay = suppressDisplay;
    }

    public int code()
    {
        return code;
    }

    public String customMessage()
    {
        return customMessage;
    }

    public Exception originalError()
    {
        return originalError;
    }

    /**
     * Callers show no alert when this is true, even though the error is still passed on.
     */
    public boolean shouldSuppressDisplay()
    {
        return suppressDisplay;
    }
}
