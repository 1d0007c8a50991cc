package com.gallavio.android;

import com.gallavio.util.Appender;
import com.gallavio.util.LogContent;

/**
 * An Appender that writes the log messages to the Android system log (logcat) under a tag.
 * The system log is always open and cannot be read back by the app, so the file operations do
 * nothing and the content handed out is empty.
 */
public class AndroidLogAppender implements Appender {

    private final String tag;

    public AndroidLogAppender(String tag) {
        this.tag = tag;
    }

    public void initLogFile() {
    }

    public void openLogFile() {
    }

    public void closeLogFile() {
    }

    public void deleteLogFile() {
    }

    /**
     * Log filters the messages by level before they get here.
     */
    public void setLogLevel(int level) {
    }

    /**
     * Writes the message with the system log priority of its level.
     */
    public void writeLogMessage(String level, String msg) {
        // Levels match by exact, case-sensitive name; any other level, null included, is written
        // at verbose priority.
        if ("ERROR".equals(level)) {
            android.util.Log.e(tag, msg);
        } else if ("INFO".equals(level)) {
            android.util.Log.i(tag, msg);
        } else if ("DEBUG".equals(level)) {
            android.util.Log.d(tag, msg);
        } else {
            android.util.Log.v(tag, msg);
        }
    }

    public LogContent getLogContent() {
        // Always empty, since the app cannot read logcat back.
        return new LogContent(LogContent.STRING_CONTENT, "");
    }
}
