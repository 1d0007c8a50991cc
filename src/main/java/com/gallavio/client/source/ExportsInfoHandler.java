package com.gallavio.client.source;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Encodes and decodes the "exported" metadata column: the services an item was exported to, each
 * with its export time, and whether the item is shared. The encoded form is
 * "&lt;shared 0|1&gt;;service:time,service:time".
 */
public class ExportsInfoHandler {

    private static final char SHARED_SEP = ';';
    private static final char ENTRY_SEP = ',';
    private static final char TIME_SEP = ':';

    private ExportsInfoHandler() {
    }

    /**
     * @param exports service name to export time (Long), may be null
     * @param shared whether the item is shared
     * @return the encoded value, or null when the item is neither exported nor shared
     */
    public static String encode(Hashtable exports, boolean shared) {
        // With no exports and not shared, null is returned instead of a bare "0;".
        if ((exports == null || exports.isEmpty()) && !shared) {
            return null;
        }
        StringBuffer res = new StringBuffer();
        // The shared flag always comes first, even with no exports: shared with nothing exported
        // gives "1;".
        res.append(shared ? '1' : '0').append(SHARED_SEP);
        if (exports != null) {
            boolean first = true;
            // Entries follow the Hashtable's key order, which is not defined, so equal data can
            // encode differently.
            for (Enumeration keys = exports.keys(); keys.hasMoreElements();) {
                Object service = keys.nextElement();
                if (!first) {
                    res.append(ENTRY_SEP);
                }
                first = false;
                // Each value is written with its toString, e.g. a Long 1500 for service "svc"
                // gives "svc:1500".
                res.append(service).append(TIME_SEP).append(exports.get(service));
            }
        }
        return res.toString();
    }

    /**
     * @return the names of the services in an encoded value (empty if none)
     */
    public static String[] decodeServices(String encoded) {
        Vector<String> services = new Vector<String>();
        if (encoded != null) {
            // With no ';', indexOf gives -1, so start is 0 and the whole string is read as
            // entries.
            int start = encoded.indexOf(SHARED_SEP) + 1;
            String entries = encoded.substring(start);
            int pos = 0;
            while (pos < entries.length()) {
                int end = entries.indexOf(ENTRY_SEP, pos);
                if (end == -1) {
                    end = entries.length();
                }
                String entry = entries.substring(pos, end);
                // Splitting at the last ':' keeps a service name that contains ':' whole.
                int timeIdx = entry.lastIndexOf(TIME_SEP);
                String name = timeIdx == -1 ? entry : entry.substring(0, timeIdx);
                // Empty entries, such as after "1;" or between ",,", add no service.
                if (name.length() > 0) {
                    services.addElement(name);
                }
                pos = end + 1;
            }
        }
        String[] res = new String[services.size()];
        services.copyInto(res);
        return res;
    }
}
