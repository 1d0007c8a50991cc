/*
 * Checks the SQLite-backed key-value stores. Two store objects opened on the same database and
 * table see each other's pairs only after one saves and the other loads, and reset clears what is
 * stored. The integer-keyed store normalizes numeric keys and rejects keys that are not numbers.
 */
package com.gallavio.platform.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StringKeyValueSQLiteStoreTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void pairsPersistOnlyWhenSaved() throws Exception {
        StringKeyValueSQLiteStore store = new StringKeyValueSQLiteStore(ctx, "kv.db", "config");
        store.put("user", "anna");
        store.put("url", "http://localhost");
        store.save();
        store.put("unsaved", "x");
        // This put and this removal stay in memory until the next save.
        store.remove("url");

        StringKeyValueSQLiteStore other = new StringKeyValueSQLiteStore(ctx, "kv.db", "config");
        other.load();
        assertEquals("anna", other.get("user"));
        assertEquals("http://localhost", other.get("url"));
        assertFalse(other.contains("unsaved"));

        // Saving again writes the removal of "url" (and the unsaved pair), which other only sees
        // after its own load.
        store.save();
        other.load();
        assertNull(other.get("url"));

        // reset on other clears the stored table, so store's next load finds no keys at all.
        other.reset();
        store.load();
        assertFalse(store.keys().hasMoreElements());
    }

    @Test
    public void intKeysAreCheckedAndNormalized() throws Exception {
        IntKeyValueSQLiteStore store = new IntKeyValueSQLiteStore(ctx, "kv.db", "events");
        store.put("007", "hash7");
        store.save();
        IntKeyValueSQLiteStore other = new IntKeyValueSQLiteStore(ctx, "kv.db", "events");
        other.load();
        // The key "007" was stored and loaded back as "7".
        assertEquals("7", other.keys().nextElement());
        assertEquals("hash7", other.get("7"));
        try {
            store.put("abc", "x");
            fail("non integer key accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
