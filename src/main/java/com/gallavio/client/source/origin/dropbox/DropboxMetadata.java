/*
 * Stores Dropbox origin data for a source's media items in a table named from the source tag plus
 * _dropbox_metadata. Each row links an item's metadata id to a Dropbox path and link. Rows are
 * filled from a JSON origin, found by metadata id, and searched by path substring, and each query
 * opens the table and closes it in a finally block. The search first checks that the table holds
 * any row at all, so an empty table returns an empty list without running the LIKE query.
 */
package com.gallavio.client.source.origin.dropbox;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.source.origin.OriginMetadata;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.source.MediaJSONObject;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.SQLTable;
import com.gallavio.storage.Tuple;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Detailed information about dropbox items
 */
public class DropboxMetadata implements OriginMetadata {
    public static final String DROPBOX_ALIAS = "dropbox";

    public static final String DROPBOX_PATH = "dropbox_path";
    public static final String DROPBOX_LINK = "dropbox_link";
    
    private static final String[] METADATA_COL_NAMES = new String[] {
        _ID,
        METADATA_ITEM_ID,
        DROPBOX_PATH,
        DROPBOX_LINK,           
    };
    
    /**
     * One type per column, in the same order as METADATA_COL_NAMES; the two arrays must stay the
     * same length.
     */
    private static final int[] METADATA_COL_TYPES = new int[] {
        1,
        1,            
        0, 
        0,            
    };    

    private SQLTable table;
    
    public static String getDropboxLeftJoinStatement(String tableName) {
    	return " join (SELECT " + tableName + "."+DropboxMetadata.DROPBOX_PATH+", " + tableName+"."+METADATA_ITEM_ID+" FROM "
    			+ tableName + ") as dropbox";
    }
    
    public DropboxMetadata(SourcePlugin sourcePlugin) {
        // The table made by the platform factory is cast to SQLTable, so the platform must return
        // an SQL-backed table for construction to succeed.
        table = (SQLTable) PlatformFactory.createTable(sourcePlugin.getTag()+"_dropbox_metadata",
                METADATA_COL_NAMES, METADATA_COL_TYPES, 0, true);
    }    

    /**
     * Get the origin table
     * @return the table used to store origin data
     */
    public SQLTable getTable() {
        return table;
    }

    /**
     * A null origin leaves the tuple untouched. Otherwise the metadata id, link and path are
     * written by column name, so the tuple must have these columns.
     */
    public void fillTupleWithJSONOrigin(Tuple tuple, MediaJSONObject.JSONOrigin jsonOrigin, Long id) {
        if(jsonOrigin != null) {
            tuple.setField(tuple.getColIndexOrThrow(METADATA_ITEM_ID), id);
            tuple.setField(tuple.getColIndexOrThrow(DROPBOX_LINK), jsonOrigin.getLink());
            tuple.setField(tuple.getColIndexOrThrow(DROPBOX_PATH), jsonOrigin.getPath());
        }
    }

    public Tuple getItemWithMetadataId(Long metadataId) {
        return MediaMetadataUtils.findItemWithValue(METADATA_ITEM_ID, metadataId, getTable());
    }
    
    /**
     * Runs an unfiltered query and reports whether it yields a first row; a null table or an
     * IOException gives false.
     */
    public boolean doesTableHaveResources() {
        boolean answer = false;
        
        if(table != null) { 
            try {
                table.open();
                QueryFilter filter = table.createQueryFilter();
                QueryResult query = table.query(filter);

                answer = query.hasMoreElements();
            } catch (IOException ex) {
            } finally {
                try {
                    table.close();
                } catch (IOException ex) {
                    // Ignore
                }
            }
        }
        
        return answer;
    }
    
    /**
     * Get a list of itemsId, if their dropbox path contains the constrain string
     * @param constrain filtering string
     * @return a List of itemsId of item which their Dropbox path contains the constrain string 
     */
    public List<Long> getMetadataIdsFromList(String constrain) {
        List<Long> answer = new ArrayList<Long>();
        
        if(table != null) {
            if(!doesTableHaveResources()) {
                return answer;
            }

            // The constraint is wrapped in % wildcards for a contains match: 'photos' becomes
            // '%photos%' and matches /Camera/photos/a.jpg. It is passed as a bound parameter, with
            // backslash declared as the escape character.
            String value = "%"+constrain+"%";
            QueryResult query = null;
            
            try {
                table.open();

                String constrains = DROPBOX_PATH + " LIKE ? ESCAPE '\\' ";
                
                query = table.query(
                        new String[] {
                            METADATA_ITEM_ID,
                        },
                        null,
                        constrains,
                        new String[] {                        
                            value,
                        },
                        null,
                        null, null, null, null, true);

                while(query.hasMoreElements()) {
                    Tuple dropboxItem = query.nextElement();
                    // Each matching row adds its metadata id to the result, in query order.
                    answer.add(Long.valueOf(dropboxItem.getLongField(dropboxItem.getColIndexOrThrow(METADATA_ITEM_ID))));
                }
                
            } catch (IOException ex) {
            } finally {
                if (query != null) {
                    query.close();
                }
                try {
                    table.close();
                } catch (IOException ex) {
                    // Ignore
                }
            }            
        }
        
        return answer;
    }
}
