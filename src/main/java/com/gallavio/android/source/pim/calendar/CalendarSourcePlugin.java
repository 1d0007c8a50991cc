/*
 * Connects the device calendar to the sync framework as the events source. init registers the
 * events and reminders URIs for monitoring under this plugin's id. createSourceConfig builds a
 * two-way SyncML config in vCalendar format, and setupSyncSource pairs an EventSyncSource with a
 * changes tracker chosen by platform level. setupSourcePluginConfig loads the stored calendar id
 * and, when a native account exists, creates a dedicated calendar if none is usable. It then
 * writes the new id to both the config and the shared CalendarManager. A calendar id of -1 means
 * no calendar, and isWorking then reports false.
 */
package com.gallavio.android.source.pim.calendar;

import android.accounts.Account;
import android.os.Build;

import com.gallavio.android.AndroidAccountManager;
import com.gallavio.android.AndroidCustomization;
import com.gallavio.android.AndroidUtils;
import com.gallavio.android.services.AutoSyncServiceHandler;
import com.gallavio.android.source.AndroidSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.engine.ItemPreviewDownloader;
import com.gallavio.client.source.ContentResolver;
import com.gallavio.client.source.ExternalAppManager;
import com.gallavio.client.source.ItemCastInfo;
import com.gallavio.client.source.RefreshablePluginConfig;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.platform.storage.IntKeyValueSQLiteStore;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncSource;
import com.gallavio.syncml.spds.SyncMLAnchor;
import com.gallavio.syncml.spds.SyncMLSourceConfig;
import com.gallavio.util.Log;

import java.util.Collection;
import java.util.HashMap;

public class CalendarSourcePlugin extends AndroidSourcePlugin {

    private static final String TAG_LOG = CalendarSourcePlugin.class.getSimpleName();

    /**
     * Colour passed to createGallavioCalendar when the dedicated calendar is created.
     */
    private static final int GALLAVIO_CALENDAR_COLOR = 0xFF33BDF0;

    public final static String SAPI_DATA_TYPE = "calendar";

    /**
     * Null until the first call to getCalendarManager, so read it through that method rather than
     * directly.
     */
    private CalendarManager calendarManager;

    public CalendarSourcePlugin() {
        super(SourcePluginManager.EVENTS_ID, SAPI_DATA_TYPE);
    }

    /**
     * Initialize :
     *
     * - add the calendars uri to monitor
     */
    public void init(Controller controller) {

        super.init(controller);

        setSapiDataType(SAPI_DATA_TYPE);

        // Both the events and the reminders URIs are registered with the auto-sync handler under
        // this plugin's id, so changes to either table are tracked for this source.
        AutoSyncServiceHandler autoSyncServiceHandler = new AutoSyncServiceHandler(getAppContext());
        autoSyncServiceHandler.startMonitoringUri(getCalendarManager().getEventsContentURI().toString(), getId());
        autoSyncServiceHandler.startMonitoringUri(getCalendarManager().getRemindersContentURI().toString(), getId());

        setSourceDetailedWidgetClass(CalendarView.class);

        // Setup is marked complete only after monitoring and the detailed widget class are in
        // place.
        getConfig().sourceSetupCompleted();
    }

    @Override
    protected SyncSource setupSyncSource(SourceConfig sc) {
        // The store lives in the app's SQLite database under a name taken from the source config,
        // so each source keeps its own tracker data.
        IntKeyValueSQLiteStore store = new IntKeyValueSQLiteStore(getAppContext(),
                ((AndroidCustomization)customization).getGallavioSQLiteDbName(),
                sc.getName());

        CalendarChangesTracker tracker = null;

        // Choose between the md5 based tracker (older devices) and the default one
        if (AndroidUtils.isSimulator(getAppContext()) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            // The cast assumes getConfig returns the CalendarSourcePluginConfig built by
            // setupSourcePluginConfig; Froyo (API 8) and later, or the simulator, use this
            // tracker, and older devices use the MD5 variant.
            tracker = new CalendarChangesTracker(getAppContext(), store, (CalendarSourcePluginConfig) getConfig());
        } else {
            tracker = new CalendarChangesTrackerMD5(getAppContext(), store, (CalendarSourcePluginConfig) getConfig());
        }
        EventSyncSource eventSyncSource = new EventSyncSource(sc, tracker, getAppContext(), controller,
                this, getCalendarManager());
        return eventSyncSource;
    }

    @Override
    protected SourceConfig createSourceConfig() {
        String sourceUri = customization.getDefaultSourceUri(getId());

        // Both the source config and its data store use the "text/x-vcalendar" type, with the
        // store at vCalendar version 1.0.
        SourceConfig config = new SyncMLSourceConfig(SAPI_DATA_TYPE, "text/x-vcalendar", sourceUri,
                createDataStore(SAPI_DATA_TYPE, "text/x-vcalendar", "1.0", getCalendarManager()));

        config.setEncoding("none");

        // Configure default sync mode to be "two way"
        config.setSyncMode(200);

        // Initialize provider uri
        setProviderUri(getCalendarManager().getEventsContentURI());

        // Create anchor
        SyncMLAnchor anchor = new SyncMLAnchor();
        // Each call attaches a new, empty SyncMLAnchor.
        config.setSyncAnchor(anchor);

        return config;
    }

    protected RefreshablePluginConfig setupSourcePluginConfig(SourceConfig sc) {

        CalendarSourcePluginConfig config = new CalendarSourcePluginConfig(this,
                customization, configuration);
        // The calendar id is only meaningful after load; before it, the field holds its default of
        // -1.
        config.load(sc);

        // The manager receives the stored id even when it is -1; it is replaced below if a
        // calendar gets created.
        getCalendarManager().setCalendarId(config.getCalendarId());

        if (AndroidAccountManager.getNativeAccount(getAppContext()) != null) {
            // If the user has a native account configured, we need to create the
            // calendar for it
            boolean calendarCreated = false;
            long calendarId = config.getCalendarId();
            // Example: a stored id of -1 leads to creation; a stored id of 12 for which
            // exists("12") returns false also leads to creation.
            if (calendarId == -1) {
                // In this case, the calendar has never been created
                calendarCreated = true;
            } else if (!getCalendarManager().exists(String.valueOf(calendarId))) {
                // In this case, the calendar was created but then removed
                calendarCreated = true;
            }

            if (calendarCreated) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Creating account calendar because it does not exist");
                }

                // On an exception, config and manager keep the old id and the config is still
                // returned. Before Froyo on a real device, createCalendar returns -1 without
                // throwing, and that -1 is saved.
                try {
                    calendarId = createCalendar();
                    if (Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "Calendar created with id " + calendarId);
                    }
                    config.setCalendarId(calendarId);
                    config.save();
                    getCalendarManager().setCalendarId(calendarId);
                } catch (Exception e) {
                    // Just log the exception
                    Log.error(TAG_LOG, "Cannot create account calendar", e);
                }
            }
        }

        return config;
    }

    public boolean getUseBandwidthSaver() {
        // The value comes from the customization, not from the user's saved configuration.
        return customization.useBandwidthSaverEvents();
    }

    @Override
    protected ExternalAppManager createExternalAppManager() {
        return new CalendarExternalAppManager(getAppContext(), this);
    }

    @Override
    public boolean isWorking() {
        CalendarSourcePluginConfig config = (CalendarSourcePluginConfig)getConfig();
        // An id of -1 means no calendar has been set up, so the source reports not working
        // whatever the base class would say.
        if (config.getCalendarId() == -1) {
            return false;
        } else {
            return super.isWorking();
        }
    }

    public void accountCreated(String accountName, String accountType) {
        super.accountCreated(accountName, accountType);
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Setting calendar to sync");
        }

        // On pre-Froyo devices this returns null, and saveCalendarConfig then leaves the config
        // unchanged.
        CalendarManager.CalendarDescriptor res = createCalendar(accountName, accountType);

        saveCalendarConfig(res);
    }

    /**
     * Keeps the saved config and the CalendarManager on the same calendar id; a null descriptor
     * changes nothing.
     */
    private void saveCalendarConfig(CalendarManager.CalendarDescriptor res) {
        if (res != null) {
            CalendarSourcePluginConfig config = (CalendarSourcePluginConfig)getConfig();
            config.setCalendarId(res.getId());
            config.save();

            getCalendarManager().setCalendarId(res.getId());
        }
    }

    public long createCalendar() {
        // Stays -1 when there is no native account or when no calendar could be created.
        long res = -1;
        Account nativeAccount = AndroidAccountManager.getNativeAccount(getAppContext());
        if (nativeAccount != null) {
            CalendarManager.CalendarDescriptor resCalendar = createCalendar(
                    nativeAccount.name, nativeAccount.type);
            if (resCalendar == null) {
                Log.error(TAG_LOG, "unable to create calendar, as res is null, returning -1");
            } else {
                res = resCalendar.getId();
            }
        }
        return res;
    }

    /**
     * Defines the strategy to create a new calendar. This strategy depends on the Android version.
     * For SDK versions from 8 on (or on the simulator) a new calendar is created, otherwise
     * nothing is created.

     * @param accountName
     * @param accountType
     * @return the descriptor of the created calendar or null.
     */
    private CalendarManager.CalendarDescriptor createCalendar(String accountName, String accountType) {
        CalendarManager.CalendarDescriptor res = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO || AndroidUtils.isSimulator(getAppContext())) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "On this version of Android we create a separate calendar");
            }

           res = getCalendarManager().createGallavioCalendar(
                    accountName,
                    accountType,
                    GALLAVIO_CALENDAR_COLOR);
        }
        return res;
    }

    /**
     * Creates the manager on the first call and returns that same instance on every later call.
     */
    public CalendarManager getCalendarManager() {
        if (calendarManager == null) {
            calendarManager = createCalendarManager();
        }
        return calendarManager;
    }

    private CalendarManager createCalendarManager() {
        return new CalendarManager(getAppContext());
    }

    //--------------------------------------------------------------------------------------------
    // Android specific methods
    //--------------------------------------------------------------------------------------------

    public MediaOrderedView createDetailedMediaOrderedView(Table itemsTable) {
        // The calendar source has no media views, previews, file monitoring or directories, so
        // these hooks return null or do nothing, and callers must cope with null.
        return null;
    }

    public MediaOrderedView createSummaryMediaOrderedView(Table itemsTable) {
        return null;
    }

    public ItemPreviewDownloader createItemPreviewDownloader(Tuple item) {
        return null;
    }

    public void startFileStorageMonitorForItems(Collection<Tuple> items) {
    }

    public void startFileStorageMonitorForDirectory(String directory) {
    }

    public ContentResolver getContentResolver() {
        return null;
    }

    public HashMap<String, Long> getGuidsIdsMapping() {
        return null;
    }

    public ItemCastInfo getItemCastInfo() {
        return null;
    }

    public String getTempDirectory() {
        return null;
    }

    public String getDefaultStoreToDirectory() {
        return null;
    }
}
