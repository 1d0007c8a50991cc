/*
 * Supplies the Android full source view with its data. computeMetadata queries the source's
 * ordered view under the current filters and keeps the resulting cursor of item ids.
 * getMetadataMediaSetView and getMetadataSize then read that same cursor by position.
 * computeFoldersData returns a second cursor of folder rows for the folder filter. The
 * multi-select overrides keep the view's action-mode flag and the title in step, while
 * prepareActionMenu and actionItemClicked, called by the view, decide which selection actions
 * appear and run them.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.database.Cursor;
import android.view.Menu;

import com.digicel.space.R;

import com.gallavio.android.controller.AndroidFullSourceQueryResultProvider;
import com.gallavio.android.source.media.FolderThumbnailView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.controller.QueryResultProvider;
import com.gallavio.client.source.Folder;
import com.gallavio.client.source.Folders;
import com.gallavio.client.source.FoldersPlugin;
import com.gallavio.client.source.MediaSetView;
import com.gallavio.client.source.family.FamilyPlugin;
import com.gallavio.client.ui.MainScreen;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.FolderView;
import com.gallavio.client.ui.view.FullSourceView;
import com.gallavio.platform.storage.CursorQueryResult;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.Vector;

/**
 * Controller of the full view of a media source (pictures, videos, files): the items come from
 * the source's detailed ordered view with the current label, folder, service and search
 * filters, as a cursor of item ids for the view's grid; with a folder filter the sub-folders of
 * that folder are listed too (at a device's root, only that device's folders).
 */
public class AndroidChronologicalFullViewController extends FullSourceViewController {

    private static final String TAG_LOG = AndroidChronologicalFullViewController.class.getSimpleName();

    /**
     * The last cursor from computeMetadata, or null when that call failed; the media set view and
     * the size read only what that call returned.
     */
    private Cursor metadataCursor;

    public AndroidChronologicalFullViewController(FullSourceView view, Controller controller) {
        super(view, controller);
    }

    @Override
    public Object computeMetadata() {
        try {
            // The grid's CursorAdapter needs the key column under the name "_id"
            QueryResult qr = createMediaOrderedView().getItems(new String[] { "id AS _id" }, null, null,
                    getLabelFilter(), getFolderFilter(), getServiceFilter(),
                    getSearchFilter(), getFilterFromSearch());
            // Only a cursor-backed result is used; any other QueryResult type falls through and
            // counts as no data, the same as an IOException.
            if (qr instanceof CursorQueryResult) {
                metadataCursor = ((CursorQueryResult) qr).getCursor();
                return metadataCursor;
            }
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot compute metadata", e);
        }
        // Reset before returning null, so later media set views stop reading a cursor from an
        // earlier call.
        metadataCursor = null;
        return null;
    }

    /**
     * The sub-folders of the folder filter, or null when there is no folder filter.
     */
    @Override
    public Object computeFoldersData() {
        Folder folder = getFolderFilter();
        FoldersPlugin foldersPlugin = getFoldersPlugin();
        // Without a folder filter there are no sub-folders to list, and without a folders plugin
        // there is no table to read.
        if (folder == null || foldersPlugin == null) {
            return null;
        }
        try {
            Folders folders = foldersPlugin.getFolders();
            Table table = folders.getTable();
            table.open();
            QueryFilter qf = table.createQueryFilter();
            // Rows whose parent id equals the filtered folder's id are its direct children;
            // getColIndexOrThrow throws if the column name is not in the table.
            qf.setValueFilter(table.getColIndexOrThrow(folders.getParentFolderIdColumn()), true, QueryFilter.EQUAL, folder.getId());
            // The device filter narrows the rows only at the root. Example: device D at
            // FOLDER_ID_NONE gives rows with parent NONE and device name D; inside folder 12 it
            // gives every row whose parent is 12.
            if (getDeviceFilter() != null && folder.getId() == Folders.FOLDER_ID_NONE) {
                // A device's own folders are the top ones named after it; their sub-folders name none
                qf.setValueFilter(table.getColIndexOrThrow(Folders.FOLDER_DEVICE_NAME), true, QueryFilter.EQUAL,
                        getDeviceFilter().getDeviceId());
            }
            QueryResult qr = table.query(qf);
            if (qr instanceof CursorQueryResult) {
                return ((CursorQueryResult) qr).getCursor();
            }
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot compute folders", e);
        }
        // Errors and non-cursor results both give null, the same result as having no folder
        // filter.
        return null;
    }

    /**
     * Folders are shown as square tiles, like the item thumbnails.
     */
    @Override
    public FolderView createFolderView() {
        // The cast requires the view's container UI screen to be an Activity.
        return new FolderThumbnailView((Activity) view.getContainerUiScreen());
    }

    @Override
    public Object getActionMode() {
        // Null when the view is not an AndroidFullSourceView or has no action mode open; the title
        // and action updates below treat null as not being in multi-selection.
        return view instanceof AndroidFullSourceView ? ((AndroidFullSourceView) view).getActionMode() : null;
    }

    @Override
    protected MediaSetView getMetadataMediaSetView() {
        // The cursor is captured now, so the returned view keeps reading this cursor even after a
        // later computeMetadata replaces the field.
        final Cursor cursor = metadataCursor;
        return new MediaSetView() {
            public int getCount() {
                // A closed cursor counts as empty, so a view that outlives its cursor reports 0
                // items instead of failing.
                return (cursor == null || cursor.isClosed()) ? 0 : cursor.getCount();
            }

            public Long getItemAt(int position) {
                // moveToPosition returns false outside 0 to count-1, so an out-of-range position
                // gives null. Column 0 is the _id alias selected in computeMetadata.
                if (cursor == null || cursor.isClosed() || !cursor.moveToPosition(position)) {
                    return null;
                }
                return cursor.getLong(0);
            }
        };
    }

    @Override
    public int getMetadataSize() {
        // A fresh media set view is built only to read the count of the current cursor.
        return getMetadataMediaSetView().getCount();
    }

    @Override
    protected QueryResultProvider getQueryResultProvider() {
        // A new provider on each call, carrying only the source's id.
        return new AndroidFullSourceQueryResultProvider(sourcePlugin.getId());
    }

    @Override
    public boolean supportsFolderFilter() {
        // The label, folder and search filters are all passed into the query in computeMetadata,
        // so all three are reported as supported.
        return true;
    }

    @Override
    public boolean supportsLabelFilter() {
        return true;
    }

    @Override
    public boolean supportsSearchFilter() {
        return true;
    }

    @Override
    protected void enterMultiSelectMode() {
        super.enterMultiSelectMode();
        if (view instanceof AndroidFullSourceView) {
            ((AndroidFullSourceView) view).setActionModeStarted(true);
        }
        // The title is updated last, after super and the view's flag, so it follows the mode just
        // entered.
        updateActionBarTitle();
    }

    @Override
    protected void exitMultiSelectMode() {
        super.exitMultiSelectMode();
        if (view instanceof AndroidFullSourceView) {
            ((AndroidFullSourceView) view).setActionModeStarted(false);
        }
        updateActionBarTitle();
    }

    /**
     * In multi-selection the title goes to the action mode, otherwise to the main screen when
     * this view is its current tab.
     */
    @Override
    public void updateActionBarTitle() {
        // A null title leaves the shown title unchanged.
        final String title = computeActionBarTitle();
        if (title == null) {
            return;
        }
        // The title is computed on the calling thread and set on the UI thread. The action mode is
        // looked up again there, since it may have opened or closed in between.
        view.runOnUIThread(new Runnable() {
            public void run() {
                Object actionMode = getActionMode();
                if (actionMode != null) {
                    ((android.support.v7.view.ActionMode) actionMode).setTitle(title);
                } else if (isCurrentFullSourceView() && view.getContainerUiScreen() instanceof MainScreen) {
                    ((MainScreen) view.getContainerUiScreen()).setTitle(title);
                }
            }
        });
    }

    @Override
    protected boolean updateActionBarActions() {
        Object actionMode = getActionMode();
        // invalidate asks the action mode to prepare its menu again; true tells the caller the
        // actions were refreshed.
        if (actionMode != null) {
            ((android.support.v7.view.ActionMode) actionMode).invalidate();
            return true;
        }
        return false;
    }

    /**
     * Shows the actions of the selection that apply: select all or none, remove from the album
     * browsed, post to the family hub while the family plugin is on.
     */
    void prepareActionMenu(Menu menu) {
        // Select all hides once every item is selected, select none shows while any item is, and
        // remove-from-label shows only while browsing a label.
        menu.findItem(R.id.menuid_multiselect_selectall).setVisible(!areAllItemsSelected());
        menu.findItem(R.id.menuid_multiselect_selectnone).setVisible(getSelectedItemsCount() > 0);
        menu.findItem(R.id.menuid_multiselect_remove_from_label).setVisible(isFilteredByLabel());
        // Posting needs the family plugin both set up and enabled.
        FamilyPlugin familyPlugin = controller.getSourcePluginManager().getFamilyPlugin();
        menu.findItem(R.id.menuid_multiselect_post_to_family).setVisible(familyPlugin != null && familyPlugin.isEnabled());
    }

    /**
     * Runs the action of the selection's menu item; an action on the items ends the selection.
     */
    boolean actionItemClicked(int id) {
        // The ids are copied before any action runs, so actions that change the selection still
        // act on what the user had chosen.
        Vector<Long> selected = new Vector<Long>(getSelectedItemsIds());
        // Select all and select none return early and keep multi-selection on. Every other known
        // action falls through to setMultiSelectEnabled(false) below, and an unknown id returns
        // false with nothing changed.
        if (id == R.id.menuid_multiselect_selectall) {
            selectAllItems();
            return true;
        } else if (id == R.id.menuid_multiselect_selectnone) {
            unselectAllItems();
            return true;
        } else if (id == R.id.menuid_multiselect_save) {
            saveItems(selected);
        } else if (id == R.id.menuid_multiselect_add_to_label) {
            addToLabelsSelected();
        } else if (id == R.id.menuid_multiselect_remove_from_label) {
            removeFromLabelsSelected();
        } else if (id == R.id.menuid_multiselect_send_to) {
            sendTo();
        } else if (id == R.id.menuid_multiselect_post_to_family) {
            postToFamilyHubSelected();
        } else if (id == R.id.menuid_multiselect_share) {
            displayManager.promptSelection((Screen) view.getContainerUiScreen(),
                    localization.getLanguage("open_item_menu_share"),
                    shareItemsDropdown(selected, getSelectedCopyrightedItemsCount() > 0), 0);
        } else {
            return false;
        }
        // Multi-selection ends even for share, whose dialog may still be open; the dialog's
        // options were built from the copied ids.
        setMultiSelectEnabled(false);
        return true;
    }
}
