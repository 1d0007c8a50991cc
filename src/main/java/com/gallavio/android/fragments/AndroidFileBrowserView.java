package com.gallavio.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.controller.AndroidFileBrowserViewController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.view.FileBrowserView;

import java.io.File;

/**
 * A fragment listing the files and folders of a directory of the device: a click on a folder
 * opens it, a click on a file toggles its selection. What the browser does with the choice is up
 * to its controller, created by createController().
 */
public class AndroidFileBrowserView extends Fragment implements FileBrowserView {

    protected Controller globalController;
    protected AndroidFileBrowserViewController fileBrowserViewController;

    private TextView pathView;
    private TextView emptyView;
    private View listProgress;
    private String emptyViewText;

    public AndroidFileBrowserView() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The global controller must be set before createController, because subclasses pass it to
        // their own controllers.
        globalController = AppInitializer.i(getActivity()).getController();
        // Created in onCreate because onCreateView hands its adapter to the list.
        fileBrowserViewController = createController();
    }

    /**
     * @return the controller driving this browser
     */
    protected AndroidFileBrowserViewController createController() {
        return new AndroidFileBrowserViewController(this, globalController);
    }

    public AndroidFileBrowserViewController getFileBrowserViewController() {
        return fileBrowserViewController;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frafilebrowser, container, false);
        pathView = (TextView) root.findViewById(R.id.filebrowser_lblpath);
        emptyView = (TextView) root.findViewById(R.id.filebrowser_lblempty);
        listProgress = root.findViewById(R.id.filebrowser_progress);
        ListView list = (ListView) root.findViewById(R.id.filebrowser_list);
        list.setAdapter(fileBrowserViewController.getListAdapter());
        // The list shows emptyView by itself whenever the adapter has no rows.
        list.setEmptyView(emptyView);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = fileBrowserViewController.getListAdapter().getItem(position);
                fileBrowserViewController.onFileSelected(file);
            }
        });
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The controller starts in onViewCreated, once the path, list and progress views exist for
        // it to update.
        fileBrowserViewController.init();
    }

    /**
     * Passes the back key to the browser, which goes up one folder if it can.
     * @return true if the key was consumed
     */
    public boolean onBackPressed() {
        return fileBrowserViewController.onBackPressed();
    }

    public void setEmptyViewText(String text) {
        // Kept so setListProgressVisible can put it back after loading; calls made before the view
        // exists only store it.
        emptyViewText = text;
        if (emptyView != null) {
            emptyView.setText(text);
        }
    }

    public void setPath(String path) {
        // Ignored until onCreateView has run.
        if (pathView != null) {
            pathView.setText(path);
        }
    }

    /**
     * Shows a progress indicator instead of the empty text while the folder is being listed.
     */
    public void setListProgressVisible(boolean visible) {
        if (listProgress != null) {
            listProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
            // The empty text is cleared while listing, so "empty" is not shown before the result
            // arrives.
            emptyView.setText(visible ? "" : emptyViewText);
        }
    }

    public Object getContainerUiScreen() {
        // getActivity returns null while the fragment is not attached.
        return getActivity();
    }

    public void destroy() {
    }

    public void pause() {
    }

    public void resume() {
    }
}
