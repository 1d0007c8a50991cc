/*
 * Holds the fields of one notification: an id, severity, icon resource, ticker, title, message, an
 * arbitrary tag, a persistence flag and a map of typed extras. Setters return this so calls can be
 * chained. The constructor is private, so instances come only from the nested Factory, whose
 * overloads all delegate to the eight-argument create. A new instance is persistent until
 * setPersistent(false) is called.
 */
package com.gallavio.client.controller;

import java.util.HashMap;

public class NotificationData {

    /**
     * Severity levels passed to the factory; the controller uses NORMAL and WARNING.
     */
    public static final int SEVERITY_NORMAL  = 0;
    public static final int SEVERITY_WARNING = 1;
    public static final int SEVERITY_ERROR   = 2;

    private int id; 
    private int severity;
    private int iconResource;
    private String ticker;
    private String title;
    private String message;
    private Object tag;
    private boolean persistent = true;
    /**
     * Created together with the object, and no shown code assigns it null, so the null checks
     * below never replace it.
     */
    private HashMap<String, Object> extras = new HashMap();

    public int getId() {
        return id;
    }

    public NotificationData setId(int id) {
        this.id = id;
        return this;
    }

    public int getSeverity() {
        return severity;
    }

    public NotificationData setSeverity(int severity) {
        this.severity = severity;
        return this;
    }

    public int getIconResource() {
        return iconResource;
    }

    public NotificationData setIconResource(int res) {
        this.iconResource = res;
        return this;
    }

    public String getTicker() {
        return ticker;
    }

    public NotificationData setTicker(String ticker) {
        this.ticker = ticker;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public NotificationData setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public NotificationData setMessage(String message) {
        this.message = message;
        return this;
    }

    public Object getTag() {
        return tag;
    }

    public NotificationData setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    private NotificationData() {
    }

    public NotificationData setPersistent(boolean persistent) {
        this.persistent = persistent;
        return this;
    }

    public boolean isPersistent() {
        return persistent;
    }

    /**
     * Copies the given entries into the existing map instead of replacing it, so extras set
     * earlier stay and equal keys are overwritten; a null argument adds nothing.
     */
    public NotificationData setExtras(HashMap<String, Object> extras) {
        extras = extras == null ? new HashMap() : extras;
        this.extras.putAll(extras);
        return this;
    }

    /**
     * Returns the live map, so changes made through it alter this notification.
     */
    public HashMap<String, Object> getExtras() {
        return extras;
    }

    /**
     * The typed overloads only restrict what can be stored; each one puts the value under the key
     * and replaces any earlier value.
     */
    public NotificationData setExtra(String key, String value) {
        if (extras == null) {
            extras = new HashMap();
        }
        extras.put(key, value);
        return this;
    }

    public NotificationData setExtra(String key, Boolean value) {
        if (extras == null) {
            extras = new HashMap();
        }
        extras.put(key, value);
        return this;
    }

    public NotificationData setExtra(String key, Integer value) {
        if (extras == null) {
            extras = new HashMap();
        }
        extras.put(key, value);
        return this;
    }

    public NotificationData setExtra(String key, Long value) {
        if (extras == null) {
            extras = new HashMap();
        }
        extras.put(key, value);
        return this;
    }

    /**
     * Returns null when the key is absent or holds another type; an Integer stored under the key
     * gives null here but its value from getExtraInteger.
     */
    public Boolean getExtraBoolean(String key) {
        return extras != null
                && extras.containsKey(key)
                && extras.get(key) instanceof Boolean
                ? (Boolean) extras.get(key)
                : null;
    }

    public Integer getExtraInteger(String key) {
        return extras != null
                && extras.containsKey(key)
                && extras.get(key) instanceof Integer
                ? (Integer) extras.get(key)
                : null;
    }

    public String getExtraString(String key) {
        return extras != null
                && extras.containsKey(key)
                && extras.get(key) instanceof String
                ? (String) extras.get(key)
                : null;
    }

    public Long getExtraLong(String key) {
        return extras != null
                && extras.containsKey(key)
                && extras.get(key) instanceof Long
                ? (Long) extras.get(key)
                : null;
    }

    public static class Factory {

        /**
         * The only create overload that builds the object; the others fill in defaults and call
         * it.
         */
        public static NotificationData create(
            int id,
            int severity,
            String ticker,
            String title,
            String message,
            int iconResource,
            Object tag,
            HashMap<String, Object> extras) {
            NotificationData nd = new NotificationData()
                    .setId(id)
                    .setSeverity(severity)
                    .setTicker(ticker)
                    .setTitle(title)
                    .setMessage(message)
                    .setIconResource(iconResource)
                    .setTag(tag)
                    .setExtras(extras);
            return nd;
        }

        /**
         * Ticker, tag and extras are null, and the icon resource is 0.
         */
        public static NotificationData create(
            int id,
            int severity,
            String title,
            String message) {
            return create(id, severity, null, title, message, 0, null, null);
        }

        /**
         * Same as the overload above, with the id set to 0.
         */
        public static NotificationData create(
                int severity,
                String title,
                String message) {
            return create(0, severity, null, title, message, 0, null, null);
        }

        /**
         * Takes a ticker and tag but no id, so the id is 0.
         */
        public static NotificationData create(
                int severity,
                String ticker,
                String title,
                String message,
                Object tag) {
            return create(0, severity, ticker, title, message, 0, tag, null);
        }

        /**
         * The overload the controller uses, with a null tag or a vector of screen ids; the icon is
         * 0 and extras start empty.
         */
        public static NotificationData create(
                int id,
                int severity,
                String ticker,
                String title,
                String message,
                Object tag) {
            return create(id, severity, ticker, title, message, 0, tag, null);
        }

        /**
         * Like the overload above, but the extras are merged in through setExtras.
         */
        public static NotificationData create(
                int id,
                int severity,
                String ticker,
                String title,
                String message,
                Object tag,
                HashMap<String, Object> extras) {
            return create(id, severity, ticker, title, message, 0, tag, extras);
        }
    }
}
