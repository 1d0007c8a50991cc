/*
 * Builds a vertical page in code: an empty-state text, a grid of device tiles and a list of
 * services, fed by a SourceSelectionViewController made for the source whose id newInstance stores
 * in the arguments. The controller supplies the lists through setDevices and setServices, which
 * swap the adapter contents on the UI thread and then recompute whether the empty text shows. The
 * controller is created in onCreateView and released in onDestroyView, so each new view gets a
 * fresh one, and the adapters and emptyView must exist before any list update runs.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.adapter.DeviceAdapter;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SourceSelectionViewController;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.Device;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.view.SourceSelectionView;

import java.util.ArrayList;
import java.util.List;

/**
 * Where the items of a media source came from, shown by AndroidFullSourceView over its grid: the
 * user's other devices (as tiles) and the services the source imports from. Picking one filters
 * the grid by it.
 */
public class SourceSelectionFragment extends Fragment implements SourceSelectionView {

    /**
     * Valid only between onCreateView and onDestroyView; it is replaced each time the view is
     * rebuilt.
     */
    private SourceSelectionViewController sourceSelectionViewController;
    private DeviceAdapter deviceAdapter;
    private ArrayAdapter<Service> serviceAdapter;
    private TextView emptyView;

    public SourceSelectionFragment() {
    }

    /**
     * @param sourcePluginId the id of the source whose origins are listed
     */
    public static SourceSelectionFragment newInstance(int sourcePluginId) {
        SourceSelectionFragment fragment = new SourceSelectionFragment();
        Bundle args = new Bundle();
        args.putInt(DisplayManager.SOURCE_PLUGIN_ID_PARAM, sourcePluginId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Controller controller = AppInitializer.i(getActivity()).getController();
        sourceSelectionViewController = new SourceSelectionViewController(this,
                controller.getSourcePluginManager().getSourcePlugin(
                        getArguments().getInt(DisplayManager.SOURCE_PLUGIN_ID_PARAM)), controller);
        getActivity().setTitle(sourceSelectionViewController.getTitle());

        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        // 16 dp turned into pixels; with a density of 2.0 the padding is 32 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);

        emptyView = new TextView(getActivity());
        emptyView.setId(R.id.sourceselectionfragment_lblempty);
        emptyView.setPadding(padding, padding, padding, padding);
        // The empty text is the title, a blank line, then the description.
        emptyView.setText(sourceSelectionViewController.getEmptyViewTitle() + "\n\n"
                + sourceSelectionViewController.getEmptyViewDescription());
        root.addView(emptyView);

        GridView devicesGrid = new GridView(getActivity());
        devicesGrid.setId(R.id.sourceselectionfragment_devices);
        devicesGrid.setNumColumns(GridView.AUTO_FIT);
        devicesGrid.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.common_thumbnail_max_width));
        // The device adapter starts with an empty list and is handed the controller; the real
        // devices come from setDevices below.
        deviceAdapter = new DeviceAdapter(getActivity(), new ArrayList<Device>(), sourceSelectionViewController);
        devicesGrid.setAdapter(deviceAdapter);
        // Height 0 with weight 1 makes the grid take all the height left over by the empty text
        // and the wrap-content services list.
        root.addView(devicesGrid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        ListView servicesList = new ListView(getActivity());
        servicesList.setId(R.id.sourceselectionfragment_services);
        serviceAdapter = new ArrayAdapter<Service>(getActivity(), android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The row from simple_list_item_1 would show the service's toString(); its text is
                // replaced by the display name.
                TextView row = (TextView) super.getView(position, convertView, parent);
                row.setText(getItem(position).getDisplayName());
                return row;
            }
        };
        servicesList.setAdapter(serviceAdapter);
        servicesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped service goes to the controller rather than straight to the parent
                // fragment.
                sourceSelectionViewController.onServiceViewClick(serviceAdapter.getItem(position));
            }
        });
        root.addView(servicesList, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Activity.runOnUiThread runs at once when already on the UI thread, so these first lists
        // are in place before the view is returned.
        setDevices(sourceSelectionViewController.getDevices());
        setServices(sourceSelectionViewController.getServices());
        return root;
    }

    @Override
    public void onDestroyView() {
        // The controller is released before the view goes, since a new one is made with the next
        // view.
        sourceSelectionViewController.onDestroy();
        super.onDestroyView();
    }

    //------------------------------------------------------------------ SourceSelectionView

    public void setServices(final List<Service> services) {
        runOnUiThread(new Runnable() {
            public void run() {
                // Clearing before adding replaces the whole list, so repeated pushes never
                // accumulate duplicates.
                serviceAdapter.clear();
                serviceAdapter.addAll(services);
                // The empty state depends on both lists, so it is rechecked after either one
                // changes.
                updateEmptyView();
            }
        });
    }

    public void setDevices(final List<Device> devices) {
        runOnUiThread(new Runnable() {
            public void run() {
                deviceAdapter.clear();
                deviceAdapter.addAll(devices);
                updateEmptyView();
            }
        });
    }

    public void notifyCallerOfSelectedService(Service service) {
        // The choice reaches a parent only when this fragment is nested in AndroidFullSourceView;
        // otherwise it is dropped.
        if (getParentFragment() instanceof AndroidFullSourceView) {
            ((AndroidFullSourceView) getParentFragment()).serviceSelected(service);
        }
    }

    public void notifyCallerOfSelectedDevice(Device device) {
        if (getParentFragment() instanceof AndroidFullSourceView) {
            ((AndroidFullSourceView) getParentFragment()).deviceSelected(device);
        }
    }

    private void updateEmptyView() {
        // The empty text shows only when both lists are empty; with 0 devices and 2 services it is
        // hidden.
        boolean empty = deviceAdapter.getCount() == 0 && serviceAdapter.getCount() == 0;
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    /**
     * The lists may be pushed from the thread of a refresh message.
     */
    private void runOnUiThread(Runnable r) {
        // With no activity (fragment detached) the update is skipped and the adapters keep their
        // previous contents.
        if (getActivity() != null) {
            getActivity().runOnUiThread(r);
        }
    }
}
