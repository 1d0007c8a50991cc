/*
 * Builds and runs the actions of the app's hidden debug screen. initScreen titles the screen's
 * action bar and hands it a freshly built list of DebugToolOption objects; when the user picks
 * one, optionSelected calls its run method. The options are inner classes that share the
 * collaborators cached by the constructor: the controller, display manager, configuration and
 * source plugin manager. Most of them dump storage tables, device lists or app state to the log. A
 * few change state: they toggle logcat or network logging, enable or disable the family plugin,
 * rewrite picture paths, or generate or reset family metadata.
 */
package com.gallavio.android.controller;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.gallavio.android.AndroidLogAppender;
import com.gallavio.android.activities.AndroidDebugToolScreen;
import com.gallavio.android.services.AutoSyncServiceHandler;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.UnprotectedItemsNotifier;
import com.gallavio.client.source.Device;
import com.gallavio.client.source.FoldersPlugin;
import com.gallavio.client.source.RefreshablePluginConfig;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.source.family.FamilyItemsMetadata;
import com.gallavio.client.source.family.FamilyPlugin;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.platform.net.OkHttpConnectionAdapter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.TableSchema;
import com.gallavio.storage.TableUtils;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Appender;
import com.gallavio.util.Log;
import com.gallavio.util.MultipleAppender;
import com.microsoft.azure.engagement.EngagementAgent;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Glue between the debug screen and the app controller; it holds no state besides the references
 * taken at construction.
 */
public class AndroidDebugToolScreenController  {

    private final AndroidDebugToolScreen debugToolScreen;
    private final Controller controller;
    private final DisplayManager displayManager;
    private final Configuration configuration;
    private final SourcePluginManager sourcePluginManager;

    public AndroidDebugToolScreenController(AndroidDebugToolScreen screen, Controller controller) {
        this.debugToolScreen = screen;
        this.controller = controller;
        // The display manager, configuration and plugin manager are fetched from the controller
        // once here, so every option uses these same instances for the controller's lifetime.
        this.displayManager = controller.getDisplayManager();
        this.configuration = controller.getConfiguration();
        this.sourcePluginManager = controller.getSourcePluginManager();
    }

    /**
     * Options are added in the order shown here. The fixed ones come first; then each media source
     * adds two entries, then the folders plugin two, then the family and info entries. Option
     * constructors run now, so any value an option captures in a field initializer is read at this
     * point.
     */
    private Vector<DebugToolOption> computeOptions() {
        final Vector<DebugToolOption> options = new Vector<>();
        options.add(new ToogleLogcatOption());
        options.add(new ToggleNetworkLogging());
        options.add(new LogExtSdCardFiles());
        options.add(new OpenWebViewOption());

        // Common options
        options.add(new LogLastCrashReportOption());
        options.add(new LogStoragesOption());
        options.add(new LogMonitoredDirectoriesOption());
        options.add(new LogMonitoredUrisOption());
        options.add(new LogTaskExecutorStatusOption());
        options.add(new CheckUnprotectedItems());
        // Add an option for each source plugin to check the metadata
        final Enumeration<SourcePlugin> sources = sourcePluginManager.getRegisteredSources();
        // Only sources whose isMedia is true get a metadata option and an excluded-metadata
        // option, so with three media sources this loop adds six entries.
        while (sources.hasMoreElements()) {
            SourcePlugin source = sources.nextElement();
            if (source.isMedia()) {
                options.add(new LogSourceMetadataOption(source));
                options.add(new LogExcludedMetadataOption(source));
            }
        }

        // The same folders plugin instance is passed to both folder-related options.
        FoldersPlugin folder = sourcePluginManager.getFoldersSource();
        options.add(new LogFoldersMetadataOption(folder));
        options.add(new LogDeviceMetadataOption(folder));

        options.add(new ConvertPicturesPaths());

        // Options for source families
        options.add(new EnableDisableFamilyPlugin());
        options.add(new GenerateFakeFamilyMetadata());
        options.add(new ResetFamilyMetadata());
        options.add(new LogFamilyMetadataOption());
        options.add(new LogFamilyMembersOption());
        options.add(new LogFamilyInvitesOption());

        options.add(new PackageInfos());
        options.add(new AnalyticsInfos());
        options.add(new EngagementDeviceIdGetter());

        return options;
    }

    /**
     * Entry point for the screen. Each call builds a new option list, so plugins registered since
     * the last call show up.
     */
    public void initScreen() {
        debugToolScreen.getSupportActionBar().setTitle("Debug Tool");
        debugToolScreen.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        debugToolScreen.setOptions(computeOptions());
    }

    /**
     * Runs the option synchronously on the caller's thread; exceptions an option does not catch
     * itself propagate to the caller.
     */
    public void optionSelected(DebugToolOption option) {
        option.run();
    }

    /**
     * Flips network logging in the HTTP adapter and reports the new state, which
     * toggleNetworkLogging returns as true for enabled.
     */
    private class ToggleNetworkLogging extends DebugToolOption {

        private final static String TAG_LOG = "ToggleNetworkLogging";

        @Override
        public String getLabel() {
            return "Toggle network logging";
        }

        @Override
        public void run() {
            if (OkHttpConnectionAdapter.toggleNetworkLogging()) {
                displayManager.showMessage(debugToolScreen, "Network logging is now enabled");
            } else {
                displayManager.showMessage(debugToolScreen, "Network logging is now disabled");
            }
        }
    }

    /**
     * Asks the Azure engagement agent for the device id and shows it once the agent answers.
     */
    private class EngagementDeviceIdGetter extends DebugToolOption {

        private final static String TAG_LOG = "EngagementDeviceIdGetter";

        @Override
        public String getLabel() {
            return "Get Azure device id";
        }

        @Override
        public void run() {
            // The result arrives through a callback, so the log line and dialog appear only after
            // getDeviceId answers, not when run returns.
            EngagementAgent.getInstance(debugToolScreen).getDeviceId(new EngagementAgent.Callback<String>() {
                @Override
                public void onResult(String deviceId) {
                    Log.info(TAG_LOG, "Azure device id: " + deviceId);
                    // Shows the id in a dialog with a single "Got it" button, in addition to
                    // logging it.
                    displayManager.showOkDialog(debugToolScreen, "Here's your id: " + deviceId, "Got it");
                }
            });
        }
    }

    /**
     * Shows how the analytics SDK is configured, based on localized engagement values and the
     * configured SDK hash.
     */
    private class AnalyticsInfos extends DebugToolOption {

        private final static String TAG_LOG = "AnalyticsInfos";

        @Override
        public String getLabel() {
            return "Retrieve analytics Information";
        }

        @Override
        public void run() {
            //check if the Configuration Class is filled up with the desired fields
            try {
                // Nothing is shown unless the configuration has an analytics SDK hash.
                if (debugToolScreen != null && configuration.getAnalyticsSDKMD5() != null) {
                    String engagementId = controller.getLocalization().getLanguage("engagement_id");
                    String engagementGCMsender = controller.getLocalization().getLanguage("engagement_gcm_sender");
                    if (engagementId != null) {
                        //if the getLanguage don't exist, it return null
                        //"0" means not configured, otherwise the value is shown from the 7th character on
                        if (engagementId.equals("0") || engagementId.length() <= 7) {
                            displayManager.showMessage(debugToolScreen, "Values not configured");
                        } else {
                            // Both localized values are cut at index 7. For an engagementId of
                            // "abcdefghij", the message shows "hij". Any NullPointerException
                            // raised in this block is caught below and only logged.
                            displayManager.showMessage(debugToolScreen, "engagementId substring: " + engagementId.substring(7) + "\nengagementGCMsender substring: " + engagementGCMsender.substring(7));
                        }
                    }

                    // The configured hash is compared with two fixed values, each mapped to a
                    // message naming an environment; if neither matches, no message is shown for
                    // it.
                    if ("3C73BEB7F3FE44AFE75DEBE690B3486C".equals(configuration.getAnalyticsSDKMD5())) {
                        displayManager.showMessage(debugToolScreen, "analytics SDK points to Amazon Web Service: " + "https://app.capptain.com ");
                    } else if ("17559DA83BE04313D5C7F49EAE836D83".equals(configuration.getAnalyticsSDKMD5())) {
                        displayManager.showMessage(debugToolScreen, "analytics SDK points to Azure Microsoft Environment: " + "https://frontend.eu01.capptain.com");
                    }
                }
            } catch (NullPointerException e) {
                Log.info(TAG_LOG, "Catched nullPointer: " + e.getMessage());
            }
        }

    }

    /**
     * Reads the app's own package info from the platform PackageManager and shows the version
     * name, version code and package name.
     */
    private class PackageInfos extends DebugToolOption {

        private final static String TAG_LOG = "PackageInfos";

        @Override
        public String getLabel() {
            return "Retrieve Package Information";
        }

        @Override
        public void run() {
            Context appContext = debugToolScreen.getApplicationContext();
            PackageManager packageManager = appContext.getPackageManager();
            String packageName = appContext.getPackageName();
            try {
                // Flags 0 asks for the basic PackageInfo only, which is enough for versionCode and
                // versionName.
                PackageInfo pinfo = packageManager.getPackageInfo(packageName,0);
                int versionNumber = pinfo.versionCode;
                String versionName = pinfo.versionName;
                displayManager.showMessage(debugToolScreen, "App version: " + versionName + "\nVersion Code: " + versionNumber + "\nPackage name: " + packageName);
            } catch (PackageManager.NameNotFoundException e) {
                // If the lookup fails, the stack trace is printed and no message is shown.
                e.printStackTrace();
            }
        }

    }

    /**
     * Opens the web view screen with a fixed sample address, a custom title and a callback name.
     */
    private class OpenWebViewOption extends DebugToolOption {
        private final static String TAG_LOG = "OpenWebView";

        @Override
        public String getLabel() {
            return "Load sample web view";
        }

        @Override
        public void run() {
            // The parameters reach the screen only through this string-keyed map, so the key names
            // must match what the web view screen reads.
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("PARAM_IGNORE_SSL", true);
            params.put("PARAM_URL", "http://google.com");
            params.put("PARAM_TITLE", "My custom title");
            params.put("PARAM_CALLBACK", "navclose");
            displayManager.showScreen(Controller.WEB_VIEW_SCREEN_ID, params);
        }
    }

    /**
     * Lists the entries of a fixed external storage path, with each entry's write and read
     * permission flags.
     */
    private class LogExtSdCardFiles extends DebugToolOption {

        private final static String TAG_LOG = "LogExtSdCardFiles";

        @Override
        public String getLabel() {
            return "Log sd card files";
        }

        @Override
        public void run() {
            try {
                File extSdCard = new File("/storage/extSdCard");
                Log.info(TAG_LOG, "External sd card files:");
                // File.listFiles returns null when the path is not a listable directory. The loop
                // then throws, and the catch below logs the exception.
                for (File file : extSdCard.listFiles()) {
                    Log.info(TAG_LOG, "name=" + file.getName() + ", w=" + file.canWrite() + ", r=" + file.canRead());
                }
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Exception", ex);
            }
        }
    }


    /**
     * Rewrites the stored path of every picture, replacing the first-storage prefix used by newer
     * Android releases with the older one.
     */
    private class ConvertPicturesPaths extends DebugToolOption {
        private final static String TAG_LOG = "ConvertPicturesPaths";

        @Override
        public String getLabel() {
            return "Convert pictures paths to Android < 4.3";
        }

        @Override
        public void run() {
            SourcePlugin picturesPlugin = sourcePluginManager.getSourcePlugin(SourcePluginManager.PICTURES_ID);
            Table metadata = picturesPlugin.getMetadataTable();

            try {
                metadata.open();
                // Walks every row of the pictures metadata table and writes each row back with
                // only item_path changed.
                QueryResult qr = metadata.query();
                while(qr.hasMoreElements()) {
                    Tuple item = qr.nextElement();
                    String path = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("item_path"));
                    // createNewRow with the original key builds a row for the same record, so
                    // update overwrites that record instead of adding a new one.
                    Tuple updated = metadata.createNewRow(item.getKey());
                    // String.replace swaps every occurrence, so a path with no "emulated/0" is
                    // written back unchanged.
                    updated.setField(updated.getColIndexOrThrow("item_path"), path.replace("emulated/0", "sdcard0"));
                    metadata.update(updated);
                }

                metadata.close();
            } catch (Exception ex) {
                // A failure part way through leaves the rows already updated in place; the rest
                // are skipped.
                Log.error(TAG_LOG, "Exception", ex);
            }

        }
    }

    /**
     * Logs every device the controller knows about, using each device's toString.
     */
    private class LogDeviceMetadataOption extends DebugToolOption {

        private final static String TAG_LOG = "LogFoldersMetadataOption";

        private FoldersPlugin devicePlugin;

        public LogDeviceMetadataOption(FoldersPlugin folderPlugin) {
            this.devicePlugin = folderPlugin;
        }

        @Override
        public String getLabel() {
            return "Log devices";
        }

        @Override
        public void run() {
            Log.info(TAG_LOG, "Current devices:");

            // The device list comes from the controller, not from the folders plugin passed to the
            // constructor.
            List<Device> devices = controller.getDevices().getDevices();
            for (Device device : devices) {
                Log.info(TAG_LOG, device.toString());
            }
        }
    }

    /**
     * Dumps the whole family invites table to the log as one string.
     */
    private class LogFamilyInvitesOption extends DebugToolOption {

        private final static String TAG_LOG = "LogFamilyMembersOption";

        /**
         * The family plugin is looked up when the option is constructed, during computeOptions,
         * not each time the option runs.
         */
        private FamilyPlugin familyPlugin = sourcePluginManager.getFamilyPlugin();

        public LogFamilyInvitesOption() {
        }

        @Override
        public String getLabel() {
            return "Log family invites";
        }

        @Override
        public void run() {
            Log.info(TAG_LOG, "Family invites:");
            Table invitesTable =  familyPlugin.getFamilyInvites().getTable();


            // TableUtils.getContentAsString turns the entire table into one string, so a large
            // table produces one large log entry.
            String l = TableUtils.getContentAsString(invitesTable);
            Log.info(TAG_LOG, l);
        }
    }

    /**
     * Dumps the whole family members table to the log, using the plugin captured when the option
     * was constructed.
     */
    private class LogFamilyMembersOption extends DebugToolOption {

        private final static String TAG_LOG = "LogFamilyMembersOption";

        private FamilyPlugin familyPlugin = sourcePluginManager.getFamilyPlugin();

        public LogFamilyMembersOption() {
        }
        @Override
        public String getLabel() {
            return "Log family members";
        }

        @Override
        public void run() {
            Log.info(TAG_LOG, "Family members:");
            Log.info(TAG_LOG, TableUtils.getContentAsString(familyPlugin.getFamilyMembers().getTable()));
        }
    }

    /**
     * Dumps the folders table of the folders plugin, or a note when the plugin has no table.
     */
    private class LogFoldersMetadataOption extends DebugToolOption {

        private final static String TAG_LOG = "LogFoldersMetadataOption";

        private FoldersPlugin folderPlugin;

        public LogFoldersMetadataOption(FoldersPlugin folderPlugin) {
            this.folderPlugin = folderPlugin;
        }

        @Override
        public String getLabel() {
            return "Log metadata for folders";
        }

        @Override
        public void run() {
            Log.info(TAG_LOG, "Current metadata for folders:");
            Table folderMetadata = folderPlugin.getFoldersTable();
            // getFoldersTable can return null, and that case gets its own log line.
            if (folderMetadata == null) {
                Log.info(TAG_LOG, "No metadata for this folder");
            } else {
                Log.info(TAG_LOG, TableUtils.getContentAsString(folderMetadata));
            }
        }
    }

    /**
     * Dumps one source's metadata table; the label includes the source tag so each media source
     * gets its own entry.
     */
    private class LogSourceMetadataOption extends DebugToolOption {

        private final static String TAG_LOG = "LogSourceMetadataOption";

        private final SourcePlugin sourcePlugin;

        public LogSourceMetadataOption(SourcePlugin sourcePlugin) {
            this.sourcePlugin = sourcePlugin;
        }

        @Override
        public String getLabel() {
            // The tag is read each time the label is requested, not stored.
            return "Log metadata for source " + sourcePlugin.getTag();
        }

        @Override
        public void run() {
            Log.info(TAG_LOG, "Current metadata for source " + sourcePlugin.getTag() + ":");
            Table metadata = sourcePlugin.getMetadataTable();
            if (metadata == null) {
                Log.info(TAG_LOG, "No metadata for this source");
            } else {
                Log.info(TAG_LOG, TableUtils.getContentAsString(metadata));
            }
        }
    }

    /**
     * Logs a source's excluded metadata table row by row, with a header line of column names.
     */
    public class LogExcludedMetadataOption extends DebugToolOption {

        private final static String TAG_LOG = "LogSourceMetadataOption";

        private final SourcePlugin sourcePlugin;

        public LogExcludedMetadataOption(SourcePlugin sourcePlugin) {
            this.sourcePlugin = sourcePlugin;
        }

        @Override
        public String getLabel() {
            return "Log excluded metadata for " + sourcePlugin.getTag();
        }

        @Override
        public void run() {
            Log.info(TAG_LOG, "Current excluded metadata for source " + sourcePlugin.getTag() + ":");
            Table metadata = sourcePlugin.getExcludedMetadataTable();
            if (metadata == null) {
                Log.info(TAG_LOG, "No excludedmetadata for this source");
            } else {
                QueryResult allTuples = null;
                try {
                    metadata.open();
                    StringBuilder sb = new StringBuilder();
                    // Builds a comma-separated header from the table's column names. For arity 3
                    // this gives "a, b, c"; no comma is added after the last column.
                    for (int i = 0; i < metadata.getArity(); ++i) {
                        sb.append(metadata.getColName(i));
                        if(i < metadata.getArity()-1) {
                            sb.append(", ");
                        }
                    }
                    Log.info(TAG_LOG, sb.toString());
                    // The table must be open before query is called, which is why open comes
                    // first.
                    allTuples = metadata.query();
                    while (allTuples.hasMoreElements()) {
                        Log.info(TAG_LOG, allTuples.nextElement().toString());
                    }
                    allTuples.close();
                } catch (Throwable t) {
                    Log.info(TAG_LOG, "Cannot open and query metadata" + t.getMessage());
                } finally {
                    // The table is closed in the finally block, so it is closed whether or not the
                    // query succeeded; an IOException from close is ignored.
                    if(metadata != null) {
                        try {
                            metadata.close();
                        } catch (IOException e) {
                            // We cannot do anything else
                        }
                    }
                }
            }
        }
    }

    /**
     * Logs the family plugin's metadata table in the same header-then-rows format as the excluded
     * metadata option.
     */
    private class LogFamilyMetadataOption extends DebugToolOption {

        private final static String TAG_LOG = "LogFamilyMetadataOption";

        @Override
        public String getLabel() {
            return "Log family metadata ";
        }

        @Override
        public void run() {
            Log.info(TAG_LOG, "Current family metadata ");
            // Unlike the family members and invites options, this one looks up the family plugin
            // each time it runs.
            Table metadata = sourcePluginManager.getFamilyPlugin().getMetadataTable();
            if (metadata == null) {
                Log.info(TAG_LOG, "No metadata for family");
            } else {
                QueryResult allTuples = null;
                try {
                    metadata.open();
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < metadata.getArity(); ++i) {
                        sb.append(metadata.getColName(i));
                        if(i < metadata.getArity()-1) {
                            sb.append(", ");
                        }
                    }
                    Log.info(TAG_LOG, sb.toString());
                    allTuples = metadata.query();
                    while (allTuples.hasMoreElements()) {
                        Log.info(TAG_LOG, allTuples.nextElement().toString());
                    }
                    allTuples.close();
                } catch (Throwable t) {
                    Log.info(TAG_LOG, "Cannot open and query metadata" + t.getMessage());
                } finally {
                    if(metadata != null) {
                        try {
                            metadata.close();
                        } catch (IOException e) {
                            // We cannot do anything else
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the family items metadata through a new FamilyItemsMetadata instance.
     */
    private class ResetFamilyMetadata extends DebugToolOption {

        private final static String TAG_LOG = "ResetFamilyMetadata";

        @Override
        public String getLabel() {
            return "Reset family metadata";
        }

        @Override
        public void run() {
            FamilyItemsMetadata fm = new FamilyItemsMetadata();
            fm.reset();
        }
    }

    /**
     * Fills the family items metadata with copies of existing picture, video and file rows, marked
     * with a fake owner.
     */
    private class GenerateFakeFamilyMetadata extends DebugToolOption {

        private final static String TAG_LOG = "GenerateFakeFamilyMetadata";

        @Override
        public String getLabel() {
            return "Generate fake family metadata";
        }

        @Override
        public void run() {

            SourcePlugin pics =
                sourcePluginManager.getSourcePlugin(SourcePluginManager.PICTURES_ID);
            SourcePlugin vids =
                sourcePluginManager.getSourcePlugin(SourcePluginManager.VIDEOS_ID);
            SourcePlugin files =
                sourcePluginManager.getSourcePlugin(SourcePluginManager.FILES_ID);

            Table picsTable = pics.getMetadataTable();
            Table vidsTable = vids.getMetadataTable();
            Table filesTable = files.getMetadataTable();

            QueryResult picsQR = null;
            QueryResult vidsQR = null;
            QueryResult filesQR = null;

            try {
                picsTable.open();
                vidsTable.open();
                filesTable.open();

                picsQR = picsTable.query();
                vidsQR = vidsTable.query();
                filesQR = filesTable.query();

                // Thirty rounds, each taking up to 2 pictures, 2 videos and 1 file. That is at
                // most 60, 60 and 30 items; a source with fewer rows stops contributing once its
                // query result runs out.
                for(int i = 0; i < 30; ++i) {
                    addItemsForSource(2, picsQR, pics.getSapiDataType(), "fake_family_owner");
                    addItemsForSource(2, vidsQR, vids.getSapiDataType(), "fake_family_owner");
                    addItemsForSource(1, filesQR, files.getSapiDataType(), "fake_family_owner");
                }

            } catch (Exception ex) {
                Log.error(TAG_LOG, "ex", ex);
            } finally {
                // The result sets and tables are closed here whatever happened above. Any
                // exception while closing is swallowed, and the remaining closes in this block are
                // then skipped.
                try {
                    picsQR.close();
                    vidsQR.close();
                    filesQR.close();
                    picsTable.close();
                    vidsTable.close();
                    filesTable.close();
                } catch (Exception ex) {}
            }
        }

        /**
         * Copies up to count rows from the result set into the family metadata, advancing the
         * shared result set. Each later call therefore continues where the previous one stopped.
         */
        private void addItemsForSource(int count, QueryResult from, String mediaType, String owner) {
            try {
                // A new FamilyItemsMetadata is created for each call.
                FamilyItemsMetadata fm = new FamilyItemsMetadata();
                for(int i = 0; i < count && from.hasMoreElements(); ++i) {
                    Tuple item = fm.createEmptyTuple();
                    Tuple fromItem = from.nextElement();
                    TableSchema fromTableSchema = fromItem.getTableSchema();
                    String[] fromColNames = fromTableSchema.getColsName();
                    for(String fromColName : fromColNames) {
                        // Every source column except id is copied. The family tuple must have a
                        // column of each copied name, or getColIndexOrThrow throws.
                        if(!fromColName.equals("id")) {
                            item.setField(item.getColIndexOrThrow(fromColName), fromItem.getFieldOrNullIfUndefined(fromItem.getColIndexOrThrow(fromColName)));
                        }
                    }
                    // These three fields are set after the copy, so they override any same-named
                    // source values.
                    item.setField(item.getColIndexOrThrow("media_type"), mediaType);
                    item.setField(item.getColIndexOrThrow("owner"), owner);
                    item.setField(item.getColIndexOrThrow("last_modified"), System.currentTimeMillis());
                    fm.addItem(item);
                }
            } catch (Exception ex) {
                // An error ends only this call; items already passed to addItem stay, and the next
                // call still runs.
                Log.error(TAG_LOG, "ex", ex);
            }
        }
    }

    /**
     * Flips the enabled flag in the family plugin's config, shows the new state and saves the
     * config.
     */
    private class EnableDisableFamilyPlugin extends DebugToolOption {

        private final static String TAG_LOG = "EnableDisableFamilyPlugin";

        @Override
        public String getLabel() {
            return "Enable/disable family plugin";
        }

        @Override
        public void run() {
            RefreshablePluginConfig config = sourcePluginManager.getFamilyPlugin().getConfig();

            if (config.getEnabled()) {
                config.setEnabled(false);
                displayManager.showMessage(debugToolScreen, "Family plugin is now disabled");
            } else {
                config.setEnabled(true);
                displayManager.showMessage(debugToolScreen, "Family plugin is now enabled");
            }
            // Runs after either branch, so the new state is saved in both cases; the message is
            // shown before the save happens.
            config.save();
        }
    }

    /**
     * Creates a notifier for unprotected items and starts a media scan with false as its argument;
     * any exception is logged.
     */
    private class CheckUnprotectedItems extends DebugToolOption {
        private final static String TAG_LOG = "CheckUnprotectedItems";

        @Override
        public String getLabel() {
            return "Trigger media scan for unprotected items logs";
        }

        @Override
        public void run() {
            try {
                final UnprotectedItemsNotifier itemsNotifier = new UnprotectedItemsNotifier(controller);
                itemsNotifier.triggerMediaScan(false);
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Exception", ex);
            }

        }
    }

    /**
     * Creates an auto-sync handler on the debug screen's context and has it log its monitored
     * URIs.
     */
    private class LogMonitoredUrisOption extends DebugToolOption {

        @Override
        public String getLabel() {
            return "Log monitored uris";
        }

        @Override
        public void run() {
            // A new handler is created on every run; nothing is kept between runs.
            AutoSyncServiceHandler autoSyncServiceHandler = new AutoSyncServiceHandler(debugToolScreen);
            autoSyncServiceHandler.logMonitoredUris();
        }
    }

    /**
     * Same pattern as the URI option, but it logs the monitored directories.
     */
    private class LogMonitoredDirectoriesOption extends DebugToolOption {

        @Override
        public String getLabel() {
            return "Log monitored directories";
        }

        @Override
        public void run() {
            AutoSyncServiceHandler autoSyncServiceHandler = new AutoSyncServiceHandler(debugToolScreen);
            autoSyncServiceHandler.logMonitoredDirectories();
        }
    }

    /**
     * Hands off to the controller's network task executor, which logs the status of its tasks.
     */
    private class LogTaskExecutorStatusOption extends DebugToolOption {

        @Override
        public String getLabel() {
            return "Log task executor status";
        }

        @Override
        public void run() {
            controller.getNetworkTaskExecutor().logTasksStatus();
        }
    }

    /**
     * Logs the crash report stored in the configuration, or "none" when there is none.
     */
    private class LogLastCrashReportOption extends DebugToolOption {

        private final static String TAG_LOG = "LogLastCrashReportOption";

        @Override
        public String getLabel() {
            return "Log last crash stacktrace";
        }

        @Override
        public void run() {
            Log.info(TAG_LOG, "Last crash stacktrace: " +
                    (configuration.getLastCrashReport() != null?configuration.getLastCrashReport():"none"));
        }
    }

    /**
     * Adds or removes a logcat appender in the global log setup and shows the resulting state.
     */
    private class ToogleLogcatOption extends DebugToolOption {

        @Override
        public String getLabel() {
            return "Toggle logcat";
        }

        @Override
        public void run() {
            String message = null;

            // Three cases: a composite appender gets logcat added or removed; a single appender
            // that is not logcat gets wrapped together with a new logcat appender; and a lone
            // logcat appender is left as it is.
            Appender currentAppender = Log.getAppender();
            if (currentAppender instanceof MultipleAppender) {
                MultipleAppender ma = (MultipleAppender)currentAppender;
                AndroidLogAppender logcatAppender = null;
                for (Appender appender : ma.getAppenders()) {
                    if (isLogcatAppender(appender)) {
                        logcatAppender = (AndroidLogAppender)appender;
                        break;
                    }
                }
                // Only the first logcat appender found is removed, so if a composite held two, one
                // stays.
                if (logcatAppender == null) {
                    ma.addAppender(createLogcatAppender());
                    message = "Logcat enabled";
                } else {
                    ma.removeAppender(logcatAppender);
                    message = "Logcat disabled";
                }
            } else if (!isLogcatAppender(currentAppender)) {
                // The existing appender is kept next to the new logcat one, and the current log
                // level is passed to initLog unchanged. The message stays null on this path, so
                // nothing is shown.
                MultipleAppender ma = new MultipleAppender();
                ma.addAppender(createLogcatAppender());
                ma.addAppender(currentAppender);
                Log.initLog(ma, Log.getLogLevel());
            } else {
                // When logcat is the only appender, it is not removed, since that would leave no
                // appender at all.
                message = "Logcat is enabled by default";
            }

            if (message != null) {
                displayManager.showMessage(debugToolScreen, message);
            }
        }

        /**
         * Every logcat appender this option creates uses the same fixed tag.
         */
        private Appender createLogcatAppender() {
            return new AndroidLogAppender("GallavioSync");
        }

        private boolean isLogcatAppender(Appender appender) {
            return (appender instanceof AndroidLogAppender);
        }
    }

    /**
     * Logs every storage path the media utilities report; when they return null, only the header
     * line is logged.
     */
    private class LogStoragesOption extends DebugToolOption {

        private final static String TAG_LOG = "LogStoragesOption";

        @Override
        public String getLabel() {
            return "Log storages path";
        }

        @Override
        public void run() {
            Vector<String> storages = controller.getMediaUtils().getAllStorageCardsAvailable();
            Log.info(TAG_LOG, "Available storages:");
            if (storages != null) {
                for (String storage : storages) {
                    Log.info(TAG_LOG, storage);
                }
            }
        }
    }

    /**
     * Base type for every debug screen entry: a label to display and an action to run.
     */
    public abstract class DebugToolOption {

        public abstract String getLabel();

        public abstract void run();

        @Override
        public String toString() {
            // Returning the label lets anything that renders an option through toString show its
            // label.
            return getLabel();
        }
    }
}
