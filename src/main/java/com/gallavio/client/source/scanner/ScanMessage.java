package com.gallavio.client.source.scanner;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.util.bus.BusMessage;

/**
 * Bus event about the media scan of a source: 0 the scan started, 1 the scan completed, 2 the
 * import of the first scan completed.
 */
public class ScanMessage extends BusMessage {

    /**
     * The codes are not checked; getCode returns whatever value was passed in.
     */
    public static final int SCAN_STARTED = 0;
    public static final int SCAN_COMPLETED = 1;
    public static final int IMPORT_COMPLETED = 2;

    private final int code;
    private final SourcePlugin sourcePlugin;

    public ScanMessage(int code, SourcePlugin sourcePlugin) {
        this.code = code;
        this.sourcePlugin = sourcePlugin;
    }

    public int getCode() {
        return code;
    }

    public SourcePlugin getSourcePlugin() {
        return sourcePlugin;
    }

    @Override
    public String toString() {
        // A null source prints as "null" instead of throwing.
        return "ScanMessage code " + code + " source " + (sourcePlugin != null ? sourcePlugin.getTag() : null);
    }
}
