package com.gallavio.sapisync;

/**
 * An error of the server API, carrying the server's error code (e.g. "MED-1007"), its message
 * and cause. Transport failures use the codes of the nested kinds; an HTTP status the server
 * answers with instead of a reply is "HTTP-&lt;status&gt;" (e.g. "HTTP-403").
 */
public class SapiException extends RuntimeException {

    /**
     * Callers tell errors apart by this code rather than by subclass.
     */
    private final String code;
    /**
     * Plain text from the server, unrelated to getCause().
     */
    private final String causeDescription;

    public SapiException(String code, String message) {
        this(code, message, null);
    }

    public SapiException(String code, String message, String cause) {
        // The class is unchecked, so calls that throw it need not declare it.
        super(message);
        this.code = code;
        this.causeDescription = cause;
    }

    public String getCode() {
        return code;
    }

    /**
     * The cause text the server gave with the error, or null.
     */
    public String getCauseDescription() {
        return causeDescription;
    }

    public String toString() {
        // Shows the code before the message, e.g. "SapiException [HTTP-403] Forbidden".
        return "SapiException [" + code + "] " + getMessage();
    }

    /** An error that has no more specific code. */
    public static class Unknown extends SapiException {
        public Unknown() {
            super("UNKNOWN", "Unknown server API error");
        }
    }

    /** The server does not offer the call. */
    public static class CallNotSupported extends SapiException {
        public CallNotSupported() {
            super("NOT_SUPPORTED", "Call not supported by the server");
        }
    }

    /** The server could not be reached. */
    public static class NoConnection extends SapiException {
        public NoConnection() {
            super("NO_CONNECTION", "No connection to the server");
        }

        /** Unreached because of the given failure of the connection. */
        public NoConnection(Throwable cause) {
            this();
            // initCause works only once. The constructor chain sets no cause, so this call
            // succeeds.
            initCause(cause);
        }
    }

    /** The account must pay for the call. */
    public static class PaymentRequired extends SapiException {
        public PaymentRequired() {
            // Uses the "HTTP-<status>" scheme rather than a named server code.
            super("HTTP-402", "Payment required");
        }
    }

    /** The account has no subscription. */
    public static class SubscriptionNotFound extends SapiException {
        public SubscriptionNotFound() {
            super("SUB-1002", "Subscription not found");
        }
    }
}
