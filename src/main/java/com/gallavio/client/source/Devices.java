/*
 * Keeps a local copy of the user's devices in a "devices" storage table and turns its rows back
 * into Device objects. The constructor creates or opens the table. getDevices and getDevice each
 * open the table, run a query, build Device objects from the rows, and close the result and the
 * table in finally blocks. refreshDevices fetches desktop devices through a DevicesHandler on a
 * new thread and passes them to saveDevices, which resets the table and inserts one row per
 * device.
 */
package com.gallavio.client.source;

import com.gallavio.client.controller.Controller;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Devices {
    private static final String TAG_LOG = Devices.class.getSimpleName();

    public static final String _ID = "_id";
    public static final String DEVICE_ID = "device_id";
    public static final String DEVICE_DESCRIPTION = "device_description";
    /**
     * The timestamp lives in the media_types column, and every read and write here goes through
     * this constant, so both sides use that same column.
     */
    public static final String LAST_SYNC_TIMESTAMP = "media_types"; // stored in the media_types column

    // Devices table columns
    protected static final String[] COL_NAMES = new String[] {
        _ID, DEVICE_ID, DEVICE_DESCRIPTION, LAST_SYNC_TIMESTAMP
    };

    // Devices table column types
    protected static final int[] COL_TYPES = new int[] {
        1, 0, 0, 1
    };

    private Controller controller;

    private Table table;

    /**
     * The last argument to createTable is true, and the table is created when it does not exist;
     * column 0, _id, is the primary key.
     */
    public Devices(Controller controller) {
        this.controller = controller;
        /*
         * Retrieve the devices table. If it does not exist automatically create it.
         */
        table = PlatformFactory.createTable(
                "devices",
                COL_NAMES,
                COL_TYPES,
                0, // primary key field
                true);
    }

    /**
     * Returns the list of devices stored in the database.
     *
     * @return list of devices stored in the database.
     */
    public List<Device> getDevices() {
        List<Device> devices = new ArrayList<Device>();
        QueryResult qr = null;
        try {
            table.open();
            // Passes no filter and orders the rows by the timestamp column.
            qr = table.query(null, table.getColIndexOrThrow(LAST_SYNC_TIMESTAMP), false);
            while(qr.hasMoreElements()) {
                Tuple t = qr.nextElement();
                String deviceId = t.getStringFieldOrNullIfUndefined(t.getColIndexOrThrow(DEVICE_ID));
                String deviceDescription  = t.getStringFieldOrNullIfUndefined(t.getColIndexOrThrow(DEVICE_DESCRIPTION));
                Long lastSyncTimestamp = t.getLongFieldOrNullIfUndefined(t.getColIndexOrThrow(LAST_SYNC_TIMESTAMP));
                // A row with no timestamp gets 0, so a missing value becomes a Device with
                // lastSyncTimestamp 0 rather than failing on unboxing null.
                devices.add(new Device(deviceId, deviceDescription, lastSyncTimestamp != null ? lastSyncTimestamp : 0));
            }
        } catch (IOException ex) {
            // The list built so far is still returned after this, so a read error can yield a
            // partial or empty list.
            Log.error(TAG_LOG, "Failed to read devices list", ex);
        } finally {
            // The query result is closed before the table, and errors from either close are
            // ignored so they never replace the result.
            if (qr != null) {
                try {
                    qr.close();
                } catch (Exception e) {
                }
            }
            try {
                table.close();
            } catch (Exception e) {}
        }
        return devices;
    }
    
    /**
     * Returns the device for the given id or null if no such id exists.
     * 
     * @return a device.
     */
    public Device getDevice(String deviceId) {
        QueryResult qr = null;
        try {
            table.open();
            QueryFilter filter = table.createQueryFilter();
            // Matches the device_id column with LIKE against the given id; only the first matching
            // row is used below.
            filter.setValueFilter(table.getColIndexOrThrow(DEVICE_ID), true, QueryFilter.LIKE, deviceId);
            qr = table.query(filter);
            if(qr.hasMoreElements()) {
                Tuple t = qr.nextElement();
                String deviceDescription  = t.getStringFieldOrNullIfUndefined(t.getColIndexOrThrow(DEVICE_DESCRIPTION));
                Long lastSyncTimestamp = t.getLongFieldOrNullIfUndefined(t.getColIndexOrThrow(LAST_SYNC_TIMESTAMP));
                // The returned Device carries the id the caller passed, not the one stored in the
                // row.
                return new Device(deviceId, deviceDescription, lastSyncTimestamp != null ? lastSyncTimestamp : 0);
            }
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to read devices list", ex);
        } finally {
            if (qr != null) {
                try {
                    qr.close();
                } catch (Exception e) {
                }
            }
            try {
                table.close();
            } catch (Exception e) {}
        }
        // Reached when no row matched or the read failed.
        return null;
    }
    
    /**
     * Refreshes the list of devices by asking the server. The request runs in a
     * background thread, so this call does not block.
     */
    public void refreshDevices() {
        /*
         * Run the device refresh logic in a separate thread.
         */
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Runs on the new thread; any failure, including from the server call, is only
                    // logged and the caller is never told.
                    DevicesHandler handler = createDevicesHandler();
                    List<Device> devices = handler.getDesktopDevices();
                    saveDevices(devices);
                } catch (Exception ex) {
                    Log.error(TAG_LOG, "Failed to refresh devices list", ex);
                }
            }
        }).start();
    }
    
    /**
     * Save the list of devices that have been fetched off the server.
     *
     * @param devices
     */
    public void saveDevices(List<Device> devices) {
        try {
            table.open();
            // The table is reset before inserting, so the stored rows come from this list; an
            // exception inside the loop stops the remaining inserts and is logged.
            table.reset();

            for(Device device : devices) {
                Tuple tuple = table.createNewRow();
                tuple.setField(tuple.getColIndexOrThrow(DEVICE_ID), device.getDeviceId());
                tuple.setField(tuple.getColIndexOrThrow(DEVICE_DESCRIPTION), device.getDeviceDescription());
                tuple.setField(tuple.getColIndexOrThrow(LAST_SYNC_TIMESTAMP), device.getLastSyncTimestamp());
                table.insert(tuple);
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to save devices list", ex);
        } finally {
            try {
                table.close();
            } catch (Exception e) {}
        }
    }

    /**
     * Protected so a subclass can supply a different handler to refreshDevices.
     */
    protected DevicesHandler createDevicesHandler() {
        return new DevicesHandler(controller);
    }

    public Table getTable() {
        return table;
    }
}
