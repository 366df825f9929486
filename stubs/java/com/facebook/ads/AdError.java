package com.facebook.ads;

/**
 * Stand-in for the Facebook Audience Network SDK (not served): the error handed to a listener
 * when a placeholder ad can't be served.
 */
public class AdError {
    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
