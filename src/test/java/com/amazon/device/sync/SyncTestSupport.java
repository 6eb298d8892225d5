package com.amazon.device.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.os.Build;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import syncservice.SyncServiceStandIn;

/**
 * The host for the sync tests: an Application that starts the library as an app does, a signed-in
 * account, a worker thread (the public API refuses Robolectric's main thread) and the service
 * stand-in on a free local port.
 */
public final class SyncTestSupport {
    public static final String BASE_URI_KEY = "com.amazon.device.sync.SYNC_BASE_URI";
    /** The host device's serial (Robolectric's device gives none). */
    public static final String SERIAL = "G0B0SYNC0001";

    /**
     * A cached pool shared by every offMain call in the JVM: it creates threads as needed and
     * reuses idle ones, so one slow call never queues behind another.
     */
    private static final ExecutorService WORKER = Executors.newCachedThreadPool();

    private SyncTestSupport() {
    }

    /** Named in @Config(application = ...): starts sync from onCreate, as an app does. */
    public static class SyncApplication extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            // Set before SyncInit runs, so anything read at startup sees the fixed serial; tests
            // that overwrite Build.SERIAL put this same value back in a finally block.
            ReflectionHelpers.setStaticField(Build.class, "SERIAL", SERIAL);
            new SyncInit().onCreate(this);
            // Robolectric keeps statics between tests of one sandbox: start this test's Synchronizer on this Application.
            Synchronizer.initializeForUTs(this);
        }
    }

    /**
     * The account gets account type "test"; the shadow AccountManager belongs to this Application,
     * so the library looking up accounts on it finds this one.
     */
    public static void signIn(final Application application, final String account) {
        Shadows.shadowOf(AccountManager.get(application)).addAccount(new Account(account, "test"));
    }

    /** Runs the call on a worker thread and waits for it. */
    public static <T> T offMain(final Callable<T> callable) throws Exception {
        try {
            // Waits at most 120 seconds; on timeout get throws TimeoutException and leaves the
            // task still running on the worker, and an interrupt of the test thread surfaces as
            // InterruptedException.
            return WORKER.submit(callable).get(120, TimeUnit.SECONDS);
        } catch (final java.util.concurrent.ExecutionException e) {
            // Unwraps the ExecutionException so the caller gets the callable's own failure:
            // checked and runtime exceptions are rethrown as they are, and a failed JUnit assert
            // inside the callable is an AssertionError, which the Error branch rethrows with its
            // original message.
            if (e.getCause() instanceof Exception) {
                throw (Exception) e.getCause();
            }
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            // Reached only when the cause is null or a Throwable that is neither Exception nor
            // Error; then the wrapper itself is rethrown.
            throw e;
        }
    }

    /** Starts the service stand-in on a free port and points the library at it. */
    public static SyncServiceStandIn startService() throws Exception {
        final SyncServiceStandIn service = new SyncServiceStandIn();
        service.start(0);
        System.setProperty(BASE_URI_KEY, "http://127.0.0.1:" + service.getPort());
        return service;
    }

    public static void stopService(final SyncServiceStandIn service) {
        service.stop();
        // Cleared after the stop, so nothing keeps pointing at a port that no longer listens.
        System.clearProperty(BASE_URI_KEY);
    }

    /**
     * Another client of the account: plain HTTP straight to the service stand-in, with the account header.
     * A null value removes a key.
     */
    public static final class OtherClient {
        /**
         * One Jackson 1.x mapper both builds the request bodies and parses every response into a
         * tree.
         */
        private final ObjectMapper mMapper = new ObjectMapper();
        private final SyncServiceStandIn mService;
        private final String mAccount;

        public OtherClient(final SyncServiceStandIn service, final String account) {
            mService = service;
            mAccount = account;
        }

        /** The live maps of the namespace and their live keys, as the service holds them. */
        public Map<String, Map<String, String>> maps(final String namespace) throws IOException {
            // TreeMap keeps the map names in sorted order, so printed results come out in key
            // order.
            final Map<String, Map<String, String>> maps = new TreeMap<String, Map<String, String>>();
            // Paging starts from the relative path "datasets"; each page's links.next becomes the
            // next path. A page without next ends the loop, because path on an absent field gives
            // a missing node whose getTextValue is null.
            for (String page = "datasets"; page != null; ) {
                final JsonNode directory = call("GET", page, null);
                for (final JsonNode dataset : directory.path("datasets")) {
                    // A dataset whose namespace text is absent never equals the argument and is
                    // skipped; a missing isDeleted reads as false through asBoolean, so such a
                    // dataset is kept.
                    if (namespace.equals(dataset.path("namespace").getTextValue()) && !dataset.path("isDeleted").asBoolean()) {
                        // Each kept dataset's records are read in full in value mode through its
                        // links.records path; a later dataset with the same name replaces the
                        // earlier entry.
                        maps.put(dataset.path("name").getTextValue(), records(dataset.path("links").path("records").getTextValue(), false));
                    }
                }
                page = directory.path("links").path("next").getTextValue();
            }
            return maps;
        }

        /**
         * Looks the dataset up through create, reads the service's current serverSyncCount for
         * every key, and then posts one update per change. Example: if the service holds "volume"
         * at count 3, an update to "volume" sends serverSyncCount 3, while a key the service has
         * never held sends 0.
         */
        public void write(final String namespace, final String name, final Map<String, String> changes) throws IOException {
            // Both write and delete learn the dataset's links from create's response.
            final String records = create(namespace, name).path("links").path("records").getTextValue();
            // Count mode includes removed keys, so a key deleted on the service still gets its
            // last count rather than 0.
            final Map<String, String> counts = records(records, true);
            final ObjectNode updates = mMapper.createObjectNode();
            for (final Map.Entry<String, String> change : changes.entrySet()) {
                final ObjectNode record = updates.putObject(change.getKey());
                record.put("key", change.getKey());
                record.put("value", change.getValue());
                // A null value becomes a removal: value is written as JSON null and isDeleted as
                // true.
                record.put("isDeleted", change.getValue() == null);
                // Counts are kept as text (asText), hence parseLong; a count that is not numeric
                // would throw NumberFormatException here.
                record.put("serverSyncCount", Long.parseLong(counts.containsKey(change.getKey()) ? counts.get(change.getKey()) : "0"));
            }
            final ObjectNode body = mMapper.createObjectNode();
            // The body is {"updates": {key: record, ...}}; the parsed response of the POST is not
            // used.
            body.put("updates", updates);
            call("POST", records, body.toString());
        }

        public void delete(final String namespace, final String name) throws IOException {
            // Deletes through the dataset's own links.self, taken from create's response.
            call("DELETE", create(namespace, name).path("links").path("self").getTextValue(), null);
        }

        private JsonNode create(final String namespace, final String name) throws IOException {
            final ObjectNode body = mMapper.createObjectNode();
            body.put("name", name);
            body.put("namespace", namespace);
            // Only the "dataset" node of the response is returned; callers read its links.
            return call("POST", "datasets", body.toString()).path("dataset");
        }

        /** Live keys to values, or every key (removals too) to its serverSyncCount. */
        private Map<String, String> records(String page, final boolean counts) throws IOException {
            final Map<String, String> records = new TreeMap<String, String>();
            // Follows links.next page by page, exactly as maps does for the directory.
            while (page != null) {
                final JsonNode response = call("GET", page, null);
                for (final JsonNode record : response.path("records")) {
                    if (counts) {
                        // Count mode keeps every key, including those with isDeleted true.
                        records.put(record.path("key").getTextValue(), record.path("serverSyncCount").asText());
                    } else if (!record.path("isDeleted").asBoolean()) {
                        // Value mode keeps live records only; a live record with no value text
                        // maps to null.
                        records.put(record.path("key").getTextValue(), record.path("value").getTextValue());
                    }
                }
                page = response.path("links").path("next").getTextValue();
            }
            return records;
        }

        /** A path of the service's links, or one relative to the account's data. */
        public JsonNode call(final String method, final String path, final String json) throws IOException {
            // A path starting with "/" is one of the service's own links and is used as given; any
            // other path goes after the account's data prefix. Example: "datasets" for account "a"
            // becomes the prefix followed by "/a/datasets". The port is read on every call.
            final HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + mService.getPort()
                    + (path.startsWith("/") ? path : "/whispersync/v2/data/" + mAccount + "/" + path)).openConnection();
            connection.setRequestMethod(method);
            // Every request carries the account header, link paths included.
            connection.setRequestProperty("X-ADP-Account", mAccount);
            if (json != null) {
                // setDoOutput must come before getOutputStream; requests without a body, such as
                // GET and DELETE here, skip this branch.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
            }
            // getInputStream sends the request and reads the status; a status of 400 or above
            // makes it throw an IOException, so any service error fails the calling test.
            try (InputStream in = connection.getInputStream()) {
                return mMapper.readTree(in);
            }
        }
    }
}
