/*
 * Exercises SQLiteTable on an "items" table with id, name, size and path columns in a Robolectric
 * database. The first test covers inserts, ordered and filtered queries, key lists with
 * projections, raw selections, partial updates and deletes. The second checks the order in which
 * observers are told of changes. The third checks that a failing batch of bulk operations changes
 * nothing. Recorder observers append to one shared list, so the order of calls across observers
 * can be asserted as a single string.
 */
package com.gallavio.platform.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.TableObserver;
import com.gallavio.storage.Tuple;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class SQLiteTableTest {

    private static final String DB = "test.db";
    private SQLiteTable items;

    /** Records the calls it gets, prefixed with its name. */
    private static class Recorder implements TableObserver {
        /**
         * Prefix that tells the recorders apart in the shared list.
         */
        final String name;
        final List<String> calls;

        Recorder(String name, List<String> calls) {
            this.name = name;
            this.calls = calls;
        }

        /**
         * Each callback appends "name:kind:key"; the bulk callback records only the number of
         * operations.
         */
        public void tupleInserted(Tuple t) { calls.add(name + ":ins:" + t.getKey()); }
        public void tupleUpdated(Tuple t) { calls.add(name + ":upd:" + t.getKey()); }
        public void tupleDeleted(Object key) { calls.add(name + ":del:" + key); }
        public void tableReset() { calls.add(name + ":reset"); }
        public void tableDropped() { calls.add(name + ":drop"); }
        public void operationsPerformed(List<Table.BulkOperation> ops) { calls.add(name + ":bulk:" + ops.size()); }
    }

    @Before
    public void setUp() {
        // Only the table object is made here; the first test opens it explicitly before inserting.
        items = new SQLiteTable(RuntimeEnvironment.getApplication(), DB, "items",
                new String[]{"id", "name", "size", "path"}, new int[]{1, 2, 1, 0}, 0, true);
    }

    /**
     * Name and size are always set; path is set only when given, so for a null it stays undefined
     * in the tuple.
     */
    private Tuple insert(String name, long size, String path) throws Exception {
        Tuple t = items.createNewRow();
        t.setField(1, name);
        t.setField(2, size);
        if (path != null) {
            t.setField(3, path);
        }
        items.insert(t);
        return t;
    }

    /**
     * Reads column 1 of every row and closes the result, so each query passed in is closed after
     * use.
     */
    private List<String> names(QueryResult qr) {
        List<String> res = new ArrayList<String>();
        while (qr.hasMoreElements()) {
            res.add(qr.nextElement().getStringField(1));
        }
        qr.close();
        return res;
    }

    @Test
    public void insertUpdateDeleteAndQuery() throws Exception {
        items.open();
        Tuple a = insert("a.jpg", 30, "file:///a.jpg");
        Tuple b = insert("B.jpg", 10, null);
        Tuple c = insert("c.png", 20, "file:///c.png");
        assertEquals(3, items.getSize());
        // Keys come back as Long and grow with insertion order: b was inserted after a.
        assertTrue(((Long) b.getKey()) > ((Long) a.getKey()));

        // ordering, both ways
        assertEquals("[B.jpg, c.png, a.jpg]", names(items.query(null, 2, true)).toString());
        assertEquals("[a.jpg, c.png, B.jpg]", names(items.query(null, 2, false)).toString());

        // value filters are ANDed; LIKE and the NOCASE column ignore case; NOT LIKE '' skips nulls
        QueryFilter f = items.createQueryFilter();
        f.setValueFilter(1, true, QueryFilter.LIKE, "%.JPG");
        f.setValueFilter(2, false, QueryFilter.NOT_EQUAL, 10L);
        // "%.JPG" matches a.jpg and B.jpg; the size-not-10 filter drops B.jpg.
        assertEquals("[a.jpg]", names(items.query(f)).toString());
        f = items.createQueryFilter();
        f.setValueFilter(1, true, QueryFilter.EQUAL, "b.JPG");
        assertEquals("[B.jpg]", names(items.query(f)).toString());
        f = items.createQueryFilter();
        f.setValueFilter(3, true, QueryFilter.NOT_LIKE, "");
        // Only a.jpg and c.png were given a path, so the count is 2.
        assertEquals(2, items.query(f).getCount());

        // key lists, with a projection: the other fields stay undefined
        Vector<Object> keys = new Vector<Object>();
        keys.add(a.getKey());
        keys.add(c.getKey());
        f = items.createQueryFilter(keys);
        f.setProjection(new String[]{"size", "id"});
        // Sorted on id (column 0), so a comes before c; the projection holds size and id only, so
        // name is undefined.
        QueryResult qr = items.query(f, 0, true);
        Tuple first = qr.nextElement();
        assertEquals(a.getKey(), first.getKey());
        assertEquals(30L, (long) first.getLongField(2));
        assertTrue(first.isUndefined(1));
        assertEquals(2, qr.getCount());
        qr.close();
        // The raw text is used as the where-clause; only B.jpg has a size below 15.
        assertEquals("[B.jpg]", names(items.queryWithRawSelection(null, "size < 15")).toString());

        // an update writes only the fields set
        Tuple upd = items.createNewRow(b.getKey());
        // Only size is set on this tuple, so the update leaves B.jpg's name as it was.
        upd.setField(2, 99);
        items.update(upd);
        Tuple read = items.query(items.createQueryFilter(b.getKey())).nextElement();
        assertEquals("B.jpg", read.getStringField(1));
        assertEquals(99L, (long) read.getLongField(2));
        // B.jpg never had a path, so that field is undefined in the read tuple and getStringField
        // throws IllegalStateException instead of returning null.
        try {
            read.getStringField(3);
            fail("undefined field read");
        } catch (IllegalStateException expected) {
        }

        // raw query in SQLiteQueryBuilder form: tuples follow the result columns
        QueryResult raw = items.query(new String[]{"items.size"}, null, "name = ?", new String[]{"c.png"},
                null, null, null, null, null, false);
        // The projection has a single column, so size is at index 0 of the returned tuple.
        assertEquals(20L, (long) raw.nextElement().getLongField(0));
        raw.close();

        items.delete(a.getKey());
        assertFalse(items.contains(a.getKey()));
        f = items.createQueryFilter();
        f.setValueFilter(2, true, QueryFilter.EQUAL, 99L);
        // After the update B.jpg is the only row with size 99; together with the delete of a.jpg,
        // only c.png remains.
        items.deleteMatching(f);
        assertEquals("[c.png]", names(items.query()).toString());
        items.close();
    }

    @Test
    public void observersAreToldOfChangesPrioritizedFirst() throws Exception {
        List<String> calls = new ArrayList<String>();
        items.registerObserver(new Recorder("plain", calls));
        items.registerPrioritizedObserver(new Recorder("prio", calls));
        Tuple a = insert("a", 1, null);
        Object key = a.getKey();
        // Only one upd pair appears in the expected list, so one of these two update calls
        // produces no notification.
        items.update(a, false);
        items.update(a);
        QueryFilter f = items.createQueryFilter();
        f.setValueFilter(1, true, QueryFilter.EQUAL, "a");
        items.deleteMatching(f);
        items.reset();
        // The prioritized recorder hears every event before the plain one, although the plain one
        // was registered first.
        assertEquals("[prio:ins:" + key + ", plain:ins:" + key + ", prio:upd:" + key + ", plain:upd:" + key
                + ", prio:del:" + key + ", plain:del:" + key + ", prio:reset, plain:reset]", calls.toString());
    }

    @Test
    public void failingBulkOperationsApplyNothing() throws Exception {
        List<String> calls = new ArrayList<String>();
        Tuple existing = insert("kept", 1, null);
        // Registered after the setup insert, so only calls made by the bulk operations are
        // recorded.
        items.registerObserver(new Recorder("obs", calls));

        Tuple fresh = items.createNewRow();
        fresh.setField(1, "new");
        Tuple duplicate = items.createNewRow(existing.getKey());
        duplicate.setField(1, "dup");
        Vector<Table.BulkOperation> ops = new Vector<Table.BulkOperation>();
        // The batch deletes existing, inserts fresh, re-inserts existing under its old key, then
        // inserts duplicate with that same key, which collides with the re-inserted row.
        ops.add(items.new BulkOperation(Table.BulkOperation.DELETE, existing.getKey()));
        ops.add(items.new BulkOperation(Table.BulkOperation.INSERT, fresh));
        ops.add(items.new BulkOperation(Table.BulkOperation.INSERT, existing));
        ops.add(items.new BulkOperation(Table.BulkOperation.INSERT, duplicate));
        try {
            items.bulkOperations(ops);
            fail("duplicate key accepted");
        } catch (Table.BulkOperationException expected) {
        }
        // After the failure the table still holds only kept, fresh got no key, and no observer was
        // called.
        assertEquals("[kept]", names(items.query()).toString());
        assertNull(fresh.getKey());
        assertTrue(calls.isEmpty());

        // Without the duplicate the three operations succeed and the observer gets a single bulk
        // call of size 3.
        ops.remove(3);
        items.bulkOperations(ops);
        // Ordered by id: kept is back under its old key and new got a larger one.
        assertEquals("[kept, new]", names(items.query(null, 0, true)).toString());
        assertEquals("[obs:bulk:3]", calls.toString());

        // a single insert of a taken key is a constraint violation
        try {
            items.insert(existing);
            fail("duplicate key accepted");
        } catch (Table.ConstraintViolationException expected) {
            // Field index 0 marks the id column as the one whose constraint failed.
            assertEquals(0, expected.getFieldIdx());
        }
    }
}
