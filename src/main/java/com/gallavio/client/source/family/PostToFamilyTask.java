/*
 * Shares a batch of items to the family wall by supplying BasicFamilyActionTask with the items'
 * GUIDs, the SAPI action "share" and localized success and failure notification texts.
 */
package com.gallavio.client.source.family;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.gallavio.util.StringUtil;

import java.util.Vector;

public class PostToFamilyTask extends BasicFamilyActionTask {

    private static final String TAG_LOG = PostToFamilyTask.class.getSimpleName();

    /**
     * Source name given by the caller; it is used in the task id and in both notification messages
     * instead of being looked up from metadata.
     */
    private final String sourceName;
    private Vector<Long> itemsIds;
    private Table metadata;

    public PostToFamilyTask(Vector<Long> itemsIds, Table metadata, Configuration configuration,
                            Localization localization, String sourceName) {
        super(configuration, localization);
        this.itemsIds= itemsIds;
        this.metadata = metadata;
        this.sourceName = sourceName;
    }

    public String getId() {
        // Combines the class name, the source name and every item id, so the same items posted
        // under the same source name give the same id.
        StringBuffer id = new StringBuffer();

        id.append(PostToFamilyTask.class.getName());
        id.append(sourceName);

        for (Long itemId : itemsIds) {
            id.append(itemId);
        }
        return id.toString();
    }

    protected Vector<String> getItemsGuids() {
        // Item ids are local ids, converted here to server GUIDs through the metadata table.
        return MediaMetadataUtils.getGuidsFromLuids(itemsIds, metadata);
    }

    protected String getSapiAction() {
        return "share";
    }

    protected String getSuccessNotificationAction() {
        String actionText = "notification_action_family_wall_posting";
        return localization.getLanguage(actionText);
    }

    protected String getSuccessNotificationShortMessage() {
        String shortMessageText = "family_wall_posting_success_notification_title";
        return localization.getLanguage(shortMessageText);
    }

    protected String getSuccessNotificationDetailsMessage() {
        String detailedMessageText =
                "family_wall_posting_success_notification_detailed_message";
        // The count is the whole batch size, so five items give 5.
        String detailedMessage = localization.getLanguageWithNumber
                (detailedMessageText, sourceName, itemsIds.size());
        return detailedMessage;
    }

    protected String getFailureNotificationAction() {
        String actionText = "notification_action_family_wall_posting";
        return localization.getLanguage(actionText);
    }

    protected String getFailureNotificationShortMessage() {
        String shortMessageText = "family_wall_posting_failed_notification_title";
        return localization.getLanguage(shortMessageText);
    }

    protected String getFailureNotificationDetailsMessage() {
        String detailedMessageText = "family_wall_posting_failed_notification_details";
        // Also uses the full batch size, and fills ${ERROR_DETAIL} with the inherited error text
        // for lastErrorCode.
        String detailedMessage = localization.getLanguageWithNumber(detailedMessageText, sourceName,
                itemsIds.size());
        return StringUtil.replaceAll(detailedMessage,
                "${ERROR_DETAIL}", getDetailedMessageFromErrorCode(lastErrorCode));
    }
}
