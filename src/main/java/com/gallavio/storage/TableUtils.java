package com.gallavio.storage;

import java.io.IOException;

/**
 * Helpers on tables.
 */
public class TableUtils {

    /**
     * Returns the content of the table as text: a header line with the column names, then one
     * line per row. A read failure is written into the text.
     */
    public static String getContentAsString(Table table) {
        StringBuffer res = new StringBuffer();
        res.append("Table ").append(table.getName()).append('\n');
        for (int i = 0; i < table.getArity(); ++i) {
            if (i > 0) {
                res.append(" | ");
            }
            res.append(table.getColName(i));
        }
        res.append('\n');
        QueryResult qr = null;
        try {
            // The table is opened here and closed in finally, so a failed open or query still
            // closes it. The failure message goes into the text.
            table.open();
            qr = table.query();
            while (qr.hasMoreElements()) {
                Tuple row = qr.nextElement();
                for (int i = 0; i < row.getArity(); ++i) {
                    if (i > 0) {
                        res.append(" | ");
                    }
                    // Null values and never-set fields both print as "null".
                    Object value = row.getFieldOrNullIfUndefined(i);
                    res.append(value == null ? "null" : value.toString());
                }
                res.append('\n');
            }
        } catch (IOException e) {
            res.append("Cannot read the table: ").append(e.getMessage()).append('\n');
        } finally {
            // Null when open or query threw. The result is closed before the table.
            if (qr != null) {
                qr.close();
            }
            try {
                table.close();
            } catch (IOException e) {
                // Nothing to do, the content is already read
            }
        }
        return res.toString();
    }
}
