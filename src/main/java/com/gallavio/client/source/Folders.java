/*
 * Maps folder records between rows of a local "folders" storage table and Folder objects, and
 * answers lookups by id, type, parent, guid and device name. Each query opens the shared table,
 * reads only as many rows as it needs, and closes the result and the table in finally blocks so
 * that one lookup never leaves the table open for the next. Folder ids pass between the lookups: a
 * guid resolves to an id, and the id resolves to a full Folder. A name search gathers matching ids
 * and then walks the parent_id links to add every descendant. Multi-valued media types are
 * flattened into one delimited string for storage.
 */
package com.gallavio.client.source;

import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.SQLTable;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class Folders implements FolderChildren {
    
    private static final String TAG_LOG = Folders.class.getSimpleName();

    public static final String FOLDER_ID = "_id";
    public static final String FOLDER_DELETED = "deleted";
    public static final String FOLDER_DIRTY = "dirty";
    public static final String FOLDER_GUID = "guid";
    public static final String FOLDER_LAST_UPDATE = "last_update";
    public static final String FOLDER_DEVICE_NAME = "device_name";
    public static final String FOLDER_MEDIA_TYPES = "media_types";
    public static final String FOLDER_NAME = "name";
    public static final String FOLDER_TYPE = "type";
    public static final String FOLDER_PARENT_ID = "parent_id";
    public static final String FOLDER_STATUS = "status";
    public static final String FOLDER_SYNCHRONIZED = "synchronized";

    /**
     * Sentinel ids outside the range of stored keys: NONE marks a folder with no parent (the
     * root), and UNKNOWN marks a failed guid lookup; retrieveFolderWithId returns null for both
     * without querying.
     */
    public static final long FOLDER_ID_NONE = -1l;
    public static final long FOLDER_ID_UNKNOWN = -2l;

    public static final long FOLDER_TYPE_NORMAL = 0;
    public static final long FOLDER_TYPE_MAGIC = 1;
    public static final long FOLDER_TYPE_OFFLINE = 2;

    /**
     * Single-character delimiter that joinValues and splitValues place between media type values
     * inside one column.
     */
    private static final char SEP = (char)31;

    /**
     * Lazily built, shared by all instances and never stored in the table; see
     * createOrRetrieveFolderRoot.
     */
    private static Folder rootFolder;

    /**
     * Column order of the folders table; each entry pairs by position with the same index in
     * COL_TYPES, so both arrays must change together.
     */
    protected static final String[] COL_NAMES = new String[] {
        FOLDER_ID,
        FOLDER_NAME,
        FOLDER_DEVICE_NAME,
        FOLDER_MEDIA_TYPES,
        FOLDER_STATUS,
        FOLDER_GUID,
        FOLDER_LAST_UPDATE,
        FOLDER_TYPE,
        FOLDER_PARENT_ID,
        FOLDER_SYNCHRONIZED,
        FOLDER_DIRTY,
        FOLDER_DELETED
    };
    protected static final int[] COL_TYPES = new int[] {
        1,
        2,
        0,
        0,
        0,
        0,
        1,
        1,
        1,
        1,
        1,
        1
    };

    protected SQLTable table;

    public Folders() {
        // The index is created once the table object exists, so every new Folders instance tries
        // to create it again.
        this.table = (SQLTable)PlatformFactory.createTable("folders", COL_NAMES, COL_TYPES, 0, true);
        createIndexes();
    }

    protected void createIndexes() {
        try {
            // Create index if it does not already exists
            table.open();
            try {
                // IF NOT EXISTS makes the repeated call from each constructor harmless when the
                // index is already there.
                table.execSQL("CREATE INDEX IF NOT EXISTS " + table.getName() + "_guid_index ON " + table.getName() + "(" + FOLDER_GUID + ");");
            } finally {
               table.close();
            }

        } catch (Exception ex) {
            // A failure is only logged, so guid lookups still work, just without the index.
            Log.error(TAG_LOG, "Failed to create guid index on table: " + table.getName());
        }
    }   

    public Table getTable() {
        return table;
    }

    public Table getChildrenTable() {
        return getTable();
    }
    
    public String getParentFolderIdColumn() {
        return FOLDER_PARENT_ID;
    }

    public String getChildIdColumn() {
        return FOLDER_ID;
    }
    
    public String getGuidColumn() {
        return FOLDER_GUID;
    }

    public Folder retrieveFolder(long folderId) {
        return retrieveFolderWithId(folderId);
    }

    public Folder retrieveMagicFolder() {
        return retrieveFolderWithType(FOLDER_TYPE_MAGIC);
    }

    public Folder retrieveNoParentFolder() {
        return retrieveFolderWithParentId(FOLDER_ID_NONE);
    }
    
    public Folder retrieveOfflineFolder() {
        return retrieveFolderWithType(FOLDER_TYPE_OFFLINE);
    }

    private Folder retrieveFolderWithId(long folderId) {
        Folder folder = null;
        // Sentinels return null at once; other negative ids are logged and also return null, so
        // only ids of zero or more reach the query.
        if (folderId == FOLDER_ID_NONE || folderId == FOLDER_ID_UNKNOWN) {
            return folder;
        }
        if (folderId < 0) {
            Log.debug(TAG_LOG, "MAGICFOLEDR - folder id is < 0 and is " + folderId);
        }
        else {
            QueryResult qr = null;
            try {
                table.open();
                // Filter built directly from the id as key, so at most one row is expected.
                qr = table.query(table.createQueryFilter(Long.valueOf(folderId)));
                if (qr.hasMoreElements()) {
                    Tuple item = qr.nextElement();
                    folder = createFolderFromTuple(item);
                } else {
                    // The no-match case returns null just like the error case, so callers cannot
                    // tell the two apart.
                    Log.error(TAG_LOG, "Cannot find folder with id: " + folderId);
                }
            } catch (IOException ex) {
                Log.error(TAG_LOG, "Failed to retrieve folder with id: " + folderId, ex);
            } finally {
                if (qr != null) {
                    qr.close();
                }
                try {
                    // A close failure is ignored so that it cannot mask the folder already read.
                    table.close();
                } catch (IOException ex1) {
                }
            } 
        }
        return folder;
    }

    private Folder retrieveFolderWithType(long type) {
        Folder folder = null;
        QueryResult qr = null;
        try {
            table.open();
            QueryFilter qf = table.createQueryFilter();
            qf.setValueFilter(table.getColIndexOrThrow(FOLDER_TYPE), true, QueryFilter.EQUAL, type);
            qr = table.query(qf);
            // Only the first matching row is used; if several folders share the type, which one
            // comes back depends on the query order.
            if (qr.hasMoreElements()) {
                Tuple item = qr.nextElement();
                folder = createFolderFromTuple(item);
            }
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to magic folder", ex);
        } finally {
            if (qr != null) {
                qr.close();
            }
            try {
                table.close();
            } catch (IOException ex) {
            }
        }
        return folder;
    }

    private Folder retrieveFolderWithParentId(long parentId) {
        Folder folder = null;
        QueryResult qr = null;
        try {
            table.open();
            QueryFilter qf = table.createQueryFilter();
            qf.setValueFilter(table.getColIndexOrThrow(FOLDER_PARENT_ID), true, QueryFilter.EQUAL, parentId);
            qr = table.query(qf);
            if (qr.hasMoreElements()) {
                Tuple item = qr.nextElement();
                folder = createFolderFromTuple(item);
            } else {
                // Unlike the type lookup, a missing row here is logged as an error, since
                // retrieveNoParentFolder expects a root row to exist.
                Log.error(TAG_LOG, "Cannot find folder with parent id: " + parentId);
            }
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to root folder", ex);
        } finally {
            if (qr != null) {
                qr.close();
            }
            try {
                table.close();
            } catch (IOException ex) {
            }
        }
        return folder;
    }
    
    public Folder retrieveFolderFromGuid(String folderGuid) {
        // A guid with no match yields FOLDER_ID_UNKNOWN, which retrieveFolder turns into null
        // without a second query; e.g. an unknown guid gives UNKNOWN and then null.
        return retrieveFolder(retrieveFolderIdFromGuid(folderGuid));
    }

    public Vector<Folder> retrieveFoldersWithDeviceName(String deviceName) {
        Vector<Folder> folders = new Vector<Folder>();
        QueryResult qr = null;
        try {
            table.open();
            QueryFilter qf = table.createQueryFilter();
            qf.setValueFilter(table.getColIndexOrThrow(FOLDER_DEVICE_NAME), true, QueryFilter.EQUAL, deviceName);
            qr = table.query(qf);
            while (qr.hasMoreElements()) {
                Tuple item = qr.nextElement();
                folders.add(createFolderFromTuple(item));
            }
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to query for folder with given device name", ex);
            // An I/O failure returns null, while a query with no matches returns an empty vector,
            // so callers must handle both.
            folders = null;
        } finally {
            if (qr != null) {
                qr.close();
            }
            try {
                table.close();
            } catch (IOException ex) {
            }
        }
        return folders;
    }
    
    public long retrieveFolderIdFromGuid(String folderGuid) {
        long id = FOLDER_ID_UNKNOWN;
        QueryResult qr = null;
        try {
            table.open();
            QueryFilter qf = table.createQueryFilter();
            qf.setValueFilter(table.getColIndexOrThrow(FOLDER_GUID), true, QueryFilter.EQUAL, folderGuid);
            // The projection leaves the id as the only column, which is why field index 0 is read
            // below.
            qf.setProjection(new String[] {FOLDER_ID});
            qr = table.query(qf);
            if (qr.hasMoreElements()) {
                // Stays FOLDER_ID_UNKNOWN when nothing matches or the query fails.
                id = qr.nextElement().getLongField(0);
            } else {
                Log.error(TAG_LOG, "Cannot find folder with guid: " + folderGuid);
            }
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to retrieve folder with guid: " + folderGuid, ex);
        } finally {
            if (qr != null) {
                qr.close();
            }
            try {
                table.close();
            } catch (IOException ex) {
            }
        }
        return id;
    }

    /**
     * Reads columns by name rather than position, so it works with any tuple that has all these
     * columns; a missing column throws from getColIndexOrThrow.
     */
    public static Folder createFolderFromTuple(Tuple item) {
        String folderName = null;
        String folderDeviceName = null;
        String folderMediaTypes = null;
        String folderStatus = null;
        String folderGuid = null;
        Long folderLastUpdate = null;
        Long folderType = null;
        Long parentId = null;


        folderName = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow(FOLDER_NAME));
        folderDeviceName = item
                .getStringFieldOrNullIfUndefined(item.getColIndexOrThrow(FOLDER_DEVICE_NAME));
        folderMediaTypes = item
                .getStringFieldOrNullIfUndefined(item.getColIndexOrThrow(FOLDER_MEDIA_TYPES));
        folderStatus = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow(FOLDER_STATUS));
        folderGuid = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow(FOLDER_GUID));
        folderLastUpdate = item
                .getLongFieldOrNullIfUndefined(item.getColIndexOrThrow(FOLDER_LAST_UPDATE));
        folderType = item.getLongFieldOrNullIfUndefined(item.getColIndexOrThrow(FOLDER_TYPE));
        parentId = item
                .getLongFieldOrNullIfUndefined(item.getColIndexOrThrow(FOLDER_PARENT_ID));

        // The tuple key must be a Long, or the cast throws ClassCastException.
        Folder folder = new Folder(((Long) item.getKey()).longValue(), folderName);

        folder.setDeviceName(folderDeviceName);
        // A null column becomes null media types, since splitValues passes null through.
        folder.setMediaTypes(splitValues(folderMediaTypes));
        folder.setStatus(folderStatus);
        folder.setGuid(folderGuid);
        // Last update, type and parent are set only when the column holds a value, so an undefined
        // column leaves whatever the Folder constructor set.
        if (folderLastUpdate != null) {
            folder.setLastUpdate(folderLastUpdate);
        }
        if(folderType != null) {
            folder.setType(folderType);
        }
        if(parentId != null) {
            folder.setParentId(parentId);
        }
        return folder;
    }

    public static String joinValues(String[] values) {
        // Null and empty arrays both store as null; for example {"a","b"} becomes "a", SEP, "b",
        // and an empty array reads back from splitValues as null rather than empty.
        return values == null || values.length == 0 ? null : StringUtil.join(values, String.valueOf(SEP));
    }

    public static String[] splitValues(String s) {
        return s == null ? null : StringUtil.split(s, String.valueOf(SEP));
    }

    /**
     * The shared root uses id NONE, so retrieveFolderWithParentId(FOLDER_ID_NONE) finds its stored
     * children, and parent UNKNOWN marks that it has no parent row of its own.
     */
    public static Folder createOrRetrieveFolderRoot () {
        if(rootFolder == null) {
            rootFolder = new Folder(FOLDER_ID_NONE, "Folders");
            rootFolder.setDeviceName("");
            rootFolder.setMediaTypes(splitValues(""));
            rootFolder.setStatus("");
            rootFolder.setGuid("");
            rootFolder.setType(FOLDER_TYPE_NORMAL);
            rootFolder.setParentId(FOLDER_ID_UNKNOWN);

        }
        return rootFolder;
    }

    /**
     * Returns ids of folders whose name contains constrain, each followed by all its descendants
     * in depth-first order; a folder that matches and also sits below another match appears twice.
     */
    public List<Long> getMetadataIdsFromList(String constrain) {
        List<Long> ids = new ArrayList<Long>();
        if (table != null) {
            // The text is wrapped in wildcards for a contains-match; % and _ inside constrain keep
            // their LIKE meaning unless preceded by a backslash, the escape character declared in
            // the where clause.
            String likeValue = "%" + constrain + "%";
            QueryResult results = null;
            try {
                table.open();
                String where = FOLDER_NAME + " "
                    + "LIKE ? ESCAPE '\\' ";
                results = table.query(new String[] { FOLDER_ID }, null, where, 
                    new String[] { likeValue }, null, null, null, null, null, true);
                while (results.hasMoreElements()) {
                    Tuple tuple = results.nextElement();
                    long id = tuple.getLongField(tuple.getColIndexOrThrow(FOLDER_ID));
                    ids.add(id);
                    // Add all descendants of the matching folder
                    getChildId(ids, id);
                }
            } catch (IOException e) {}
            finally {
                if (results != null) {
                    results.close();
                }
                try {
                    table.close();
                } catch (IOException e) {}
            }
        }
        return ids;

    }
    
    /**
     * Appends each child's id followed by that child's own subtree, in pre-order. The parent links
     * must not form a cycle, since the recursion keeps no visited set.
     */
    private void getChildId(List<Long> ids, long parentId) {
        QueryResult qr = null;
        try {
            table.open();
            QueryFilter filter = table.createQueryFilter();
            filter.setValueFilter(table.getColIndexOrThrow(com.gallavio.client.source.Folders.FOLDER_PARENT_ID), true,
                    QueryFilter.EQUAL, parentId);
            // The name is projected as well, but only the id is read.
            filter.setProjection(new String[] { com.gallavio.client.source.Folders.FOLDER_ID,
                    com.gallavio.client.source.Folders.FOLDER_NAME });
            qr = table.query(filter);
            while (qr.hasMoreElements()) {
                Tuple item = qr.nextElement();
                long id = item.getLongField(table.getColIndexOrThrow(com.gallavio.client.source.Folders.FOLDER_ID));
                ids.add(id);
                getChildId(ids, id);
            }
        } catch (IOException e) {
        } finally {
            if (qr != null) {
                qr.close();
            }
            try {
                table.close();
            } catch (IOException e) {
            }
        }
    }
}
