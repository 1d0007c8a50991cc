package com.gallavio.util;

import java.io.IOException;

/**
 * A destination of the log messages formatted by Log: a file, the platform
 * console, memory, or several of them (MultipleAppender).
 */
public interface Appender {

    /**
     * Prepares the destination; Log.initLog calls it each time the appender is
     * installed, also again on one already in use, so it keeps what was
     * written.
     */
    void initLogFile();

    /**
     * Opens the destination for writing.
     */
    void openLogFile();

    /**
     * Closes the destination, flushing what is pending.
     */
    void closeLogFile();

    /**
     * Removes everything written so far.
     */
    void deleteLogFile();

    /**
     * Tells the appender the level now in force (one of the Log constants).
     */
    void setLogLevel(int level);

    /**
     * Writes one formatted message.
     *
     * @param level the level name (ERROR, INFO, DEBUG, TRACE)
     * @param msg the formatted message, without trailing new line
     */
    void writeLogMessage(String level, String msg);

    /**
     * @return the log written so far, as a file path or as text
     * @throws IOException if the log cannot be read
     */
    LogContent getLogContent() throws IOException;
}
