/*
 * Runs one JSON call per makeRequest through an executor that the injected factory creates for
 * this account, and turns an unsuccessful result into an exception. createFailure picks the
 * exception type from the status code. For 429 it also reads the delay from the Retry-After header
 * through getRetryAfterMillis. Instances come only from the nested Factory, which receives the
 * executor factory by injection and binds it to one account id.
 */
package com.amazon.device.sync.rpc;

import com.google.inject.Inject;
import com.amazon.dcp.framework.webrpc.ExecutionResult;
import com.amazon.dcp.framework.webrpc.JsonCallExecutor;
import com.amazon.dcp.framework.webrpc.JsonCallMetadata;
import com.amazon.device.sync.failures.AccessDeniedException;
import com.amazon.device.sync.failures.AuthenticationFailedException;
import com.amazon.device.sync.failures.ThrottlingException;
import com.amazon.whispersync.ResourceNotAvailableException;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Makes the sync service calls of one account. A call that does not succeed is thrown as the
 * failure its HTTP status stands for:
 * 401 AuthenticationFailedException, 403 AccessDeniedException, 404
 * ResourceNotAvailableException (the resource is gone from the service), 429 ThrottlingException;
 * any other status RPCException.
 */
final class SyncRPC {
    private static final String RETRY_AFTER = "Retry-After";

    private final JsonCallExecutor.Factory mExecutorFactory;
    private final String mAccountId;

    private SyncRPC(final JsonCallExecutor.Factory executorFactory, final String accountId) {
        mExecutorFactory = executorFactory;
        mAccountId = accountId;
    }

    /**
     * @param uri the uri to call, relative ones are resolved against the metadata's base uri
     * @param body the request, null for none
     * @param queryString added to the uri's query, nothing when empty
     * @return the successful result
     * @throws IOException the failure of a call the service did not accept, or of the connection
     */
    <RequestType, ResponseType> ExecutionResult<ResponseType> makeRequest(final String uri, final RequestType body,
            final JsonCallMetadata<ResponseType> metadata, final String queryString) throws IOException {
        // Each call gets a new executor built from the metadata, uri, this account id, body and
        // query string. execute returns the result whether or not the call succeeded.
        final ExecutionResult<ResponseType> result =
                mExecutorFactory.create(metadata, uri, mAccountId, body, queryString).execute();
        if (!result.isSucceeded()) {
            throw createFailure(metadata.getName(), uri, result);
        }
        return result;
    }

    private static IOException createFailure(final String name, final String uri, final ExecutionResult<?> result) {
        final int status = result.getResponseCode();
        // Example: a call named GetRecords to /records that fails with 429 gives "GetRecords
        // /records failed with HTTP 429: " followed by the result's error message.
        final String message = String.format("%s %s failed with HTTP %d: %s", name, uri, status, result.getErrorMessage());
        final Long retryAfter = getRetryAfterMillis(result.getHeaders());
        switch (status) {
            case 401:
                return new AuthenticationFailedException(message);
            case 403:
                return new AccessDeniedException(message);
            case 404:
                // Unchecked, so thrown rather than returned.
                throw new ResourceNotAvailableException(message);
            case 429:
                // With no usable header the delay passed is 0; a header value of "5" gives 5000
                // ms.
                return new ThrottlingException(message, (retryAfter != null) ? retryAfter : 0);
            default:
                return new RPCException(message, status);
        }
    }

    /**
     * @return the Retry-After header's delay in milliseconds, null if there is no header in seconds
     */
    private static Long getRetryAfterMillis(final Map<String, List<String>> headers) {
        if (headers != null) {
            // The first matching entry the iteration reaches decides, and only the first value in
            // its list is read.
            for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                if (RETRY_AFTER.equalsIgnoreCase(header.getKey()) && header.getValue() != null
                        && !header.getValue().isEmpty()) {
                    try {
                        // Whitespace around the number is trimmed, so " 120 " becomes 120000 ms. A
                        // non-numeric value, such as an HTTP date, makes parsing fail.
                        return TimeUnit.SECONDS.toMillis(Long.parseLong(header.getValue().get(0).trim()));
                    } catch (NumberFormatException e) {
                        return null;
                    }
                }
            }
        }
        // Also null when headers is null or no entry under that name has a non-empty value list.
        return null;
    }

    /**
     * Creates the SyncRPC of an account.
     */
    static class Factory {
        @Inject
        private JsonCallExecutor.Factory mExecutorFactory;

        @Inject
        Factory() {
        }

        /**
         * Each call returns a new SyncRPC; instances for different accounts share only the
         * executor factory.
         */
        SyncRPC create(final String accountId) {
            return new SyncRPC(mExecutorFactory, accountId);
        }
    }
}
