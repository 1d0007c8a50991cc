/*
 * Defines how media metadata is read back in a fixed sort order. Results can be narrowed by label,
 * folder, service and search text. It also lists the search filters a caller may offer, and close
 * releases the underlying table.
 */
package com.gallavio.client.source.order;

import com.gallavio.client.services.Service;
import com.gallavio.client.source.Folder;
import com.gallavio.client.source.Label;
import com.gallavio.storage.QueryResult;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface MediaOrderedView {
    QueryResult getItems() throws IOException;

    QueryResult getItems(String[] projection,
                         Map<String, String> projectionMap,
                         String limit) throws IOException;

    /**
     * In BaseOrderedView the seventh argument is used as the search text and the eighth as the
     * filter flag, such as ALL or NAME.
     */
    QueryResult getItems(String[] projection,
                         Map<String, String> projectionMap,
                         String limit,
                         Label labelConstraint,
                         Folder folderFilter,
                         Service serviceFilter,
                         String searchFilter,
                         String searchContent) throws IOException;

    List<String> getAvailableFilters(Service serviceFilter);

    public MediaOrderingCriterion getMediaOrderingCriterion();

    void close() throws IOException;
}
