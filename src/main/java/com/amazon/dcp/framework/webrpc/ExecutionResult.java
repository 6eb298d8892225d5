/*
 * A mutable holder that the web call path fills through setters and callers then read. mSucceeded
 * and mResponseCode describe the outcome, mResponse holds the parsed body of type T, and
 * mErrorMessage holds the failure text. The copy constructor turns a result of one response type
 * into another while keeping the status and headers.
 */
package com.amazon.dcp.framework.webrpc;

import java.util.List;
import java.util.Map;

/**
 * Outcome of a web call: status, headers, and either the response or the error message.
 */
public class ExecutionResult<T> {
    private boolean mSucceeded;
    private int mResponseCode;
    private Map<String, List<String>> mHeaders;
    private T mResponse;
    private byte[] mRawResponse;
    private String mErrorMessage;

    /**
     * Every field starts empty: not succeeded, code 0, and null headers, response and message.
     */
    public ExecutionResult() {
    }

    /**
     * Copies the outcome of another result (succeeded flag, response code, headers); the response
     * itself is of another type and is not copied.
     */
    public ExecutionResult(ExecutionResult<?> other) {
        // The headers map is shared with the other result by reference. The response, raw response
        // and error message stay null.
        mSucceeded = other.mSucceeded;
        mResponseCode = other.mResponseCode;
        mHeaders = other.mHeaders;
    }

    public boolean isSucceeded() {
        return mSucceeded;
    }

    public void setSucceeded(boolean succeeded) {
        mSucceeded = succeeded;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public void setResponseCode(int responseCode) {
        mResponseCode = responseCode;
    }

    public Map<String, List<String>> getHeaders() {
        return mHeaders;
    }

    public void setHeaders(Map<String, List<String>> headers) {
        mHeaders = headers;
    }

    public T getResponse() {
        return mResponse;
    }

    public void setResponse(T response) {
        mResponse = response;
    }

    public void setRawResponse(byte[] rawResponse) {
        mRawResponse = rawResponse;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        mErrorMessage = errorMessage;
    }
}
