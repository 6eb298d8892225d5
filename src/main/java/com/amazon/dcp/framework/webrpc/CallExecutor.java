/*
 * Runs one HTTP call described by a CallMetadata. ConnectionBuilder.Factory builds a configured
 * connection, then the metadata headers are added and the body is written. The response code
 * decides success, and the body or the error text is copied into an ExecutionResult. execute wraps
 * this work in tracing and a thread-local log tag, and submit runs the same work on an
 * ExecutorService the caller supplies. The injected fields are filled only by Factory.create, so
 * instances must come from it.
 */
package com.amazon.dcp.framework.webrpc;

import com.google.inject.Inject;
import com.amazon.dcp.framework.DCPLog;
import com.amazon.dcp.framework.StreamHelpers;
import com.amazon.dcp.framework.tracing.BaseTracer;
import org.apache.commons.io.IOUtils;
import roboguice.inject.ContextScopedRoboInjector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Executes authenticated https requests
 */
public class CallExecutor {
    private static final String TAG = "CallExecutor";

    private final CallMetadata mCallMetadata;
    /**
     * May be null or empty; either means no request body is written.
     */
    private final byte[] mBody;
    private final URL mUrl;
    private final String mAccountId;
    @Inject private ConnectionBuilder.Factory mFactory;
    @Inject private DCPLog mLog;
    @Inject private Tracer mTracer;

    /*package*/ CallExecutor(final CallMetadata callMetadata, final URL url, final String accountId, final byte[] body) {
        mCallMetadata = callMetadata;
        mUrl = url;
        mAccountId = accountId;
        mBody = body;
    }

    //
    // Public API
    //
    public Future<ExecutionResult<byte[]>> submit(final ExecutorService executorService) {
        // Exceptions thrown by execute, including IOException, reach the caller wrapped in an
        // ExecutionException from Future.get.
        return executorService.submit(new Callable<ExecutionResult<byte[]>>() {
            @Override
            public ExecutionResult<byte[]> call() throws Exception {
                return execute();
            }
        });
    }

    /**
     * Executes the HTTPs request specified in construction.
     * @return ExecutionResult byte[] containing the server's response on success.
     * @throws IOException if there is an error reading the response or writing the request to the server.
     */
    public ExecutionResult<byte[]> execute() throws IOException {
        // Records, under the call name, which thread picked up the call before the raw execution
        // is timed.
        mTracer.trace(Tracer.Traces.REQUEST_TO_THREAD, 0, mTracer.currentThreadIdToExtra(), mCallMetadata.getName());
        return mTracer.trace(Tracer.Traces.RAW_EXECUTION, mTracer.currentThreadIdToExtra(),
                new BaseTracer.ThrowingCallable<ExecutionResult<byte[]>, IOException>() {
            @Override
            public ExecutionResult<byte[]> call() throws IOException {
                // The tag is pushed for this thread and popped in finally, so it is removed even
                // when doExecute throws.
                mLog.pushThreadLocalTag(TAG);
                try {
                    return doExecute();
                } finally {
                    mLog.popThreadLocalTag(TAG);
                }
            }
        });
    }

    //
    // Internal methods
    //
    private ExecutionResult<byte[]> doExecute() throws IOException {
        final HttpURLConnection connection = createAndConfigureConnection();
        try {
            // Headers must be added before writeRequest, because getOutputStream connects the
            // HttpURLConnection and request properties can no longer be set after that. Once the
            // body is written, the connect() call has no further effect.
            populateHeaders(connection);
            writeRequest(connection);
            connection.connect();
            return createResult(connection);
        } finally {
            // Runs in finally, so the connection is released when building, writing or reading
            // fails as well.
            connection.disconnect();
        }
    }

    private HttpURLConnection createAndConfigureConnection() throws IOException {
        ConnectionBuilder builder = mFactory.create(mCallMetadata, mUrl, mAccountId, mBody);
        return builder.build();
    }

    private void populateHeaders(final HttpURLConnection connection) {
        populateMetadataHeaders(connection);

    }

    private void populateMetadataHeaders(final HttpURLConnection connection) {
        Map<String, String> headers = mCallMetadata.getHeaders();
        if (headers != null && !headers.isEmpty()) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // addRequestProperty appends, so a header name that is already present gets
                // another value instead of being replaced. A null or empty map adds nothing.
                connection.addRequestProperty(header.getKey(), header.getValue());
            }
        }
    }

    /*package*/ final void writeRequest(HttpURLConnection connection) throws IOException {
        // Write the request
        if (mBody != null && mBody.length != 0) {
            // This check mirrors ConnectionBuilder, which enables output only for a non-empty
            // body. getOutputStream throws ProtocolException when doOutput is off, so both
            // conditions must change together. The stream is closed quietly, so an error on close
            // is not reported.
            final OutputStream out = connection.getOutputStream();
            try {
                out.write(mBody);
            } finally {
                IOUtils.closeQuietly(out);
            }
        }
    }

    private ExecutionResult<byte[]> createResult(HttpURLConnection connection) throws IOException {
        final ExecutionResult<byte[]> result = new ExecutionResult<byte[]>();
        // getResponseCode blocks until the status line is read, and the second call below returns
        // the cached code.
        result.setResponseCode(connection.getResponseCode());
        result.setHeaders(connection.getHeaderFields());
        // Success is whatever the metadata decides: a metadata that accepts only 200 and 204 sends
        // a 404 to the error branch. The body is read only when needToReadResponseBody is true,
        // which matches the doInput flag set by ConnectionBuilder, so a successful result may
        // carry no response.
        if (mCallMetadata.isSuccessfulResponseCode(connection.getResponseCode())) {
            result.setSucceeded(true);
            if (mCallMetadata.needToReadResponseBody()) {
                result.setResponse(readResponse(connection));
            }
        } else {
            result.setSucceeded(false);
            result.setErrorMessage(readErrorMessage(connection));
        }
        return result;
    }

    private byte[] readResponse(final HttpURLConnection connection) throws IOException {
        final InputStream input = connection.getInputStream();
        try {
            return StreamHelpers.readInputStream(input);
        } finally {
            IOUtils.closeQuietly(input);
        }
    }

    private String readErrorMessage(final HttpURLConnection connection) {
        // getErrorStream returns null when the server sent no error body, and the message is then
        // null. A failed read is logged and also yields null instead of throwing.
        final InputStream errorStream = connection.getErrorStream();
        if (errorStream != null) {
            try {
                return new String(StreamHelpers.readInputStream(errorStream), "UTF-8");
            } catch (IOException e) {
                mLog.e("Failed to read error message from the server");
            } finally {
                IOUtils.closeQuietly(errorStream);
            }
        }
        return null;
    }

    /**
     * Creates CallExecutor with necessary dependencies
     */
    public static class Factory {
        @Inject private ContextScopedRoboInjector mInjector;

        @Inject public Factory() {
        }

        public CallExecutor create(final CallMetadata callMetadata, final URL url, final String accountId, final byte[] body) {
            CallExecutor executor = new CallExecutor(callMetadata, url, accountId, body);
            // injectMembers fills mFactory, mLog and mTracer. An executor built with plain new
            // would hit a NullPointerException on its first execute.
            mInjector.injectMembers(executor);
            return executor;
        }
    }
}
