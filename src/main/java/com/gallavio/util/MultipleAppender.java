package com.gallavio.util;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An Appender that forwards every call to a list of child appenders, so the
 * log can go to a file and to the console at the same time. Children may be
 * added or removed while other threads are logging.
 */
public class MultipleAppender implements Appender {

    /**
     * Each for loop walks a snapshot, so add or remove during forwarding never throws
     * ConcurrentModificationException. A child added mid-call misses that call.
     */
    private final List<Appender> appenders = new CopyOnWriteArrayList<Appender>();

    public MultipleAppender() {
    }

    public void addAppender(Appender appender) {
        // An appender added twice gets every call twice; remove takes out one occurrence.
        appenders.add(appender);
    }

    public void removeAppender(Appender appender) {
        appenders.remove(appender);
    }

    /**
     * @return the live list of children; iterating it is safe while appenders
     * are added or removed
     */
    public List<Appender> getAppenders() {
        // This is the list itself, not a copy: changes made through it change where calls go.
        return appenders;
    }

    @Override
    public void initLogFile() {
        // Children are called in the order they were added. An exception from one stops the calls
        // to those after it.
        for (Appender appender : appenders) {
            appender.initLogFile();
        }
    }

    @Override
    public void openLogFile() {
        for (Appender appender : appenders) {
            appender.openLogFile();
        }
    }

    @Override
    public void closeLogFile() {
        for (Appender appender : appenders) {
            appender.closeLogFile();
        }
    }

    @Override
    public void deleteLogFile() {
        for (Appender appender : appenders) {
            appender.deleteLogFile();
        }
    }

    @Override
    public void setLogLevel(int level) {
        for (Appender appender : appenders) {
            appender.setLogLevel(level);
        }
    }

    @Override
    public void writeLogMessage(String level, String msg) {
        for (Appender appender : appenders) {
            appender.writeLogMessage(level, msg);
        }
    }

    /**
     * The content of the first child that writes to a file; if none does, the
     * content of the first child that has any, else an empty text.
     */
    @Override
    public LogContent getLogContent() throws IOException {
        LogContent first = null;
        for (Appender appender : appenders) {
            LogContent lc = appender.getLogContent();
            // A child returning null is skipped.
            if (lc == null) {
                continue;
            }
            if (lc.getContentType() == LogContent.FILE_CONTENT) {
                // A file path wins even over text content from an earlier child.
                return lc;
            }
            if (first == null) {
                first = lc;
            }
        }
        // Never returns null, even with no children.
        return first != null ? first : new LogContent(LogContent.STRING_CONTENT, "");
    }
}
