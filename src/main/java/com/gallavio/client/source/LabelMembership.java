package com.gallavio.client.source;

import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Labels are just tags that can be apply to resources. This class manages the relation between 
 * metadata and labels.
 * 
 */
public class LabelMembership {
    private static final String TAG_LOG = LabelMembership.class.getSimpleName();

    public static final String MEMBER_ID = "_id";
    public static final String MEMBER_ITEM_ID = "item_id";
    public static final String MEMBER_LABEL_ID = "label_id";
    public static final String MEMBER_DIRTY = "dirty";
    public static final String MEMBER_SYNCHRONIZED = "synchronized";
    public static final String MEMBER_DELETED = "deleted";

    public static final String LABEL_MEMBERSHIP_ALIAS = "membership";

    protected static final String[] COL_NAMES = new String[] {
        MEMBER_ID, MEMBER_ITEM_ID, MEMBER_LABEL_ID, MEMBER_DIRTY, MEMBER_SYNCHRONIZED, MEMBER_DELETED
    };
    
    protected static final int[] COL_TYPES = new int[] {
        1, 1, 1, 1, 1, 1
    };

    private Table table;
    private SourcePlugin sourcePlugin;
    
    /**
     * 
     * @param sourcePlugin - cannot be null 
     * @throws IllegalArgumentException if the passed source is invalid 
     */
    public LabelMembership(final SourcePlugin sourcePlugin) {
        
        if (sourcePlugin == null) {
            throw new IllegalArgumentException("Invalid source");
        }
        this.sourcePlugin = sourcePlugin;

        // One membership table per source, named after the source tag.
        table = PlatformFactory.createTable(sourcePlugin.getTag() + "_label_membership",
                                            COL_NAMES, COL_TYPES, 0, true);
    }

    /**
     * @return the database table containing the label membership
     */
    public Table getTable() {
        return table;
    }

    /**
     * 
     * @return the database table containing the metadata
     */
    public Table getMetadataTable() {
        return sourcePlugin.getMetadataTable();
    }
    
    /**
     * Create the selection to make a join between the metadata table and the membership one
     *
     * @return the selection
     */
    public String createSelectionFromMembershipAndMetadataTables () {
        String metadataTableName = sourcePlugin.getMetadataTable().getName();
        StringBuffer selection = new StringBuffer();
        // Produces "membership.item_id = <metadataTable>.id"; the query must give the membership
        // table the alias "membership".
        selection.append(LABEL_MEMBERSHIP_ALIAS).append(".").append(MEMBER_ITEM_ID);
        selection.append(" = ");
        selection.append(metadataTableName).append(".").append("id");
        return selection.toString();
    }    

    /**
     * @return true if the label membership table has at least one row.
     */
    public boolean doesTableHaveResources() {
        // Returns false on a null table or an I/O error, so callers then see empty results.
        boolean hasRows = false;
        if (table == null) {
            return false;
        }

        try {
            table.open();
            QueryFilter queryFilter = table.createQueryFilter();
            QueryResult queryResult = table.query(queryFilter);
            hasRows = queryResult.hasMoreElements();
        } catch(IOException ex) {
            
        } finally {
            try {
                table.close();
            } catch (IOException ioe) {
                
            }
        }
        return hasRows;
    }

    /**
     * 
     * @param itemId the metadata id to query for.
     * @return a list of label ids associated with the metadata id.
     */
    public List<Long> getAllLabelsIdsFromItemId(long itemId) {

        // Label ids are de-duplicated while keeping their first-seen order; I/O errors yield the
        // ids read so far.
        List<Long> labelsIds = new ArrayList<Long>();
        if (doesTableHaveResources()) {
            try {
                table.open();

                String[] selectionColArray = new String[1];
                selectionColArray[0] = LabelMembership.MEMBER_LABEL_ID;

                String selection = LabelMembership.MEMBER_ITEM_ID + " = " + itemId;
                QueryResult membershipResult = table.query(selectionColArray, null,
                        selection, null,
                        table.getName(), null,
                        null,
                        null,
                        null,
                        true);
                
                while (membershipResult.hasMoreElements()) {
                    Tuple t = membershipResult.nextElement();
                    Long labelId = t.getLongField(t.getColIndexOrThrow(LabelMembership.MEMBER_LABEL_ID));
                    if (!labelsIds.contains(labelId)) {
                        labelsIds.add(labelId);
                    }
                }
            } catch (IOException ioe) {
            } finally {
                try {
                    table.close();
                } catch (IOException ioe) {
                }
            }
        }
        return labelsIds;
    }

    /**
     * 
     * @param labels the labels to query for.
     * @param constrain the label to look for.
     * @return a list of metadata ids associated with the constrain parameter.
     * @see #getMetadataIdsFromList(Labels, String, String)
     */
    public List<Long> getMetadataIdsFromList( Labels labels, 
            final String constrain) {
        
        // Restricts the search to the "omh" origin.
        return getMetadataIdsFromList(labels, constrain, "omh");
    }
    
    /**
     * 
     * @param labels the labels to query for.
     * @param constrain the label to look for.
     * @param origin the origin to look for.
     * @return a list of metadata ids associated with the constrain parameter.
     */
    public List<Long> getMetadataIdsFromList( Labels labels, 
            final String constrain, final String origin) {
        
        List<Long> ids = new ArrayList<Long>();
        
        if (doesTableHaveResources()) {
            // The constraint is wrapped in % to match label names that contain it anywhere; the
            // origin is matched with LIKE as given, so % or _ in it act as wildcards unless
            // escaped with a backslash.
            String s = "%" + constrain + "%";
            QueryResult membershipResult = null;
            try {
                table.open();

                String labelsTableName = labels.getTable().getName();

                String[] selectionArray = new String[1];
                selectionArray[0] = LabelMembership.MEMBER_ITEM_ID;

                String filter = labelsTableName + ".name LIKE ? ESCAPE '\\' AND " 
                                + labelsTableName + "._id" 
                                + " = " + LabelMembership.MEMBER_LABEL_ID +
                                " AND origin LIKE ? ESCAPE '\\' ";
                
                String[] params = { s, origin };
                // Joins membership rows with the labels table on label id; duplicate item ids are
                // dropped below.
                membershipResult = table.query(selectionArray, null,
                        filter, params,
                        table.getName() + ", " + labelsTableName, null,
                        null,
                        null,
                        null,
                        true);

                while (membershipResult.hasMoreElements()) {
                    Tuple t = membershipResult.nextElement();
                    Long id = t.getLongField(t.getColIndexOrThrow(LabelMembership.MEMBER_ITEM_ID));
                    if (!ids.contains(id)) {
                        ids.add(id);
                    }
                }
            } catch (IOException ioe) {
            } finally {
                if (membershipResult != null) {
                    membershipResult.close();
                }
                try {
                    table.close();
                } catch (IOException ioe) {
                }
            }
        }
        return ids;
    }
    
    
}
