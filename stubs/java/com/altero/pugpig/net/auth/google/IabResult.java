/*
 * Billing stand-in for the Google Play in-app billing helper's IabResult (the result of a billing
 * operation). There is no Google Play billing here; see IabHelper.
 */
package com.altero.pugpig.net.auth.google;

/**
 * The outcome of a billing operation: the request code it answers, the billing response code
 * (0 is OK, 1 user cancelled, 3 billing unavailable, negative codes are the helper's own) and a
 * message.
 */
public class IabResult {
    private final int mRequestCode;
    private final int mResponse;
    private final String mMessage;

    public IabResult(int requestCode, int response, String message) {
        mRequestCode = requestCode;
        mResponse = response;
        mMessage = message;
    }

    public int getRequestCode() {
        return mRequestCode;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String toString() {
        return "IabResult: " + mMessage + " (response " + mResponse + ")";
    }
}
