/*
 * Stores the family's pending invites in a local "family_invites" table and converts them to and
 * from FamilyModel.Invite objects. setInviteTickets() replaces the whole table: it clears it
 * through reset() and then inserts every invite in one bulk operation, while getInviteTickets()
 * reads every row back. The reading, reset and replace methods open and close the table themselves
 * and log or print failures instead of throwing them, so callers get an empty or partial result
 * rather than an exception.
 */
package com.gallavio.client.source.family;

import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.SQLTable;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

public class FamilyInvites {
    private static final String TAG_LOG = FamilyInvites.class.getSimpleName();
    /**
     * Field name for storing/retrieving the invites.
     */
    public static final String INVITE_ID        = "invite_id";
    public static final String INVITE_EMAIL         = "invite_email";
    public static final String INVITE_STATUS          = "invite_status";
    public static final String INVITE_EXPIREDATE      = "invite_expiredate";
    public static final String INVITE_FAMILY_ID        = "invite_family_id";

    /**
     * Kept in the same order as COL_TYPES, entry by entry; the two arrays describe the same
     * columns.
     */
    private static final String[] COL_NAMES = {
            INVITE_ID,
            INVITE_EMAIL,
            INVITE_STATUS,
            INVITE_EXPIREDATE,
            INVITE_FAMILY_ID
    };

    private static final int[] COL_TYPES = {
            1,  // invite id
            0,  // email
            0,  // status
            1,  // expire date
            1   // family id
    };

    private final SQLTable table;

    public FamilyInvites() {
        table = (SQLTable) PlatformFactory.createTable("family_invites", COL_NAMES, COL_TYPES, 0, true);
    }


    /**
     * Replaces all stored invites with the given list; an empty list simply clears the table.
     */
    public void setInviteTickets(List<FamilyModel.Invite> inviteTickets) {
        List<Tuple> tickets = new Vector<Tuple>();

        for (FamilyModel.Invite ticket : inviteTickets) {
            tickets.add(inviteTicketToTuple(ticket));
        }
        setTicketsTuples(tickets);
    }

    /**
     * The table is opened and closed here. A failure while reading is only printed, and the
     * rows read so far are returned.
     */
    public Vector<FamilyModel.Invite> getInviteTickets() {
        Tuple t = null;
        Vector<FamilyModel.Invite> result = new Vector<FamilyModel.Invite>();
        QueryResult ticketsQuery = null;
        try {
            table.open();
            ticketsQuery = table.query();
            while (ticketsQuery.hasMoreElements()) {
                t = ticketsQuery.nextElement();
                result.add(tupleToInviteTicket(t));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The query is closed before the table, and each close swallows its own exception so a
            // failing close does not skip the other.
            if (ticketsQuery != null) {
                try {
                    ticketsQuery.close();
                } catch (Exception ex) {}
            }
            try {
                table.close();
            } catch (Exception ex) {}
        }
        return result;
    }

    /**
     * Clears every row; an error is logged and the table is still closed.
     */
    public void reset() {
        try {
            table.open();
            table.reset();
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to reset family invites table", ex);
        } finally {
            try {
                table.close();
            } catch (Exception ex) {}
        }
    }

    public int getTicketsCount() {
        int count = 0;
        count = MediaMetadataUtils.getTotalItemsCount(table);
        return count;
    }

    private void setTicketsTuples(List<Tuple> newInviteTickets) {
        // reset() opens and closes the table on its own and swallows its errors, so the table is
        // opened again here and the insert step runs in either case.
        reset();
        try {
            table.open();
            // All inserts are collected first and applied together in a single bulkOperations
            // call.
            Vector<Table.BulkOperation> ops = new Vector<Table.BulkOperation>(newInviteTickets.size());
            for (Tuple inviteTicket : newInviteTickets) {
                // 0 is the insert operation
                Table.BulkOperation op = table.new BulkOperation(Table.BulkOperation.INSERT, inviteTicket);
                ops.add(op);
            }
            table.bulkOperations(ops);
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to set new invites", ex);
        } finally {
            try {
                table.close();
            } catch (Exception ex) {}
        }
    }

    /**
     * Builds an invite from the family id, email, status and expiry date columns; the invite_id
     * column is not read.
     */
    private FamilyModel.Invite tupleToInviteTicket(Tuple t) {
        Long familyId = t.getLongFieldOrNullIfUndefined(t.getColIndexOrThrow(INVITE_FAMILY_ID));
        String email = t.getStringField(t.getColIndexOrThrow(INVITE_EMAIL));
        String status = t.getStringField(t.getColIndexOrThrow(INVITE_STATUS));
        long expireDate = t.getLongField(t.getColIndexOrThrow(INVITE_EXPIREDATE));

        return new FamilyModel.Invite(email, status, expireDate, familyId.longValue());
    }

    /**
     * Fills a fresh row with the invite's family id, email, status and expiry date; invite_id is
     * left unset here.
     */
    private Tuple inviteTicketToTuple(FamilyModel.Invite inviteTickets) {
        Tuple result = table.createNewRow();
        result.setField(result.getColIndexOrThrow(INVITE_FAMILY_ID), inviteTickets.getFamilyid());
        result.setField(result.getColIndexOrThrow(INVITE_EMAIL), inviteTickets.getEmail());
        result.setField(result.getColIndexOrThrow(INVITE_STATUS), inviteTickets.getStatus());
        result.setField(result.getColIndexOrThrow(INVITE_EXPIREDATE), inviteTickets.getExpireDate());
        return result;
    }

    public Table getTable()
    {
        return this.table;
    }
}
