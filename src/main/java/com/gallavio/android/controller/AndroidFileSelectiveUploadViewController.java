package com.gallavio.android.controller;

import android.support.v7.view.ActionMode;
import android.view.Menu;

import com.digicel.space.R;
import com.gallavio.android.activities.AndroidSelectiveUploadScreen;
import com.gallavio.android.fragments.AndroidFileBrowserView;
import com.gallavio.android.source.media.file.FileSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FileBrowserFilter;
import com.gallavio.client.controller.SelectiveUploadViewController;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.source.local.LocalOperationsHandler;
import com.gallavio.client.source.local.SourceDigitalLifeConstraint;
import com.gallavio.client.source.local.SourceExcludedItemsConstraint;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.SelectiveUploadScreen;
import com.gallavio.storage.Tuple;
import com.gallavio.util.StringUtil;

import java.io.File;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This is the ViewController for the selective upload case (Android).
 * It extends AndroidFileBrowserViewController and it is specialized as follow:
 * <ul>
 * <li>use a filter which hides the files that are already imported
 * and the files whose extension belongs to another media source</li>
 * <li>hide the progress bar, as there is no need for it in this case</li>
 * </ul>
 */
public class AndroidFileSelectiveUploadViewController extends AndroidFileBrowserViewController implements SelectiveUploadViewController {

    private FileSourcePlugin fileSourcePlugin;

    /**
     * Installs the selective upload filter and resolves the file source plugin with id 256, which
     * the size checks, the metadata lookups and the extension filter all read later.
     */
    public AndroidFileSelectiveUploadViewController(AndroidFileBrowserView fileBrowserView, Controller controller) {
        super(fileBrowserView, controller);

        setFilter(new FilesSelectiveUploadFilter());
        // The cast assumes plugin 256 is a FileSourcePlugin; a null result here makes every later
        // size check and tuple lookup fail.
        fileSourcePlugin = (FileSourcePlugin)controller.getSourcePluginManager().getSourcePlugin(SourcePluginManager.FILES_ID);
        hideProgressBar();
    }

    public void selectAllItems() {
        selectAllFiles();
    }

    /**
     * Clearing the selection also leaves multi-select mode, because the mode follows whether
     * anything is selected.
     */
    public void unselectAllItems() {
        unselectAllFiles();
        enableMultiSelectMode(false);
    }

    @Override
    public void onFileSelected(File f) {
        // The mode before the change is read from whether an action mode exists, so the screen's
        // state rather than a stored flag decides whether a switch is needed.
        boolean multiSelectEnabled = ((AndroidSelectiveUploadScreen)getContainerScreen()).getActionMode() != null;
        super.onFileSelected(f);
        // For example, selecting the first file turns 0 into 1 and enters the mode, while
        // unselecting the last one turns 1 into 0 and leaves it; changes between nonzero counts do
        // not toggle it.
        boolean multiSelectEnabledNew = getSelectedItemsCount() > 0;
        if (multiSelectEnabled != multiSelectEnabledNew) {
            enableMultiSelectMode(multiSelectEnabledNew);
            updateActionBarTitle();
        }
    }

    @Override
    protected boolean isFileSelectable(File file) {
        // The size limit is checked before the inherited rules, so an oversized file is never
        // selectable, whatever the superclass decides.
        if (isFileSizeBiggerThanMaxAllowed(file)) {
            return false; // File is not selectable
        } else {
            return super.isFileSelectable(file);
        }
    }

    @Override
    protected void investigateFileNotSelectable(File file) {
        // Only the size case gets a message here; files rejected for other reasons are refused
        // without any feedback.
        if (isFileSizeBiggerThanMaxAllowed(file)) {
            tryingToUploadFileBiggerThanMaxAllowedSize();
        }
    }

    /**
     * This callback is called each time the selected files change.
     * This implementation updates the action mode menu and the title.
     */
    @Override
    protected void selectedItemsChanged() {
        super.selectedItemsChanged();

        updateActionModes();
        updateActionBarTitle();
    }

    @Override
    protected void asyncListViewReloadCompleted() {
        super.asyncListViewReloadCompleted();
        updateActionModes();
        updateActionBarTitle();
    }

    @Override
    protected String computeEmptyViewText() {
        return localization.getLanguage("source_placeholder_selective_upload_text_files_empty");
    }

    /**
     * A file whose length equals the limit exactly still counts as allowed.
     */
    private boolean isFileSizeBiggerThanMaxAllowed(File f) {
        return f.length() >  fileSourcePlugin.getConfig().getMaxItemSize();
    }

    private void tryingToUploadFileBiggerThanMaxAllowedSize() {
        String message = localization.getLanguageWithSource("multiselect_cannot_select_for_size", fileSourcePlugin.getTag());
        // The size shown to the user comes from the customization, not from the plugin config used
        // by the check, so the two values must be kept in step.
        String maxFileSizeFormatted = StringUtil.getFormattedSize(customization.getMaxAllowedFileSizeForItems(),
                localization.getLanguage("accountsettings_unitsMB"), localization.getLanguage("accountsettings_unitsGB"));
        message = StringUtil.replaceAll(message, "${MAX_SIZE}", maxFileSizeFormatted);
        
        displayManager.showMessage(getContainerScreen(), message);
    }

    @Override
    public void setMultiSelectEnabled(boolean enabled) {
        // ignored: multiselect mode follows the selection count
    }

    public int getSelectedItemsCount() {
        return getSelectedFiles().size();
    }

    public boolean areAllItemsSelected() {
        // If selected files were counted that are no longer selectable, the count would exceed the
        // selectable total and this would return false.
        return getSelectedItemsCount() == getSelectableFilesCount();
    }

    /**
     * Selected files without a metadata tuple are imported first so they have a key to return; a
     * file whose import still yields no tuple is left out of the result.
     */
    public Collection<Long> getSelectedItemsIds() {
        Vector<Long> ret = new Vector<Long>();
        for (File f: getSelectedFiles()) {
            Tuple insertedTuple = getTupleForFile(f);
            if (insertedTuple == null) {
                //
                // The file which is being uploaded has not been added to the
                // repository. It needs to be added before uploading it
                //
                addFileToDigitalLife(f);
                insertedTuple = getTupleForFile(f);
            }
            if (insertedTuple != null) {
                ret.add((Long)insertedTuple.getKey());
            } 
        }
        return ret;
    }

    public int getSelectedIllicitItemsCount() {
        return 0;
    }

    public Vector<Long> getSelectedIllicitItemsIds() {
        return new Vector<Long>(0);
    }

    /**
     * Currently this feature is not implemented for the Android client.
     */
    public boolean supportsSearchFilter() {
        return false;
    }

    /**
     * Currently this feature is not implemented for the Android client.
     */
    public boolean onSearchPressed() {
        return false;
    }

    /**
     * Currently this feature is not implemented for the Android client.
     */
    public void cancelFilter() {
    }

    /**
     * Currently this feature is not implemented for the Android client.
     */
    public boolean isFilteredBySearch() {
        return false;
    }

    private void addFileToDigitalLife(File f) {
        // Bandwidth saver status is ignored so that an explicit user upload is not held back by
        // that setting.
        LocalOperationsHandler pluginOpHandler = new LocalOperationsHandler(fileSourcePlugin.getMediaMetadata(),
                                                                            fileSourcePlugin,
                                                                            new SourceDigitalLifeConstraint(fileSourcePlugin,
                                                                                                            controller.getBandwidthSaverController(),
                                                                                                            false).setIgnoreBandwidthSaverStatus(true),
                                                                            new SourceExcludedItemsConstraint(fileSourcePlugin));

        // A return of -4 means the import alone was not enough, so a second call is needed before
        // the tuple can be found.
        int ret = pluginOpHandler.handleImportOperation(f);
        // -4: the import requires an add or update operation
        if (ret == LocalOperationsHandler.OPERATION_RESULT_FAILED_ITEM_NOT_FOUND) {
            pluginOpHandler.handleAddOrUpdateOperation(f);
        }
    }

    private Tuple getTupleForFile(File file) {
        return MediaMetadataUtils.findItemForLocalFile(file, fileSourcePlugin.getMetadataTable());
    }

    private void hideProgressBar() {
        // The progress bar is hidden only when the container is a SelectiveUploadScreen; other
        // containers are left untouched.
        if(androidFileBrowserView.getContainerUiScreen() instanceof SelectiveUploadScreen) {
            ((SelectiveUploadScreen)androidFileBrowserView.getContainerUiScreen()).setVisibilityOfProgressBar(false);
        }
    }

    /**
     * Update action modes. If "all selected" then change 
     * from "Select all" option to "Select none" option.
     */
    private void updateActionModes() {
        ActionMode actionMode = ((AndroidSelectiveUploadScreen)getContainerScreen()).getActionMode();
        if (actionMode != null) {
            Menu menu = actionMode.getMenu();
            if (menu != null) {
                // Only files currently listed are counted, so selections hidden by the filter do
                // not make "Select none" appear.
                int numberOfSelectedItemsInScreen = numberOfSelectedItemsInScreen();
                //
                // Enable buttons
                //
                if (numberOfSelectedItemsInScreen < getSelectableFilesCount()) {
                    menu.findItem(R.id.menuid_multiselect_selectall).setVisible(true);
                    menu.findItem(R.id.menuid_multiselect_selectnone).setVisible(false);
                    menu.findItem(R.id.menuid_multiselect_selectall).setEnabled(true);
                } else if (numberOfSelectedItemsInScreen == getSelectableFilesCount()) {
                    menu.findItem(R.id.menuid_multiselect_selectall).setVisible(false);
                    menu.findItem(R.id.menuid_multiselect_selectnone).setEnabled(true);
                    menu.findItem(R.id.menuid_multiselect_selectnone).setVisible(true);
                } else {
                    menu.findItem(R.id.menuid_multiselect_selectall).setVisible(true);
                    menu.findItem(R.id.menuid_multiselect_selectall).setEnabled(true);
                    menu.findItem(R.id.menuid_multiselect_selectnone).setVisible(false);
                }
            }
        }
    }

    /**
     * Selected items that are currently shown on the screen.
     * @return the number of selected files among the listed ones
     */
    private int numberOfSelectedItemsInScreen() {
        int selectedInScreen = 0;
        // Each file listed runs one lookup in the selected collection, so the cost grows with the
        // list size times the cost of that lookup.
        for (File f: listAdapter.getItems()) {
            if (getSelectedFiles().contains(f)) {
                selectedInScreen++;
            }
        }
        return selectedInScreen;
    }

    private void updateActionBarTitle() {
        ActionMode actionMode = ((AndroidSelectiveUploadScreen)getContainerScreen()).getActionMode();
        if (actionMode != null) {
            actionMode.setTitle(computeTitle());
        } else {
            ((AndroidSelectiveUploadScreen)getContainerScreen()).getSupportActionBar().setTitle(
                    localization.getLanguage("actionbar_select_items"));
        }
    }

    private String computeTitle() {
        //
        // Compute title.
        // - N Selected
        // - Select items (if no files are selected)
        //
        String title = null;
        int selectedItemsCount = getSelectedItemsCount();
        if (selectedItemsCount > 0) {
            title = StringUtil.replaceAll(localization.getLanguage("actionbar_items_selected"),
                            "${N}", String.valueOf(selectedItemsCount));
        } else {
            title = localization.getLanguage("actionbar_select_items");
        }
        return title;
    }

    private void enableMultiSelectMode(boolean enable) {
        ((AndroidSelectiveUploadScreen)getContainerScreen()).enableMultiselectMode(enable);
    }

    /**
     * This callback is called to notify that the scan has ended
     * In this implementation, the callback is ignored, as we don't need 
     * to monitor scan progress.
     */
    public void notifyScanCompleted() {
    }

    private class FilesSelectiveUploadFilter implements FileBrowserFilter {

        /**
         * Built lazily on first use and never refreshed, so working sources that change later are
         * not taken into account.
         */
        private Vector<String> excludedExtensions = null;

        /**
         * Filter the given file basing on its extension and import state.
         */
        public File filterFile(File file) {
            // Returning null hides the file, whether its extension belongs to another media source
            // or it is already in the metadata table.
            if (!isSupportedFile(file) || isFileAlreadyImported(file)) {
                return null;
            } else {
                return file;
            }
        }

        private boolean isFileAlreadyImported(File file) {
            return getTupleForFile(file) != null;
        }

        private boolean isSupportedFile(File f) {
            // With no dot the index becomes 0 and the whole name is treated as the extension; only
            // a name whose single dot comes first is rejected.
            int indexOfExtension = f.getName().lastIndexOf(".") + 1;
            if (indexOfExtension == 1) {
                //
                // The only dot is the first character of the name
                //
                return false;
            }
            String extension = f.getName().substring(indexOfExtension);
            return isSupportedExtension(extension);
        }

        private boolean isSupportedExtension(String extension) {
            if (excludedExtensions == null) {
                excludedExtensions = new Vector<String>();
                fillExcludedExtensions();
            }
            // The extension is lowercased before comparing, but the stored extensions are added
            // exactly as the sources report them.
            return !excludedExtensions.contains(extension.toLowerCase());
        }

        private void fillExcludedExtensions() {
            Enumeration<SourcePlugin> enumeration = controller.getSourcePluginManager().getWorkingSources();
            while (enumeration.hasMoreElements()) {
                SourcePlugin sourcePlugin = enumeration.nextElement();
                // The file source's own extensions are never excluded; only other media sources
                // claim extensions for themselves.
                if (sourcePlugin != fileSourcePlugin) {
                    if (sourcePlugin.isMedia()) {
                        GallavioMediaSyncSource fss = (GallavioMediaSyncSource) sourcePlugin.getSyncSource();
                        String[] supportedExtensions = fss.getSupportedExtensions();
                        for (String extension: supportedExtensions) {
                            if (!excludedExtensions.contains(extension)) {
                                excludedExtensions.add(extension);
                            }
                        }
                    } 
                }
            }
        }
    }
}
