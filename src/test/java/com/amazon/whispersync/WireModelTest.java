/*
 * Plain JUnit tests, without Robolectric, of the JSON model. read builds objects from JSON
 * literals written with single quotes, and tree serializes a model into a JsonNode so the written
 * field names can be inspected. assertRoundTrip writes a value, reads it back, and requires an
 * equal copy with the same hash. The later tests fix the comparison contract: compareTo(null)
 * returns -1, an instance of another class compares as 1 from either side, a null field sorts
 * before a set one, and equal objects compare as 0 and share a hash.
 */
package com.amazon.whispersync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amazon.whispersync.notification.DirectoryUpdatedNotification;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Job 24: the wire model under the JSON names the protocol uses (Jackson 1.x, no annotations),
 * and the equality and ordering rules the model classes state.
 */
public class WireModelTest {
    /**
     * A single mapper with Jackson 1.x defaults, so field names come from the model's getters and
     * setters.
     */
    private final ObjectMapper mMapper = new ObjectMapper();

    private <T> T read(final String singleQuoted, final Class<T> type) throws IOException {
        // Swaps every single quote for a double quote, so the literals cannot carry an apostrophe
        // inside a value.
        return mMapper.readValue(singleQuoted.replace('\'', '"'), type);
    }

    private JsonNode tree(final Object value) throws IOException {
        // Writes the value and parses it back as a tree, so assertions see the exact JSON names
        // and explicit nulls rather than Java getters.
        return mMapper.readTree(mMapper.writeValueAsString(value));
    }

    /** Writes the value and reads it back; the copy must be equal, with the same hash. */
    private void assertRoundTrip(final Object value) throws IOException {
        // Read back as value.getClass(), the runtime class. Equality together with an equal hash
        // shows that every compared field survives the write and the read under the same name.
        final Object copy = mMapper.readValue(mMapper.writeValueAsString(value), value.getClass());
        assertEquals(value, copy);
        assertEquals(value.hashCode(), copy.hashCode());
    }

    /**
     * The count is a Long so that null can stand for no count; setIsDeleted mirrors the JSON name
     * isDeleted.
     */
    private static Record record(final String key, final String value, final Long count, final boolean deleted) {
        final Record record = new Record();
        record.setKey(key);
        record.setValue(value);
        record.setServerSyncCount(count);
        record.setIsDeleted(deleted);
        return record;
    }

    @Test
    public void directoryPageWithLinksAndEmbeddedRecords() throws IOException {
        // The page covers all three directory links, a dataset with embedded records including a
        // removal that has no value, and a deleted dataset with neither identifier nor future
        // link.
        final GetDirectoryResponse page = read("{'datasets':[{'name':'n','namespace':'ns','isDeleted':false,"
                + "'identifier':'1','links':{'self':'/d/1','records':'/d/1/records','subscription':'/d/1/subs',"
                + "'future':'/d/1/records?since=3'},'records':{'k':{'key':'k','value':'v','serverSyncCount':3,"
                + "'isDeleted':false,'lastUpdatedTime':'2024-01-01T00:00:00Z'},"
                + "'gone':{'key':'gone','serverSyncCount':2,'isDeleted':true}}},"
                + "{'name':'old','namespace':'ns','isDeleted':true,'links':{'self':'/d/2','records':'/d/2/records',"
                + "'subscription':'/d/2/subs'}}],"
                + "'links':{'next':'/dir?after=2','updates':'/dir?since=0','subscription':'/subs'}}",
                GetDirectoryResponse.class);

        assertEquals("/dir?after=2", page.getLinks().getNext());
        assertEquals("/dir?since=0", page.getLinks().getUpdates());
        assertEquals("/subs", page.getLinks().getSubscription());
        final Dataset dataset = page.getDatasets().get(0);
        final DatasetLinks links = dataset.getLinks();
        // next is absent from the JSON and must read as null; the list compares all five links in
        // one assertion.
        assertEquals(Arrays.asList("/d/1", "/d/1/records", "/d/1/subs", "/d/1/records?since=3", null),
                Arrays.asList(links.getSelf(), links.getRecords(), links.getSubscription(), links.getFuture(),
                        links.getNext()));
        assertEquals(Long.valueOf(3), dataset.getRecords().get("k").getServerSyncCount());
        // The getter for isDeleted is isIsDeleted, which matches the JSON name.
        assertTrue(dataset.getRecords().get("gone").isIsDeleted());
        assertTrue(page.getDatasets().get(1).isIsDeleted());

        // Written back under the same names: "links" and "isDeleted", not "_links" or "deleted".
        final JsonNode written = tree(dataset);
        assertEquals("/d/1", written.get("links").get("self").getTextValue());
        assertTrue(written.get("records").get("gone").get("isDeleted").getBooleanValue());
        assertFalse(written.has("deleted") || written.has("_links"));
        // The round trip covers the whole page, including nested datasets, records and links.
        assertRoundTrip(page);
    }

    @Test
    public void recordsPage() throws IOException {
        // future is an explicit JSON null here, unlike the absent next in the directory test.
        final GetRecordsResponse page = read("{'records':{'a':{'key':'a','value':'1','serverSyncCount':5,"
                + "'isDeleted':false}},'links':{'dataset':'/d/1','next':'/d/1/records?after=a',"
                + "'prev':'/d/1/records','future':null}}", GetRecordsResponse.class);

        final GetRecordsLinks links = page.getLinks();
        assertEquals("/d/1", links.getDataset());
        assertEquals("/d/1/records?after=a", links.getNext());
        assertEquals("/d/1/records", links.getPrev());
        assertNull(links.getFuture());
        assertEquals("1", page.getRecords().get("a").getValue());
        assertRoundTrip(page);
    }

    @Test
    public void postUpdatesRequestAndResponse() throws IOException {
        final PostUpdatesRequest request = new PostUpdatesRequest();
        final Map<String, Record> updates = new LinkedHashMap<String, Record>();
        // Record "a" carries no count (null); "b" is a removal with count 4 and no value.
        updates.put("a", record("a", "1", null, false));
        updates.put("b", record("b", null, 4L, true));
        request.setUpdates(updates);
        // The links object must be set before getLinks().setDirectory, or getLinks would return
        // nothing to set on.
        request.setLinks(new DirectoryRequestLinks());
        request.getLinks().setDirectory("/dir?since=7");

        final JsonNode body = tree(request);
        assertEquals("/dir?since=7", body.get("links").get("directory").getTextValue());
        assertTrue(body.get("updates").get("b").get("isDeleted").getBooleanValue());
        // The Long 4 is written as a JSON number, so it reads back as an int.
        assertEquals(4, body.get("updates").get("b").get("serverSyncCount").getIntValue());
        assertRoundTrip(request);

        // The response has saved acknowledgments, resolved records, and conflicts keyed by record
        // key, each with a local side and a cloud side.
        final PostUpdatesResponse response = read("{'saved':[{'key':'a','serverSyncCount':8}],"
                + "'resolved':[{'key':'c','value':'3','serverSyncCount':6,'isDeleted':false}],"
                + "'conflicts':{'b':{'local':{'key':'b','serverSyncCount':4,'isDeleted':true},"
                + "'cloud':{'key':'b','value':'2','serverSyncCount':5,'isDeleted':false}}},"
                + "'links':{'directory':'/dir?since=7','records':'/d/1/records','dataset':'/d/1'}}",
                PostUpdatesResponse.class);

        assertEquals("a", response.getSaved().get(0).getKey());
        assertEquals(Long.valueOf(8), response.getSaved().get(0).getServerSyncCount());
        assertEquals(record("c", "3", 6L, false), response.getResolved().get(0));
        // The local side has no value in the JSON, so it reads as null and equals a helper record
        // built with a null value.
        assertEquals(record("b", null, 4L, true), response.getConflicts().get("b").getLocal());
        assertEquals(record("b", "2", 5L, false), response.getConflicts().get("b").getCloud());
        assertEquals("/dir?since=7", response.getLinks().getDirectory());
        assertEquals("/d/1/records", response.getLinks().getRecords());
        assertEquals("/d/1", response.getLinks().getDataset());
        assertRoundTrip(response);
    }

    @Test
    public void createDatasetRequestAndResponse() throws IOException {
        final CreateDatasetRequest request = new CreateDatasetRequest();
        request.setName("n");
        request.setNamespace("ns");
        final JsonNode body = tree(request);
        assertEquals("n", body.get("name").getTextValue());
        assertEquals("ns", body.get("namespace").getTextValue());
        // An unset subscription is written as an explicit JSON null, not left out, because Jackson
        // 1.x includes null properties by default.
        assertTrue(body.get("subscription").isNull());
        assertRoundTrip(request);

        final CreateDatasetResponse response = read("{'dataset':{'name':'n','namespace':'ns','isDeleted':false,"
                + "'links':{'self':'/d/1','records':'/d/1/records','subscription':'/d/1/subs'}},"
                + "'links':{'directory':'/dir'},'subscription':null}", CreateDatasetResponse.class);
        assertEquals("/dir", response.getLinks().getDirectory());
        assertEquals("/d/1/records", response.getDataset().getLinks().getRecords());
        assertRoundTrip(response);
    }

    @Test
    public void nullSortsFirst() {
        // compareTo(null) must return exactly -1 for each model class, not just any negative
        // number.
        assertEquals(-1, new Record().compareTo(null));
        assertEquals(-1, new BackwardCompatibleGetRecordsLinks().compareTo(null));
        assertEquals(-1, new CreateDatasetRequest().compareTo(null));
        assertFalse(new Acknowledgment().equals(null));

        // A null field sorts before a set one, in the model classes and in the links they compare.
        final Record noKey = record(null, "v", 1L, false);
        final Record key = record("k", "v", 1L, false);
        assertTrue(noKey.compareTo(key) < 0 && key.compareTo(noKey) > 0);
        final DatasetLinks noSelf = new DatasetLinks();
        final DatasetLinks self = new DatasetLinks();
        self.setSelf("/d/1");
        // The datasets differ only inside their links, so the comparison has to descend into
        // DatasetLinks.
        final Dataset withoutSelf = new Dataset();
        withoutSelf.setLinks(noSelf);
        final Dataset withSelf = new Dataset();
        withSelf.setLinks(self);
        assertTrue(withoutSelf.compareTo(withSelf) < 0 && withSelf.compareTo(withoutSelf) > 0);
        // Both conflicts share the same local record, so only the missing cloud side decides the
        // order.
        final Conflict noCloud = new Conflict();
        noCloud.setLocal(key);
        final Conflict cloud = new Conflict();
        cloud.setLocal(key);
        cloud.setCloud(key);
        assertTrue(noCloud.compareTo(cloud) < 0);
        // lastPage has no next link and middlePage has one.
        final GetRecordsLinks lastPage = new GetRecordsLinks();
        final GetRecordsLinks middlePage = new GetRecordsLinks();
        middlePage.setNext("/d/1/records?after=a");
        assertTrue(lastPage.compareTo(middlePage) < 0 && middlePage.compareTo(lastPage) > 0);
    }

    @Test
    public void anotherClassComparesGreater() {
        final CreateDatasetRequest create = new CreateDatasetRequest();
        final PostUpdatesRequest post = new PostUpdatesRequest();
        // Both directions give exactly 1, whichever side is the receiver.
        assertEquals(1, create.compareTo(post));
        assertEquals(1, post.compareTo(create));
        assertEquals(1, new DeleteDirectoryRequest().compareTo(create));
        assertFalse(create.equals(post));

        final GetRecordsLinks records = new GetRecordsLinks();
        final BackwardCompatibleGetRecordsLinks compatible = new BackwardCompatibleGetRecordsLinks();
        // These two links types count as different classes for this rule, even though their names
        // are close.
        assertEquals(1, compatible.compareTo(records));
        assertEquals(1, records.compareTo(new BackwardCompatibleGetDirectoryLinks()));
        assertFalse(compatible.equals(records));
    }

    @Test
    public void equalMeansCompareToZero() {
        // Three records, two of them equal; the third differs only in isDeleted, so the set keeps
        // 2.
        final Set<Record> records = new HashSet<Record>(Arrays.asList(record("k", "v", 2L, false),
                record("k", "v", 2L, false), record("k", "v", 2L, true)));
        assertEquals(2, records.size());

        final PostUpdatesLinks one = new PostUpdatesLinks();
        final PostUpdatesLinks two = new PostUpdatesLinks();
        for (PostUpdatesLinks links : Arrays.asList(one, two)) {
            links.setDirectory("/dir");
            links.setRecords("/d/1/records");
            links.setDataset("/d/1");
        }
        assertEquals(0, one.compareTo(two));
        assertTrue(one.equals(two) && one.hashCode() == two.hashCode());
        // "/d/1/records" is a prefix of "/d/1/records?since=3" and so sorts first under string
        // order, which makes one less than two.
        two.setRecords("/d/1/records?since=3");
        assertTrue(one.compareTo(two) < 0 && !one.equals(two));

        // Links compared through their parent: a differing "next" decides after the own links tie.
        final BackwardCompatibleGetDirectoryLinks first = new BackwardCompatibleGetDirectoryLinks();
        final BackwardCompatibleGetDirectoryLinks second = new BackwardCompatibleGetDirectoryLinks();
        first.setUpdates("/dir?since=1");
        second.setUpdates("/dir?since=1");
        assertTrue(first.equals(second) && first.hashCode() == second.hashCode());
        // Only second gets a next link, so the updates links of the two pages tie and next
        // decides.
        second.setNext("/dir?after=1");
        final GetDirectoryResponse page = new GetDirectoryResponse();
        page.setLinks(first);
        final GetDirectoryResponse other = new GetDirectoryResponse();
        other.setLinks(second);
        assertTrue(page.compareTo(other) < 0 && !page.equals(other));

        final Acknowledgment ack = new Acknowledgment();
        ack.setKey("k");
        // 1000 is outside the range Long.valueOf caches (-128 to 127), so the two counts are
        // distinct Long objects; the assertion holds only if equality compares values, not
        // references.
        ack.setServerSyncCount(Long.valueOf(1000));
        final Acknowledgment same = new Acknowledgment();
        same.setKey("k");
        same.setServerSyncCount(Long.valueOf(1000));
        assertTrue(ack.compareTo(same) == 0 && ack.equals(same) && ack.hashCode() == same.hashCode());
    }

    @Test
    public void directoryUpdatedNotificationFromPushPayload() throws IOException {
        // A push payload with namespace, an originInfo map, and fields the notification model
        // reads.
        final String payload = "{'namespace':'ns','originInfo':{'deviceId':'other'},"
                + "'notificationType':'DirectoryUpdated','consumerId':'c','sender':'s','owner':'o'}";
        final DirectoryUpdatedNotification notification = read(payload, DirectoryUpdatedNotification.class);

        assertEquals("ns", notification.getNamespace());
        assertEquals("other", notification.getOriginInfo().get("deviceId"));
        assertEquals("DirectoryUpdated", notification.getNotificationType());
        // Two separate reads of the same payload must be equal; changing only the namespace must
        // break equality.
        assertEquals(notification, read(payload, DirectoryUpdatedNotification.class));
        assertFalse(notification.equals(read(payload.replace("'ns'", "'ns2'"), DirectoryUpdatedNotification.class)));
    }
}
