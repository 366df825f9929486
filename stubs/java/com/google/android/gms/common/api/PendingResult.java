/* Stand-in for Google Play services' PendingResult: here the result is known when it is handed out. */
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        // Runs the callback at once, on the calling thread.
        callback.onResult(result);
    }
}
