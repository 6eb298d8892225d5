/*
 * Sets up what web call tests need around a real HttpServer. inject builds objects through the
 * application's RoboGuice injector with FrameworkModule, and signIn puts an account and its auth
 * token into the shadowed AccountManager. Server registers one catch-all handler that records
 * every request and answers from a first-in, first-out queue of replies the test fills beforehand.
 * Call describes a JSON call, usually with a base URI taken from Server.baseUri. tearDown must run
 * after each test: it clears the properties set through setting, stops the server at once and
 * interrupts handler threads that are still sleeping.
 */
package com.amazon.dcp.framework.webrpc;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;

import com.amazon.dcp.framework.FrameworkModule;
import com.amazon.dcp.framework.auth.DcpAccountManager;
import com.amazon.dcp.framework.auth.DcpAuthType;
import com.google.inject.Stage;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import roboguice.RoboGuice;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the web call tests share: the program's injector, a local server, call metadata, a
 * signed-in account and settings that are cleared afterwards.
 */
public final class WebCallTestSupport {
    /**
     * Keys passed to setting, in order, so tearDown can clear them; a key set twice is listed
     * twice, and clearing it a second time does nothing.
     */
    private final List<String> mSettings = new ArrayList<String>();
    public final Server server;

    /**
     * The server must not already be started, because Server starts it; the caller picks the bound
     * address, and baseUri reads the port back from it.
     */
    public WebCallTestSupport(final HttpServer httpServer) {
        server = new Server(httpServer);
    }

    /** Gets an object the way the program does: from the application's injector. */
    public static <T> T inject(final Class<T> type) {
        final Application app = RuntimeEnvironment.getApplication();
        // A fresh base injector is installed on every call, so each lookup uses the current test's
        // application and FrameworkModule bindings rather than ones left from an earlier test.
        RoboGuice.setBaseApplicationInjector(app, Stage.DEVELOPMENT, RoboGuice.newDefaultRoboModule(app),
                new FrameworkModule(app));
        return RoboGuice.getInjector(app).getInstance(type);
    }

    public static void signIn(final String accountId, final String token) {
        // The account is added to Robolectric's shadow AccountManager and its token is stored
        // under DcpAccountManager.AUTH_TOKEN_TYPE, so code that asks for that token type gets it
        // without any sign-in flow.
        final AccountManager accountManager = AccountManager.get(RuntimeEnvironment.getApplication());
        final Account account = new Account(accountId, "com.example.account");
        shadowOf(accountManager).addAccount(account);
        accountManager.setAuthToken(account, DcpAccountManager.AUTH_TOKEN_TYPE, token);
    }

    public void setting(final String key, final String value) {
        // The key is recorded before the property is set, so tearDown clears it even if the test
        // fails afterwards.
        mSettings.add(key);
        System.setProperty(key, value);
    }

    public void tearDown() {
        for (final String key : mSettings) {
            System.clearProperty(key);
        }
        // stop(0) closes the listener without waiting for exchanges in progress; shutdownNow then
        // interrupts handler threads, so a delayed reply's sleep ends early and that reply is
        // never sent.
        server.mHttpServer.stop(0);
        server.mExecutor.shutdownNow();
    }

    /** One request as the server saw it. */
    public static final class Request {
        public final String method;
        public final String uri;
        public final Headers headers;
        /**
         * The whole request body, read before any reply is chosen; an empty array when the request
         * had no body.
         */
        public final byte[] body;

        Request(final String method, final String uri, final Headers headers, final byte[] body) {
            this.method = method;
            this.uri = uri;
            this.headers = headers;
            this.body = body;
        }
    }

    /**
     * Serves on 127.0.0.1, answering each request with the next queued reply (status, body,
     * delay in ms, gzip), or 200 "{}" when none is queued.
     */
    public static final class Server {
        /**
         * Handler threads append to this list while the test thread reads it; CopyOnWriteArrayList
         * lets the test iterate in arrival order even while a request comes in.
         */
        public final List<Request> requests = new CopyOnWriteArrayList<Request>();
        /**
         * Each entry is {Integer status, String body, Long delay, Boolean gzip}, and the handler
         * casts the fields by position, so entries go in only through reply. The list is guarded
         * by its own monitor because reply runs on the test thread and the handler runs on pool
         * threads.
         */
        private final LinkedList<Object[]> mReplies = new LinkedList<Object[]>();
        private final HttpServer mHttpServer;
        /**
         * A cached pool gives each concurrent exchange its own thread, so a delayed reply does not
         * hold back the others.
         */
        private final ExecutorService mExecutor = Executors.newCachedThreadPool();

        Server(final HttpServer httpServer) {
            mHttpServer = httpServer;
            // HttpServer takes its executor only before start, which is why this is set first.
            httpServer.setExecutor(mExecutor);
            httpServer.createContext("/", exchange -> {
                // The request is recorded before a reply is taken, so any test that has received a
                // reply can already find the matching request in the list.
                requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                        exchange.getRequestHeaders(), IOUtils.toByteArray(exchange.getRequestBody())));
                final Object[] reply;
                synchronized (mReplies) {
                    // The oldest queued reply is taken first; when the queue is empty the answer
                    // is 200 with body {}, no delay and no gzip. For example, after reply(500,
                    // "x").reply(200, "{}"), the first request gets 500, the second gets 200 and
                    // every later one gets the default.
                    reply = mReplies.isEmpty() ? new Object[] {200, "{}", 0L, false} : mReplies.removeFirst();
                }
                try {
                    // Only tearDown's shutdownNow interrupts this sleep; the handler then returns
                    // without sending any response.
                    Thread.sleep((Long) reply[2]);
                } catch (InterruptedException e) {
                    return;
                }
                byte[] body = ((String) reply[1]).getBytes("UTF-8");
                // When gzip is requested, the UTF-8 bytes are compressed. Closing the
                // GZIPOutputStream before toByteArray writes the trailer, and the header tells the
                // client to decompress.
                if ((Boolean) reply[3]) {
                    final ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                    final GZIPOutputStream gzip = new GZIPOutputStream(zipped);
                    gzip.write(body);
                    gzip.close();
                    body = zipped.toByteArray();
                    exchange.getResponseHeaders().add("Content-Encoding", "gzip");
                }
                // A length of -1 tells HttpServer there is no body, while 0 would mean chunked
                // output of unknown length. So an empty body string sends no body, but a gzipped
                // empty string still sends its compressed bytes.
                exchange.sendResponseHeaders((Integer) reply[0], body.length == 0 ? -1 : body.length);
                final OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            });
            httpServer.start();
        }

        /**
         * Queues one reply for a later request and returns this, so replies can be chained in the
         * order they will be served.
         */
        public Server reply(final int status, final String body, final long delayMillis, final boolean gzip) {
            synchronized (mReplies) {
                mReplies.add(new Object[] {status, body, delayMillis, gzip});
            }
            return this;
        }

        public Server reply(final int status, final String body) {
            return reply(status, body, 0L, false);
        }

        public String baseUri(final String scheme) {
            // The port is read from the bound address, so a server bound to port 0 reports the
            // port it actually got; the scheme is joined as given and must match what httpServer
            // serves.
            return scheme + "://127.0.0.1:" + mHttpServer.getAddress().getPort();
        }
    }

    /** A call as the program describes one: relative URIs resolve against the server. */
    public static final class Call<R> extends JsonCallMetadata<R> {
        private final String mName;
        private final String mMethod;
        private final Class<R> mResponseClass;
        private final URI mBaseUri;

        public Call(final String name, final String method, final Class<R> responseClass, final String baseUri) {
            mName = name;
            mMethod = method;
            mResponseClass = responseClass;
            // URI.create throws IllegalArgumentException on a malformed string, so a bad base URI
            // fails as soon as the Call is built.
            mBaseUri = URI.create(baseUri);
        }

        @Override public Class<R> getResponseClass() { return mResponseClass; }
        @Override public String getName() { return mName; }
        @Override public String getRequestMethod() { return mMethod; }
        @Override public URI getBaseUri() { return mBaseUri; }
        @Override public DcpAuthType getAuthType() { return DcpAuthType.ADPAuthenticator; }
        @Override public boolean allowAnonymousCall() { return false; }
        /**
         * Only 2xx codes count as success: 200 and 299 pass, 199 and 300 do not.
         */
        @Override public boolean isSuccessfulResponseCode(final int statusCode) {
            return statusCode >= 200 && statusCode < 300;
        }
        @Override public boolean isCompressionEnabled() { return false; }
        @Override public Map<String, String> getHeaders() {
            // A new map is built on every call, so callers can add headers without changing the
            // headers of the next call.
            final Map<String, String> headers = new HashMap<String, String>();
            headers.put("Content-Type", "application/json");
            return headers;
        }
    }

    /** A JSON bean. */
    public static class Item {
        private String mName;
        private int mCount;

        /**
         * The no-argument constructor, together with the getters and setters, lets a JSON mapper
         * create the bean and fill in name and count as properties.
         */
        public Item() {
        }

        public Item(final String name, final int count) {
            mName = name;
            mCount = count;
        }

        public String getName() { return mName; }
        public void setName(final String name) { mName = name; }
        public int getCount() { return mCount; }
        public void setCount(final int count) { mCount = count; }
    }
}
