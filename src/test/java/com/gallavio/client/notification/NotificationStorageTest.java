/*
 * Checks that the notification storage, backed by a SQLite table in the Robolectric application
 * context, replaces older temporary notifications of the same action, keeps permanent ones, and is
 * emptied by reset. Notifications arrive both through direct add calls and through the shared Bus.
 * The storage is therefore registered as the NotificationMessage handler for the test and
 * unregistered in finally, so the singleton bus keeps no handler from one test into the next.
 */
package com.gallavio.client.notification;

import static org.junit.Assert.assertEquals;

import com.gallavio.platform.storage.SQLiteTable;
import com.gallavio.util.bus.Bus;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationStorageTest {

    @Test
    public void temporaryNotificationsReplaceTheirActionAndResetEmpties() throws Exception {
        NotificationStorage storage = new NotificationStorage(new SQLiteTable(RuntimeEnvironment.getApplication(),
                "notif.db", NotificationStorage.TABLE_NAME, NotificationStorage.COL_NAMES,
                NotificationStorage.COL_TYPES, 0, true));
        Bus.getInstance().registerMessageHandler(NotificationMessage.class, storage);
        try {
            storage.add(new Notification(2, "share", "share failed", "detail",
                    Notification.PersistencyType.PERMANENT.getValue()));
            storage.add(new Notification(0, "refresh", "first refresh", null,
                    Notification.PersistencyType.TEMPORARY.getValue()));
            // The pause keeps the next notification from sharing a creation instant with earlier
            // ones, since the assertions rely on newest-first order.
            Thread.sleep(5);
            // Sent through the bus rather than add, so the handler path is exercised. It has the
            // same "refresh" action and is temporary, so it is expected to replace "first
            // refresh".
            Bus.getInstance().sendMessage(new NotificationMessage(new Notification(2, "refresh",
                    "second refresh", "d", Notification.PersistencyType.TEMPORARY.getValue())));

            Vector<Notification> stored = storage.getNotifications();
            // Two remain: the new refresh and the permanent share notification. The first refresh
            // is gone.
            assertEquals(2, stored.size());
            assertEquals("second refresh", stored.get(0).getShortMessage());
            // Severity 2 comes from the replacing notification, not from the replaced one with
            // severity 0.
            assertEquals(2, stored.get(0).getSeverity());
            assertEquals("share failed", stored.get(1).getShortMessage());
            assertEquals(Notification.PersistencyType.PERMANENT, stored.get(1).getPersistency());

            storage.reset();
            assertEquals(0, storage.getNotifications().size());
        } finally {
            Bus.getInstance().unregisterMessageHandler(NotificationMessage.class, storage);
        }
    }

    @Test
    public void aTemporaryNotificationKeepsThePermanentOnesOfItsAction() throws Exception {
        NotificationStorage storage = new NotificationStorage(new SQLiteTable(RuntimeEnvironment.getApplication(),
                "notif.db", NotificationStorage.TABLE_NAME, NotificationStorage.COL_NAMES,
                NotificationStorage.COL_TYPES, 0, true));
        storage.add(new Notification(2, "save", "save failed", "detail",
                Notification.PersistencyType.PERMANENT.getValue()));
        // The pause makes the temporary notification the newer one, so the permanent one is
        // expected second.
        Thread.sleep(5);
        storage.add(new Notification(0, "save", "saving", null,
                Notification.PersistencyType.TEMPORARY.getValue()));

        Vector<Notification> stored = storage.getNotifications();
        // A temporary notification does not evict a permanent notification with the same "save"
        // action.
        assertEquals(2, stored.size());
        assertEquals("save failed", stored.get(1).getShortMessage());
    }
}
