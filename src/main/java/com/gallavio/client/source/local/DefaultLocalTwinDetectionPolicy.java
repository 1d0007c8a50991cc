/*
 * Finds the stored item that looks like the same file as a local file: one with exactly the same
 * name and the same size in bytes. Anything that is not a regular file, such as a directory or a
 * missing path, never has a twin.
 */
package com.gallavio.client.source.local;

import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.File;

/**
 * A file is the twin of an item with the same name and the same size (the table has an index on
 * these two columns).
 */
public class DefaultLocalTwinDetectionPolicy implements LocalTwinDetectionPolicy {

    private static final String TAG_LOG = "DefaultLocalTwinDetectionPolicy";

    public DefaultLocalTwinDetectionPolicy() {
    }

    @Override
    public Tuple findTwinForFile(File file, Table table) {
        if (!file.isFile()) {
            return null;
        }
        QueryResult res = null;
        try {
            table.open();
            QueryFilter filter = table.createQueryFilter();
            filter.setValueFilter(table.getColIndexOrThrow("name"), true, QueryFilter.EQUAL, file.getName());
            filter.setValueFilter(table.getColIndexOrThrow("size"), true, QueryFilter.EQUAL, Long.valueOf(file.length()));
            // Only the first matching row is returned; when several rows share name and size, the
            // query order decides which.
            res = table.query(filter);
            return res.hasMoreElements() ? res.nextElement() : null;
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot look for a twin of " + file.getPath(), e);
            return null;
        } finally {
            if (res != null) {
                res.close();
            }
            try {
                table.close();
            } catch (Exception e) {
            }
        }
    }
}
