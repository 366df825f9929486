/* Stand-in for Google Play services' Status (com.google.android.gms.common.api): a status code, 0 = success. */
package com.google.android.gms.common.api;

/**
 * Holds an integer status code, where zero or negative codes count as success, and the status
 * serves as its own result.
 */
public final class Status implements Result {
    public static final Status RESULT_SUCCESS = new Status(0);

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + "}";
    }
}
