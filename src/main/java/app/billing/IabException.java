package app.billing;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IabException has an associated IabResult.
 * To get the IAB result that caused this exception to be thrown,
 * read {@link #result}.
 */
public class IabException extends Exception {
    /**
     * Carries the response code and message; the message also becomes the exception's message.
     */
    public final IabResult result;

    public IabException(int response, String message) {
        this(new IabResult(response, message), null);
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /**
     * Both public constructors funnel here so result is always set.
     */
    private IabException(IabResult r, Exception cause) {
        super(r.message, cause);
        this.result = r;
    }
}
