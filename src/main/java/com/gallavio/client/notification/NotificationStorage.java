/*
 * Persists notifications in a single "notifications" table and rebuilds them for display. The
 * table handle is created once by getInstance, which also subscribes the same object to
 * NotificationMessage on the bus so that receiveMessage feeds add. Every public operation is
 * synchronized on the instance, opens the table, does its work and closes it in a finally block.
 * The table therefore never stays open between calls, and failures are logged rather than thrown.
 * Rows are read back newest first, and a single row is removed by matching its timestamp.
 */
package com.gallavio.client.notification;

import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import java.io.IOException;
import java.util.Vector;

/**
 * The persistent list of notifications shown by the notification screen. Once created it keeps
 * every Notification sent on the bus in a NotificationMessage. A TEMPORARY notification replaces
 * the earlier ones of the same action (for example the last refresh result replaces the one
 * before); PERMANENT ones are all kept until dismissed (remove) or reset().
 */
public class NotificationStorage implements BusMessageHandler {

    private static final String TAG_LOG = NotificationStorage.class.getSimpleName();

    static final String TABLE_NAME = "notifications";
    private static final String COL_ID = "_id";
    private static final String COL_SEVERITY = "severity";
    private static final String COL_ACTION = "action";
    private static final String COL_SHORT_MESSAGE = "short_message";
    private static final String COL_DETAILED_MESSAGE = "detailed_message";
    private static final String COL_PERSISTENCY = "persistency";
    private static final String COL_TIMESTAMP = "timestamp";

    /**
     * The two arrays are paired by index: COL_TYPES[i] is the storage type of COL_NAMES[i]. A new
     * column must be added to both at the same position.
     */
    static final String[] COL_NAMES = {COL_ID, COL_SEVERITY, COL_ACTION, COL_SHORT_MESSAGE,
            COL_DETAILED_MESSAGE, COL_PERSISTENCY, COL_TIMESTAMP};
    static final int[] COL_TYPES = {Table.TYPE_LONG, Table.TYPE_LONG, Table.TYPE_STRING,
            Table.TYPE_STRING, Table.TYPE_STRING, Table.TYPE_LONG, Table.TYPE_LONG};

    /**
     * Created lazily under the class lock in getInstance; every caller of getInstance shares this
     * one table and bus subscription.
     */
    private static NotificationStorage instance;

    private final Table table;

    public static synchronized NotificationStorage getInstance() {
        if (instance == null) {
            // Registration follows creation inside the same synchronized block, so the handler is
            // registered exactly once, and only for NotificationMessage.
            instance = new NotificationStorage(
                    PlatformFactory.createTable(TABLE_NAME, COL_NAMES, COL_TYPES, 0, true));
            BusService.registerMessageHandler(NotificationMessage.class, instance);
        }
        return instance;
    }

    /**
     * Unlike getInstance, this constructor does not register on the bus, so an instance built
     * directly stores only what add is called with.
     */
    protected NotificationStorage(Table table) {
        this.table = table;
    }

    /**
     * Stores a notification.
     */
    public synchronized void add(Notification notification) {
        try {
            table.open();
            // Only a TEMPORARY notification with a non-null action replaces earlier rows. A
            // TEMPORARY one with a null action is simply inserted, so such rows accumulate.
            if (notification.getPersistency() == Notification.PersistencyType.TEMPORARY
                    && notification.getActionName() != null) {
                // The filter requires both the same action and TEMPORARY persistency. For example,
                // a new temporary "refresh" result deletes the previous temporary "refresh" row
                // but keeps any permanent "refresh" rows.
                QueryFilter filter = table.createQueryFilter();
                filter.setValueFilter(table.getColIndexOrThrow(COL_ACTION), true, QueryFilter.EQUAL,
                        notification.getActionName());
                filter.setValueFilter(table.getColIndexOrThrow(COL_PERSISTENCY), true, QueryFilter.EQUAL,
                        Long.valueOf((long) Notification.PersistencyType.TEMPORARY.getValue()));
                table.deleteMatching(filter);
            }
            // The _id column is not set here. The timestamp written below is the value remove and
            // getNotifications later rely on.
            Tuple row = table.createNewRow();
            row.setField(row.getColIndexOrThrow(COL_SEVERITY), (long) notification.getSeverity());
            row.setField(row.getColIndexOrThrow(COL_ACTION), notification.getActionName());
            row.setField(row.getColIndexOrThrow(COL_SHORT_MESSAGE), notification.getShortMessage());
            row.setField(row.getColIndexOrThrow(COL_DETAILED_MESSAGE), notification.getDetailedMessage());
            row.setField(row.getColIndexOrThrow(COL_PERSISTENCY), (long) notification.getPersistency().getValue());
            row.setField(row.getColIndexOrThrow(COL_TIMESTAMP), notification.getTimestamp());
            table.insert(row);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot store notification " + notification, e);
        } finally {
            closeTable();
        }
    }

    /**
     * @return the stored notifications, newest first
     */
    public synchronized Vector<Notification> getNotifications() {
        Vector<Notification> result = new Vector<Notification>();
        QueryResult rows = null;
        try {
            table.open();
            rows = table.query(table.createQueryFilter(), table.getColIndexOrThrow(COL_TIMESTAMP), false);
            while (rows.hasMoreElements()) {
                Tuple row = rows.nextElement();
                // Severity and persistency are stored as longs and narrowed back with intValue for
                // the constructor. Text columns that were never set come back as null instead of
                // failing.
                Notification n = new Notification(
                        row.getLongField(row.getColIndexOrThrow(COL_SEVERITY)).intValue(),
                        row.getStringFieldOrNullIfUndefined(row.getColIndexOrThrow(COL_ACTION)),
                        row.getStringFieldOrNullIfUndefined(row.getColIndexOrThrow(COL_SHORT_MESSAGE)),
                        row.getStringFieldOrNullIfUndefined(row.getColIndexOrThrow(COL_DETAILED_MESSAGE)),
                        row.getLongField(row.getColIndexOrThrow(COL_PERSISTENCY)).intValue());
                // The constructor takes no timestamp, so it is copied onto the field afterwards.
                // Without this line, remove would match on the wrong value.
                n.timestamp = row.getLongField(row.getColIndexOrThrow(COL_TIMESTAMP)).longValue();
                result.addElement(n);
            }
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot read notifications", e);
        } finally {
            // The query result is closed before the table it was read from.
            if (rows != null) {
                rows.close();
            }
            closeTable();
        }
        return result;
    }

    /**
     * Removes a stored notification, the one read with the same timestamp, as the user dismisses it.
     */
    public synchronized void remove(Notification notification) {
        try {
            table.open();
            QueryFilter filter = table.createQueryFilter();
            // The match uses the timestamp alone. Every stored notification with exactly the same
            // timestamp is deleted together with the one passed in.
            filter.setValueFilter(table.getColIndexOrThrow(COL_TIMESTAMP), true, QueryFilter.EQUAL,
                    Long.valueOf(notification.getTimestamp()));
            table.deleteMatching(filter);
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot remove notification " + notification, e);
        } finally {
            closeTable();
        }
    }

    /**
     * Removes every stored notification.
     */
    public synchronized void reset() {
        try {
            table.open();
            table.reset();
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot reset notifications", e);
        } finally {
            closeTable();
        }
    }

    /**
     * Messages of other types, and messages carrying no notification, are ignored. A valid one is
     * stored by calling add on the calling thread.
     */
    public void receiveMessage(BusMessage message) {
        if (message instanceof NotificationMessage) {
            Notification notification = ((NotificationMessage) message).getNotification();
            if (notification != null) {
                add(notification);
            }
        }
    }

    public boolean runOnSeparateThread() {
        return false;
    }

    /**
     * Close failures are swallowed so they never replace the outcome already logged by the calling
     * operation.
     */
    private void closeTable() {
        try {
            table.close();
        } catch (IOException e) {
            // nothing to do
        }
    }
}
