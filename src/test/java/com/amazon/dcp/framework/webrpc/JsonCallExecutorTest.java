/*
 * Exercises JSON web calls end to end against a local HttpServer wrapped by WebCallTestSupport.
 * Each test queues replies on the server and sets settings through mSupport.setting. call() then
 * builds a call for /items/1 with query v=2 through an injected JsonCallExecutor.Factory, runs it
 * on a single-thread executor and waits for its result. Assertions read both the ExecutionResult
 * and the requests the server recorded, in arrival order.
 */
package com.amazon.dcp.framework.webrpc;

import android.content.Context;
import android.net.ConnectivityManager;

import com.amazon.dcp.framework.webrpc.WebCallTestSupport.Call;
import com.amazon.dcp.framework.webrpc.WebCallTestSupport.Item;
import com.amazon.dcp.framework.webrpc.WebCallTestSupport.Request;
import com.sun.net.httpserver.HttpServer;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 18: JSON web calls through JsonCallExecutor, CallExecutor, ConnectionBuilder and
 * InstrumentedURLConnection, against a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class JsonCallExecutorTest {
    private static final String ACCOUNT = "account-1";

    private WebCallTestSupport mSupport;
    private JsonCallExecutor.Factory mFactory;
    private String mBase;
    /**
     * submit runs the call here, and get rethrows failures wrapped in ExecutionException, which
     * the tests unwrap to check the cause.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    @Before
    public void setUp() throws IOException {
        // Port 0 picks a free port; mBase is computed after the server exists, so it carries that
        // port.
        mSupport = new WebCallTestSupport(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        mBase = mSupport.server.baseUri("http");
        mFactory = WebCallTestSupport.inject(JsonCallExecutor.Factory.class);
    }

    @After
    public void tearDown() {
        mSupport.tearDown();
        mExecutor.shutdownNow();
    }

    private <R> ExecutionResult<R> call(final String name, final String method, final Class<R> responseClass,
            final String accountId, final Object request) throws Exception {
        // The last argument becomes the query string, which is why the recorded URI is
        // /items/1?v=2.
        return mFactory.create(new Call<R>(name, method, responseClass, mBase), "/items/1", accountId, request, "v=2")
                .submit(mExecutor).get();
    }

    @Test
    public void postSendsJsonAndParsesResponseSkippingUnknownFields() throws Exception {
        // Unknown fields, including nested arrays and objects, must be skipped without failing the
        // parse.
        mSupport.server.reply(200, "{\"name\":\"b\",\"unknown\":{\"deep\":[1,{\"x\":2}]},\"count\":7}");

        final ExecutionResult<Item> result = call("PutItem", "POST", Item.class, ACCOUNT, new Item("a", 3));

        assertTrue(result.isSucceeded());
        assertEquals(200, result.getResponseCode());
        assertEquals("b", result.getResponse().getName());
        assertEquals(7, result.getResponse().getCount());
        final Request request = mSupport.server.requests.get(0);
        assertEquals("POST", request.method);
        assertEquals("/items/1?v=2", request.uri);
        assertEquals("application/json", request.headers.getFirst("Content-Type"));
        assertEquals(ACCOUNT, request.headers.getFirst("X-ADP-Account"));
        // The body is parsed back into a map, so the check does not depend on field order or
        // spacing.
        final Map<?, ?> body = new ObjectMapper().readValue(request.body, Map.class);
        assertEquals("a", body.get("name"));
        // Jackson reads small JSON numbers as Integer, so 3 compares equal to the boxed int.
        assertEquals(3, body.get("count"));
    }

    @Test
    public void failedStatusCarriesErrorBody() throws Exception {
        mSupport.server.reply(404, "no such item");

        final ExecutionResult<Item> result = call("GetItem", "GET", Item.class, ACCOUNT, null);

        assertFalse(result.isSucceeded());
        assertEquals(404, result.getResponseCode());
        // On a failed status the body text becomes the error message, and no response object is
        // built.
        assertEquals("no such item", result.getErrorMessage());
        assertNull(result.getResponse());
    }

    @Test
    public void callWithoutResponseClassReachesServer() throws Exception {
        mSupport.server.reply(204, "");

        // A null response class means no body is parsed, and 204 still counts as success.
        final ExecutionResult<Object> result = call("DeleteItem", "DELETE", null, ACCOUNT, null);

        assertTrue(result.isSucceeded());
        assertEquals(204, result.getResponseCode());
        assertEquals(1, mSupport.server.requests.size());
        assertEquals("DELETE", mSupport.server.requests.get(0).method);
    }

    @Test
    public void settingsOverrideTimeoutsRetriesAndAuthType() throws Exception {
        // Read timeout per call, retries from the default key: two late answers, then one in time.
        mSupport.setting("webrpc.read_timeout_ms.GetItem", "300");
        mSupport.setting("webrpc.max_retries.default", "2");
        // Each late reply takes 1500 ms against a 300 ms read timeout, so the first try and two
        // retries make three requests, and the last one is answered in time.
        mSupport.server.reply(200, "{}", 1500, false).reply(200, "{}", 1500, false).reply(200, "{\"name\":\"c\"}");
        assertEquals("c", call("GetItem", "GET", Item.class, ACCOUNT, null).getResponse().getName());
        assertEquals(3, mSupport.server.requests.size());

        // The per-call key wins over the default key.
        mSupport.setting("webrpc.max_retries.GetItem", "0");
        // With 0 retries, one late answer ends the call with the SocketTimeoutException itself,
        // which raises the request count from 3 to 4.
        mSupport.server.reply(200, "{}", 1500, false);
        try {
            call("GetItem", "GET", Item.class, ACCOUNT, null);
            fail();
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof SocketTimeoutException);
        }
        assertEquals(4, mSupport.server.requests.size());

        // An auth type that names no DcpAuthType fails the call before it is sent.
        mSupport.setting("webrpc.authentication_type.GetItem", "Kerberos");
        try {
            call("GetItem", "GET", Item.class, ACCOUNT, null);
            fail();
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof IllegalStateException);
        }
        // Still 4, because the bad auth type fails before any request is sent.
        assertEquals(4, mSupport.server.requests.size());
    }

    @Test
    public void anonymousCallsCompressionAndConnectivity() throws Exception {
        // ADP without an account is refused unless the setting allows anonymous calls.
        try {
            call("GetItem", "GET", Item.class, null, null);
            fail();
        } catch (ExecutionException e) {
            // The refusal surfaces as UnsupportedOperationException, the cause of the
            // ExecutionException.
            assertTrue(e.getCause() instanceof UnsupportedOperationException);
        }
        mSupport.setting("webrpc.allow_anonymous.default", "true");
        mSupport.setting("webrpc.compression_required.GetItem", "true");
        // compression_required makes the call ask for gzip, as the Accept-Encoding check below
        // shows, and the zipped reply is still decoded.
        mSupport.server.reply(200, "{\"name\":\"zipped\"}", 0, true);
        assertEquals("zipped", call("GetItem", "GET", Item.class, null, null).getResponse().getName());
        final Request request = mSupport.server.requests.get(0);
        // With anonymous calls allowed, no account header is sent at all.
        assertNull(request.headers.getFirst("X-ADP-Account"));
        assertEquals("gzip", request.headers.getFirst("Accept-Encoding"));

        // Without connectivity, and no wait allowed, the call fails before it is sent.
        mSupport.setting("webrpc.connectivity_waiting_timeout_ms.GetItem", "0");
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        try {
            call("GetItem", "GET", Item.class, ACCOUNT, null);
            fail();
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof IOException);
        }
        // Still only the one anonymous request: the connectivity failure stopped the call before
        // it was sent.
        assertEquals(1, mSupport.server.requests.size());
    }
}
