package com.gallavio.client.source.order;

import com.gallavio.client.source.Device;
import com.gallavio.client.source.Folder;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.Vector;

/**
 * Ordered view over the folders table
 *
 */
public class FoldersOrderedView {

    /** Handle to the table */
    private Table table;

    public FoldersOrderedView(Table table){
        this.table = table;
    }

    /**
     * Folders are queried with magic folders included and no device filter.
     */
    public QueryResult getFolders(Folder folderFilter, String searchFilter) throws IOException {
        return getFolders(folderFilter, searchFilter, null, true);
    }

    public QueryResult getFolders(Folder folderFilter, String searchFilter, Device deviceFilter) throws IOException {
        return getFolders(folderFilter, searchFilter, deviceFilter, true);
    }

    /**
     * Returns the folders, optionally only the children of the given folder, the ones
     * whose name matches the search filter and the ones of the given device.
     * @param folderFilter the parent folder to get folders from
     * @return a query result with cursor that contains all the adapted model
     * @throws IOException
     */
    public QueryResult getFolders(Folder folderFilter, String searchFilter, Device deviceFilter,
                                  boolean includeMagic) throws IOException
    {
        StringBuffer selection  = new StringBuffer();
        Vector<String> selArgs  = new Vector<String>();

        // Check if the parent id is passed as argument, in order
        // to view ony for selectio selected folder
        if(folderFilter!=null){
            // The selection has no leading AND, so each later clause adds " AND " only when text
            // already precedes it.
            selection.append("parent_id");
            selection.append("=?");
            selArgs.add(String.valueOf(folderFilter.getId()));
        }

        // Take into account folder constraints
        if(StringUtil.isNotNullNorEmpty(searchFilter)){

            // Only insert AND statement if the query is not begin
            if(selection.length()>0)
                selection.append(" AND ");

            selection.append("(");
            selection.append("name").append(" LIKE ? )");
            // The search text is not escaped and this LIKE has no ESCAPE clause, so % and _ in it
            // act as wildcards.
            selArgs.add("%" + searchFilter + "%");
        }

        // Take into account device constraints
        if (deviceFilter != null && StringUtil.isNotNullNorEmpty(deviceFilter.getDeviceId()))
        {
            // Only insert AND statement if the query is not begin
            if(selection.length()>0)
                selection.append(" AND ");

            selection.append("(");
            selection.append("(").append("device_name").append("=?)");
            selArgs.add(deviceFilter.getDeviceId());

            // we add magic folders too
            if (includeMagic) {
                // Type 1 folders are included with the device's own folders only when a device
                // filter is set.
                selection.append(" OR (").append("type").append("=");
                selection.append(1L).append(")");
            }

            selection.append(")");
        }

        // Folders sort by type descending, then by last update, newest first.
        StringBuffer sortOrder = new StringBuffer("");
        sortOrder.append("type");
        sortOrder.append(" DESC, ");
        sortOrder.append("last_update");
        sortOrder.append(" ").append(" DESC");

        String[] selectionArgs  = new String[selArgs.size()];
        selArgs.copyInto(selectionArgs);

        table.open();
        QueryResult result = table.query(
                null,
                null,
                selection.toString(),
                selectionArgs,
                null, null, null,
                sortOrder.toString(),
                null,true);

        return result;
    }

    public void close() throws IOException {
        table.close();
    }
}
