/*
 * Runs SyncManager end to end over SyncML between two in-memory calendars, devices dev-a and dev-b
 * of the same user, through the local server's /sync endpoint. Every sync builds a fresh
 * SyncConfig and DeviceConfig, while each MemorySource keeps its anchor, keys and pending change
 * sets across syncs, as a device's storage would. The modes passed are SyncML alert codes: 200
 * two-way, 201 slow. The first test sends an add, a replace and a delete each way; the second
 * checks that a refused password leaves the anchor alone and that an anchor unlike the server's
 * forces a slow sync that matches items rather than doubling them.
 */
package com.gallavio.syncml.spds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.gallavio.client.source.Label;
import com.gallavio.platform.net.OkHttpConnectionAdapter;
import com.gallavio.sync.ItemStatus;
import com.gallavio.sync.SyncConfig;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncItem;
import com.gallavio.sync.SyncReport;
import com.gallavio.sync.client.BaseSyncSource;
import com.gallavio.syncml.protocol.DataStore;
import com.gallavio.util.ConnectionManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.SapiServer;

/**
 * Two devices sync a calendar over SyncML with the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SyncManagerTest {

    /**
     * Each event ends its lines with CR LF, and the set and list comparisons need every byte back.
     */
    private static final String EV1 = "BEGIN:VCALENDAR\r\nSUMMARY:one\r\nEND:VCALENDAR\r\n";
    /**
     * The ampersand and angle brackets must come through the XML messages unchanged.
     */
    private static final String EV2 = "BEGIN:VCALENDAR\r\nSUMMARY:two & <more>\r\nEND:VCALENDAR\r\n";
    private static final String EV3 = "BEGIN:VCALENDAR\r\nSUMMARY:three\r\nEND:VCALENDAR\r\n";

    private SapiServer server;
    private File dir;

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("syncml").toFile();
        server = SapiServer.start(0, dir);
        server.addUser("alice", "secret");
        // SyncManager opens its HTTP connections through this factory.
        ConnectionManager.getInstance().setHttpConnectionFactory(() -> new OkHttpConnectionAdapter(null));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void twoWaySyncCarriesAddsReplacesAndDeletesBothWays() throws Exception {
        MemorySource a = new MemorySource();
        MemorySource b = new MemorySource();
        String a1 = a.add(EV1);

        // First sync: no anchor yet, so the server turns it into a slow sync; it asks for the device info
        SyncReport r = sync("dev-a", "secret", a, 200, false);
        assertEquals(1, r.getSentAddNumber());
        // A successful sync stores a last anchor time above zero in the source's config.
        assertTrue(((SyncMLAnchor) a.getConfig().getSyncAnchor()).getLast() > 0);
        // The server keeps its data in db.json under dir; dev-a's devid there shows the device was
        // recorded.
        assertTrue(new String(Files.readAllBytes(new File(dir, "db.json").toPath()), StandardCharsets.UTF_8)
                .contains("\"devid\":\"dev-a\""));

        // The item added on A comes down to B, CR LF line ends kept
        r = sync("dev-b", "secret", b, 200, true);
        // B has nothing yet, so the one add it receives is A's EV1, stored by addItem.
        assertEquals(1, r.getReceivedAddNumber());
        assertEquals(Set.of(EV1), new HashSet<>(b.items.values()));

        // Added and changed on B, up to the server and down to A
        String b2 = b.add(EV2);
        sync("dev-b", "secret", b, 200, false);
        r = sync("dev-a", "secret", a, 200, false);
        // A receives only EV2: its own EV1 was acknowledged in the first sync and is not sent
        // back.
        assertEquals(1, r.getReceivedAddNumber());
        assertEquals(Set.of(EV1, EV2), new HashSet<>(a.items.values()));
        b.update(b2, EV3);
        // b2 was acknowledged when first sent, so its change now travels as a replace, not an add.
        assertEquals(1, sync("dev-b", "secret", b, 200, false).getSentReplaceNumber());
        assertEquals(1, sync("dev-a", "secret", a, 200, false).getReceivedReplaceNumber());
        assertEquals(Set.of(EV1, EV3), new HashSet<>(a.items.values()));

        // Deleted on A, and so on B; nothing left to send afterwards
        a.remove(a1);
        // The key a1 is in deleted, so the server learns of the delete on this sync.
        assertEquals(1, sync("dev-a", "secret", a, 200, false).getSentDeleteNumber());
        r = sync("dev-b", "secret", b, 200, false);
        // B holds EV1 under a key of its own (L1), which the server maps back to delete it.
        assertEquals(1, r.getReceivedDeleteNumber());
        assertEquals(Set.of(EV3), new HashSet<>(b.items.values()));
        r = sync("dev-b", "secret", b, 200, false);
        // All change sets were cleared by the acknowledgements, so every counter is zero.
        assertEquals(0, r.getReceivedAddNumber() + r.getReceivedReplaceNumber() + r.getReceivedDeleteNumber()
                + r.getSentAddNumber() + r.getSentReplaceNumber() + r.getSentDeleteNumber());
    }

    @Test
    public void slowSyncAfterAnchorMismatchAndWrongPassword() throws Exception {
        MemorySource a = new MemorySource();
        MemorySource b = new MemorySource();
        a.add(EV1);
        // Slow syncs with the caps flag set start both devices from the same server state.
        sync("dev-a", "secret", a, 201, true);
        sync("dev-b", "secret", b, 201, true);
        b.add(EV2);
        sync("dev-b", "secret", b, 200, false);

        // A wrong password is refused and the anchor stays
        SyncMLAnchor anchor = (SyncMLAnchor) a.getConfig().getSyncAnchor();
        // The anchor object belongs to a's config, so changes by a later sync show through this
        // reference.
        long last = anchor.getLast();
        try {
            sync("dev-a", "wrong", a, 200, false);
            fail("wrong password accepted");
        } catch (SyncException e) {
            // The refused login surfaces as a SyncException with code 403.
            assertEquals(403, e.getCode());
        }
        assertEquals(last, anchor.getLast());

        // A's anchor is not the server's: the two-way sync becomes slow, all of A's items go up,
        // and the one already on the server is matched, not doubled
        anchor.setLast(last - 1);
        a.add(EV3);
        SyncReport r = sync("dev-a", "secret", a, 200, false);
        // A slow sync sends every item: EV1 and EV3 count as 2 adds, yet EV1 is matched to the
        // server's copy; only EV2 comes down.
        assertEquals(2, r.getSentAddNumber());
        assertEquals(1, r.getReceivedAddNumber());
        // Insertion order: L1 EV1 and L2 EV3 were added locally, then the received EV2 was stored
        // under L3.
        assertEquals(List.of(EV1, EV3, EV2), new ArrayList<>(a.items.values()));
        sync("dev-b", "secret", b, 200, false);
        // B had L1 EV1 and L2 EV2, and receives only EV3, so EV1 was not doubled.
        assertEquals(List.of(EV1, EV2, EV3), new ArrayList<>(b.items.values()));
    }

    /**
     * Returns the report the source's listener got, or null if it never fired; a SyncException
     * from SyncManager passes straight out to the caller.
     */
    private SyncReport sync(String devId, String password, MemorySource source, int mode, boolean caps) {
        SyncConfig config = new SyncConfig();
        config.syncUrl = server.getBaseUrl() + "/sync";
        config.userName = "alice";
        config.password = password;
        DeviceConfig dc = new DeviceConfig();
        dc.setDevID(devId);
        SyncReport[] report = new SyncReport[1];
        // A lambda may capture only effectively final locals, hence the one-element array.
        source.setListener(rep -> report[0] = rep);
        new SyncManager(config, dc).sync(source, mode, caps, null);
        return report[0];
    }

    /** A calendar kept in memory, tracking its own changes. */
    public static class MemorySource extends BaseSyncSource {

        /**
         * Key to vCalendar text; the LinkedHashMap keeps the order the tests compare.
         */
        public final Map<String, String> items = new LinkedHashMap<>();
        /**
         * Keys waiting to be sent, each set cleared per key once the server answers status 0.
         */
        private final Set<String> added = new LinkedHashSet<>();
        private final Set<String> updated = new LinkedHashSet<>();
        private final Set<String> deleted = new LinkedHashSet<>();
        /**
         * Local adds and items received from the server draw from this one counter, so keys L1,
         * L2, ... never repeat within a source.
         */
        private int nextKey = 1;

        public MemorySource() {
            this("cal");
        }

        public MemorySource(String remoteUri) {
            super(new SyncMLSourceConfig("calendar", "text/x-vcalendar", remoteUri,
                    new DataStore("calendar", "text/x-vcalendar", "1.0")));
            // A new anchor with no last time means the first sync has none to offer.
            config.setSyncAnchor(new SyncMLAnchor());
        }

        public String add(String data) {
            String key = "L" + nextKey++;
            items.put(key, data);
            added.add(key);
            return key;
        }

        void update(String key, String data) {
            items.put(key, data);
            updated.add(key);
        }

        public void remove(String key) {
            items.remove(key);
            deleted.add(key);
        }

        private void init(Vector<SyncItem> into, Set<String> keys, char state) {
            for (String k : keys) {
                // Items are listed by key only, with null content; getItemContent supplies the
                // bytes when they are sent.
                into.add(new SyncItem(k, getType(), state, null));
            }
        }

        protected void initAllItems() {
            // Used by slow syncs: every stored item goes out as new ('N').
            init(allItems, items.keySet(), 'N');
        }

        protected void initNewItems() {
            init(newItems, added, 'N');
        }

        protected void initUpdItems() {
            init(updItems, updated, 'U');
        }

        protected void initDelItems() {
            init(delItems, deleted, 'D');
        }

        protected SyncItem getItemContent(SyncItem item) {
            // Encodes the stored text as UTF-8 for the outgoing item.
            return new SyncMLItem(item, items.get(item.getKey()).getBytes(StandardCharsets.UTF_8));
        }

        protected int addItem(SyncItem item) {
            // An incoming add takes the next local key before being stored like a replace.
            item.setKey("L" + nextKey++);
            return updateItem(item);
        }

        protected int updateItem(SyncItem item) {
            items.put(item.getKey(), new String(((SyncMLItem) item).getContent(), StandardCharsets.UTF_8));
            // 0 reports success to the sync engine.
            return 0;
        }

        public int deleteItem(String key) {
            // 0 when the key was stored, 1 when it was not.
            return items.remove(key) != null ? 0 : 1;
        }

        public void applyItemsStatus(Vector statuses) {
            for (Object o : statuses) {
                ItemStatus s = (ItemStatus) o;
                // Only status 0 clears a key from the pending sets; any other status leaves it to
                // be sent again next sync.
                if (s.getStatus() == 0) {
                    added.remove(s.getKey());
                    updated.remove(s.getKey());
                    deleted.remove(s.getKey());
                }
            }
        }

        /**
         * Calendars here carry no labels, so both label hooks do nothing.
         */
        public void updateLabelSetId(Label label) {
        }

        public void initializeLabels(Map<Long, String> names, Map<Long, List<Long>> items) {
        }
    }
}
