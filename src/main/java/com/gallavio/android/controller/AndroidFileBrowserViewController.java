package com.gallavio.android.controller;

import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.fragments.AndroidFileBrowserView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FileBrowserViewController;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Android controller of a file browser: the children of the current folder are computed in
 * background and shown through a list adapter whose rows show the name, whether the entry is a
 * folder and whether the file is selected.
 */
public class AndroidFileBrowserViewController extends FileBrowserViewController {

    private static final String TAG_LOG = AndroidFileBrowserViewController.class.getSimpleName();

    protected final AndroidFileBrowserView androidFileBrowserView;
    protected final FileListAdapter listAdapter;

    /**
     * The children shown, replaced when a background reload completes.
     */
    private List<File> currentChildren = new ArrayList<File>();

    public AndroidFileBrowserViewController(AndroidFileBrowserView androidFileBrowserView, Controller controller) {
        super(androidFileBrowserView, controller);
        this.androidFileBrowserView = androidFileBrowserView;
        // The adapter starts with an empty list until the first reload completes.
        this.listAdapter = new FileListAdapter();
    }

    public FileListAdapter getListAdapter() {
        return listAdapter;
    }

    @Override
    protected List<File> getCurrentParentFolderChildren() {
        return currentChildren;
    }

    /**
     * Lists the current folder in background (the filters may read the metadata tables), then
     * shows the result on the UI thread.
     */
    @Override
    protected void reloadListView() {
        // The progress indicator stays on until asyncListViewReloadCompleted runs on the UI
        // thread.
        androidFileBrowserView.setListProgressVisible(true);
        new AsyncTask<Void, Void, List<File>>() {
            @Override
            protected List<File> doInBackground(Void... params) {
                try {
                    // Listing runs off the UI thread; a failure is logged and shown as an empty
                    // folder, so the progress is still hidden.
                    return computeCurrentParentFolderChildren();
                } catch (Exception e) {
                    Log.error(TAG_LOG, "Cannot list folder " + getCurrentFolder(), e);
                    return new ArrayList<File>();
                }
            }

            @Override
            protected void onPostExecute(List<File> children) {
                // The list is replaced, not changed in place, so the adapter and
                // getCurrentParentFolderChildren share the same new list.
                currentChildren = children;
                listAdapter.setItems(children);
                asyncListViewReloadCompleted();
            }
        }.execute();
    }

    @Override
    protected void refreshListView() {
        // Redraws the current rows without listing the folder again, e.g. after a selection
        // changes.
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Called on the UI thread once the children of the current folder are shown.
     */
    protected void asyncListViewReloadCompleted() {
        androidFileBrowserView.setListProgressVisible(false);
    }

    /**
     * @return the screen hosting the browser
     */
    public Screen getContainerScreen() {
        return (Screen) androidFileBrowserView.getContainerUiScreen();
    }

    /**
     * The rows of the browser: one per child of the current folder.
     */
    public class FileListAdapter extends BaseAdapter {

        private List<File> items = new ArrayList<File>();

        void setItems(List<File> items) {
            // Keeps the given list itself rather than a copy.
            this.items = items;
            notifyDataSetChanged();
        }

        public List<File> getItems() {
            return items;
        }

        public int getCount() {
            return items.size();
        }

        public File getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            // Ids are positions, so they are not stable across reloads of a different folder.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row keeps the old row's state, so every field below is set again for this
            // file.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.rowfilebrowser, parent, false);
            File file = getItem(position);
            ((TextView) row.findViewById(R.id.rowfilebrowser_lblname)).setText(computeFileName(file));
            ((ImageView) row.findViewById(R.id.rowfilebrowser_imgicon)).setImageResource(
                    file.isDirectory() ? R.drawable.ic_filebrowser_folder : R.drawable.ic_filebrowser_file);
            CheckBox check = (CheckBox) row.findViewById(R.id.rowfilebrowser_chkselected);
            // Folders cannot be selected, so their checkbox is hidden; files show their current
            // selection.
            check.setVisibility(file.isDirectory() ? View.GONE : View.VISIBLE);
            check.setChecked(isFileSelected(file));
            return row;
        }
    }
}
