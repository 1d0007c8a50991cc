/*
 * Drives a labels view for one source plugin: it fills in the title, the empty-list text and the
 * label list, and handles sharing a label by mail or removing its share. initScreen runs the three
 * view updates in order and keeps the label query result, which is fetched from the plugin
 * whenever none was passed in. The share actions first check the network through the display
 * manager and then ask the user with a two-answer dialog. Each answer runs as a Runnable that
 * calls back into this controller or into an ExternalServiceHandler.
 */
package com.gallavio.client.controller;

import com.gallavio.client.engine.TasksPriorities;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.services.ExternalServiceHandler;
import com.gallavio.client.services.ExternalServices;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.LabelsView;
import com.gallavio.concurrent.TaskType;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.QueryResult;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.HashMap;
import java.util.Vector;

/**
 * This is the controller for the label view
 */
public class LabelsViewController {
    private static final String TAG_LOG = LabelsViewController.class.getSimpleName();

    private DisplayManager displayManager;
    private QueryResult labelsQueryResult;
    private NetworkStatus networkStatus;
    private LabelsView labelsView;
    protected SourcePlugin sourcePlugin;
    private Controller controller;
    protected Localization localization;
    private Screen screen;

    public LabelsViewController(LabelsView labelsView, SourcePlugin sourcePlugin, Controller controller,
            Object containerUiScreen) {
        this.labelsView = labelsView;
        this.sourcePlugin = sourcePlugin;
        this.controller = controller;
        this.localization = controller.getLocalization();
        setDisplayManager(controller.getDisplayManager());
        // The container object is cast to Screen, so anything else passed here fails with a
        // ClassCastException.
        this.screen = (Screen) containerUiScreen;
        setNetworkStatus(PlatformFactory.createNetworkStatus());
    }

    public void setDisplayManager(DisplayManager displayManager) {
        this.displayManager = displayManager;
    }

    public void initScreen(QueryResult labels) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "initScreen");
        }

        // A null argument is allowed; computeTitle and updateLabels then query the labels from the
        // plugin and keep that result for later calls.
        labelsQueryResult = labels;
        // The title for each view
        updateTitle();

        updateEmptyText();

        updateLabels();
    }

    public void updateTitle() {
        if (labelsView != null) {
            labelsView.setTitle(computeTitle());
        }
    }

    public void updateEmptyText() {
        labelsView.setEmptyText(computeEmptyViewText());
    }

    public void updateLabels() {
        if (labelsQueryResult == null) {
            labelsQueryResult = sourcePlugin.getLabelsForSource();
        }
        labelsView.setLabels(labelsQueryResult);
    }

    private String computeTitle() {
        String title;
        // In label picker mode a fixed picker title is used and the label count is never read.
        if (labelsView.isLabelPicker()) {
            title = localization.getLanguage("add_to_label_picker_screen_title");
        } else {
            int tableSize = 0;
            if (labelsQueryResult == null) {
                labelsQueryResult = sourcePlugin.getLabelsForSource();
            }

            if (labelsQueryResult != null) {
                tableSize = labelsQueryResult.getCount();
            }

            if (tableSize == 0) {
                title = localization.getLanguageWithSource("actionbar_action_labels", sourcePlugin.getTag());
                // With no labels, the text is cut at the first "(": if the localized text were
                // "Labels (${N})", the title would become "Labels ", while 5 labels would give
                // "Labels (5)".
                if (title.contains("(")) {
                    title = title.substring(0, title.indexOf("("));
                }
            } else {
                title = StringUtil.replaceAll(
                        localization.getLanguageWithSource("actionbar_action_labels", sourcePlugin.getTag()),
                        "${N}", String.valueOf(tableSize));
            }
        }
        return title;
    }

    private String computeEmptyViewText() {
        String title;
        if (labelsView.isLabelPicker()) {
            title = localization.getLanguageWithSource("label_picker_empty_text", sourcePlugin.getTag());
        } else {
            title = localization.getLanguageWithSource("labels_empty_text", sourcePlugin.getTag());
        }
        return title;
    }

    public boolean isShareAvailable(SourcePlugin sourcePlugin, ExternalServices services,
            boolean isLabelPicker) {
        // Sharing is offered only when all three conditions hold: the source is not the music
        // plugin, a "mail" service exists, and the view is not a label picker.
        return (sourcePlugin.getId() != SourcePluginManager.MUSIC_ID &&
                services.getService("mail") != null &&
                !(isLabelPicker));
    }

    public void shareLabel(final Label label) {
        // The network check runs before the null check, so a null label can still cause the
        // no-connection message to be shown.
        if (!hasNetwork() || label == null) {
            return;
        }

        Vector<Long> linearIds = new Vector<Long>();
        if (sourcePlugin != null && sourcePlugin.getLabelMembership() != null) {
            // LabelFilter queries the membership table right away on the calling thread,
            // collecting the ids of the items that carry this label.
            LabelFilter labelFilter = new LabelFilter(label, sourcePlugin.getLabelMembership());
            linearIds.addAll(labelFilter.getItemIds());
        }

        // A label with no items sends nothing and reports no analytics event.
        if (linearIds.size() > 0) {
            Service mailService = controller.getExternalServices().getService("mail");
            controller.getSendItemScreenController().sendItemsToService(linearIds, sourcePlugin, mailService, label);

            final HashMap<String, String> bundle = new HashMap<String, String>();
            bundle.put("item", localization.getLanguageWithSource("monitor_tag_share_set_via_email",
                    sourcePlugin.getTag()));
            // The analytics bundle records the localized share item text and the mail service
            // display name in lower case.
            bundle.put("type", mailService.getDisplayName().toLowerCase());

            labelsView.reportAnalytics(localization.getLanguage("monitor_tag_share_set_via_email"), bundle);
        }
    }

    public void displayMoreoverMenu(final Label label) {
        if (!hasNetwork() || label == null) {
            return;
        }

        Runnable firstAction = new Runnable() {
            public void run() {
                shareLabel(label);
            }
        };
        Runnable secondAction = new Runnable() {
            public void run() {
                removeShareLabel(label);
            }
        };
        String title = localization.getLanguageWithSource("share_label_title", sourcePlugin.getTag());
        title = StringUtil.replaceAll(title, "${ALBUM_NAME}", label.getName());
        // The first answer shares the label by mail; the second opens a further confirmation
        // before the share is removed.
        displayManager.askGeneralTwoAnswersQuestion(screen,
                title,
                firstAction, localization.getLanguageWithSource("share_label_share", sourcePlugin.getTag()),
                secondAction, localization.getLanguage("share_label_remove_share"),
                0L);
    }

    public void removeShareLabel(final Label label) {
        if (!hasNetwork() || label == null) {
            return;
        }

        Runnable firstAction = new Runnable() {
            public void run() {
                // The handler runs at the send-to priority and is tagged as a share task on the
                // controller's network executor.
                ExternalServiceHandler handler = new ExternalServiceHandler(controller,
                        controller.getNetworkTaskExecutor(), TasksPriorities.SEND_TO_PRIORITY, TaskType.TYPE_SHARE);
                handler.removeLabelFromShare(label, sourcePlugin);
                final HashMap<String, String> bundle = new HashMap<String, String>();
                bundle.put("item",
                        localization.getLanguageWithSource("monitor_tag_remove_share", sourcePlugin.getTag()));
                labelsView.reportAnalytics(localization.getLanguage("monitor_tag_remove_share"), bundle);
            }
        };
        String message = StringUtil.replaceAll(localization.getLanguage("share_label_remove_message"),
                "${ALBUM_NAME}", label.getName());

        // A null second action means choosing cancel just closes the dialog and does nothing else.
        displayManager.askGeneralTwoAnswersQuestion(screen,
                message,
                firstAction, localization.getLanguage("share_label_remove_action"),
                null, localization.getLanguage("dialog_cancel"),
                0L);
    }

    public void setNetworkStatus(NetworkStatus networkStatus) {
        this.networkStatus = networkStatus;
    }

    public boolean hasNetwork() {
        // The availability check goes through the display manager, which is given the screen and
        // the localized no-connection text.
        return displayManager.isConnectionAvailableOrDisplayMessage(screen,
                localization.getLanguage("no_connection_toast"));
    }
}
