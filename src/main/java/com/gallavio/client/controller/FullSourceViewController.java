package com.gallavio.client.controller;

import com.gallavio.client.engine.ServiceImportStatusChangedMessage;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.ContentResolver;
import com.gallavio.client.source.Device;
import com.gallavio.client.source.Devices;
import com.gallavio.client.source.Folder;
import com.gallavio.client.source.Folders;
import com.gallavio.client.source.FoldersBusMessage;
import com.gallavio.client.source.FoldersPlugin;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.LabelMembershipBusMessage;
import com.gallavio.client.source.MediaSetView;
import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.MetadataMultipleOperationsBusMessage;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.ThumbnailsProvider;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.LabelPickerResultReceiver;
import com.gallavio.client.ui.SaveToResultReceiver;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.FolderView;
import com.gallavio.client.ui.view.FolderViewBinder;
import com.gallavio.client.ui.view.FolderViewFactory;
import com.gallavio.client.ui.view.FullSourceView;
import com.gallavio.client.ui.view.FullSourceViewContainer;
import com.gallavio.client.ui.view.OnClickListener;
import com.gallavio.client.ui.view.SourceDetailedThumbnailViewFactory;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.client.ui.view.ThumbnailViewFactory;
import com.gallavio.sapisync.source.SapiSyncSource;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Extends ThumbnailsGridViewController by adding capabilities needed by
 * FullSourceView.
 * A folder filter can be set to show only the items in that folder, this can
 * be changed later by opening another a folder.
 *
 */
public abstract class FullSourceViewController extends ThumbnailsGridViewController 
        implements FolderViewBinder, FolderViewFactory, BusMessageHandler {

    protected static final String LABEL_PICKER_INFO_ITEM_IDS = "label_picker_info_ids";
    private static final String TAG_LOG = FullSourceViewController.class.getSimpleName();

    /**
     * Keeps the handle to the view
     */
    protected FullSourceView view;

    /**
     * The source plugin
     */
    protected SourcePlugin sourcePlugin;

    /**
     * Folder where we are showing contents.
     */
    private Folder filterByFolder;
    private Device filterByDevice;
    private Service filterByService;
    private Label filterByLabel;
    /**
     * The folder tree used to filter folder on available parents
     */
    private FolderTree filterByFolderTree;

    /**
     * Selected copyrighted items
     */
    protected final Vector<Long> selectedCopyrightedItems = new Vector<Long>();

    /**
     * The metadata of the items to be shown.
     */
    private Object metadata;
    /**
     * The folders data
     */
    private Object foldersData;
    private boolean registeredOnBus = false;

    private ItemPlayerStatusChangeMessageListener itemPlayerStatusChangeListener;

    private MetadataTableBasicUpdater foldersUpdater;
    private MetadataTableBasicUpdater metadataUpdater;
    private MetadataTableBasicUpdater labelMembershipUpdater;

    private MetadataTableEventHandler metadataTableEventHandler;
    private FoldersTableEventHandler foldersTableEventHandler;
    private LabelMembershipTableEventHandler labelMembershipTableEventHandler;

    private final AddToLabelHandler addToLabelHandler;
    private final RemoveFromLabelHandler removeFromLabelHandler;
    private final FamilyHubActionHandler familyHubActionHandler;
    private final SaveItemsHandler saveItemsHandler;
    private final Devices devices;


    private final ThumbnailsProvider thumbnailsProvider;
    
    public FullSourceViewController(ThumbnailsGridView view, Controller controller) {
        super(view, controller);
        this.view = (FullSourceView) view;
        this.controller = controller;

        this.localization = controller.getLocalization();
        customization = controller.getCustomization();

        this.sourcePlugin = this.view.getSourcePlugin();

        this.addToLabelHandler = new AddToLabelHandler (sourcePlugin, controller);
        this.removeFromLabelHandler = new RemoveFromLabelHandler (sourcePlugin, controller);
        this.familyHubActionHandler = new FamilyHubActionHandler (controller);
        this.saveItemsHandler = new SaveItemsHandler (sourcePlugin, controller);
        this.devices = controller.getDevices();

        // The plugin's sync source is cast to SapiSyncSource; any other sync source type throws
        // ClassCastException while the controller is being built.
        this.thumbnailsProvider = new ThumbnailsProvider((SapiSyncSource) sourcePlugin.getSyncSource(), controller);

        setDisplayManager(controller.getDisplayManager());

        // Listen for events coming from the metadata dao and the folder dao
        registerBusListenerIfNeeded();
    }

    /**
     * Overriden to save the item ids of a pending label picker.
     * {@inheritDoc}
     */
    @Override
    public void saveState(Map<String, Object> bundle) {
        super.saveState(bundle);
        List<Long> itemIds = addToLabelHandler.getLabelPickerInfoItemIDs();
        // The key is only written while a label picker is pending, so restoreState treats a
        // missing key as nothing to restore.
        if (itemIds != null) {
            bundle.put(LABEL_PICKER_INFO_ITEM_IDS, itemIds);
        }
    }

    /**
     * Overriden to restore the item ids of a pending label picker.
     * {@inheritDoc}
     */
    @Override
    public void restoreState(Map<String, Object> bundle) {
        // The key is removed before super.restoreState runs, so the superclass never sees this
        // controller's entry.
        if (bundle.containsKey(LABEL_PICKER_INFO_ITEM_IDS)) {
            List<Long> itemIDs = (List<Long>) bundle.get(LABEL_PICKER_INFO_ITEM_IDS);
            bundle.remove(LABEL_PICKER_INFO_ITEM_IDS);
            if (itemIDs != null) {
                addToLabelHandler.setLabelPickerInfoItemIDs(itemIDs);
            }
        }

        super.restoreState(bundle);
    }

    public void setDisplayManager(DisplayManager displayManager) {
        this.displayManager = displayManager;
    }

    /**
     * Initializes the content of the view
     */
    @Override
    public void initView() {
        view.setMetadataActive(true);
        view.setFoldersActive(false);

        updateView();
    }

    public MediaOrderedView createMediaOrderedView () {
        return sourcePlugin.createDetailedMediaOrderedView(getDataTable());
    }

    @Override
    protected void enterMultiSelectMode() {
        super.enterMultiSelectMode();
        refreshFoldersDataView();
    }

    public Table getDataTable() {
        return sourcePlugin.getMetadataTable();
    }

    /**
     * Overwritten to open the item in a Previewer, keeping the current
     * filters and the selected item
     */
    @Override
    protected void openItem(Long itemId) {
        Previewer previewer = new Previewer(sourcePlugin, controller);
        QueryResultProvider provider = getQueryResultProvider()
            .withFolderFilter(getFolderFilter())
            .withLabelFilter(getLabelFilter())
            .withServiceFilter(getServiceFilter())
            .withSearchStringFilter(getSearchFilter(), getFilterFromSearch())
            .atItemId(itemId);

        // Context sent to the previewer: 1 for an unfiltered view, 2 for label, 3 for folder. It
        // stays -1 for other filters such as service or device, and also for a search filter when
        // there is no label or folder.
        int extra_source_view= Previewer.VIEW_SOURCE_OTHERS;

        //Extra view context info to send to the preview
        if (!isFiltered()) {
            extra_source_view = Previewer.VIEW_SOURCE_SOURCE_SCREEN;
        } else if (isFilteredByLabel()){
            extra_source_view = Previewer.VIEW_SOURCE_FILTERED_BY_LABEL;
        } else if (isFilteredByFolder()){
            extra_source_view = Previewer.VIEW_SOURCE_FILTERED_BY_FOLDER;
        }

        previewer.open(provider, extra_source_view);


    }

    /**
     * Unselects all the items, including the copyrighted ones.
     */
    @Override
    public void unselectAllItems() {
        selectedCopyrightedItems.clear();
        super.unselectAllItems();
    }

    /**
     * Selects all the selectable items of the current metadata media set.
     * Depending on the filters active this could be different from the whole set
     * of items in the current media source.
     */
    @Override
    public void selectAllItems() {
        // The selection is rebuilt from scratch, and only items that isItemSelectable rejects with
        // null are added. selectedCopyrightedItems is rebuilt alongside it.
        selectedItemsIds.clear();
        selectedCopyrightedItems.clear();
        MediaSetView mediaSetView = getMetadataMediaSetView();
        for (int i = 0; i < mediaSetView.getCount(); ++i) {
            Long itemId = mediaSetView.getItemAt(i);
            // we need to check if the item is selectable before adding it
            if (isItemSelectable(itemId) == null) {
                selectedItemsIds.add(itemId);
                if (isCopyrighted(getTupleForItemId(itemId))) {
                    selectedCopyrightedItems.add(itemId);
                }
            }
        }

        // A shortfall means some items were skipped. The message quotes the configured maximum
        // size, formatted in MB or GB.
        if (mediaSetView.getCount() != selectedItemsIds.size()) {
            // Not all selected!  show msg
            String errorMsg = localization.getLanguageWithSource("multiselect_all_cannot_select_for_size",
                    sourcePlugin.getTag());

            String maxSizeFormatted = StringUtil.getFormattedSize(sourcePlugin.getConfig().getMaxItemSize(),
                    localization.getLanguage("accountsettings_unitsMB"),
                    localization.getLanguage("accountsettings_unitsGB"));
            errorMsg = StringUtil.replaceAll(errorMsg, "${MAX_SIZE}", maxSizeFormatted);
            displayManager.showMessage((Screen) view.getContainerUiScreen(), errorMsg);
        }
        selectedItemsChanged();
        refreshMetadataView();
    }
    
    public boolean areAllItemsSelected() {
        return getSelectedItemsCount() == getMetadataSize();
    }
    
    public boolean areSomeItemsSelected() {
        return getSelectedItemsCount() > 0 && getSelectedItemsCount() < getMetadataSize();
    }

    
    public void onFolderClicked(FolderView fv) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onFolderClicked: " + fv.getFolder() + " current device is " + getDeviceFilter());
        }
        // Folder clicks are ignored while multi-select is on. bindFolderView also disables folder
        // views in that mode.
        if (!isMultiSelectEnabled()) {
            // We don't support opening folders in selection mode
            Folder f = fv.getFolder();

            // ChildFolders do not have a device id.  Only magic folders have a device
            // and there is no parent for device.  So, a child folder does not have device->
            // but its parent would.
            if (f.getType() == Folders.FOLDER_TYPE_MAGIC && getDeviceFilter() != null) {
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "this is a magic folder, setting device name:  " + getDeviceFilter());
                }

                f.setDeviceName(getDeviceFilter().getDeviceId());
            }

            filter(f);
        }
    }

    /**
     *{@inheritDoc}
     */
    @Override
    protected void checkAndSelectItem(ThumbnailView tv) {
        super.checkAndSelectItem(tv);
        if(sourcePlugin != null) {
            ContentResolver contentResolver = sourcePlugin.getContentResolver();
            if(contentResolver != null) {
                //When an item is selected, we check if it's flagged as not available locally.
                //Then we search if is available in the local cache and update the remote status consequently
                contentResolver.updateRemoteStatus(tv.getItem(), getDataTable());
            }
        }

    }

    protected String computeActionBarTitle() {

        String title = null;
        if (isCurrentFullSourceView()) {
            if (this.filterByLabel != null) { // We are in label mode
                Log.debug(TAG_LOG, "We are in label mode");
                title = localization.getLanguageWithSource("actionbar_items_filtered_with_label", sourcePlugin.getTag());
                title = StringUtil.replaceAll(title, "${LABEL}", filterByLabel.getName());

                if (isMultiSelectEnabled()) { // We are in multi-select mode into label mode
                    Log.debug(TAG_LOG, "We are in multi-select mode into label mode");
                    title = getActionBarTitleStringWithMultiSelectEnabled();
                }
            } else if (this.filterByService != null) { // We are in service mode
                Log.debug(TAG_LOG, "We are in service mode");
                title = localization.getLanguageWithNumber("actionbar_items_filtered_with_service",
                        getMetadataSize());
                title = StringUtil.replaceAll(title, "${SERVICE_NAME}", filterByService.getDisplayName());

                if (isMultiSelectEnabled()) { // We are in multi-select mode into service mode
                    Log.debug(TAG_LOG, "We are in multi-select mode into service mode");
                    title = getActionBarTitleStringWithMultiSelectEnabled();
                }

            } else if (Folders.createOrRetrieveFolderRoot().equals(this.filterByFolder)) {
                if (filterByDevice == null) { // We are in folder mode
                    Log.debug(TAG_LOG, "We are in folder mode with the root folder , no device selected");
                    title = localization.getLanguage("actionbar_action_folders");

                    if (isMultiSelectEnabled()) { // We are in multi-select mode into folder mode
                        Log.debug(TAG_LOG, "We are in multi-select mode into folder mode");
                        title = getActionBarTitleStringWithMultiSelectEnabled();
                    }
                } else {
                    title = filterByDevice.getDeviceDescription();
                }
            } else if (this.filterByFolder != null) { // We are in folder mode
                Log.debug(TAG_LOG, "We are in folder mode");
                title = localization.getLanguageWithNumber("actionbar_items_filtered_with_folder",
                        getMetadataSize());
                title = StringUtil.replaceAll(title, "${FOLDER}", filterByFolder.getName());

                if (isMultiSelectEnabled()) { // We are in multi-select mode into folder mode
                    Log.debug(TAG_LOG, "We are in multi-select mode into folder mode");
                    title = getActionBarTitleStringWithMultiSelectEnabled();
                }
            } else if (isMultiSelectEnabled()) { // We are in multi-select mode
                Log.debug(TAG_LOG, "We are in multi-select mode");
                title = getActionBarTitleStringWithMultiSelectEnabled();
            } else {
                if (sourcePlugin.getConfig().getEnabled()) {
                    Log.debug(TAG_LOG, "We are in normal mode and source is enabled");
                    title = localization.getLanguageWithSource("type", sourcePlugin.getTag());
                } else {
                    Log.debug(TAG_LOG, "We are in normal mode but source is disabled");
                    title = sourcePlugin.getLabel();
                }
            }
        } else if (this instanceof SelectiveUploadViewController) {
            Log.debug(TAG_LOG, "We are in selective upload view");
            title = getActionBarTitleStringWithMultiSelectEnabled();
        }


        return title;
    }

    /**
     * Updates the previewables count in the parentheses ( ) in the action
     * bar title.
     *
     * @param title
     * @param number
     * @return
     */
    private String updatePreviewablesCount(String title, String number) {
        String newTitle = title;
        // The count is the text between the first '(' and the end. Anything after the closing
        // parenthesis is dropped: "Photos (3) new" with 5 becomes "Photos (5)".
        if (title.contains("(")) {
            newTitle = title.substring(0, title.indexOf('(') + 1)
                    + number + ")";
        }

        return newTitle;
    }

    private String getActionBarTitleStringWithMultiSelectEnabled() {
        String titleMultiSelect;
        int count = getSelectedItemsCount();
        if (count > 0) { // We have ${N} items selected.
            String items_selected = localization.getLanguage("actionbar_items_selected");
            titleMultiSelect = StringUtil.replaceAll(items_selected, "${N}", String.valueOf(count));
        } else {
            titleMultiSelect = localization.getLanguage("actionbar_select_items");
        }
        return titleMultiSelect;
    }


    @Override
    protected void selectItem(Long itemId) {
        // Copyrighted items are tracked before the item is selected in the
        // super class
        Tuple tupleItem = getTupleForItemId(itemId);
        if (isCopyrighted(tupleItem)) {
            selectedCopyrightedItems.add(itemId);
        }
        super.selectItem(itemId);
    }

    @Override
    protected void unselectItem(Long itemId) {
        // Vector.remove(Object) is used here, so an id that was never tracked is ignored.
        selectedCopyrightedItems.remove(itemId);
        super.unselectItem(itemId);
    }

    public int getSelectedCopyrightedItemsCount() {
        return selectedCopyrightedItems.size();
    }


    @Override
    public boolean backPressed() {
        boolean result = true;
        Log.debug(TAG_LOG, "Back Pressed");
        boolean handled = false;
        if (isMultiSelectEnabled()) {
            setMultiSelectEnabled(false);
            handled = true;
        } else if (isFiltered() || isSearchActive() || isSearchExpanded()) {
            if (StringUtil.isNotNullNorEmpty(getSearchFilter())) {
                cancelFilterBySearch();
                return result; //handled
            } else if (isSearchExpanded()) {
                return result;
            } else if (getDeviceFilter() != null && getFolderFilter() != null
                    && getFolderFilter().equals(Folders.createOrRetrieveFolderRoot())) {

                // At the root folder of a device the back press is not handled here
                return false;

            } else if (getFolderFilter() != null && getFolderFilter().isMagicFolder()) {

                if (StringUtil.isNotNullNorEmpty(getFolderFilter().getDeviceName())) {
                    Log.debug(TAG_LOG, "We are inside magic folder, let's go up one level to the device it belongs");
                    Device device = devices.getDevice(getFolderFilter().getDeviceName());
                    // An unknown device name still produces a placeholder Device, so the user is
                    // never left stuck inside the folder.
                    if (device == null) {
                        device = new Device(getFolderFilter().getDeviceName(), "", 0);
                    }
                    filter(device);
                    return result;
                } else if (filterByDevice != null){
                    // when filter by devices we use name as "description"
                    // eg Galaxy S5 - SM-G900F
                    // so it will fail to retrieve the device by name
                    filter(filterByDevice);
                    return result;
                } else {
                    Log.debug(TAG_LOG, "We are inside magic folder, but we don't have a device.  we don't know where to go");
                }

                return false;
            } else if (isFilteredByDevice() && Folders.createOrRetrieveFolderRoot().equals(getFolderFilter())) {
                Log.debug(TAG_LOG, "Filtered by device, let's filter from root folder");
                filterFromRootFolder();
                return result;
            } else if (isFilteredByFolder()) {
                Log.debug(TAG_LOG, "Filtered by folder, let's filter from first available folder");
                Folder folderFilter = getFolderFilter();
                // get parent folder and filter
                handled = filterOnFirstAvailableParent(folderFilter);
            }
        }
        // Only the branches that fall through to here refresh the title. The early returns rely on
        // filter() or the cancel calls to update it.
        updateActionBarTitle();
        result = handled;
        return result;
    }

    /**
     * Returns whether this view is the full source view currently shown by
     * its container
     */
    protected boolean isCurrentFullSourceView() {
        boolean isCurrent = false;
        Object container = view.getContainerUiScreen();
        if (container instanceof FullSourceViewContainer) {
            FullSourceView currentView = ((FullSourceViewContainer)container).getCurrentFullSourceView();
            if (currentView == view) {
                isCurrent = true;
            }
        }
        return isCurrent;
    }


    public ThumbnailViewFactory createThumbnailViewFactory() {
        return new SourceDetailedThumbnailViewFactory(sourcePlugin.getThumbnailViewFactory(),
                (Screen)view.getContainerUiScreen());
    }

    @Override
    public boolean bindMetadataAndLocalThumbnail(ThumbnailView tv, Tuple item, ThumbnailView.BindToken token) {
        super.bindMetadataAndLocalThumbnail(tv, item, token);
        boolean remoteThumbnailPending = false;

        if (controller.getDownloadMonitor().isItemScheduleToPreformOperation(sourcePlugin.getSyncSource().getSourceUri(), tv.getItemId())) {
            tv.setItemDownloading();
        }
        
        ThumbnailsProvider.ThumbnailInfo thumbnailInfo = thumbnailsProvider.getLocalThumbnail(item);
        // When a local thumbnail exists, no remote fetch is requested. Otherwise the return value
        // tells the caller whether bindRemoteThumbnail is worth calling.
        if (StringUtil.isNotNullNorEmpty(thumbnailInfo.localPath)) {
            tv.setThumbnailPath(thumbnailInfo.localPath, token);
            remoteThumbnailPending = false;
        } else {
           remoteThumbnailPending = thumbnailInfo.remoteThumbnailAvailable;
        }

        return remoteThumbnailPending;
    }

    @Override
    public void bindRemoteThumbnail(ThumbnailView tv, Tuple item, ThumbnailView.BindToken token) {
        final String path = thumbnailsProvider.getRemoteThumbnail(item, getDataTable());
        tv.setThumbnailPath(path, token);
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public void bindFolderView(final FolderView view, Tuple item) {
        view.setFolder(Folders.createFolderFromTuple(item));
        view.setViewEnabled(!isMultiSelectEnabled());
        view.setOnClickListener(new OnClickListener() {
            /**
             * {@inheritDoc}
             */
            @Override
            public void onClick() {
                onFolderClicked(view);
            }
        });
    }

    @Override
    public boolean runOnSeparateThread() {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The unregister calls mirror the registrations in registerBusListenerIfNeeded.
        // MetadataMultipleOperationsBusMessage and the item player listener are unregistered too.
        BusService.unregisterMessageHandler(MetadataBusMessage.class, metadataTableEventHandler);
        BusService.unregisterMessageHandler(MetadataMultipleOperationsBusMessage.class, metadataTableEventHandler);
        if (!(this instanceof SelectiveUploadViewController)) {
            BusService.unregisterMessageHandler(ItemPlayer.ItemPlayerStatusChangeMessage.class, itemPlayerStatusChangeListener);
        }
        BusService.unregisterMessageHandler(FoldersBusMessage.class, foldersTableEventHandler);
        BusService.unregisterMessageHandler(LabelMembershipBusMessage.class, labelMembershipTableEventHandler);
        BusService.unregisterMessageHandler(ServiceImportStatusChangedMessage.class, this);
        registeredOnBus = false;

        // The listeners are detached before the references are dropped, so a message already in
        // flight cannot reach a destroyed updater.
        metadataTableEventHandler.setListener(null);
        metadataTableEventHandler = null;
        metadataUpdater.onDestroy();
        metadataUpdater = null;

        foldersTableEventHandler.setListener(null);
        foldersTableEventHandler = null;
        labelMembershipTableEventHandler.setListener(null);
        labelMembershipTableEventHandler = null;

        foldersUpdater.onDestroy();
        foldersUpdater = null;
        labelMembershipUpdater.onDestroy();
        labelMembershipUpdater = null;
    }

    @Override
    public void onResume(Widget widget) {
        super.onResume(widget);
       
        // The widget passed to onResume replaces the stored view. It must be a FullSourceView, or
        // the cast throws.
        view = (FullSourceView) widget;
        
        registerBusListenerIfNeeded();
    }

    protected FoldersPlugin getFoldersPlugin() {
        return controller.getSourcePluginManager().getFoldersSource();
    }

    protected Folders getFolders() {
        return getFoldersPlugin().getFolders();
    }

    protected void registerBusListenerIfNeeded() {
        // registeredOnBus stops duplicate registration across repeated resumes. The handlers are
        // created once and then reused when the controller registers again after onDestroy.
        if (!registeredOnBus) {
            if (metadataTableEventHandler == null) {
                metadataTableEventHandler = new MetadataTableEventHandler(getDataTable(), sourcePlugin);
                metadataUpdater = new MetadataTableBasicUpdater(new Runnable() {
                    public void run() {
                        reloadMetadata();
                    }
                });
                metadataTableEventHandler.setListener(metadataUpdater);
            }
            BusService.registerMessageHandler(MetadataBusMessage.class, metadataTableEventHandler);
            BusService.registerMessageHandler(MetadataMultipleOperationsBusMessage.class, metadataTableEventHandler);

            if (foldersTableEventHandler == null) {
                foldersTableEventHandler = new FoldersTableEventHandler();
                foldersUpdater = new MetadataTableBasicUpdater(new Runnable() {
                    public void run() {
                        reloadFoldersData();
                    }
                });
                foldersTableEventHandler.setListener(foldersUpdater);
            }
            BusService.registerMessageHandler(FoldersBusMessage.class, foldersTableEventHandler);
            
            if (labelMembershipTableEventHandler == null) {
	            labelMembershipTableEventHandler = new LabelMembershipTableEventHandler();
	            labelMembershipUpdater = new MetadataTableBasicUpdater(new Runnable() {
                    public void run() {
                        // Membership changes only matter while a label filter is active. When the
                        // last item leaves the label, the filter is dropped so the view does not
                        // stay empty.
                        if (isFilteredByLabel()) {
                            reloadMetadata();
                            if (getMetadataSize() == 0) {
                                cancelFilterByLabel();
                            }
                        }
                    }
                });
                labelMembershipTableEventHandler.setListener(labelMembershipUpdater);
            }
            
            BusService.registerMessageHandler(LabelMembershipBusMessage.class, labelMembershipTableEventHandler);

            if (itemPlayerStatusChangeListener == null) {
                itemPlayerStatusChangeListener = new ItemPlayerStatusChangeMessageListener();
            }

            // A selective upload view does not react to player status changes.
            if (!(this instanceof SelectiveUploadViewController)) {
                BusService.registerMessageHandler(ItemPlayer.ItemPlayerStatusChangeMessage.class, itemPlayerStatusChangeListener);
            }

            BusService.registerMessageHandler(ServiceImportStatusChangedMessage.class, this);
            
            registeredOnBus = true;
        }
    }

    /**
     * Updates the cached records for the current dataset
     * WARNING: this is a costly operation that should be called infrequently
     * or just once.
     */
    public void reloadMetadata() {
        // Invalidate the metadata so the view is synchronously
        // dettached from the current data.
        invalidateMetadata();

        refreshMetadataView();
    }

    /**
     * Updates the cached records of folders
     * WARNING: this is a costly operation that should be called infrequently
     * or just once.
     */
    public void reloadFoldersData() {
        
        // The filter folder is looked up again because the folders table may have changed. If the
        // folder is gone, the view moves to its closest surviving ancestor, which is why the tree
        // built at filter time is kept.
        Folder currentFolder = getFolderFilter();
        
        if (currentFolder != null) {
                       
            // A folder with id -1 and no device name is the root folder, which is not stored in
            // the table and must not be looked up by id.
            if (currentFolder.getId() == Folders.FOLDER_ID_NONE && currentFolder.getDeviceName().isEmpty()) {
                filterByFolder = Folders.createOrRetrieveFolderRoot(); 
            } else {
                filterByFolder = getFolders().retrieveFolder(currentFolder.getId());
            }
            
            if (filterByFolder == null) {

                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Unable to find folder with id " + currentFolder.getId() + ", search first parent");
                }
                // folder is null, we have to get the first parent on hierarchy which exists
                if (!filterOnFirstAvailableParent(currentFolder)) {
                    Log.debug(TAG_LOG, "Unable to find a parent for this folder, cancelling filter ");
                    cancelFilterByFolder();
                }
                // The filter call made above has already reloaded the folders, so going on here
                // would reload them a second time against a stale tree.
                return; // reloadDataSet will be called form filterByFolder if call happens
            }
            // The ancestor tree is rebuilt from the fresh folder so that a later deletion still
            // finds its parents.
            filterByFolderTree = new FolderTree(filterByFolder);
        }
        // Invalidate the folders data so the view is synchronously
        // dettached from the current data.
        invalidateFoldersData();
        refreshFoldersDataView();
    }

    private boolean filterOnFirstAvailableParent(Folder folder) {
        boolean handled = false;
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Filtering on first parent of folder " + folder.getName() + " with device " + folder.getDeviceName());
        }
        // Magic folder, filter by device
        if (folder.isMagicFolder() && StringUtil.isNotNullNorEmpty(folder.getDeviceName())) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Magic Folder, filtering by device " + folder.getDeviceName());
            }
            Device device = devices.getDevice(folder.getDeviceName());
            if (device == null) {
                device = new Device(folder.getDeviceName(), "", 0);
            }
            filter(device);
            handled = true;
        } else if (filterByFolderTree != null && folder != null){ // Normal folder
            Folder parent = filterByFolderTree.getFirstAvailableParent(folder.getId());

            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Found parent of of folder " + folder.getName() + ": parent is " + (parent == null ? " null" : parent.getName()));
            }
            if (parent != null) {
                // When the first surviving parent is the root, the view returns to the device if
                // the folder belongs to one, because the root of a device is shown through the
                // device filter.
                if (parent.equals(Folders.createOrRetrieveFolderRoot())) {
                    // we need to check if the folder has device or not: if it has
                    // then we have to filter by device, otherwise we have to filter by
                    // root folder
                    if (StringUtil.isNotNullNorEmpty(folder.getDeviceName())) {
                        if (Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Filtering by device " + folder.getDeviceName());
                        }
                        Device device = devices.getDevice(folder.getDeviceName());
                        if (device == null) {
                            device = new Device(folder.getDeviceName(), "", 0);
                        }
                        filter(device);
                    } else {
                        if (Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Filtering by root folder " + parent.getName());
                        }
                        filter(parent);
                    }
                } else {
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Filtering by folder " + parent.getName());
                    }
                    filter(parent);
                }
                handled = true;
            } else {
                // No available parent was found: if the folder belongs to a device
                // we filter by device, otherwise we simply filter from root folder
                if (StringUtil.isNotNullNorEmpty(folder.getDeviceName())) {
                    Device device = devices.getDevice(folder.getDeviceName());
                    if (device == null) {
                        device = new Device(folder.getDeviceName(), "", 0);
                    }
                    filter(device);
                } else {
                    filterFromRootFolder();
                }
                handled = true;
            }
        }
        return handled;
    }

    /**
     * reload folders and metadata
     */
    @Override
    public void reloadDataSetAndUpdateView() {

        // Folders are shown only while a folder filter is set. Metadata is always active.
        if (getFolderFilter() != null) {
            setFoldersActive(true);
            setMetadataActive(true);
        } else {
            setFoldersActive(false);
            setMetadataActive(true);
        }
        reloadMetadata();
        reloadFoldersData();
    }

    /**
     * Updates the cached data for the current dataset and notify the views
     * WARNING: this is a costly operation that should be called infrequently
     * or just once.
     */
    public void refreshMetadataView() {
        if (view != null) {
            view.updateMetadata(getMetadata());
        }
        updateActionBarTitle();
    }

    public void refreshFoldersDataView() {
        if (view != null) {
            view.updateFolders(getFoldersData());
        }
        updateActionBarTitle();
    }

    /**
     * Update the view with the latest changes in the data.
     * WARNING: this is a costly operation that should be called infrequently
     * or just once.
     */
    @Override
    protected void updateView() {
        if (view != null) {
            view.updateMetadata(getMetadata());
            view.updateFolders(getFoldersData());
        }
        updateActionBarTitle();
    }

    /**
     * Returns computed metadata. It should exists or compute metadata.
     * @return
     */
    public Object getMetadata() {
        if (metadata == null) {
            metadata = computeMetadata();
        }
        return metadata;
    }

    /**
     * Returns computed folders data. It should exists or compute folders data.
     * @return
     */
    public Object getFoldersData() {
        if (foldersData == null) {
            foldersData = computeFoldersData();
        }

        return foldersData;
    }

    /**
     * Invalidates metadata so that it is computed again on next access
     */
    protected void invalidateMetadata() {
        metadata = null;
    }

    /**
     * Invalidates folders data so that it is computed again on next access
     */
    protected void invalidateFoldersData() {
        foldersData = null;
    }

    protected void setMetadataActive(boolean active) {
        view.setMetadataActive(active);
    }

    protected void setFoldersActive(boolean active) {
        view.setFoldersActive(active);
    }

    /**
     * Saves the given items through the save items handler
     */
    protected void saveItems(Vector<Long> ids) {
        Screen screen = (Screen) view.getContainerUiScreen();
        saveItemsHandler.saveItems(ids, (!sourcePlugin.getForceSelectionOfDownloadLocation()), screen);
     }

    protected void addToLabelsSelected() {
        if (getSelectedItemsCount() > 0) {
            //We make a copy of the selected items
            Vector<Long> selectedItemsIds = new Vector<Long>();
            selectedItemsIds.addAll(getSelectedItemsIds());

            addToLabelHandler.handlePromptLabelPickerForItems(selectedItemsIds, (Screen)view.getContainerUiScreen());
        }
    }

    protected void sendTo() {
        if (getSelectedItemsCount() > 0) {
            Screen screen = (Screen) view.getContainerUiScreen();

            boolean connectionAvailable =
                    displayManager.isConnectionAvailableOrDisplayMessage(screen, localization.getLanguage("no_connection_toast"));

            if (connectionAvailable) {
                displayManager.
                        showMessage((Screen) view.getContainerUiScreen(),
                                localization.getLanguage("native_share_sent_to_message"));
                Vector<Long> items = new Vector<Long>();
                items.addAll(getSelectedItemsIds());
                displayManager.nativeShare(items, sourcePlugin, controller);
            }
        }
    }

    /**
     * Handle "Remove From Label" option for the selected items
     */
    protected void removeFromLabelsSelected(){
        // Monitor
        HashMap<String, String> extras = new HashMap<String, String>();
        extras.put(localization.getLanguage("monitor_tag_action"), localization.getLanguage("monitor_tag_source_label_remove"));
        view.reportToMonitor(localization.getLanguageWithSource("monitor_tag_source_label", sourcePlugin.getTag()), extras);

        if (getSelectedItemsCount() > 0 && isFilteredByLabel()) {
            //We make a copy of the selected items
            Vector<Long> selectedItemsIds = new Vector<Long>();
            selectedItemsIds.addAll(getSelectedItemsIds());
            removeFromLabelHandler.handleRemoveItemsFromLabel(selectedItemsIds, getLabelFilter(), (Screen) view.getContainerUiScreen());
        }
    }

    protected void postToFamilyHubSelected(){
        if (getSelectedItemsCount() > 0) {
            //We make a copy of the selected items
            Vector<Long> selectedItemsIds = new Vector<Long>();
            selectedItemsIds.addAll(getSelectedItemsIds());

            familyHubActionHandler.postItemsToFamilyHub(selectedItemsIds, getDataTable(), sourcePlugin, (Screen) view.getContainerUiScreen());
        }
    }

    public LabelPickerResultReceiver getLabelPickerResultReceiver() {
        return addToLabelHandler;
    }

    public SaveToResultReceiver getSaveToResultReceiver () {
        return saveItemsHandler;
    }

    protected ShareDialogOption[] shareItemsDropdown(Collection<Long> ids, boolean hasCopyrightedItems) {
        Screen screen = (Screen) view.getContainerUiScreen();
        Vector<Long> items = new Vector<Long>();
        items.addAll(ids);

        OpenItemDialogController dc = new ShareDialogController(items, sourcePlugin, screen, controller, hasCopyrightedItems);

        return dc.getDropdownShareOptions();
    }

    /** It allows to retrieve a Tuple for a given itemId
     *
     * @param itemId
     * @return a tuple to access the item
     */
    protected Tuple getTupleForItemId(Long itemId) {
        return MediaMetadataUtils.retrieveItemTuple(itemId, getDataTable());
    }

    private boolean isCopyrighted(Tuple item) {
        return MediaMetadataUtils.isCopyrighted(item);
    }

    /**
     * Applies a filter: reloads data using given Label.
     *
     * Its value is used while selecting items from the table (so only matching
     * ones are included in the selection results). It is also rendered to the
     * user as the title of the screen so that he knows which filter is
     * currently being applied.
     */
    public void filter(Label label) {
        filterByLabel = label;
        reloadDataSetAndUpdateView();
    }

    /**
     * Applies a filter: reloads data using given Folder.
     *
     * Its value is used while selecting items from the table (so only matching
     * ones are included in the selection results). It is also rendered to the
     * user as the title of the screen so that he knows which filter is
     * currently being applied.
     */
    public void filter(Folder folder) {
        this.filterByFolder = folder;
        // The ancestor tree is built at filter time, while the parent chain still exists, so that
        // a later deletion can fall back to an ancestor.
        this.filterByFolderTree = new FolderTree(folder);
        reloadDataSetAndUpdateView();
    }
    
    /**
     * Applies a filter: reloads data from root folder filtered by device.
     *
     * Its value is used while selecting items from the table (so only matching
     * ones are included in the selection results). It is also rendered to the
     * user as the title of the screen so that he knows which filter is
     * currently being applied.
     */
    public void filter(Device device) {
        // The device filter always starts at the shared root folder. The label and service filters
        // are left as they are.
        filterByDevice = device;
        filterByFolder = Folders.createOrRetrieveFolderRoot();
        filterByFolderTree = new FolderTree(Folders.createOrRetrieveFolderRoot());
        reloadDataSetAndUpdateView();
    }

    /**
     * Applies a filter: reloads data using given Service.
     *
     * Its value is used while selecting items from the table (so only matching
     * ones are included in the selection results). It is also rendered to the
     * user as the title of the screen so that he knows which filter is
     * currently being applied.
     */
    public void filter(Service service) {
        filterByService = service;
        reloadDataSetAndUpdateView();
    }

    /**
     * applies the magic root folder
     */
    public void filterFromMagicFolder() {
        Folder magicFolder = getFolders().retrieveMagicFolder();
        filter(magicFolder);
    }

    /**
     * applies the root folder
     */
    public void filterFromRootFolder() {
        // The device and service filters are cleared before the folder filter is applied. The
        // magic folder takes priority over the plain root when one exists.
        filterByDevice = null;
        filterByService = null;

        if (getFolders().retrieveMagicFolder() != null) {
            filterFromMagicFolder();
        } else {
            filter(Folders.createOrRetrieveFolderRoot());
        }
    }

    public boolean isFilteredByRootFolder() {
        return  (filterByDevice == null &&  Folders.createOrRetrieveFolderRoot().equals(filterByFolder));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void clearFilterInternal() {
        super.clearFilterInternal();
        filterByDevice = null;
        filterByLabel = null;
        filterByFolder = null;
        filterByFolderTree = null;
        filterByService = null;
    }
    
    public void cancelFilterByLabel() {
        boolean reloadData = isFilteredByLabel();
        filterByLabel = null;
        if (reloadData) {
            reloadDataSetAndUpdateView();
        }
    }
    

    public void cancelFilterByService() {
        boolean reloadData = isFilteredByService();
        filterByService = null;
        if (reloadData) {
            reloadDataSetAndUpdateView();
        }
    }
    
    public void cancelFilterByFolder() {
        boolean reloadData = isFilteredByFolder();
        filterByFolder = null;
        // The tree is reset to the root rather than set to null, so filterOnFirstAvailableParent
        // can still run.
        filterByFolderTree = new FolderTree(Folders.createOrRetrieveFolderRoot());
        if (reloadData) {
            reloadDataSetAndUpdateView();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFiltered() {
        return super.isFiltered() || isFilteredByLabel() || isFilteredByFolder() || isFilteredByService() || isFilteredByDevice();
    }

    public boolean isFilteredByLabel() {
        return getLabelFilter() != null;
    }

    public Label getLabelFilter() {
        return filterByLabel;
    }

    public boolean isFilteredByFolder() {
        // This compares by identity, while other checks use equals(). It relies on
        // createOrRetrieveFolderRoot returning the same instance each time.
        return getFolderFilter() != null && getFolderFilter() != Folders.createOrRetrieveFolderRoot();
    }
    
    public boolean isFilteredByService() {
        return getServiceFilter() != null;
    }

    public boolean isFilteredByDevice() {
        return getDeviceFilter() != null;
    }

    public Folder getFolderFilter() {
        return filterByFolder;
    }

    @Override
    public Service getServiceFilter() {
        return filterByService;
    }

    public Device getDeviceFilter() {
        return filterByDevice;
    }

    /**
     * Switch to the Service Detail screen
     */
    public void viewConnectionServiceMenuOptionSelected() {
        if (getServiceFilter() != null) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("SERVICE_NAME_PARAM", getServiceFilter().getServiceName());
            params.put("PARENT_VIEW_PARAM", Controller.HOME_SCREEN_ID);
            displayManager.showScreenFromParent(
                    Controller.SERVICE_VIEW_CONNECTION_SCREEN_ID,
                    (Screen) view.getContainerUiScreen(), params);
        }
    }

    /**
     * Returns the filters available for the given service, as provided by
     * the MediaOrderedView of this source, excluding "NONE".
     *
     * @return the list of available Filters
     */
    @Override
    public List<String> filtersAvailable(Service service) {
        List<String> filters = new ArrayList<String>();
        filters.addAll(createMediaOrderedView().getAvailableFilters(service));

        // List.remove(Object) removes only the first "NONE". Duplicate entries would stay in the
        // list.
        if (filters.contains("NONE")) {
            filters.remove("NONE");
        }

        return filters;
    }

    /**
     * See filtersAvailable(). It turns the MediaFilter to Localized Media Filter
     * i.e LOCATION becomes Location
     *
     * @return a list of localizedFilters
     */
    @Override
    public List<String> getLocalizedFilters(Service service) {

        List<String> localizedFilters = new ArrayList<String>();
        for (String filter : filtersAvailable(service)) {
            // Only the LABEL entry is localized per source tag. For example, LOCATION is looked up
            // as "search_by_location".
            if (!filter.equals("LABEL")) {
                localizedFilters.add(localization.getLanguage("search_by_"
                        + filter.toLowerCase()));
            } else {
                localizedFilters.add(localization.getLanguageWithSource("search_by_"
                        + filter.toLowerCase(), sourcePlugin.getTag()));
            }
        }
        return localizedFilters;
    }

    @Override
    public void receiveMessage(BusMessage msg) {
        if(msg instanceof ServiceImportStatusChangedMessage) {
            ServiceImportStatusChangedMessage sms = (ServiceImportStatusChangedMessage)msg;
            // Only import changes for this source's remote URI refresh the empty view. A null
            // media type would throw here.
            if (sms.getMediaType().equals(sourcePlugin.getSyncSource().getConfig().getRemoteUri()) && view != null) {
                view.updateEmptyView(true);
            }
        }
    }

    /**
     * Computes the folders data for the current source
     * @return
     */
    public abstract Object computeFoldersData();

    /**
     * Computes the metadata for the current source
     * @return
     */
    public abstract Object computeMetadata();

    /**
     * Returns the ActionMode for the current source.
     * @return
     */
    public abstract Object getActionMode();

    /**
     * Should return the current metadata media set view
     * @return
     */
    protected abstract MediaSetView getMetadataMediaSetView();

    /**
     * Should return the number of selectable items for the current metadata
     * media set
     * @return
     */
    public abstract int getMetadataSize();

    protected abstract QueryResultProvider getQueryResultProvider();

    public abstract boolean supportsFolderFilter();
    
    public abstract boolean supportsLabelFilter();

    private class FolderTree {
        Map<Long, Long> map = new HashMap<Long, Long>();

        /**
         * Walks from the given folder up through its stored parents and records each child to
         * parent id pair. The walk ends when a parent id no longer resolves to a folder, so the
         * last entry can point at -1 (the root) or at an id that was already deleted.
         */
        public FolderTree(Folder folder) {
            while (folder != null) {
                long folderId = folder.getId();
                long parentId = folder.getParentId();
                map.put(folderId, parentId);

                Folder parentFolder = getFolders().retrieveFolder(parentId);
                folder = parentFolder;
            }
        }

        /**
         * Follows the recorded parent chain from folderId and returns the first ancestor that
         * still exists. For a chain 7 -> 5 -> -1 where folder 5 was deleted, asking for 7 skips 5
         * and returns the root. Null means the chain ran out before any ancestor resolved.
         */
        public Folder getFirstAvailableParent(long folderId) {
            Folder folder = null;
            while (map.containsKey(folderId)) {
                folderId = map.get(folderId);
                // A parent id of -1 has no stored folder, so it is mapped to the shared root
                // folder instead of being looked up.
                if (folderId == Folders.FOLDER_ID_NONE) {
                    folder = Folders.createOrRetrieveFolderRoot();
                } else {
                    folder = getFolders().retrieveFolder(folderId);
                }
                if (folder != null) {
                    break;
                }
            }
            return folder;
        }

        public String toString(){
            return map.toString();
        }
    }

    private class ItemPlayerStatusChangeMessageListener implements BusMessageHandler {

        @Override
        public void receiveMessage(BusMessage message) {

            if (message instanceof ItemPlayer.ItemPlayerStatusChangeMessage) {

                if(Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "ItemPlayerStatusChangeMessage - Full source view got item player status change message");
                }

                ItemPlayer.ItemPlayerStatusChangeMessage m = (ItemPlayer.ItemPlayerStatusChangeMessage) message;
                if (sourcePlugin == m.getRefreshablePlugin()) {
                    refreshMetadataView();
                }

            } else {

                if(Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "ItemPlayerStatusChangeMessage - Full source view got message, but is not an item player status change message!");
                }
            }
        }

        @Override
        public boolean runOnSeparateThread () {
            // Player status messages are handled off the bus thread, while this controller's own
            // messages stay on it.
            return true;
        }

    }
}
