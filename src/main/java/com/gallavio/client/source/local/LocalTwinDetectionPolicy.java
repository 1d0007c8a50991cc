package com.gallavio.client.source.local;

import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

import java.io.File;

/**
 * Decides which item of a table, if any, is a twin of a local file (the same content known under
 * another path).
 */
public interface LocalTwinDetectionPolicy {

    /**
     * @return the twin item, or null if the table has none
     */
    Tuple findTwinForFile(File file, Table table);
}
