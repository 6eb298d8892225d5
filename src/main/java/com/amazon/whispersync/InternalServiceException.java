package com.amazon.whispersync;

/**
 * Unexpected error encountered. Caused by a transient error, retry the request.
 */
public class InternalServiceException extends RuntimeException
{
    
    /**
     * Fixed so that instances serialized earlier still deserialize after compatible changes.
     */
    private static final long serialVersionUID = -1L;
    private String retryAfter;

    public InternalServiceException() {
        super();
    }

    public InternalServiceException(Throwable cause) {
        // Calling super() and then initCause leaves getMessage() null rather than taking the
        // cause's text.
        super();
        this.initCause(cause);
    }

    /**
     * @return An integer, in the form of a string, indicating the number of seconds the client SHOULD wait to retry the request.
     */
    public String getRetryAfter() {
        return this.retryAfter;
    }

    /**
     * Retry value
     * @param retryAfter the amount of time to wait before retrying
     */
    public void setRetryAfter(String retryAfter) {
        this.retryAfter = retryAfter;
    }

}
