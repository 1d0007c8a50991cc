/*
 * Keeps the family's members in a local "family_members" table with user id, names, phone, email,
 * owner flag and family id. setMembers() turns FamilyModel.Member objects into rows through
 * FamilyHelper and hands them to setMemberTuples(), which clears the table and inserts every row
 * in one bulk operation, so each call replaces the previous set. Lookups by row id or by user id
 * go through MediaMetadataUtils, and display names come from FamilyHelper.
 */
package com.gallavio.client.source.family;

import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.SQLTable;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.util.Vector;

public class FamilyMembers {
    private static final String TAG_LOG = FamilyMembers.class.getSimpleName();
    /**
     * Field name for storing/retrieving family members.
     */
    public static final String MEMBER_ID        = "member_id";
    public static final String MEMBER_USER_ID         = "member_user_id";
    public static final String MEMBER_FIRSTNAME          = "member_firstname";
    public static final String MEMBER_LASTNAME      = "member_lastname";
    public static final String MEMBER_PHONE_NUMBER        = "member_phone_number";
    public static final String MEMBER_EMAIL_ADDRESS       = "member_email_sddress";
    public static final String MEMBER_IS_OWNER        = "member_is_owner";
    public static final String MEMBER_FAMILY_ID        = "member_family_id";

    /**
     * Order matches COL_TYPES entry by entry; only the member id, owner flag and family id are
     * long columns, the rest are strings.
     */
    private static final String[] COL_NAMES = {
            MEMBER_ID,
            MEMBER_USER_ID,
            MEMBER_FIRSTNAME,
            MEMBER_LASTNAME,
            MEMBER_PHONE_NUMBER,
            MEMBER_EMAIL_ADDRESS,
            MEMBER_IS_OWNER,
            MEMBER_FAMILY_ID
    };

    private static final int[] COL_TYPES = {
            1,  // member id
            0,  // user id
            0,  // first name
            0,  // last name
            0,  // phone number
            0,  // email address
            1,  // is owner
            1   // family id
    };

    private final SQLTable table;

    public FamilyMembers() {
        table = (SQLTable) PlatformFactory.createTable("family_members", COL_NAMES, COL_TYPES, 0, true);
    }

    public int getAllMembersCount() {
        int count = 0;
        count = MediaMetadataUtils.getTotalItemsCount(table);
        return count;
    }

    public Tuple getMemberWithId(Long memberId) {
        return MediaMetadataUtils.retrieveItemTuple(memberId, table);
    }

    /**
     * Matches on the user id string; FamilyItemInfoFactory uses this to resolve an item's owner to
     * a member row.
     */
    public Tuple getMemberWithUserId(String memberUserId) {
        return MediaMetadataUtils.findItemWithValue(MEMBER_USER_ID, memberUserId, table);
    }
    /**
     * Each member gets its own new row filled by FamilyHelper; an empty vector just clears the
     * table.
     */
    public void setMembers(Vector<FamilyModel.Member> newMembers) {
        Vector<Tuple> newTuples = new Vector<Tuple>();

        for (FamilyModel.Member mem : newMembers) {
            Tuple t = createEmptyTuple();
            FamilyHelper.fillMemberTuple(t, mem);
            newTuples.add(t);
        }

        setMemberTuples(newTuples);
    }

    public void setMemberTuples(Vector<Tuple> newMembers) {
        // reset() opens and closes the table on its own and only logs its errors, so the table is
        // opened again here and the bulk insert runs either way.
        reset();
        try {
            table.open();
            Vector<Table.BulkOperation> ops = new Vector<Table.BulkOperation>(newMembers.size());
            for (Tuple member : newMembers) {
                // 0 is the insert operation
                Table.BulkOperation op = table.new BulkOperation(Table.BulkOperation.INSERT, member);
                ops.add(op);
            }
            table.bulkOperations(ops);
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to set new members", ex);
        } finally {
            try {
                table.close();
            } catch (Exception ex) {}
        }
    }
    

    /**
     * Thin wrapper over FamilyHelper so callers holding only a member row can get its display
     * name.
     */
    public static String formatMemberDisplayName(Tuple t) {
        return FamilyHelper.getMemberDisplayName(t);
    }

    public void reset() {
        try {
            table.open();
            table.reset();
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to reset family members table", ex);
        } finally {
            try {
                table.close();
            } catch (Exception ex) {}
        }
    }

    public SQLTable getTable()
    {
        return table;
    }

    /**
     * New row with this table's columns, ready for FamilyHelper.fillMemberTuple to fill.
     */
    public  Tuple createEmptyTuple() {
        return table.createNewRow();
    }
}
