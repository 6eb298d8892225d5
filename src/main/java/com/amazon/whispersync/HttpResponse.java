/*
 * Base for every response type, holding only a header map. Subclasses reach it through super in
 * hashCode and compareTo after handling their own fields. equals accepts any HttpResponse for
 * which compareTo returns 0, and compareTo orders null headers before non-null ones.
 */
package com.amazon.whispersync;

import java.util.Map;

/**
 * Abstract superclass of all HTTP responses.
 */
public abstract class HttpResponse implements Comparable<HttpResponse>
{
    
    private Map<String, String> headers;

    /**
     * @return Generic headers.
     */
    public Map<String, String> getHeaders() {
        return this.headers;
    }

    /**
     * Header Map for responses.
     * @param headers the headers
     */
    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    /**
     * {@inheritDoc}
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        int hashCode = 1;
        // With null headers the hash is 1. An empty map also gives 1, since an empty Map hashes to
        // 0.
        hashCode = hashCode + (getHeaders() == null ? 0 : getHeaders().hashCode());
        return hashCode;
    }

    /**
     * {@inheritDoc}
     * @see java.lang.Object#equals(Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) { return true; }
        if (obj instanceof HttpResponse) {
            HttpResponse other = (HttpResponse)obj;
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
    public int compareTo(HttpResponse that) {
        int result;
        if (that == null) {
            // A null argument yields -1 instead of an exception.
            result = -1;
        } else if (that == this) {
            result = 0;
        } else {
            int value = 0;

            Object thisHeaders = this.getHeaders();
            Object thatHeaders = that.getHeaders();
            if (thisHeaders != thatHeaders) {
                // so we know they're not both null
                if (thisHeaders == null) { return -1; }
                if (thatHeaders == null) { return 1; }

                // Header maps of the JDK's Map classes are not Comparable, so unequal maps are
                // ordered by their hash codes.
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

            // value is 0 here, since any nonzero result has already returned.
            result = value;
        }
        return result;
    }

}
