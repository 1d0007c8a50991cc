/*
 * Builds an SQLite metadata table in a Robolectric context, fills rows from files written in a
 * temporary folder, and checks two policies against those rows. DefaultLocalTwinDetectionPolicy
 * must find a stored item from the name and size of a file in any folder, and nothing for another
 * size, another name or a path that does not exist. DefaultLocalUpdateDetectionPolicy must report
 * content and metadata updates when a file's size, dates or name move away from its row.
 */
package com.gallavio.client.source.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gallavio.platform.storage.SQLiteTable;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Local twin and update detection of files against the items of a metadata table.
 */
@RunWith(RobolectricTestRunner.class)
public class DefaultLocalTwinDetectionPolicyTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private Table table;

    @Before
    public void setUp() {
        // A fresh SQLiteTable object is made for each test on the same database name; no row is
        // inserted until store is called.
        table = new SQLiteTable(RuntimeEnvironment.getApplication(), "twin.db", "pictures_metadata",
                new String[] { "id", "name", "size", "modification_date", "last_modified" },
                new int[] { 1, 0, 1, 1, 1 }, 0, true);
    }

    /**
     * Writes size zero bytes, so the file's length equals the size argument;
     * TemporaryFolder.newFile fails if the name already exists in its root, so each name is used
     * once per test.
     */
    private File file(String name, int size) throws Exception {
        File f = dir.newFile(name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[size]);
        out.close();
        return f;
    }

    /**
     * Opens and closes the table around the single insert, so callers never need the table open;
     * the returned tuple carries the key that the twin lookups are compared with.
     */
    private Tuple store(File f) throws Exception {
        Tuple t = table.createNewRow();
        t.setField(table.getColIndexOrThrow("name"), f.getName());
        t.setField(table.getColIndexOrThrow("size"), f.length());
        // Both date columns get the same lastModified value, so a file just stored matches its row
        // on every field.
        t.setField(table.getColIndexOrThrow("modification_date"), f.lastModified());
        t.setField(table.getColIndexOrThrow("last_modified"), f.lastModified());
        table.open();
        table.insert(t);
        table.close();
        return t;
    }

    @Test
    public void twinIsAnItemWithSameNameAndSize() throws Exception {
        File original = file("IMG_1.jpg", 100);
        Tuple stored = store(original);
        DefaultLocalTwinDetectionPolicy policy = new DefaultLocalTwinDetectionPolicy();

        // Same name and size in another folder: twin of the stored item
        File copy = new File(dir.newFolder("copy"), "IMG_1.jpg");
        FileOutputStream out = new FileOutputStream(copy);
        out.write(new byte[100]);
        out.close();
        // The copy sits in a subfolder with the same name and 100 bytes, so the folder is not part
        // of the match and the stored row's key comes back.
        Tuple twin = policy.findTwinForFile(copy, table);
        assertNotNull(twin);
        assertEquals(stored.getKey(), twin.getKey());

        // Same name, other size; other name, same size; missing file: no twin
        assertNull(policy.findTwinForFile(file("IMG_2.jpg", 100), table));
        File bigger = new File(dir.newFolder("big"), "IMG_1.jpg");
        out = new FileOutputStream(bigger);
        out.write(new byte[101]);
        out.close();
        assertNull(policy.findTwinForFile(bigger, table));
        // The "gone" folder was never created, so this path has no file behind it.
        assertNull(policy.findTwinForFile(new File(dir.getRoot(), "gone/IMG_1.jpg"), table));
    }

    @Test
    public void updateDetectionComparesSizeDatesAndName() throws Exception {
        File f = file("song.mp3", 50);
        Tuple stored = store(f);
        DefaultLocalUpdateDetectionPolicy policy = new DefaultLocalUpdateDetectionPolicy();
        assertFalse(policy.isFileContentUpdated(f, stored));
        assertFalse(policy.isFileMetadataUpdated(f, stored));

        // Touching the file changes content (modification date) and metadata (last modified)
        assertTrue(f.setLastModified(f.lastModified() - 60000));
        // Moving the date back a minute differs from both stored date columns, so both checks turn
        // true.
        assertTrue(policy.isFileContentUpdated(f, stored));
        assertTrue(policy.isFileMetadataUpdated(f, stored));

        // A new size is a content update; a renamed file is a metadata update
        Tuple sameDates = store(f);
        // A second row is stored with the current dates; appending one byte and then restoring the
        // stored modification date leaves size as the only difference for the content check.
        FileOutputStream out = new FileOutputStream(f, true);
        out.write(1);
        out.close();
        f.setLastModified(sameDates.getLongField(table.getColIndexOrThrow("modification_date")));
        assertTrue(policy.isFileContentUpdated(f, sameDates));
        File renamed = new File(dir.getRoot(), "renamed.mp3");
        // renameTo must succeed, otherwise the assertion stops the test before the policy is
        // asked.
        assertTrue(f.renameTo(renamed));
        assertTrue(policy.isFileMetadataUpdated(renamed, sameDates));
    }
}
