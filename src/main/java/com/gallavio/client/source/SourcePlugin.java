package com.gallavio.client.source;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FileLocation;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.ItemsIgnoredNotification;
import com.gallavio.client.controller.NoItemPlayer;
import com.gallavio.client.controller.OpenItemScreenController;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.ItemDownloadToGalleryTask;
import com.gallavio.client.engine.ItemPreviewDownloader;
import com.gallavio.client.engine.RescheduleStrategyProvider;
import com.gallavio.client.engine.SourceRefreshMonitor;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.NotificationMessage;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataVersion2;
import com.gallavio.client.source.metadata.MetadataItemInfoFactory;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.client.source.scanner.MediaSourcePluginScanner;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.SourceBarViewFactory;
import com.gallavio.client.ui.view.SourceThumbnailViewFactory;
import com.gallavio.client.ui.view.SourceThumbnailsView;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.platform.DeviceInfo;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncAnchor;
import com.gallavio.sync.SyncReport;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.TupleUtils;
import com.gallavio.util.bus.BusService;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Type of plugin that has the following features:
 * - Corresponds to a source active on the device (bookmark, contact, images, ...)
 * - Items can be synced with the server
 * - Items can be represented as specialized widgets
 * - Items can be played 
 */
public abstract class SourcePlugin implements RefreshablePlugin {
    
    private static final String TAG_LOG = SourcePlugin.class.getSimpleName();

    private int id;
    private String tag;

    /**
     * Object creating the sourceBar for this plugin.
     */
    protected SourceBarViewFactory sourceBarViewFactory = null;

    /**
     * Class of the summary thumbnail view.
     */
    protected Class summaryThumbnailViewClass = null;

    /**
     * Class of the detailed thumbnail view.
     */
    protected Class detailedThumbnailViewClass = null;

    /**
     * Class of the open item screen controller.
     */
    protected Class openItemScreenControllerClass = null;

    /**
     * See getter method.
     */
    protected Class sourceDetailedWidgetClass = null;

    protected Class selectiveUploadWidgetClass = null;

    /**
     * Global client objects, taken from the controller during init.
     */
    protected Localization localization;
    protected Customization customization;
    protected Configuration configuration;
    
    /**
     * Reference to the device information class
     */
    protected DeviceInfo devInfo;
    
    /**
     * The global controller, set during init.
     */
    protected Controller controller;

    /**
     * See getter method.
     */
    private String label;

    /**
     * See getter method.
     */
    private String sapiDataType;

    /**
     * See getter method.
     */
    private ItemPlayer player;

    /**
     * See getter and setter methods.
     */
    private ExternalAppManager appManager;

    /**
     * This is the Gallavio framework object used to sync the source. It is
     * initialized from setupSyncSource() method during setup time and after
     * that it can be retrieved using getSyncSource().
     */
    private SyncSource syncSource;

    /**
     * See getter method.
     */
    private RefreshablePluginConfig config;

    /**
     * See getter method.
     */
    private int uiSourceIndex;

    /** See isAddToNavigationBar() */
    private boolean addToNavigationBar = true;

    private OpenItemScreenController openItemScreenController;
    
    /**
     * The default mimetype for this source
     */
    private String defaultMimeType = null;

    /**
     * Returns the folders source available on the device.
     * The source must be created within the controller (calling
     * {@link SourcePlugin#init(Controller)}.
     * 
     * @return the Folders object.
     * 
     */
    protected Folders getFolders() {
        // Needs the controller from init; calling before init throws NullPointerException.
        return controller.getSourcePluginManager().getFoldersSource().getFolders();
    }

    private SourceRefreshMonitor refreshMonitor;

    public SourcePlugin(int id, String tag) {
        this.id = id;
        this.tag = tag;
    }

    /**
     * Callback of the plugin called during the framework initialization. At the
     * end of the method the synch source is already defined.
     *
     * @param c Controller
     */
    public void init(Controller c) {
        //
        // Get global client stuff from the controller
        //
        this.controller = c;
        this.localization = c.getLocalization();
        this.customization = c.getCustomization();
        this.configuration = c.getConfiguration();
        this.devInfo = configuration.getDeviceInfo();
        
        // Define source label
        String sourceClass = "type";
        // The label is looked up under the fixed "type" key combined with the source tag, so two
        // plugins with the same tag get the same label.
        label = localization.getLanguageWithSource(sourceClass, getTag());

        // Setup the UI source index in the needeed order
        uiSourceIndex = getSourcePosition(getId(), customization);

        //
        // Setup core objects and stuff
        //
        SourceConfig sc = createSourceConfig();
        // The config is set up before the sync source, and both receive the same SourceConfig;
        // subclasses implementing setupSyncSource can rely on getConfig() already returning the
        // new config. The player and app manager are created after, so their factory methods may
        // use the sync source.
        this.config = setupSourcePluginConfig(sc);
        // A null result leaves the plugin in the non-working state reported by isWorking();
        // reset() would then fail on the null sync source.
        this.syncSource = setupSyncSource(sc);
        this.appManager = createExternalAppManager();
        this.player = createItemPlayer();
        // The monitor is created last and receives this fully initialised plugin; getMonitor()
        // returns null before init.
        this.refreshMonitor = new SourceRefreshMonitor(this);
    }

    /**
     * Given the metadata item, return the list of metadata information to be
     * used in the details screen.
     *
     * @param item the metadata item, described by the SAPI metadata DS schema.
     * @param localization the localization used for the labels
     *
     * @return The List of MetadataInfo objects.
     */
    public List<MetadataItemInfoFactory.MetadataInfo> getMetadataInfo(Tuple item, Localization localization) {
        return TupleUtils.getBasicMetadataInfo(item, localization);
    }

    /**
     * @return whether the source supports creation of empty items (eg empty
     * notes in notes source). Default is true.
     */
    public boolean supportsEmptyItems() {
        return true;
    }

    /**
     * @return whether the directory is able to exclude items (eg zip, tar files).
     * Default is true
     */
    public boolean supportsExcludedItems() {
        return true;
    }
    
    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public int getId() {
        return id;
    }

    /**
     * @return the preference for this source
     */
    @Override
    public RefreshablePluginConfig getConfig() {
        return config;
    }

    /**
     * @param config the config to be used for this source
     */
    public void setConfig(RefreshablePluginConfig config) {
        this.config = config;
    }

    /**
     * @return whether the source contain media items or not.
     */
    @Deprecated
    public boolean getIsMedia() {
        return isMedia();
    }

    /**
     * @return whether the source contain media items or not.
     */
    @Override
    public boolean isMedia() {
        return false;
    }

    /**
     * @return whether the the source uses or not the bandwidth saver mode.
     */
    public boolean getUseBandwidthSaver() {
        return false;
    }

    /**
     * @return whether the screen should offer item selection, e.g. when calling 
     * the "post to family hub" action. 
     */
    public boolean getSupportsSelectiveUpload() {
        return false;
    }
    
    /**
     * @return whether the screen should offer the possibility to post items to 
     * the familyHub. The default is false.
     */
    public boolean getSupportsPostToFamilyHub() {
        return false;
    }

    /**
     * @return whether the user must be asked to select the download location.
     * The default is false.
     */
    public boolean getForceSelectionOfDownloadLocation() {
        return false;
    }    

    /**
     * @return whether the source contain items that can be played or not.
     */
    public boolean isSourcePlayable() {
        return false;
    }

    /**
     * Tells if the passed codec is supported by the source to allow the playback
     * in the ordered views
     * @param codec the codec
     * @return true if the codec is supported
     */
    public boolean isCodecSupported(String codec) {
        return true;
    }
    /**
     * @return whether the source result playable in a list of multiple elements 
     */
    public boolean isSourcePlayableInMultiSelectMode() {
        return false;
    }

    /**
     * @return whether items in this source can be shared or not.
     * The default is true.
     */
    public boolean isSourceSharable() {
        return true;
    }

    /**
     * @return if the source must be added to the main navigation bar
     * by default this value is true.
     */
    protected boolean isAddToNavigationBar() {
        return addToNavigationBar;
    }

    /**
     * Set if the source must be added in the navigation bar
     * @param addToNavigationBar
     */
    protected void setAddToNavigationBar(boolean addToNavigationBar) {
        this.addToNavigationBar = addToNavigationBar;
    }

    protected ItemPlayer createItemPlayer() {
        return new NoItemPlayer(this, configuration);
    }

    public ItemPlayer getItemPlayer() {
        return player;
    }

    protected ExternalAppManager createExternalAppManager() {
        return null;
    }

    /**
     * Returns true if the itemLocation is playable by this source.
     * By default a source plugin declares it's playable status.
     */
    public boolean isItemPlayable(FileLocation itemLocation) {
        // Ignores the location by default and answers for the whole source.
        return isSourcePlayable();
    }

    /**
     * Used to set the order of the Navigation Bar
     *
     * @param index index in UI of the source
     */
    public void setUiSourceIndex(int index) {
        this.uiSourceIndex = index;
    }

    /**
     * @return the position of the source in the UI
     */
    @Override
    public int getUiSourceIndex() {
        return uiSourceIndex;
    }

    public void setAppManager(ExternalAppManager manager) {
        appManager = manager;
    }

    public ExternalAppManager getAppManager() {
        return appManager;
    }

    public void setSyncSource(SyncSource syncSource) {
        this.syncSource = syncSource;
    }

    @Override
    public SyncSource getSyncSource() {
        return syncSource;
    }

    /**
     * @return the translated name of the source to be presented in the source
     * navigation bar
     */
    @Override
    public String getLabel() {
        return label;
    }

    /**
     * @param label the label to be set on the source
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * @return true if the source is working and can sync
     */
    public boolean isWorking() {
        // The plugin counts as working only while a sync source is set, which setSyncSource(null)
        // can undo.
        return syncSource != null;
    }
    /**
     * Set the source bar view factory for this source. It is used to create a
     * source bar UI specific for this source. If no view factory is set when
     * hasSourceBarView() returns false and createSourceThumbnailsView() cannot be
     * called.
     *
     * @param sourceBarViewFactory the factory use
     */
    protected void setSourceBarViewFactory(SourceBarViewFactory sourceBarViewFactory) {
        this.sourceBarViewFactory = sourceBarViewFactory;
    }

    /**
     * @return true if a UI specific for this source can be created for the source bar.
     */
    public boolean hasSourceBarView() {
        return sourceBarViewFactory != null;
    }

     /**
     * Set the class for a simple thumbnail view (e.g. with only the icon).
     */
    protected void setSummaryThumbnailViewClass(Class thumbnailViewClass) {
        this.summaryThumbnailViewClass = thumbnailViewClass;
    }

     /**
     * Set the class for a detailed thumbnail view (e.g. icon plus text).
     */
    protected void setDetailedThumbnailViewClass(Class thumbnailViewClass) {
        this.detailedThumbnailViewClass = thumbnailViewClass;
    }

    /**
     * Set the detailed source widget
     * @param detailedViewClass the widget class
     */
    protected void setSourceDetailedWidgetClass(Class detailedViewClass) {
        this.sourceDetailedWidgetClass = detailedViewClass;
    }

    /**
     * @return the detailed source widget class
     */
    public Class getSourceDetailedWidgetClass() {
        return sourceDetailedWidgetClass;
    }


   /**
    *
    * @param selectiveUploadViewClass the class used to generate a selective upload 
    * widget to be shown to the user when he clicks the post to family hub button
    * on the source items screen. 
    */
    protected void setSelectiveUploadWidgetClass(Class selectiveUploadViewClass) {
        this.selectiveUploadWidgetClass = selectiveUploadViewClass;
    }

   /**
    * @return the class used to create a selective upload widget or null
    */
    public Class getSelectiveUploadWidgetClass() {
        return selectiveUploadWidgetClass;
    }

    /**
     * Set the open item screen controller  for this source. The controller is
     * created by passing this plugin instance
     * @param openItemScreenControllerClass
     */
    protected void setOpenItemScreenControllerClass(Class openItemScreenControllerClass) {
        this.openItemScreenControllerClass = openItemScreenControllerClass;
    }

    /**
     * Set the SAPI Datatype for this source
     * @param sapiDataType
     */
    protected void setSapiDataType(String sapiDataType) {
        this.sapiDataType = sapiDataType;
    }

    /**
     * @return the SAPI identifier for the type of data handled by this source.
     * (e.g. "calendar", "contact", "bookmark", etc.)
     */
    @Override
    public String getSapiDataType() {
        return sapiDataType;
    }

    /**
     * Prepares the RefreshablePlugin for the refresh with the given direction.
     * @param direction the refresh direction
     * @return the code to be used to refresh the source
     */
    @Override
    public int prepareRefresh(int direction) {
        int code;
        switch (direction) {
            // Direction 0 maps to sync code 205 and direction 1 to 203; any other value is
            // rejected with IllegalArgumentException, matching isRefreshSupported, which accepts
            // exactly the same two values.
            case 0 : {
                code = 205;
                break;
            }
            case 1 : {
                code = 203;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid refresh direction " + direction);
            }
        }
        return code;
    }

    /**
     * @return true if the refresh in the given direction is supported
     */
    public boolean isRefreshSupported(int direction) {
        // Both known directions are supported by default; subclasses may narrow this but must keep
        // throwing for unknown directions to stay consistent with prepareRefresh.
        switch (direction) {
            case 0: {
                return true;
            }
            case 1: {
                return true;
            }
            default: {
                throw new IllegalArgumentException("Invalid refresh direction " + direction);
            }
        }
    }
    
    /**
     * @return a UI specific for this source to be used for the source bar.
     * Note that this method can be called only when hasSourceBarView() returns
     * true, as it relies on the factory for the sourceBar view. To create a
     * class specific for this source a SourceBarViewFactory must be created
     * and passed to setSourceBarViewFactory()
     */
    public SourceThumbnailsView createSourceThumbnailsView(com.gallavio.client.ui.Widget parent) {
        // Throws NullPointerException if no factory was set; check hasSourceBarView() first.
        return sourceBarViewFactory.createSourceBarView(parent, this);
    }

    /**
     * @return anonymous implementation for SourceThumbnailViewFactory
     */
    public SourceThumbnailViewFactory getThumbnailViewFactory() {
        // A new factory object is returned on every call; it delegates to the private helpers, so
        // views are created per request rather than shared.
        return new SourceThumbnailViewFactory() {
            @Override
            public ThumbnailView createSummaryThumbnailView(Screen screen) {
                return createSummaryThumbnailViewInternal(screen);
            }
            @Override
            public ThumbnailView createDetailedThumbnailView(Screen screen) {
                return createDetailedThumbnailViewInternal(screen);
            }
        };
    }

    /**
     * @return a summary thumbnail view specific for this source. Throws an
     * IllegalStateException if the view cannot be created (e.g. no summary
     * thumbnail view class is set).
     */
    private ThumbnailView createSummaryThumbnailViewInternal(Screen screen) {

        ThumbnailView tv = null;

        // A null screen is only logged, not rejected; creation still proceeds and the default
        // factory ignores the screen anyway.
        if (screen == null) {
            Log.error(TAG_LOG, "Screen is nullified, cannot create thumbnail view");
        }

        //
        // Create the representation granted to the basic category first
        //
        if (summaryThumbnailViewClass != null) {
            try {
                tv = createSummaryThumbnailViewNewInstance(
                        this.summaryThumbnailViewClass, screen,
                        customization.getUseRoundedCornersInSourceDetailedView());
            } catch (Exception e) {
                // The log call is wrapped because building the message calls getLabel(), kept as a
                // second fallback that logs without the label.
                try {
                    Log.error(TAG_LOG, "Cannot create thumbnail view for: " + getLabel(), e);
                } catch (Exception e1) {
                    Log.error(TAG_LOG, "Cannot instantiate thumbnail view class");
                }
            }
        }

        // Reached both when no class was set and when instantiation failed, so callers see the
        // same IllegalStateException in either case and never get a null view.
        if (tv == null) {
            throw new IllegalStateException("Cannot create representation for source");
        }

        return tv;
    }

    /**
     *
     * See {@link SourcePlugin#createSummaryThumbnailViewInternal}
     */
    private ThumbnailView createDetailedThumbnailViewInternal(Screen screen) {

        ThumbnailView tv = null;

        // Same rules as the summary variant: a null screen is only logged and any failure ends in
        // IllegalStateException.
        if (screen == null) {
            Log.error(TAG_LOG, "Screen is nullified, cannot create thumbnail view");
        }
        //
        // Create the representation granted to the basic category first
        //
        if (detailedThumbnailViewClass != null) {
            try {
                tv = createDetailedThumbnailViewNewInstance(
                        this.detailedThumbnailViewClass, screen,
                        customization.getUseRoundedCornersInSourceDetailedView());
            } catch (Exception e) {
                try {
                    Log.error(TAG_LOG, "Cannot create thumbnail view for: " + getLabel(), e);
                } catch (Exception e1) {
                    Log.error(TAG_LOG, "Cannot instantiate thumbnail view class");
                }
            }
        }

        // Also covers a missing detailed view class, not only a failed instantiation.
        if (tv == null) {
            throw new IllegalStateException("Cannot create representation for source");
        }

        return tv;
    }

    /**
     * @return a new instance of the thumbnail view of summary basic category
     */
    protected ThumbnailView createSummaryThumbnailViewNewInstance(
            Class  thumbnailViewClass, Screen screen,
            boolean useRoundedCornersInDetailViewThumbnail) throws Exception {
        return (ThumbnailView)thumbnailViewClass.newInstance();
    }

    /**
     * @return a new instance of the thumbnail view of detailed basic category
     */
    protected ThumbnailView createDetailedThumbnailViewNewInstance(
            Class  thumbnailViewClass, Screen screen,
            boolean useRoundedCornersInDetailViewThumbnail) throws Exception {
        return (ThumbnailView)thumbnailViewClass.newInstance();
    }

    /**
     * Create and return the widget to show when clicking in the source bar
     * after the expanded or detailed view has been opened
     * @return widget to be used in the expanded detailed of the source view
     */
    public Widget createSourceDetailedWidget() {

        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Creating widget UI for source: " + getLabel());
        }

        Widget widget = null;

        // The widget class must have a public no-argument constructor and implement Widget;
        // otherwise the cast or newInstance fails and the method throws IllegalStateException
        // below.
        if (sourceDetailedWidgetClass != null) {
            try {
                widget = (com.gallavio.client.ui.Widget)sourceDetailedWidgetClass.newInstance();
            } catch (Exception e) {
                try {
                    Log.error(TAG_LOG, "Cannot create detailed source widget: " + getLabel(),e);
                } catch (Exception e1) {
                    Log.error(TAG_LOG, "Cannot instantiate detailed source widget");
                }
            }
        }

        if (widget == null) {
            throw new IllegalStateException("Cannot create detailed source widget");
        }

        return widget;
    }

    public Widget createSourceSelectiveUploadWidget() {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Creating widget UI for selective upload: " + getLabel());
        }

        Widget widget = null;

        // Without a prior setSelectiveUploadWidgetClass call this method always throws
        // IllegalStateException.
        if (selectiveUploadWidgetClass != null) {
            try {
                widget = (com.gallavio.client.ui.Widget)selectiveUploadWidgetClass.newInstance();
            } catch (Exception e) {
                try {
                    Log.error(TAG_LOG, "Cannot create selective upload widget: " + getLabel(),e);
                } catch (Exception e1) {
                    Log.error(TAG_LOG, "Cannot instantiate selective upload widget");
                }
            }
        }

        if (widget == null) {
            throw new IllegalStateException("Cannot create selective upload widget");
        }

        return widget;
    }

    /**
     * Create the open item screen controller for this source. This method by default
     * instantiate a controller using the controller class specified with method
     * setOpenItemScreenControllerClass and calling the method setSourcePlugin.
     * Children classes must overriding this method to set all the required information
     * @param globalController
     * @return The OpenItemScreenController instance for this source or null
     * if setOpenItemScreenControllerClass was not called
     */
    public OpenItemScreenController createOpenItemScreenController(Controller globalController) {
        OpenItemScreenController result = null;
        // Unlike the widget factories, failure here is only logged and null is returned; a
        // controller whose setters throw is discarded rather than returned half configured.
        if (openItemScreenControllerClass != null) {
            try {
                result = (OpenItemScreenController)openItemScreenControllerClass.newInstance();
                result.setSourcePlugin(this);
                result.setController(globalController);
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Cannot instantiate openItemScreenControllerClass", ex);
            }
        }
        return result;
    }
    
    
    /**
     * Create an item download task for the given item for saving it to the gallery. 
     */
    @Override
    public ItemDownloadToGalleryTask createDownloadItemToGalleryTask(String url,
            String fileName, Long id, String galleryDirectory, String tempDirectory, Table metadata,
            Localization localization, RescheduleStrategyProvider rescheduleStrategyProvider) {

        return new ItemDownloadToGalleryTask(url,
                fileName,
                id,
                galleryDirectory,
                tempDirectory, 
                metadata, 
                localization, 
                this, 
                rescheduleStrategyProvider,
                controller);
    }
    
    /**
     * Returns the controller corresponding to the action to be executed when opening
     * an item for this source. Only the first time the controller must be instantiated
     * and configured by means of the createOpenItemScreenController(controller) method
     * The controller must be cached for subsequent method calls
     */
    public final OpenItemScreenController getOpenItemScreenController() {
        // The cached controller is created lazily with the controller set during init; calling
        // this before init passes null. A null result is not cached, so creation is retried on
        // every call until it succeeds.
        if (openItemScreenController == null) {
            openItemScreenController = createOpenItemScreenController(controller);
        }
        return openItemScreenController;
    }

    public void reset() {
        // Requires init to have produced a non-null sync source and config; the anchor is cleared
        // before the status so the next sync starts from a fresh anchor.
        SyncSource ss = getSyncSource();
        SyncAnchor anchor = ss.getSyncAnchor();
        anchor.reset();

        // reset any status related
        getConfig().setLastSyncStatus(SyncReport.STATUS_SUCCESS);
        getConfig().save();
    }

    public MediaMetadata getMediaMetadata() {
        return null;
    }

    /**
     * @see RefreshablePlugin
     */
    @Override
    public RefreshablePluginMonitor getMonitor() {
        return refreshMonitor;
    }

    /**
     * Return the metadataTable for this source. The default implementation
     * returns null.
     */
    @Override
    public Table getMetadataTable() {
    	return null;
    }
    
    /**
     * Update and return the metadataTable for the excluded items
     */
    public Table getExcludedMetadataTable() {
        return null;
    }
    
    /**
     * Calculate and return the MediaMetadataVersion2.
     */
    public MediaMetadataVersion2 createMediaMetadataVersion2() {
        return null;
    }
    
    /**
     * Used to get the label membership for source item.
     *
     * @return the label membership
     */
    public LabelMembership getLabelMembership() {
        return null;
    }

    /**
     * Returns the mime type inferred for the given item path. By default the
     * default mime type of the source.
     * @param rawItemPath
     */
    public String inferMimeType(String rawItemPath){
        // The path is ignored by default, so the result is null unless setDefaultMimeType was
        // called.
        return getDefaultMimeType();
    }
    
    public String getDefaultMimeType() {
        return defaultMimeType;
    }
    
    public void setDefaultMimeType(String defaultMimeType) {
        this.defaultMimeType = defaultMimeType;
    }
    
    /**
     * Return position of source with the given id. It looks for the source position
     * in the configured (in customization) source order. If customization
     * order is null, id is returned.
     *
     * @param id the source id
     * @param customization the customization object
     *
     * @return the position of the source within the global order.
     */
    protected int getSourcePosition(int id, Customization customization) {
        // Get the position of the source in the custom order, if one is
        // defined
        int pos = id;
        // The search takes the first match, so a duplicated id in the custom order yields its
        // earliest position.
        int[] customOrder = customization.getSourcesOrder();
        if (customOrder != null) {
            // If id is not in the custom order the loop runs to the end and pos equals
            // customOrder.length, so every unlisted source shares the position just after the
            // listed ones. Example: order {3, 1, 7}, id 1 gives 1; id 5 gives 3. With a null order
            // the id itself is the position.
            for (pos = 0; pos < customOrder.length; ++pos) {
                if (customOrder[pos] == id) {
                    break;
                }
            }
        }
        return pos;
    }

    /**
     * Return a QueryResult to get labels for the managed source.
     * The default implementation for this method is to return null.
     */
    public QueryResult getLabelsForSource() {
        return null;
    }


    /**
     * Create the sync source config object according to the specifc source.
     */   
    protected abstract SourceConfig createSourceConfig();
    
    /**
     * Setup the source preferences and return the config object.
     * @param sc SourceConfig
     */
    protected abstract RefreshablePluginConfig setupSourcePluginConfig(SourceConfig sc);

    /**
     * Setup the source and return the SyncSource object.
     * @param sc SourceConfig
     */
    protected abstract SyncSource setupSyncSource(SourceConfig sc);

    /**
     * Notify the package scan service that this source is
     * interested in changes in the specified directory.
     * @param photoDirectory Path of photo folder
     */
    public abstract void startFileStorageMonitorForDirectory(String photoDirectory);
    
    /**
     * Notify the package scan service that this source is
     * interested in changes for the specified items.
     */
    public abstract void startFileStorageMonitorForItems(Collection<Tuple> items);

    public abstract ContentResolver getContentResolver();

    /**
     * Return a new MediaOrderedView configured to read the source summary informations
     * (thumbnails)
     * @return a new istance of MediaOrderedView
     */
    public abstract MediaOrderedView createSummaryMediaOrderedView(Table filterByFeatures);
    /**
     * Return a new MediaOrderedView configured to read the source detailed informations
     * (picture, audio, video, items)
     * @return a new istance of MediaOrderedView
     */
    public abstract MediaOrderedView createDetailedMediaOrderedView(Table filterByFeatures);

    /**
     * Returns true if the source manages geolocations
     */
    public abstract boolean haveGeolocalization();

    /**
     * Creates an instance of ItemPreviewDownloader suitable for downloading a
     * preview of the given item.
     * 
     * @param item the item whose preview will be downloaded.
     * @return the instance of ItemPreviewDownloader needed to download the item's preview.
     */
    public abstract ItemPreviewDownloader createItemPreviewDownloader(Tuple item); 

    /**
     * @return the cast information for the items of this source
     */
    @Override
    public abstract ItemCastInfo getItemCastInfo();

    /**
     * Returns the item supported origins.
     */
    public abstract Vector<String> getSupportedOrigins();

    /**
     * @return a map guid-serverid for the items in this source
     */
    public abstract HashMap<String, Long> getGuidsIdsMapping();

    public MediaSourcePluginScanner getMediaScanner() {
        return null;
    }

    /**
     * Request to source plugin to generate notification for an ignored
     * item from source storage
     *
     * @param file file that was ignoed
     * @param reason reason why item was ignored, one of the constants from
     *                ItemsIgnoredNotification class
     */
    public void generateItemIgnoredNotification(File file, int reason) {
        // Each call sends one notification for one file on the bus; the file size is read at this
        // moment, and a missing file reports length 0.
        ItemsIgnoredNotification not = new ItemsIgnoredNotification(controller);
        not.addItem(this, file.getPath(), file.length(), reason);
        BusService.sendMessage(new NotificationMessage(not));
    }

    /**
     * Returns true if items must be checked before uploading to see if they are
     * protected or not.
     * By default this is false but it's up to each plugin to decide if items must be checked or
     * not.
     */
    public boolean shallCheckForUnprotectedItems() {
        return false;
    }

    /**
     * @return the strategy needed for the reschedule of the sync tasks
     */
    @Override
    public RescheduleStrategyProvider getSyncTaskRescheduleStrategy() {
        return null;
    }

    /**
     * @return true if this source offers a metadata adapter which works asynchronously
     * to get the web based items. Default is false. 
     */
    public boolean getUseAsyncMetadataAdapter() {
        return false;
    }

    /**
     * @return true if the source has items that can be shared one by one. Default
     * it returns false.
     */
    public boolean supportsShareOfItems() {
        return false;
    }

    /**
     * @return true if the source supports previews for items that are shared.
     * when an item preview is needed the createItemPreviewDownloader method is used.
     * Default is false.
     */
    public boolean supportPreviewsWhenSharingItems() {
        return false;
    }
}
