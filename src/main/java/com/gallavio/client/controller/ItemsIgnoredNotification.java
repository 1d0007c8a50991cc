/*
 * Collects the items that were skipped while adding content and turns them into a permanent
 * notification with two texts. Callers add entries with addItem, and the first call to
 * getShortMessage or getDetailedMessage builds both texts in one pass. The two texts are then
 * stored and returned as they are on every later call. The detailed text has one line per source
 * plugin, giving how many of its items were ignored.
 */
package com.gallavio.client.controller;

import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.Notification;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.util.StringUtil;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ItemsIgnoredNotification extends Notification {
    public static final int REASON_SIZE = 0;

    private Vector ignoredItems = new Vector();
    private String shortMsg;
    private String longMsg;
    private Controller controller;

    public ItemsIgnoredNotification(Controller controller) {
        // The title comes from localization; the remaining arguments fix the notification as
        // PERMANENT, with empty extra texts.
        super(controller.getLocalization().getLanguage("notification_action_items_ignored"),
                    1, "", "", Notification.PersistencyType.PERMANENT.getValue());
        this.controller = controller;
    }

    public void addItem(SourcePlugin sourcePlugin, String path, long size, int reason) {
        // Items are kept in the order they are added; several entries with the same path are all
        // kept and all counted.
        ignoredItems.addElement(new IgnoredItem(sourcePlugin, path, size, reason));
    }

    public Vector getIgnoredItems() {
        return ignoredItems;
    }

    public String getShortMessage() {
        // Either getter fills both shortMsg and longMsg, so the other getter then reuses the
        // stored text.
        if (shortMsg == null) {
            // Compute the messages
            computeMessages();
        }
        return shortMsg;
    }

    private void computeMessages() {
        // Compute the short message and the long one as well
        Hashtable counters = new Hashtable();
        // Counts entries per SourcePlugin; for example, two items from plugin A and one from B
        // give {A=2, B=1}.
        for (int i=0;i<ignoredItems.size();++i) {
            IgnoredItem ignItem = (IgnoredItem)ignoredItems.elementAt(i);
            SourcePlugin sp = ignItem.getSourcePlugin();
            Integer value = (Integer)counters.get(sp);
            if (value == null) {
                counters.put(sp, 1);
            } else {
                counters.put(sp, value.intValue() + 1);
            }
        }

        Localization loc = controller.getLocalization();
        // The short text is a fixed localized string and does not depend on how many items were
        // counted.
        shortMsg = loc.getLanguage("items_ignored_short_notification");
        StringBuffer lmb = new StringBuffer();
        Enumeration en = counters.keys();
        // Lines come out in Hashtable enumeration order, not in the order the items were added;
        // with no items, longMsg is an empty string.
        while (en.hasMoreElements()) {
            SourcePlugin sp = (SourcePlugin)en.nextElement();
            Integer itemsIgnored = (Integer)counters.get(sp);

            // this code may be fixed in order to support an arbitrary number of reasons
            // why an item may be ignored.
            String line = loc.getLanguageWithNumber("items_ignored_detailed_notification", sp.getTag(), itemsIgnored.intValue());
            String reason = loc.getLanguage("items_ignored_detailed_notification_size_reason");

            Customization cust = controller.getCustomization();
            // The ${SIZE} placeholder gets the customization's maximum item size, formatted with
            // the localized MB and GB unit labels.
            String max = StringUtil.getFormattedSize(cust.getMaxAllowedFileSizeForItems(),
                    loc.getLanguage("accountsettings_unitsMB"),loc.getLanguage("accountsettings_unitsGB"));
            reason = StringUtil.replaceAll(reason, "${SIZE}", max);
            lmb.append(line).append(" ").append(reason).append("\n");
        }

        longMsg = lmb.toString();
    }

    public String getDetailedMessage() {
        if (longMsg == null) {
            // Compute the messages
            computeMessages();
        }
        return longMsg;
    }

    public class IgnoredItem {
        private SourcePlugin sourcePlugin;
        private String path;
        private long size;
        private int reason;

        public IgnoredItem(SourcePlugin sourcePlugin, String path, long size, int reason) {
            this.sourcePlugin = sourcePlugin;
            this.path = path;
            this.size = size;
            this.reason = reason;
        }

        public SourcePlugin getSourcePlugin() {
            return sourcePlugin;
        }

        public String getPath() {
            return path;
        }

        public long getSize() {
            return size;
        }

        public int getReason() {
            return reason;
        }
    }
}
