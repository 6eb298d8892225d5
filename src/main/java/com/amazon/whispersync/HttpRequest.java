/*
 * Base for every request type, carrying a header map, a cause string and a query-parameter map,
 * each stored by reference through plain accessors. compareTo orders field by field over headers,
 * then cause, then query parameters, and returns at the first difference. equals accepts any
 * HttpRequest for which compareTo returns 0. Subclasses call these methods through super after
 * checking their own fields. hashCode sums the three field hashes onto a seed of 1.
 */
package com.amazon.whispersync;

import java.util.Map;

/**
 * Abstract superclass of all HTTP requests that may have additional header or query parameters.
 */
public abstract class HttpRequest implements Comparable<HttpRequest>
{
    
    private Map<String, String> headers;
    private String cause;
    private Map<String, String> queryParameters;

    /**
     * @return Generic headers
     */
    public Map<String, String> getHeaders() {
        return this.headers;
    }

    /**
     * Header Map
     * @param headers the headers
     */
    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    /**
     * @return Cause - Unique ID of the cause for the request.
     */
    public String getCause() {
        return this.cause;
    }

    /**
     * The Cause Parameter
     * @param cause the cause
     */
    public void setCause(String cause) {
        this.cause = cause;
    }

    /**
     * @return Generic query parameters
     */
    public Map<String, String> getQueryParameters() {
        return this.queryParameters;
    }

    /**
     * Query Parameters Map
     * @param queryParameters the query parameters
     */
    public void setQueryParameters(Map<String, String> queryParameters) {
        this.queryParameters = queryParameters;
    }

    /**
     * {@inheritDoc}
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        int hashCode = 1;
        hashCode = hashCode + (getHeaders() == null ? 0 : getHeaders().hashCode());
        // Example: with headers and query parameters null and cause "x", the hash is 1 + 0 + 120 +
        // 0 = 121, since "x".hashCode() is 120.
        hashCode = hashCode + (getCause() == null ? 0 : getCause().hashCode());
        hashCode = hashCode + (getQueryParameters() == null ? 0 : getQueryParameters().hashCode());
        return hashCode;
    }

    /**
     * {@inheritDoc}
     * @see java.lang.Object#equals(Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) { return true; }
        if (obj instanceof HttpRequest) {
            HttpRequest other = (HttpRequest)obj;
            // compareTo dispatches on the runtime class of this object, so a subclass override
            // decides the result here.
            return (compareTo(other) == 0);
        } else {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    @SuppressWarnings("unchecked")
    public int compareTo(HttpRequest that) {
        int result;
        if (that == null) {
            // A null argument gives -1, placing this object before null instead of throwing.
            result = -1;
        } else if (that == this) {
            result = 0;
        } else {
            int value = 0;

            Object thisHeaders = this.getHeaders();
            Object thatHeaders = that.getHeaders();
            // Identical references, including both null, need no further check. When exactly one
            // side is null, the side holding null orders first.
            if (thisHeaders != thatHeaders) {
                // so we know they're not both null
                if (thisHeaders == null) { return -1; }
                if (thatHeaders == null) { return 1; }

                // The JDK's Map classes do not implement Comparable, so header maps usually go
                // through equals and then hash-code ordering.
                if (thisHeaders instanceof Comparable) {
                    value = ((Comparable)thisHeaders).compareTo(thatHeaders);
                    if (value != 0) { return value; }
                } else if (!thisHeaders.equals(thatHeaders)) {
                    int thisCode = thisHeaders.hashCode();
                    int thatCode = thatHeaders.hashCode();
                    if (thisCode < thatCode) { return -1; }
                    if (thisCode > thatCode) { return 1; }
                }
            }

            Object thisCause = this.getCause();
            Object thatCause = that.getCause();
            if (thisCause != thatCause) {
                // so we know they're not both null
                if (thisCause == null) { return -1; }
                if (thatCause == null) { return 1; }

                if (thisCause instanceof Comparable<?>) {
                    // String is Comparable, so causes order lexicographically: cause "a" against
                    // "b" yields a negative value and ends the comparison.
                    value = ((Comparable<String>)thisCause).compareTo((String)thatCause);
                    if (value != 0) { return value; }
                } else if (!thisCause.equals(thatCause)) {
                    int thisCode = thisCause.hashCode();
                    int thatCode = thatCause.hashCode();
                    if (thisCode < thatCode) { return -1; }
                    if (thisCode > thatCode) { return 1; }
                }
            }

            Object thisQueryParameters = this.getQueryParameters();
            Object thatQueryParameters = that.getQueryParameters();
            if (thisQueryParameters != thatQueryParameters) {
                // so we know they're not both null
                if (thisQueryParameters == null) { return -1; }
                if (thatQueryParameters == null) { return 1; }

                // Query parameters are compared last, so they matter only when headers and cause
                // show no difference.
                if (thisQueryParameters instanceof Comparable) {
                    value = ((Comparable)thisQueryParameters).compareTo(thatQueryParameters);
                    if (value != 0) { return value; }
                } else if (!thisQueryParameters.equals(thatQueryParameters)) {
                    int thisCode = thisQueryParameters.hashCode();
                    int thatCode = thatQueryParameters.hashCode();
                    if (thisCode < thatCode) { return -1; }
                    if (thisCode > thatCode) { return 1; }
                }
            }

            // Every earlier nonzero value has already returned, so value is 0 here and the two
            // requests count as equal.
            result = value;
        }
        return result;
    }

}
