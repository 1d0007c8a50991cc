package com.gallavio.client.controller;

import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.view.FileBrowserView;
import com.gallavio.platform.FileSystemInfo;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;
import com.gallavio.util.MediaUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Base controller for a file browser that starts at a default folder or the navigation root and
 * keeps a list of selected files across toggles. Subclasses supply the children list and the list
 * view refresh.
 */
public abstract class FileBrowserViewController {

    private static final String TAG_LOG = FileBrowserViewController.class.getSimpleName();

    private final FileBrowserView view;

    protected final Controller controller;
    protected final Localization localization;
    protected final Customization customization;
    protected final DisplayManager displayManager;

    /**
     * ROOT_FOLDER is matched by reference (==) in isRoot and computeCurrentParentFolderChildren.
     * Only this instance counts as the root; another File("/") is listed from disk as a normal
     * folder.
     */
    private final File ROOT_FOLDER = new File("/");

    private File currentFolder;
    private final List<File> selectedFiles = new ArrayList<File>();
    private File defaultFolder = null;
    private FileBrowserFilter fileBrowserFilter;

    private final List<File> sdCardRoots;
    private final File primarySdCardRoot;

    public FileBrowserViewController(FileBrowserView view, Controller controller) {
        this.view = view;
        this.controller = controller;

        localization = controller.getLocalization();
        customization = controller.getCustomization();
        displayManager = controller.getDisplayManager();

        sdCardRoots = new ArrayList<File>();
        // The roots must be filled before the primary root is read and before init(), because
        // openRootFolder and back navigation check this list.
        fillSDCardRoots(sdCardRoots);

        primarySdCardRoot = getPrimarySdCardRoot();
    }

    /**
     * Must return the File corresponding to the "root" of the sd-card that is
     * the primary storage of the device.
     * @return The primary sd-card root file.
     */
    protected File getPrimarySdCardRoot() {
        FileSystemInfo fileSystemInfo = PlatformFactory.createFileSystemInfo();
        return new File(fileSystemInfo.getSDCardRoot());
    }

    /**
     * Set the folder which will be picked as the default starting point for
     * file navigation.
     *
     * @param defaultFolder the folder which will be picked as the default
     *        starting point for   file navigation.
     */
    protected void setDefaultFolder(File defaultFolder) {
        this.defaultFolder = defaultFolder;
    }

    /**
     * Returns the folders that represents the roots of all the sd-cards
     * managed by this component. The roots will be used in the navigation of
     * the folders to have a logical navigation. The returned set does not
     * contain the filesystem root "/" as managed in this controller, since
     * getting the root of the navigation change the value of the current folder
     * to go to the sdcard root one, rather then to move to the internal root
     * one. This way the user can move from one card to the other without
     * passing through the root one.
     */
    protected void fillSDCardRoots(List<File> sdCardRoots) {
        MediaUtils mediaUtils = PlatformFactory.createMediaUtils();
        Vector<String> storagePaths = mediaUtils.getAllStorageCardsAvailable();
        for(String storagePath : storagePaths){
            sdCardRoots.add(new File(storagePath));
        }
    }

    public void init() {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Init view");
        }

        view.setEmptyViewText(computeEmptyViewText());

        // If the default folder is unset or does not exist, browsing starts at the navigation
        // root.
        if(doesDefaultFolderExist()) {
            openFolder(defaultFolder);
        } else {
            openRootFolder();
        }
    }

    public void onFileSelected(File file) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "File selected: " + file.getPath());
        }

        // Directories are always opened and never added to the selection; only plain files toggle.
        if(file.isDirectory()) {
            // When changing directory we deselect all items. This is an
            // hypotesis to contemplate that the user doens't group
            // items from different directories
            unselectAllFiles();
            openFolder(file);
        } else {
            handleSelectedFile(file);
        }
    }

    /**
     * @return true if the event has been consumed, false otherwise
     */
    public boolean onBackPressed() {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Back button pressed");
        }
        boolean eventHandled = false;
        // At "/", or at the single sd-card root that stands in for the root, back is not consumed,
        // so the host screen can handle it.
        if(isRoot(currentFolder) || isTheOnlySdCardRoot(currentFolder)) {
            // We can't go up in the hierarchy

            // Returning false, we make possible to other views that the back
            // event bubbles from this view
            eventHandled = false;
        } else if(isSdCardRoot(currentFolder)) {
            // When we are in one of the sd card roots, we move to the root of
            // the navigation
            openRootFolder();
            eventHandled = true;
        } else {
            // In all the other cases, we can browse the hierarchy up
            openUpFolder();
            eventHandled = true;
        }
        return eventHandled;
    }

    public File getCurrentFolder() {
        return currentFolder;
    }

    public void setFilter(FileBrowserFilter filter) {
        fileBrowserFilter = filter;
    }

    protected void reloadView() {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Reloading view");
        }
        view.setPath(computeCurrentParentFolderPath());
        reloadListView();
    }

    private void openFolder(File folder) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Opening folder: " + folder.getPath());
        }
        currentFolder = folder;
        reloadView();
    }

    private void openUpFolder() {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Opening up folder");
        }
        // getParentFile() returns null only for a top-level path. That case is caught earlier,
        // because "/" and the card roots are handled above.
        openFolder(currentFolder.getParentFile());
    }

    private void openRootFolder() {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Opening root folder");
        }
        // With exactly one card the root is that card. With zero or several cards it is "/", which
        // then lists sdCardRoots (possibly empty).
        if(sdCardRoots.size() == 1) {
            // Only one sd card is available: the user is kept inside its
            // directory instead of moving out to the whole file system.
            openFolder(sdCardRoots.get(0));
        } else {
            openFolder(ROOT_FOLDER);
        }
    }

    /**
     * Handle the selection of a file by the user. When this method is called
     * in the default implementation the user is toggling the selection state
     * of the current file.
     * @param file the selected file.
     */
    protected void handleSelectedFile(File file) {
        // Checking for selection first means clicking a selected file always deselects it, even if
        // it is no longer selectable.
        if(isFileSelected(file)) {
            removeFromSelectedFiles(file);
        } else if(isFileSelectable(file)) {
            addToSelectedFiles(file);
        } else {
            investigateFileNotSelectable(file);
        }
    }

    /**
     * Select all selectable files in the current folder
     */
    protected void selectAllFiles() {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Selecting all files");
        }
        // Collects into a batch so selectedItemsChanged fires once, even if nothing is added.
        // Directories and files already selected are skipped to keep the list free of duplicates.
        Vector<File> allFiles = new Vector<File>();
        for (File file : getCurrentParentFolderChildren()) {
            if (isFileSelectable(file)) {
                if (!file.isDirectory()) {
                    if(!isFileSelected(file)) {
                        allFiles.add(file);
                    }
                }
            } else {
                investigateFileNotSelectable(file);
            }
        }
        addToSelectedFiles(allFiles);
    }

    /**
     * This method is invoked when a file that is not "selectable" is tried to
     * be selected by the user. Subclasses can use this method to perform some
     * kind of feedback to the user or log information.
     *
     * @param file
     */
    protected void investigateFileNotSelectable(File file) {
    }

    /**
     * Calculates the number of selectable files.
     * @return the number of selectable files.
     */
    protected int getSelectableFilesCount() {
        int count = 0;
        for(File file : getCurrentParentFolderChildren()) {
            // Counts only plain files, matching what selectAllFiles can select; directories never
            // count.
            if(!file.isDirectory() && isFileSelectable(file)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Unselect all previously selected files
     */
    protected void unselectAllFiles() {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Unselecting all files");
        }
        clearSelectedFiles();
    }

    /**
     * The subclass can perform actions when the selected items have been
     * changed (for example updating any UI status). This callback is called
     * either when the items are selected, when are unselected or when all the
     * items are cleared. By default a refresh of the listview is called.
     * If this does not meet the requirements of the specialized file manager
     * this method can be overridden.
     */
    protected void selectedItemsChanged() {
        refreshListView();
    }

    /**
     * Returns true if the file can be selected.
     * @param file
     */
    protected boolean isFileSelectable(File file) {return true;}

    /**
     * Add the file to the list of the selected files.
     * @param file
     */
    protected void addToSelectedFiles(File file) {
        // No duplicate check here; callers make sure the file is not already selected.
        selectedFiles.add(file);
        selectedItemsChanged();
    }

    /**
     * Add the files to the list of the selected files.
     * @param files
     */
    protected void addToSelectedFiles(Vector<File> files) {
        selectedFiles.addAll(files);
        selectedItemsChanged();
    }
    /**
     * Remove the file from the list of the selected files.
     * @param file
     */
    protected void removeFromSelectedFiles(File file) {
        selectedFiles.remove(file);
        selectedItemsChanged();
    }

    /**
     * Remove all the files from the list of the selected file.
     */
    protected void clearSelectedFiles() {
        selectedFiles.clear();
        selectedItemsChanged();
    }

    /**
     * Return the current selected files
     */
    protected List<File> getSelectedFiles() {
        // Returns the live list, so changes made by the caller go straight into the selection
        // without firing selectedItemsChanged.
        return selectedFiles;
    }

    /**
     * Return true if the file has been selected and it's contained in
     * selectedFiles list
     * @param file
     */
    protected boolean isFileSelected(File file) {
        return selectedFiles.contains(file);
    }

    protected abstract List<File> getCurrentParentFolderChildren();

    protected List<File> computeCurrentParentFolderChildren() {

        if (Log.isLoggable(Log.TRACE) && currentFolder != null && currentFolder.getPath() != null) {
            Log.trace(TAG_LOG, "Computing children for current parent folder: " + currentFolder.getPath());
        }

        List<File> children = null;
        // The virtual root shows the card roots list itself, unsorted and unfiltered, instead of
        // the contents of "/". Callers must not modify it.
        if (currentFolder == ROOT_FOLDER) {
            children = sdCardRoots;
        } else {
            children = new ArrayList<File>();
            File[] files = getCurrentFileList();
            // The file list can be null, e.g. when the folder cannot be read
            if(files == null){
                return children;
            }
            for (File file : files) {
                // Hidden and unreadable entries are dropped.
                if (file.isHidden()) {
                    continue;
                }
                if (!file.canRead()) {
                    continue;
                }
                // The filter may return a substitute File, or null to drop the entry.
                file = filterFile(file);
                if(file != null) {
                    // Insertion sort keeps folders first, then files, each case-insensitively by
                    // name. For example, names "b", "A" and folder "z" end up as z, A, b.
                    int position = findPosition(file, children);
                    children.add(position, file);
                }
            }
        }
        return children;
    }

    public File[] getCurrentFileList(){
        return currentFolder.listFiles();
    }

    /**
     * Given a file calculates the name to present to the user
     * @param file
     */
    protected String computeFileName(File file) {
        // Card roots show a localized storage name instead of their folder name. Card roots other
        // than the primary one share the single "secondary" label.
        if (isSdCardRoot(file)) {
            if (isPrimarySdCardRoot(file)) {
                return localization.getLanguage("files_selective_upload_primary_storage_name");
            } else {
                return localization.getLanguage("files_selective_upload_secondary_storage_name");
            }
        } else {
            return file.getName();
        }
    }

    protected abstract void reloadListView();

    protected abstract void refreshListView();

    private String computeCurrentParentFolderPath() {
        return currentFolder.getPath();
    }

    protected String computeEmptyViewText() {
        return localization.getLanguage("file_browser_empty_text_default");
    }

    private boolean doesDefaultFolderExist() {
        return defaultFolder != null && defaultFolder.exists();
    }

    private int findPosition(File file, List<File> children) {
        if (file.isDirectory()) {
            return findPositionForDirectory(file, children);
        } else {
            return findPositionForFile(file, children);
        }
    }

    private int findPositionForFile(File file, List<File> children) {
        for (int i = 0; i < children.size(); i++) {
            File child = children.get(i);
            if (child.isDirectory()) {
                continue;
            }
            // Ties are not "first", so equal names keep arrival order, after existing entries.
            if(comesFirst(file, child)) {
                return i;
            }
        }
        return children.size();
    }

    private int findPositionForDirectory(File file, List<File> children) {
        for (int i = 0; i < children.size(); i++) {
            File child = children.get(i);
            // The first file marks the end of the folder block, so a folder placed here goes after
            // all folders that sort before it.
            if (!child.isDirectory()) {
                return i;
            }
            if(comesFirst(file, child)) {
                return i;
            }
        }
        return children.size();
    }

    private boolean comesFirst(File file, File other) {
        String name = file.getName();
        String otherName = other.getName();
        int c = name.compareToIgnoreCase(otherName);
        return c < 0;
    }

    private File filterFile(File file) {
        if(fileBrowserFilter != null) {
            return fileBrowserFilter.filterFile(file);
        } else {
            return file;
        }
    }

    private boolean isSdCardRoot(File file) {
        // Uses File.equals, which compares paths, unlike isRoot's reference check.
        return file != null && sdCardRoots.contains(file);
    }

    private boolean isPrimarySdCardRoot(File file) {
        return file != null && file.equals(primarySdCardRoot);
    }

    private boolean isTheOnlySdCardRoot(File file) {
        return file != null && sdCardRoots.contains(file) && sdCardRoots.size() == 1;
    }

    private boolean isRoot(File file) {
        return file != null && file == ROOT_FOLDER;
    }
}
