/*
 * Removes one item from the family wall by supplying BasicFamilyActionTask with that item's GUID,
 * the SAPI action "unshare" and localized notification texts. Unlike posting, the source name is
 * not passed in. It is looked up from the item's media type through the source plugin manager each
 * time a message is built.
 */
package com.gallavio.client.source.family;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.gallavio.util.StringUtil;

import java.util.Vector;

public class RemoveFromFamilyTask extends BasicFamilyActionTask {

    private static final String TAG_LOG = RemoveFromFamilyTask.class.getSimpleName();

    private final SourcePluginManager sourcePluginManager;
    /**
     * The single item to remove; both the task id and the GUID lookup are built from it alone.
     */
    private Long itemId;
    private Table metadata;

    public RemoveFromFamilyTask(Long itemId, Table metadata,
                                Configuration configuration, Localization localization,
                                SourcePluginManager sourcePluginManager)
    {
        super(configuration, localization);
        this.itemId = itemId;
        this.metadata = metadata;

        this.sourcePluginManager = sourcePluginManager;
    }

    public String getId() {
        StringBuffer id = new StringBuffer();
        id.append(RemoveFromFamilyTask.class.getName());
        // Class name plus the item id, so removing the same item twice yields the same id.
        id.append(itemId);

        return id.toString();
    }

    protected Vector<String> getItemsGuids() {
        // Wraps the one item's GUID in a vector, the type this hook must return.
        return MediaMetadataUtils.getGuidsFromLuid(itemId, metadata);
    }

    protected String getSapiAction() {
        return "unshare";
    }

    protected String getSuccessNotificationAction() {
        String actionText = "notification_action_family_wall_removing";
        return localization.getLanguage(actionText);
    }

    protected String getSuccessNotificationShortMessage() {
        String shortMessageText = "family_wall_removing_success_notification_title";
        return localization.getLanguage(shortMessageText);
    }

    protected String getSuccessNotificationDetailsMessage() {
        String detailedMessageText =
                "family_wall_removing_success_notification_detailed_message";
        // The count is fixed at 1 because the task handles one item; the source name is null when
        // no plugin matches the item's media type.
        String detailedMessage = localization.getLanguageWithNumber
                (detailedMessageText, getSourceName(), 1);
        return detailedMessage;
    }

    protected String getFailureNotificationAction() {
        String actionText = "notification_action_family_wall_removing";
        return localization.getLanguage(actionText);
    }

    protected String getFailureNotificationShortMessage() {
        String shortMessageText = "family_wall_removing_failed_notification_title";
        return localization.getLanguage(shortMessageText);
    }

    protected String getFailureNotificationDetailsMessage() {
        String detailedMessageText = "family_wall_removing_failed_notification_details";
        String detailedMessage = localization.getLanguageWithNumber(detailedMessageText,
                getSourceName(), 1);
        // ${ERROR_DETAIL} is filled with the inherited text for lastErrorCode.
        return StringUtil.replaceAll(detailedMessage,
                "${ERROR_DETAIL}", getDetailedMessageFromErrorCode(lastErrorCode));
    }

    private String getSourceName() {
        return getSourceName(itemId, metadata, sourcePluginManager);
    }

    /**
     * Same lookup as the private per-item one in ImportToMyAccountTask: it takes the media type
     * from metadata, finds the plugin for that type and returns its tag, or null when there is no
     * plugin.
     */
    public static String getSourceName(Long itemId, Table metadata, SourcePluginManager spm) {
        String mediaType = FamilyItemsMetadata.getItemMediaType(itemId, metadata);
        SourcePlugin sp = spm.getSource(mediaType);
        return (sp != null) ? sp.getTag() : null;
    }
}
