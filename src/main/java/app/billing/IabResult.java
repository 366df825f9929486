/*
 * An immutable pair of a response code and a message. isSuccess is true only for code 0, and
 * toString combines both into one line.
 */
package app.billing;

/**
 * Outcome of an in-app billing operation: the store's response code (0 = success) and a message.
 */
public class IabResult {
    public final int response;
    public final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == BillingHelper.BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
