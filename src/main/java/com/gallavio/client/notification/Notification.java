package com.gallavio.client.notification;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.CroutonContent;

/**
 * A message for the user about the outcome of an operation: a severity (0 normal, 1 warning,
 * 2 error, the same codes as NotificationData), the action it refers to, a short and a detailed
 * text, and whether it stays in the notification list (PERMANENT) or is replaced by the next one
 * of the same action (TEMPORARY).
 */
public class Notification {

    /**
     * How long a notification is kept in the notification list.
     */
    public enum PersistencyType {
        TEMPORARY(0),
        PERMANENT(1);

        private final int value;

        PersistencyType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * @return the type with the given value; an unknown value gives TEMPORARY
         */
        public static PersistencyType fromValue(int value) {
            for (PersistencyType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            // An unknown value, for example a bad stored one, reads back as TEMPORARY instead of
            // failing.
            return TEMPORARY;
        }
    }

    protected int severity;
    protected String actionName;
    protected String shortMessage;
    protected String detailedMessage;
    protected PersistencyType persistency = PersistencyType.TEMPORARY;
    /**
     * Not stored by NotificationStorage. Notifications read back from it always have true.
     */
    protected boolean showCrouton = true;
    /**
     * Set at creation. NotificationStorage restores it when reading and deletes by it, so it
     * identifies a stored notification.
     */
    protected long timestamp = System.currentTimeMillis();

    /**
     * For subclasses. Fields keep their defaults: severity 0, null texts, TEMPORARY, crouton
     * shown.
     */
    protected Notification() {
    }

    public Notification(int severity, String action, String shortMessage, String detailedMessage,
                        int persistency) {
        this(severity, action, shortMessage, detailedMessage, persistency, true);
    }

    public Notification(int severity, String action, String shortMessage, String detailedMessage,
                        int persistency, boolean showCrouton) {
        this.severity = severity;
        this.actionName = action;
        this.shortMessage = shortMessage;
        this.detailedMessage = detailedMessage;
        this.persistency = PersistencyType.fromValue(persistency);
        this.showCrouton = showCrouton;
    }

    public Notification(int severity, String shortMessage, String detailedMessage) {
        this(severity, null, shortMessage, detailedMessage, PersistencyType.TEMPORARY.getValue());
    }

    /**
     * Same as the five-argument constructor with action and severity swapped. The differing order
     * keeps the two overloads apart.
     */
    public Notification(String action, int severity, String shortMessage, String detailedMessage,
                        int persistency) {
        this(severity, action, shortMessage, detailedMessage, persistency);
    }

    public int getSeverity() {
        return severity;
    }

    public String getActionName() {
        return actionName;
    }

    public String getShortMessage() {
        return shortMessage;
    }

    public String getDetailedMessage() {
        return detailedMessage;
    }

    public PersistencyType getPersistency() {
        return persistency;
    }

    public boolean getShowCrouton() {
        return showCrouton;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * The crouton showing the short text of this notification; an error or a permanent
     * notification stays until the user dismisses it.
     */
    public CroutonContent toCroutonContent(Localization localization) {
        CroutonContent content = new CroutonContent(getShortMessage(),
                CroutonContent.CroutonCategory.ERROR_NOTIFICATION);
        // The category is ERROR_NOTIFICATION for every severity. Only whether the crouton stays
        // depends on severity and persistency.
        content.setPermanent(severity == 2 || persistency == PersistencyType.PERMANENT);
        return content;
    }

    @Override
    public String toString() {
        return "Notification(severity:" + severity + ", action:" + actionName + ", short:"
                + getShortMessage() + ", persistency:" + persistency + ")";
    }
}
