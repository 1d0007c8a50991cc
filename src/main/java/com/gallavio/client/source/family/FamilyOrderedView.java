/*
 * Runs sorted queries over the family items metadata table, optionally joined to the family
 * members table so that a search string can also match member names. Each getItems overload
 * forwards to the two-argument form. That form opens the tables and builds the WHERE clause, its
 * arguments and the join only when a non-empty search string and a members table are both present.
 * It orders rows by posting_date, then guid, newest first. Both tables are closed in a finally
 * block before the result is returned, and an IOException yields null.
 */
package com.gallavio.client.source.family;

import com.gallavio.storage.QueryResult;
import com.gallavio.storage.SQLTable;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;

/**
 * Used to get ordered and grouped view of family data
 */
public class FamilyOrderedView {

    private static final String TAG_LOG = FamilyOrderedView.class.getSimpleName();
    private static final String FAMILY_MEMBERS_DB_ALIAS = "attached_family_members";

    private final SQLTable familyMetadata;
    private final SQLTable familyMembers;
    
    public FamilyOrderedView(FamilyItemsMetadata familyItemsMetadata) {
        // Without a members table, any search constraint later passed to getItems is ignored and
        // all rows are returned.
        this(familyItemsMetadata, null);
    }

    public FamilyOrderedView(FamilyItemsMetadata familyItemsMetadata, FamilyMembers familyMembers) {
        familyMetadata = familyItemsMetadata.getMetadataTable();
        if (familyMembers != null) {
            this.familyMembers = familyMembers.getTable();
        }  else {
            this.familyMembers = null;
        }
    }

    public QueryResult getItems() {
        return getItems(null, null);
    }

    public QueryResult getItems(String[] projection) {
        return getItems(projection, null);
    }

    public QueryResult getItems(String searchConstraint) {
        return getItems(null, searchConstraint);
    }

    public QueryResult getItems(String[] projection, String searchConstraint) {
        QueryResult result = null;

        try {

            familyMetadata.open();
            if(familyMembers != null) {
                familyMembers.open();
            }

            String selection = null;
            String[] selectionArgs = null;
            String tables = null;
            // Search needs the join, because member_firstname and member_lastname come from the
            // members table. A null or empty search leaves selection, arguments and tables null,
            // so no filter or join is applied.
            if (StringUtil.isNotNullNorEmpty(searchConstraint) && familyMembers != null) {
                selection = computeSelection();
                selectionArgs = computeSelectionArgs(searchConstraint);
                tables = computeTables();
            }
            String sortOrder = computeSortOrder();

            result = familyMetadata.query(projection, null, selection, selectionArgs, tables, null, null, sortOrder, null, false);

        } catch (IOException ex) {
            // Callers must check for null, since a failed open or query returns no result.
            result = null;
            Log.error(TAG_LOG, "Failed to query all items from family table", ex);
        } finally{
            try{
               familyMetadata.close();
           } catch(Exception e){}
           try{
               if(familyMembers != null) {
                   familyMembers.close();
               }
           } catch(Exception e){}
        }

        return result;
    }

    private String computeSelection() {
        StringBuffer selection = new StringBuffer();
        // The three LIKE placeholders must keep the same order and count as the three arguments
        // from computeSelectionArgs.
        selection.
            append("name").
            append(" LIKE ?").
            append(" OR ");

        selection.
            append("member_firstname").
            append(" LIKE ?").
            append(" OR ");

        selection.
            append("member_lastname").
            append(" LIKE ?");

        return selection.toString();
    }

    private String[] computeSelectionArgs(String searchConstraint) {
        // Wraps the term in % for a substring match; for example, the search "bo" becomes "%bo%"
        // for name, first name and last name.
        return new String[] { "%" + searchConstraint + "%", "%" + searchConstraint + "%", "%" + searchConstraint + "%" };
    }

    private String computeTables() {
        StringBuffer tables = new StringBuffer();
        tables.append(familyMetadata.getName());
        // A left outer join keeps metadata rows whose owner has no matching member, so those rows
        // can still match on name.
        tables.append(" LEFT OUTER JOIN ");
        tables.append(familyMembers.getName());
        tables.append(" ON ").
            append("owner").
            append("=").
            append("member_user_id");

        return tables.toString();
    }

    private String computeSortOrder() {
        StringBuffer sortOrder = new StringBuffer();
        // Newest posting_date comes first, and guid orders rows that share the same date.
        sortOrder.append("posting_date").append(" DESC,");

        sortOrder.append("guid").append(" DESC");

        return sortOrder.toString();
    }

}
