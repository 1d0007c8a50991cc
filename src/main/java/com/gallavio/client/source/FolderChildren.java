package com.gallavio.client.source;

import com.gallavio.storage.Table;

/**
 * A table whose rows are children of folders: it tells where the children are stored and which
 * columns hold the child id, the server guid and the parent folder id. Used by the ParentResolver.
 */
public interface FolderChildren {

    /**
     * The table holding the children. The three column names below refer to its columns.
     */
    Table getChildrenTable();

    String getChildIdColumn();

    String getGuidColumn();

    String getParentFolderIdColumn();
}
