/*
 * Builds its view in code, a list and an empty text in a frame, and leaves the data work to a
 * LabelsViewController created with this fragment as its LabelsView. The controller and the source
 * plugin are found in onCreateView from the source id in the arguments, so the fragment must come
 * from newInstance. Label results arrive in setLabels as cursors; the adapter holds the current
 * cursor and lets go of it when the view is destroyed. A tap reads the label at that cursor row
 * and passes it to the parent fragment when it is an AndroidFullSourceView.
 */
package com.gallavio.android.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.adapter.LabelListAdapter;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.view.LabelsView;
import com.gallavio.platform.storage.CursorQueryResult;
import com.gallavio.platform.util.AndroidDataUtils;
import com.gallavio.storage.QueryResult;

import java.util.HashMap;

/**
 * The labels of a media source (sets, albums, playlists), shown by AndroidFullSourceView over its
 * grid. Picking a label filters the grid of the source by it.
 */
public class LabelsFragment extends Fragment implements LabelsView {

    private Controller controller;
    private SourcePlugin sourcePlugin;
    private LabelsViewController labelsViewController;
    private LabelListAdapter labelListAdapter;
    private TextView emptyView;

    /**
     * Empty constructor for the fragment manager; the source id comes through newInstance.
     */
    public LabelsFragment() {
    }

    /**
     * @param sourcePluginId the id of the source whose labels are listed
     */
    public static LabelsFragment newInstance(int sourcePluginId) {
        LabelsFragment fragment = new LabelsFragment();
        Bundle args = new Bundle();
        args.putInt(DisplayManager.SOURCE_PLUGIN_ID_PARAM, sourcePluginId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        controller = AppInitializer.i(getActivity()).getController();
        // Requires the arguments set by newInstance, read again on each view creation.
        sourcePlugin = controller.getSourcePluginManager().getSourcePlugin(
                getArguments().getInt(DisplayManager.SOURCE_PLUGIN_ID_PARAM));

        FrameLayout root = new FrameLayout(getActivity());
        ListView list = new ListView(getActivity());
        list.setId(R.id.labelsfragment_list);
        root.addView(list);
        emptyView = new TextView(getActivity());
        emptyView.setId(R.id.labelsfragment_lblempty);
        // 16 dp turned into pixels: at density 2.0 it is 32 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        emptyView.setPadding(padding, padding, padding, padding);
        emptyView.setVisibility(View.GONE);
        root.addView(emptyView);

        labelsViewController = new LabelsViewController(this, sourcePlugin, controller, getActivity());
        // Starts with no cursor; whether sharing is offered is worked out once here.
        labelListAdapter = new LabelListAdapter(getActivity(), null, labelsViewController,
                labelsViewController.isShareAvailable(sourcePlugin, controller.getExternalServices(), false));
        list.setAdapter(labelListAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = labelListAdapter.getCursor();
                // Taps are ignored when there is no cursor, the row cannot be reached, or the
                // parent is not an AndroidFullSourceView.
                if (cursor != null && cursor.moveToPosition(position)
                        && getParentFragment() instanceof AndroidFullSourceView) {
                    ((AndroidFullSourceView) getParentFragment()).labelSelected(AndroidDataUtils.parseLabel(cursor));
                }
            }
        });
        // Called only after the list, empty text and adapter exist, since the LabelsView callbacks
        // use them.
        labelsViewController.initScreen(null);
        return root;
    }

    @Override
    public void onDestroyView() {
        // Swapping in null lets the adapter close the last cursor when the view goes away.
        labelListAdapter.changeCursor(null);
        super.onDestroyView();
    }

    //------------------------------------------------------------------ LabelsView

    public void refreshLabelList() {
        setLabels(sourcePlugin.getLabelsForSource());
    }

    public void setTitle(String title) {
        // Null while the fragment is detached; the title is then dropped.
        if (getActivity() != null) {
            getActivity().setTitle(title);
        }
    }

    public void setEmptyText(String text) {
        emptyView.setText(text);
    }

    public boolean isLabelPicker() {
        return false;
    }

    /**
     * Shows the labels of the result; the list keeps its cursor until the next result.
     */
    public void setLabels(QueryResult labels) {
        // A result of any other type counts as no cursor.
        Cursor cursor = labels instanceof CursorQueryResult ? ((CursorQueryResult) labels).getCursor() : null;
        labelListAdapter.changeCursor(cursor);
        // Example: a cursor of 0 rows shows the empty text, 3 rows hide it.
        emptyView.setVisibility(cursor == null || cursor.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    public void reportAnalytics(String eventName, HashMap<String, String> attributes) {
        controller.getDisplayManager().reportToMonitor(eventName, attributes);
    }
}
