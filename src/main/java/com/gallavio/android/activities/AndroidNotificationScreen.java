/*
 * Shows the stored notifications in a list, with an empty-state text and an Up button. Each resume
 * hides the upload notification in the system tray and puts a new adapter over the list that
 * NotificationStorage returns. A tap removes the item from both the storage and the adapter. The
 * inner adapter reuses or inflates a row and fills in the short text, the optional detail and the
 * localized date.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.NotificationController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.Notification;
import com.gallavio.client.notification.NotificationStorage;
import com.gallavio.client.ui.Screen;

import java.util.List;

/**
 * The notification centre (screen 10): the notifications kept by NotificationStorage, newest
 * first; a tap on one dismisses it. While it is shown the upload notification in the system tray
 * is dismissed, since the user is reading it here.
 */
public class AndroidNotificationScreen extends BasicActivity implements Screen {

    private Localization localization;
    private NotificationController notificationController;
    private ListView list;
    private TextView emptyText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_list_screen);
        AppInitializer appInitializer = AppInitializer.i(this);
        localization = appInitializer.getLocalization();
        notificationController = new NotificationController(appInitializer.getController());
        setTitle(localization.getLanguage("notifications_title"));
        // getSupportActionBar() may return null, so the Up arrow is enabled only when an action
        // bar exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        list = (ListView) findViewById(R.id.list_screen_list);
        emptyText = (TextView) findViewById(R.id.list_screen_empty);
        emptyText.setText(localization.getLanguage("notifications_empty"));
        // The list shows the empty text whenever the adapter has no items, including after the
        // last notification has been tapped away.
        list.setEmptyView(emptyText);
        // A tap on a notification dismisses it
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NotificationAdapter adapter = (NotificationAdapter) parent.getAdapter();
                Notification notification = adapter.getItem(position);
                // Removing it from storage keeps it gone on the next resume. Removing it from the
                // adapter updates the visible list at once.
                NotificationStorage.getInstance().remove(notification);
                adapter.remove(notification);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only on creation, so the tray entry is cleared each time the
        // screen is shown again.
        notificationController.hideNotification(NotificationController.NOTIFICATION_ID_UPLOADED);
        // A new adapter on each resume picks up notifications stored while the screen was hidden.
        list.setAdapter(new NotificationAdapter(NotificationStorage.getInstance().getNotifications()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the Up arrow, and it is handled the same way as Back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return Controller.NOTIFICATION_SCREEN_ID;
    }

    /**
     * One row per notification: short message, detailed message and date.
     */
    private class NotificationAdapter extends ArrayAdapter<Notification> {

        NotificationAdapter(List<Notification> notifications) {
            super(AndroidNotificationScreen.this, R.layout.row_notification, notifications);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A convertView offered by the ListView is reused. Otherwise a row is inflated with
            // attachToRoot false, because the list adds the row itself.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.row_notification, parent, false);
            Notification notification = getItem(position);
            ((TextView) row.findViewById(R.id.notification_row_short)).setText(notification.getShortMessage());
            TextView detail = (TextView) row.findViewById(R.id.notification_row_detail);
            detail.setText(notification.getDetailedMessage());
            // Visibility is set on every bind, because a reused row may still have the state left
            // by its previous notification. A null detail hides the line.
            detail.setVisibility(notification.getDetailedMessage() == null ? View.GONE : View.VISIBLE);
            ((TextView) row.findViewById(R.id.notification_row_date))
                    .setText(localization.getDate(notification.getTimestamp()));
            return row;
        }
    }
}
