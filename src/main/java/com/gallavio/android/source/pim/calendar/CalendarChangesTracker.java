package com.gallavio.android.source.pim.calendar;

import android.content.ContentValues;
import android.content.Context;

import com.gallavio.platform.storage.IntKeyValueSQLiteStore;
import com.gallavio.sync.ItemStatus;
import com.gallavio.sync.SyncItem;
import com.gallavio.sync.client.ChangesTracker;
import com.gallavio.sync.client.TrackableSyncSource;
import com.gallavio.sync.client.TrackerException;
import com.gallavio.util.Log;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Finds the events added, changed and removed in the device calendar since the last sync. The
 * store keeps, for each event id the server has, an MD5 fingerprint of the event as it was then;
 * an event with no fingerprint is new, one whose fingerprint differs is updated, and a stored id
 * with no event is deleted. This tracker fingerprints the event's columns and reminders as the
 * calendar provider keeps them.
 */
public class CalendarChangesTracker implements ChangesTracker {

    private static final String TAG_LOG = CalendarChangesTracker.class.getSimpleName();

    private static final Charset UTF8 = Charset.forName("UTF-8");

    protected final IntKeyValueSQLiteStore store;

    protected EventSyncSource syncSource;

    private Vector<String> newItems = new Vector<String>();
    private Vector<String> updatedItems = new Vector<String>();
    private Vector<String> deletedItems = new Vector<String>();

    public CalendarChangesTracker(Context context, IntKeyValueSQLiteStore store,
            CalendarSourcePluginConfig config) {
        this.store = store;
    }

    public void setSyncSource(TrackableSyncSource source) {
        this.syncSource = (EventSyncSource) source;
    }

    /**
     * The changes are computed for a two-way or one-way-from-client sync. A slow or
     * refresh-from-client sync sends every event, so the store then takes all of them; a refresh
     * from the server replaces every event, so the store is emptied.
     */
    public void begin(int syncMode, boolean resuming) throws TrackerException {
        // The lists are cleared first, so a failed begin leaves no changes from an earlier
        // session.
        newItems = new Vector<String>();
        updatedItems = new Vector<String>();
        deletedItems = new Vector<String>();
        try {
            // The store is loaded before comparing, so the fingerprints compared are those of the
            // last saved sync.
            store.load();
            // Modes other than the ones handled here leave the lists empty and the store as
            // loaded.
            if (syncMode == 200 || syncMode == 202) {
                Hashtable<String, String> current = getCurrentFingerprints();
                Enumeration<String> keys = current.keys();
                while (keys.hasMoreElements()) {
                    String key = keys.nextElement();
                    String old = store.get(key);
                    if (old == null) {
                        newItems.addElement(key);
                    } else if (!old.equals(current.get(key))) {
                        updatedItems.addElement(key);
                    }
                }
                // A stored id with no current fingerprint counts as deleted. This happens when the
                // event is gone or its key is not numeric.
                Enumeration<String> stored = store.keys();
                while (stored.hasMoreElements()) {
                    String key = stored.nextElement();
                    if (!current.containsKey(key)) {
                        deletedItems.addElement(key);
                    }
                }
            } else if (syncMode == 201 || syncMode == 203) {
                storeAll();
            } else if (syncMode == 205) {
                store.reset();
            }
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot compute calendar changes", e);
            throw new TrackerException("Cannot compute calendar changes: " + e.getMessage());
        }
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Calendar changes: new " + newItems.size() + ", updated "
                    + updatedItems.size() + ", deleted " + deletedItems.size());
        }
    }

    /**
     * The lists are cleared before saving. The store changes made by setItemsStatus and removeItem
     * are written by this save.
     */
    public void end() throws TrackerException {
        newItems = new Vector<String>();
        updatedItems = new Vector<String>();
        deletedItems = new Vector<String>();
        save();
    }

    public Enumeration getNewItems() throws TrackerException {
        return newItems.elements();
    }

    public Enumeration getUpdatedItems() throws TrackerException {
        return updatedItems.elements();
    }

    public Enumeration getDeletedItems() throws TrackerException {
        return deletedItems.elements();
    }

    public int getNewItemsCount() throws TrackerException {
        return newItems.size();
    }

    public int getUpdatedItemsCount() throws TrackerException {
        return updatedItems.size();
    }

    public int getDeletedItemsCount() throws TrackerException {
        return deletedItems.size();
    }

    /**
     * The events the server took (status 0) are now in sync; the others stay changes.
     */
    public void setItemsStatus(Vector itemsStatus) throws TrackerException {
        for (int i = 0; i < itemsStatus.size(); i++) {
            ItemStatus status = (ItemStatus) itemsStatus.elementAt(i);
            String key = status.getKey();
            if (status.getStatus() != 0) {
                continue;
            }
            // The deleted list is checked first; a key found there is not looked up in the other
            // lists.
            if (deletedItems.removeElement(key)) {
                store.remove(key);
            } else if (newItems.removeElement(key) | updatedItems.removeElement(key)) {
                // The fingerprint is taken now, after the sync, not the one computed in begin.
                storeCurrent(key);
            }
        }
    }

    /**
     * Takes the event as it now is after the sync stored or removed it.
     */
    public boolean removeItem(SyncItem item) throws TrackerException {
        String key = item.getKey();
        newItems.removeElement(key);
        updatedItems.removeElement(key);
        deletedItems.removeElement(key);
        // A 'D' item has been removed, so its fingerprint goes. Any other item is fingerprinted as
        // it now is.
        if (item.getState() == 'D') {
            store.remove(key);
        } else {
            storeCurrent(key);
        }
        return true;
    }

    /**
     * Forgets every fingerprint: all the events are new at the next sync.
     */
    public void empty() throws TrackerException {
        try {
            store.reset();
        } catch (IOException e) {
            throw new TrackerException("Cannot empty calendar tracker: " + e.getMessage());
        }
    }

    /**
     * Takes every event as it now is.
     */
    public void reset() throws TrackerException {
        try {
            storeAll();
        } catch (IOException e) {
            throw new TrackerException("Cannot reset calendar tracker: " + e.getMessage());
        }
        save();
    }

    /**
     * Changes are told by fingerprint only: a missing event or a differing fingerprint counts as
     * changed.
     */
    public boolean hasChangedSinceLastSync(String key, long ts) {
        String current = getFingerprint(key);
        return current == null || !current.equals(store.get(key));
    }

    public boolean supportsResume() {
        return false;
    }

    public boolean filterItem(String key, boolean local) {
        return false;
    }

    /**
     * @return the fingerprint of the event, or null if there is no such event
     */
    protected String getFingerprint(String key) {
        long id;
        // Keys are event ids, so a key that is not a number has no event.
        try {
            id = Long.parseLong(key);
        } catch (NumberFormatException e) {
            return null;
        }
        CalendarManager calendarManager = syncSource.getCalendarManager();
        ContentValues event = calendarManager.loadEvent(id);
        if (event == null) {
            return null;
        }
        StringBuilder b = new StringBuilder();
        // The column set and its order are part of the fingerprint. Changing EVENT_COLUMNS changes
        // every fingerprint, so every event shows as updated at the next two-way sync.
        for (String column : CalendarManager.EVENT_COLUMNS) {
            // A missing or null column is written as the text null, so the two cases fingerprint
            // alike.
            b.append(column).append('=').append(event.getAsString(column)).append('\n');
        }
        List<Integer> reminders = calendarManager.loadReminders(id);
        // The reminders list is appended in its toString form, so its order counts.
        b.append("reminders=").append(reminders);
        return md5(b.toString().getBytes(UTF8));
    }

    protected static String md5(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder hex = new StringBuilder();
            for (byte d : digest) {
                // The OR with 0x100 keeps a leading digit, so substring(1) leaves two hex digits.
                // For example, 0x0a gives 10a, then 0a; 0xff gives 1ff, then ff.
                hex.append(Integer.toHexString((d & 0xff) | 0x100).substring(1));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new TrackerException("No MD5: " + e.getMessage());
        }
    }

    private Hashtable<String, String> getCurrentFingerprints() {
        Hashtable<String, String> current = new Hashtable<String, String>();
        Enumeration keys = syncSource.getAllItemsKeys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String fingerprint = getFingerprint(key);
            if (fingerprint != null) {
                current.put(key, fingerprint);
            }
        }
        return current;
    }

    private void storeAll() throws IOException {
        // The fingerprints are computed before the reset, so a failure there leaves the store as
        // it was.
        Hashtable<String, String> current = getCurrentFingerprints();
        store.reset();
        Enumeration<String> keys = current.keys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            store.put(key, current.get(key));
        }
    }

    private void storeCurrent(String key) {
        store.put(key, getFingerprint(key));
    }

    private void save() throws TrackerException {
        try {
            store.save();
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot save calendar tracker", e);
            throw new TrackerException("Cannot save calendar tracker: " + e.getMessage());
        }
    }
}
