/*
 * Renders each Device held by the ArrayAdapter as a DeviceThumbnailView and forwards a tap on that
 * view to the supplied listener, passing that row's device.
 */
package com.gallavio.android.activities.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.gallavio.android.source.media.DeviceThumbnailView;
import com.gallavio.client.source.Device;
import com.gallavio.client.ui.view.DeviceViewOnClickListener;
import com.gallavio.client.ui.view.OnClickListener;

import java.util.List;

/**
 * An ArrayAdapter that holds a list of {@link Device} and is able to
 * render a view for each {@link Device}.
 *
 */
public class DeviceAdapter extends ArrayAdapter<Device> {

    private Activity containerActivity;
    private final DeviceViewOnClickListener deviceViewOnClickListener;

    public DeviceAdapter(Activity containerActivity,
            List<Device> devices, DeviceViewOnClickListener deviceViewOnClickListener) {
        // The resource id is 0 because getView builds its own views and never inflates a layout
        // through the superclass.
        super(containerActivity, 0, devices);
        this.containerActivity = containerActivity;

        this.deviceViewOnClickListener = deviceViewOnClickListener;
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
        final Device device = getItem(position);

        DeviceThumbnailView view;
        // A recycled view is reused only when it is already a DeviceThumbnailView; otherwise a new
        // one is created for the activity.
        if (convertView == null || !(convertView instanceof DeviceThumbnailView)) {
            view = new DeviceThumbnailView(containerActivity);
        } else {
            view = (DeviceThumbnailView) convertView;
        }

        view.setDevice(device);
        // A new listener is set on every call, so a recycled view reports the device at its
        // current position, not the one it showed before.
        view.setOnClickListener(new OnClickListener() {
            public void onClick() {
                deviceViewOnClickListener.onDeviceViewClick(device);
            }
        });

        return view;
    }
}
