package com.gallavio.util;

/**
 * What an Appender hands out when the log is requested (for example to send
 * it to the server): either the path of the file the log is written to, or
 * the log text itself.
 */
public class LogContent {

    /**
     * The content is the full path of the log file.
     */
    public static final int FILE_CONTENT = 0;

    /**
     * The content is the log text itself.
     */
    public static final int STRING_CONTENT = 1;

    /**
     * Tells how getContent is read: a file path for FILE_CONTENT, the log text for STRING_CONTENT.
     */
    private final int contentType;
    private final String content;

    /**
     * The type is stored as given; it is expected to be FILE_CONTENT or STRING_CONTENT.
     */
    public LogContent(int contentType, String content) {
        this.contentType = contentType;
        this.content = content;
    }

    /**
     * @return FILE_CONTENT or STRING_CONTENT
     */
    public int getContentType() {
        return contentType;
    }

    /**
     * @return the log file path or the log text, depending on the content type
     */
    public String getContent() {
        return content;
    }
}
