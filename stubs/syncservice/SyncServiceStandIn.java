/*
 * Stand-in for the remote sync service (the HTTP/JSON service the library syncs its datasets with),
 * written for local runs and tests: the JDK's HTTP server on 127.0.0.1, state in memory, JSON through
 * the project's com.amazon.whispersync model classes.
 *
 * URIs, all under /whispersync/v2/data/{accountId}:
 *   /datasets[?since=N[&until=M]]               GET a directory page, POST create a dataset
 *   /datasets/{id}                              DELETE the dataset
 *   /datasets/{id}/records[?since=N[&until=M]]  GET a records page, POST updates
 *   /subscriptions                              POST the directory subscription (stored), GET it back
 *   /datasets/{id}/subscriptions                GET the subscription the dataset was created with
 * Every write takes the account's next sequence number: it becomes the record's serverSyncCount and
 * the dataset's change mark. since/until select what changed in (N, M]; pages hold PAGE_SIZE items.
 * Other query parameters (quiet, embed except embed=records.first_page) are ignored.
 * A request needs the header X-ADP-Account: 401 without it, 403 when it names another account than
 * the path. failNext(status, count) answers the next requests with that status instead.
 */
package syncservice;

import com.amazon.whispersync.Acknowledgment;
import com.amazon.whispersync.BackwardCompatibleGetDirectoryLinks;
import com.amazon.whispersync.BackwardCompatibleGetRecordsLinks;
import com.amazon.whispersync.Conflict;
import com.amazon.whispersync.CreateDatasetLinks;
import com.amazon.whispersync.CreateDatasetRequest;
import com.amazon.whispersync.CreateDatasetResponse;
import com.amazon.whispersync.Dataset;
import com.amazon.whispersync.DatasetLinks;
import com.amazon.whispersync.DeleteDatasetResponse;
import com.amazon.whispersync.GetDirectoryResponse;
import com.amazon.whispersync.GetRecordsResponse;
import com.amazon.whispersync.PostDirectorySubscriptionRequest;
import com.amazon.whispersync.PostDirectorySubscriptionResponse;
import com.amazon.whispersync.PostUpdatesLinks;
import com.amazon.whispersync.PostUpdatesRequest;
import com.amazon.whispersync.PostUpdatesResponse;
import com.amazon.whispersync.Record;
import com.amazon.whispersync.Subscription;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SyncServiceStandIn {
    private static final String ACCOUNT_HEADER = "X-ADP-Account";
    private static final String PREFIX = "/whispersync/v2/data/";
    private static final int PAGE_SIZE = 3;

    private final ObjectMapper mMapper = new ObjectMapper();
    private final Map<String, Account> mAccounts = new HashMap<>();
    private volatile HttpServer mServer;
    private ExecutorService mExecutor;
    private long mLastId;
    private int mFailStatus;
    private int mFailCount;
    private volatile String mLastReason;

    private static final class Account {
        long mSeq;
        Subscription mSubscription;
        final Map<String, Ds> mDatasets = new LinkedHashMap<>();   // by id; deleted ones are kept
        final Map<String, String> mCurrent = new HashMap<>();      // namespace + '\n' + name -> id of its latest generation
    }

    private static final class Ds {
        String mId, mNamespace, mName;
        boolean mDeleted;
        long mChangeSeq;
        Subscription mSubscription;
        final Map<String, Record> mRecords = new HashMap<>();      // by key, deletions kept as tombstones
    }

    /** Thrown by the handlers to answer with an error status. */
    private static final class Fail extends Exception {
        final int mStatus;

        Fail(int status, String message) {
            super(message);
            mStatus = status;
        }
    }

    public SyncServiceStandIn() {
        mMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
    }

    /** Listens on 127.0.0.1 at the port, 0 for a free one. */
    public void start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        mExecutor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "sync-service-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mExecutor.shutdownNow();
            mServer = null;
        }
    }

    /** Answers the next count requests with status (and Retry-After: 1 for 429), changing nothing. */
    public synchronized void failNext(int status, int count) {
        mFailStatus = status;
        mFailCount = count;
    }

    /** The X-ADP-Reason header of the last request that had one, else null. */
    public String getLastReason() {
        return mLastReason;
    }

    public static void main(String[] args) throws IOException {
        SyncServiceStandIn service = new SyncServiceStandIn();
        service.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Sync service stand-in listening on http://127.0.0.1:" + service.getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] response;
        try {
            String reason = exchange.getRequestHeaders().getFirst("X-ADP-Reason");
            mLastReason = reason != null ? reason : mLastReason;
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                response = mMapper.writeValueAsBytes(route(exchange, body));
            }
        } catch (Fail fail) {
            status = fail.mStatus;
            response = mMapper.writeValueAsBytes(Collections.singletonMap("message", fail.getMessage()));
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            status = 500;
            response = mMapper.writeValueAsBytes(Collections.singletonMap("message", String.valueOf(e)));
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        if (status == 429) {
            exchange.getResponseHeaders().set("Retry-After", "1");
        }
        exchange.sendResponseHeaders(status, response.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response);
        }
    }

    private Object route(HttpExchange exchange, byte[] body) throws Fail {
        if (mFailCount > 0) {
            mFailCount--;
            throw new Fail(mFailStatus, "failing as told");
        }
        String path = exchange.getRequestURI().getRawPath();
        String[] parts = path.startsWith(PREFIX) ? path.substring(PREFIX.length()).split("/") : new String[0];
        if (parts.length < 2 || parts.length > 4) {
            throw new Fail(404, "no such resource: " + path);
        }
        String accountId = decode(parts[0].replace("+", "%2B"));
        String caller = exchange.getRequestHeaders().getFirst(ACCOUNT_HEADER);
        if (caller == null) {
            throw new Fail(401, "no " + ACCOUNT_HEADER + " header");
        }
        if (!caller.equals(accountId)) {
            throw new Fail(403, "account " + caller + " may not use the data of " + accountId);
        }
        Account account = mAccounts.computeIfAbsent(accountId, id -> new Account());
        String base = PREFIX + parts[0];
        String uri = exchange.getRequestURI().toString();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        Ds ds = parts.length > 2 ? account.mDatasets.get(decode(parts[2])) : null;
        String shape = parts[1] + (parts.length > 2 ? "/*" : "") + (parts.length > 3 ? "/" + parts[3] : "");
        switch (exchange.getRequestMethod() + " " + shape) {
            case "GET datasets":
                return directory(account, base, query);
            case "POST datasets":
                return create(account, base, uri, read(body, CreateDatasetRequest.class));
            case "DELETE datasets/*":
                return delete(account, base, known(ds));
            case "GET datasets/*/records":
                return records(base, live(ds), number(query, "since", 0), number(query, "until", account.mSeq));
            case "POST datasets/*/records":
                return postUpdates(account, base, uri, live(ds), read(body, PostUpdatesRequest.class));
            case "GET datasets/*/subscriptions":
                return subscription(known(ds).mSubscription);
            case "POST subscriptions":
                account.mSubscription = read(body, PostDirectorySubscriptionRequest.class).getSubscription();
                return new PostDirectorySubscriptionResponse();
            case "GET subscriptions":
                return subscription(account.mSubscription);
            default:
                throw new Fail(404, "no such resource: " + exchange.getRequestMethod() + " " + path);
        }
    }

    /** Datasets changed in (since, until], the latest generation of each name only, deletions included. */
    private GetDirectoryResponse directory(Account account, String base, Map<String, String> query) throws Fail {
        long since = number(query, "since", 0);
        long until = number(query, "until", account.mSeq);
        List<Ds> changed = new ArrayList<>();
        for (Ds ds : account.mDatasets.values()) {
            if (ds.mChangeSeq > since && ds.mChangeSeq <= until
                    && ds.mId.equals(account.mCurrent.get(ds.mNamespace + '\n' + ds.mName))) {
                changed.add(ds);
            }
        }
        changed.sort(Comparator.comparingLong(ds -> ds.mChangeSeq));
        boolean more = changed.size() > PAGE_SIZE;
        List<Ds> page = more ? changed.subList(0, PAGE_SIZE) : changed;
        long mark = more ? page.get(PAGE_SIZE - 1).mChangeSeq : until;
        BackwardCompatibleGetDirectoryLinks links = new BackwardCompatibleGetDirectoryLinks();
        links.setNext(more ? base + "/datasets?since=" + mark + "&until=" + until : null);
        links.setUpdates(base + "/datasets?since=" + mark);
        links.setSubscription(base + "/subscriptions");
        List<Dataset> datasets = new ArrayList<>();
        for (Ds ds : page) {
            Dataset dataset = toDataset(base, ds);
            // Embedded records start from the first record, as the client's records cursor may be
            // older than the directory's.
            if (!ds.mDeleted && "records.first_page".equals(query.get("embed"))) {
                GetRecordsResponse records = records(base, ds, 0, account.mSeq);
                dataset.setRecords(records.getRecords());
                dataset.getLinks().setNext(records.getLinks().getNext());
                dataset.getLinks().setFuture(records.getLinks().getFuture());
            }
            datasets.add(dataset);
        }
        GetDirectoryResponse response = new GetDirectoryResponse();
        response.setDatasets(datasets);
        response.setLinks(links);
        return response;
    }

    /** Records (tombstones included) with a serverSyncCount in (since, until]. */
    private GetRecordsResponse records(String base, Ds ds, long since, long until) {
        List<Record> changed = new ArrayList<>();
        for (Record record : ds.mRecords.values()) {
            if (record.getServerSyncCount() > since && record.getServerSyncCount() <= until) {
                changed.add(record);
            }
        }
        changed.sort(Comparator.comparingLong(Record::getServerSyncCount));
        boolean more = changed.size() > PAGE_SIZE;
        List<Record> page = more ? changed.subList(0, PAGE_SIZE) : changed;
        Map<String, Record> records = new LinkedHashMap<>();
        for (Record record : page) {
            records.put(record.getKey(), record);
        }
        String recordsUri = self(base, ds) + "/records";
        BackwardCompatibleGetRecordsLinks links = new BackwardCompatibleGetRecordsLinks();
        links.setDataset(self(base, ds));
        if (more) {
            links.setNext(recordsUri + "?since=" + page.get(PAGE_SIZE - 1).getServerSyncCount() + "&until=" + until);
        } else {
            links.setFuture(recordsUri + "?since=" + until);
        }
        GetRecordsResponse response = new GetRecordsResponse();
        response.setRecords(records);
        response.setLinks(links);
        return response;
    }

    /** Returns the live dataset of that namespace and name, else creates it. */
    private CreateDatasetResponse create(Account account, String base, String uri, CreateDatasetRequest request)
            throws Fail {
        if (request.getName() == null || request.getNamespace() == null) {
            throw new Fail(400, "name and namespace are required");
        }
        String key = request.getNamespace() + '\n' + request.getName();
        Ds ds = account.mDatasets.get(account.mCurrent.get(key));
        if (ds == null || ds.mDeleted) {
            ds = new Ds();
            ds.mId = "ds" + (++mLastId);
            ds.mNamespace = request.getNamespace();
            ds.mName = request.getName();
            ds.mChangeSeq = ++account.mSeq;
            account.mDatasets.put(ds.mId, ds);
            account.mCurrent.put(key, ds.mId);
        }
        if (request.getSubscription() != null) {
            ds.mSubscription = request.getSubscription();
        }
        CreateDatasetLinks links = new CreateDatasetLinks();
        links.setDirectory(uri);
        CreateDatasetResponse response = new CreateDatasetResponse();
        response.setDataset(toDataset(base, ds));
        response.setLinks(links);
        response.setSubscription(request.getSubscription());
        return response;
    }

    private DeleteDatasetResponse delete(Account account, String base, Ds ds) {
        if (!ds.mDeleted) {
            ds.mDeleted = true;
            ds.mChangeSeq = ++account.mSeq;
            ds.mRecords.clear();
        }
        DeleteDatasetResponse response = new DeleteDatasetResponse();
        response.setDataset(toDataset(base, ds));
        return response;
    }

    /**
     * Per update: saved when the key is new or the update's serverSyncCount is the current one;
     * resolved when it already matches the current record; otherwise a conflict.
     */
    private PostUpdatesResponse postUpdates(Account account, String base, String uri, Ds ds,
                                            PostUpdatesRequest request) {
        List<Acknowledgment> saved = new ArrayList<>();
        List<Record> resolved = new ArrayList<>();
        Map<String, Conflict> conflicts = new LinkedHashMap<>();
        Map<String, Record> updates = request.getUpdates() != null ? request.getUpdates() : Collections.emptyMap();
        for (Record update : updates.values()) {
            Record current = ds.mRecords.get(update.getKey());
            if (current == null || Objects.equals(update.getServerSyncCount(), current.getServerSyncCount())) {
                update.setServerSyncCount(++account.mSeq);
                ds.mRecords.put(update.getKey(), update);
                ds.mChangeSeq = account.mSeq;
                Acknowledgment ack = new Acknowledgment();
                ack.setKey(update.getKey());
                ack.setServerSyncCount(update.getServerSyncCount());
                saved.add(ack);
            } else if (update.isIsDeleted() == current.isIsDeleted()
                    && (current.isIsDeleted() || Objects.equals(update.getValue(), current.getValue()))) {
                resolved.add(current);
            } else {
                Conflict conflict = new Conflict();
                conflict.setLocal(update);
                conflict.setCloud(current);
                conflicts.put(update.getKey(), conflict);
            }
        }
        String directory = request.getLinks() != null ? request.getLinks().getDirectory() : null;
        PostUpdatesLinks links = new PostUpdatesLinks();
        links.setDirectory(directory != null ? directory : base + "/datasets?quiet=true");
        links.setRecords(uri);
        links.setDataset(self(base, ds));
        PostUpdatesResponse response = new PostUpdatesResponse();
        response.setSaved(saved);
        response.setResolved(resolved);
        response.setConflicts(conflicts);
        response.setLinks(links);
        return response;
    }

    private static Dataset toDataset(String base, Ds ds) {
        DatasetLinks links = new DatasetLinks();
        links.setSelf(self(base, ds));
        links.setRecords(self(base, ds) + "/records");
        links.setSubscription(self(base, ds) + "/subscriptions");
        Dataset dataset = new Dataset();
        dataset.setName(ds.mName);
        dataset.setNamespace(ds.mNamespace);
        dataset.setIdentifier(ds.mId);
        dataset.setIsDeleted(ds.mDeleted);
        dataset.setLinks(links);
        return dataset;
    }

    private static String self(String base, Ds ds) {
        return base + "/datasets/" + ds.mId;
    }

    private static Ds known(Ds ds) throws Fail {
        if (ds == null) {
            throw new Fail(404, "no such dataset");
        }
        return ds;
    }

    private static Ds live(Ds ds) throws Fail {
        if (known(ds).mDeleted) {
            throw new Fail(404, "dataset deleted");
        }
        return ds;
    }

    private static Object subscription(Subscription subscription) throws Fail {
        if (subscription == null) {
            throw new Fail(404, "no subscription");
        }
        return Collections.singletonMap("subscription", subscription);
    }

    private <T> T read(byte[] body, Class<T> type) throws Fail {
        try {
            T value = body.length > 0 ? mMapper.readValue(body, type) : null;
            if (value == null) {
                throw new Fail(400, "a JSON body is required");
            }
            return value;
        } catch (IOException e) {
            throw new Fail(400, "bad JSON: " + e.getMessage());
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
                }
            }
        }
        return query;
    }

    private static long number(Map<String, String> query, String name, long otherwise) throws Fail {
        String value = query.get(name);
        try {
            return value != null ? Long.parseLong(value) : otherwise;
        } catch (NumberFormatException e) {
            throw new Fail(400, "bad " + name + ": " + value);
        }
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }
}
