package com.gallavio.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The application log: a global facade that formats messages (time, thread,
 * level, tag, message and stack trace) and hands them to the current Appender.
 * A message is written when its level is at or below the current log level.
 * Before initLog is called nothing is written.
 */
public class Log {

    /** Nothing is logged. */
    public static final int DISABLED = -1;
    /** Errors only. */
    public static final int ERROR = 0;
    /** Errors and information. */
    public static final int INFO = 1;
    /** Errors, information and debug messages. */
    public static final int DEBUG = 2;
    /** Everything. */
    public static final int TRACE = 3;

    private static final String[] LEVEL_NAMES = { "ERROR", "INFO", "DEBUG", "TRACE" };

    private static final Object lock = new Object();

    private static volatile Appender appender = null;
    /**
     * Starts at ERROR, but nothing is written until an appender is installed.
     */
    private static volatile int level = ERROR;

    /**
     * SimpleDateFormat is not thread-safe; it is used only inside write while holding lock.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    private Log() {
    }

    /**
     * Installs the appender that receives the messages and sets the level.
     */
    public static void initLog(Appender newAppender, int newLevel) {
        // Holding lock keeps a concurrent write from using the new appender before its init and
        // level are done.
        synchronized (lock) {
            appender = newAppender;
            if (newAppender != null) {
                newAppender.initLogFile();
            }
            setLogLevel(newLevel);
        }
    }

    /**
     * Changes the level in force (one of DISABLED, ERROR, INFO, DEBUG, TRACE).
     */
    public static void setLogLevel(int newLevel) {
        synchronized (lock) {
            level = newLevel;
            if (appender != null) {
                appender.setLogLevel(newLevel);
            }
        }
    }

    public static int getLogLevel() {
        return level;
    }

    public static Appender getAppender() {
        return appender;
    }

    /**
     * @return true if a message of the given level would be written
     */
    public static boolean isLoggable(int msgLevel) {
        // msgLevel >= ERROR rejects DISABLED and other negative levels. With level at DISABLED,
        // every message fails the upper bound.
        return appender != null && msgLevel >= ERROR && msgLevel <= level;
    }

    /**
     * @return the log written so far by the current appender
     */
    public static LogContent getCurrentLogContent() throws IOException {
        // Reads the volatile field once, so a concurrent initLog(null, ...) can't null it between
        // the check and the call.
        Appender current = appender;
        if (current == null) {
            // Without an appender there is no log, so an empty text is returned instead of null.
            return new LogContent(LogContent.STRING_CONTENT, "");
        }
        return current.getLogContent();
    }

    public static void error(String tag, String msg) {
        write(ERROR, tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable t) {
        write(ERROR, tag, msg, t);
    }

    public static void info(String tag, String msg) {
        write(INFO, tag, msg, null);
    }

    public static void info(String tag, String msg, Throwable t) {
        write(INFO, tag, msg, t);
    }

    public static void debug(String tag, String msg) {
        write(DEBUG, tag, msg, null);
    }

    public static void trace(String tag, String msg) {
        write(TRACE, tag, msg, null);
    }

    public static void trace(String msg) {
        write(TRACE, null, msg, null);
    }

    private static void write(int msgLevel, String tag, String msg, Throwable t) {
        synchronized (lock) {
            // The check runs under lock, so appender can't become null before the call to it
            // below.
            if (!isLoggable(msgLevel)) {
                return;
            }
            StringBuilder line = new StringBuilder();
            line.append(dateFormat.format(new Date()));
            line.append(" [").append(Thread.currentThread().getName()).append("] ");
            line.append(LEVEL_NAMES[msgLevel]).append(' ');
            if (tag != null) {
                line.append(tag).append(" - ");
            }
            line.append(msg);
            if (t != null) {
                StringWriter trace = new StringWriter();
                t.printStackTrace(new PrintWriter(trace));
                // trim drops the stack trace's trailing new line, since appenders get messages
                // without one.
                line.append('\n').append(trace.toString().trim());
            }
            appender.writeLogMessage(LEVEL_NAMES[msgLevel], line.toString());
        }
    }
}
