/*
 * Adds JSON handling on top of CallExecutor. The request object is serialized with an ObjectMapper
 * taken from the metadata and sent through a CallExecutor created for each execution. A successful
 * body is then parsed into the metadata's response class. A parse failure turns a successful HTTP
 * result into a failed one whose error message is the raw body, and unknown JSON properties are
 * logged and skipped. Factory.create resolves the target URL and injects dependencies, while
 * execute and submit follow CallExecutor's tracing and threading.
 */
package com.amazon.dcp.framework.webrpc;

import com.google.inject.Inject;
import com.amazon.dcp.framework.DCPLog;
import com.amazon.dcp.framework.URIHelpers;
import com.amazon.dcp.framework.tracing.BaseTracer;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.DeserializationProblemHandler;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.ObjectMapper;
import roboguice.inject.ContextScopedRoboInjector;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Executes authenticated https requests using JSON.
 */
public class JsonCallExecutor<RequestType, ResponseType> {
    private static final String TAG = "JsonCallExecutor";

    private final JsonCallMetadata<ResponseType> mCallMetadata;
    private final ObjectMapper mObjectMapper;
    private final RequestType mRequest;
    private final URL mUrl;
    private final String mAccountId;

    @Inject private CallExecutor.Factory mExecutorFactory;
    @Inject private DCPLog mLog;
    @Inject private Tracer mTracer;

    /*package*/ JsonCallExecutor(JsonCallMetadata<ResponseType> callMetadata, final URL url, final String accountId,
            RequestType request) {
        mCallMetadata = callMetadata;
        // Each executor asks the metadata for a mapper, and the default JsonCallMetadata returns a
        // new one each time. If an override returned a shared mapper, each executor would add
        // another handler to it.
        mObjectMapper = mCallMetadata.createObjectMapper();
        mObjectMapper.getDeserializationConfig().addHandler(new DeserializationProblemHandler() {
            @Override
            public boolean handleUnknownProperty(DeserializationContext ctxt, JsonDeserializer<?> deserializer,
                    Object beanOrClass, String propertyName) throws IOException {
                // mLog is still null while the constructor runs, but this handler only fires
                // during parsing, which happens after Factory has injected the fields.
                mLog.w("Unable to deserialize unknown property '%s' into class '%s'", propertyName, beanOrClass
                    .getClass().getName());
                // skipChildren skips the whole value when it is an object or array and does
                // nothing for a scalar. Returning true tells Jackson the property was handled, so
                // deserialization continues instead of failing.
                ctxt.getParser().skipChildren();
                return true;
            }
        });
        mUrl = url;
        mAccountId = accountId;
        mRequest = request;
    }

    //
    // Public API
    //
    public Future<ExecutionResult<ResponseType>> submit(final ExecutorService executorService) {
        return executorService.submit(new Callable<ExecutionResult<ResponseType>>() {
            @Override
            public ExecutionResult<ResponseType> call() throws Exception {
                return execute();
            }
        });
    }

    /**
     * Executes the HTTPs request specified in construction.
     * 
     * @return ExecutionResult containing the parsed response on success.
     * @throws IOException
     *             if there is an error reading the response or writing the request to the server.
     */
    public ExecutionResult<ResponseType> execute() throws IOException {
        return mTracer.trace(Tracer.Traces.JSON_EXECUTION, mTracer.currentThreadIdToExtra(), new BaseTracer.ThrowingCallable<ExecutionResult<ResponseType>, IOException>() {
            @Override
            public ExecutionResult<ResponseType> call() throws IOException {
                mLog.pushThreadLocalTag(TAG);
                try {
                    // Same per-thread log tag handling as in CallExecutor.execute, popped in
                    // finally even on failure.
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
    private ExecutionResult<ResponseType> doExecute() throws IOException {
        // Request serialization and response parsing are traced as separate stages around the raw
        // execution, so each stage's time is recorded on its own.
        final byte[] body = serializeBody();

        final ExecutionResult<byte[]> response = executeRequest(body);
        return mTracer.trace(Tracer.Traces.JSON_PARSING_RESPONSE, mTracer.currentThreadIdToExtra(), new BaseTracer.NotThrowingCallable<ExecutionResult<ResponseType>>() {
            @Override
            public ExecutionResult<ResponseType> call() {
                return parseResponse(response);
            }
        });
    }

    private ExecutionResult<ResponseType> parseResponse(ExecutionResult<byte[]> response) {
        // The typed result starts from the raw one through its constructor. This method only sets
        // the response, the raw bytes, the success flag and the error message.
        ExecutionResult<ResponseType> result = createResultBasedOnRawResult(response);
        if (result.isSucceeded()) {
            final byte[] rawResponse = response.getResponse();
            // A success with no body is returned with a null response and still counts as success.
            // This happens, for example, when getResponseClass() is null and CallExecutor never
            // read the body.
            if (rawResponse == null || rawResponse.length <= 0) {
                return result;
            }
            try {
                result.setResponse(parseResponse(rawResponse));
                // The raw bytes are kept only after a successful parse.
                result.setRawResponse(rawResponse);
            } catch (IOException e) {
                mLog.e("Failed to parse server response into expected type %s: %s", mCallMetadata.getResponseClass()
                    .getSimpleName(), e.getMessage());
                // Malformed JSON flips success to false while keeping the HTTP response code, and
                // the body text becomes the error message. UTF-8 is a charset every Java runtime
                // must support, so the RuntimeException branch is not expected to run.
                result.setSucceeded(false);
                try {
                    result.setErrorMessage(new String(rawResponse, "UTF-8"));
                } catch (UnsupportedEncodingException ex) {
                    throw new RuntimeException(ex);
                }
            }
        } else {
            // On HTTP failure, the text CallExecutor read from the error stream is carried over;
            // it may be null.
            result.setErrorMessage(response.getErrorMessage());
        }
        return result;
    }

    private ExecutionResult<ResponseType> createResultBasedOnRawResult(ExecutionResult<byte[]> result) {
        return new ExecutionResult<ResponseType>(result);
    }

    private byte[] serializeBody() throws IOException {
        return mTracer.trace(Tracer.Traces.JSON_PARSING_REQUEST, mTracer.currentThreadIdToExtra(), new BaseTracer.ThrowingCallable<byte[], IOException>() {
            @Override
            public byte[] call() throws IOException {
                // A null request becomes an empty array, which CallExecutor treats as having no
                // body, so no output stream is opened.
                return mRequest == null ? new byte[0] : mObjectMapper.writeValueAsBytes(mRequest);
            }
        });
    }

    private ExecutionResult<byte[]> executeRequest(byte[] body) throws IOException {
        // Metadata, URL and account id pass through unchanged; only the body is produced here.
        CallExecutor executor = mExecutorFactory.create(mCallMetadata, mUrl, mAccountId, body);
        return executor.execute();
    }

    private ResponseType parseResponse(byte[] response) throws IOException {
        return mObjectMapper.readValue(new ByteArrayInputStream(response), mCallMetadata.getResponseClass());
    }

    /**
     * Creates JsonCallExecutor with necessary dependencies
     */
    public static class Factory {
        @Inject
        private ContextScopedRoboInjector mInjector;

        @Inject
        public Factory() {

        }

        public <RequestType, ResponseType> JsonCallExecutor<RequestType, ResponseType> create(
                final JsonCallMetadata<ResponseType> callMetadata, final String uri, final String accountId, final RequestType request, final String queryString) {

            // The resolved URI is converted once here, and every execute of this executor targets
            // that URL.
            final URL url = URIHelpers.toURL(constructRequestUri(callMetadata, uri, queryString));
            final JsonCallExecutor<RequestType, ResponseType> executor = new JsonCallExecutor<RequestType, ResponseType>(
                callMetadata, url, accountId, request);
            mInjector.injectMembers(executor);
            return executor;
        }

        private <ResponseType> URI constructRequestUri(final JsonCallMetadata<ResponseType> callMetadata,
                final String uri, final String queryString) {
            return addQueryParamsToUri(queryString, getAbsoluteURI(callMetadata, uri));
        }

        private <ResponseType> URI getAbsoluteURI(final JsonCallMetadata<ResponseType> callMetadata, final String uri) {
            URI base = URIHelpers.parse(uri);
            // A relative uri is resolved against getBaseUri() using java.net.URI rules. A base
            // path /api/ with items gives /api/items, while a base path /api without a trailing
            // slash gives /items.
            if (!base.isAbsolute()) {
                base = callMetadata.getBaseUri().resolve(base);
            }
            return base;
        }

        private URI addQueryParamsToUri(final String queryString, URI base) {
            if (queryString != null && !queryString.isEmpty()) {
                // The query string is appended verbatim, without encoding: path /api/items with
                // a=1 gives /api/items?a=1, and /api/items?x=2 gives /api/items?x=2&a=1. A null or
                // empty queryString leaves the URI unchanged.
                if (base.getQuery() == null) {
                    base = URIHelpers.parse(String.format("%s?%s", base.toASCIIString(), queryString));
                } else {
                    base = URIHelpers.parse(String.format("%s&%s", base.toASCIIString(), queryString));
                }
            }
            return base;
        }
    }
}
