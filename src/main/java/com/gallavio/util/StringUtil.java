package com.gallavio.util;

import com.gallavio.client.localization.Localization;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * String helpers shared by the whole application: null/empty checks, literal
 * replacement, splitting and joining, URL pieces and human readable sizes and
 * durations.
 */
public class StringUtil {

    /**
     * Binary units: 1,048,576 bytes is "1 MB" and 1,073,741,824 bytes is "1 GB".
     */
    private static final long MB = 1024L * 1024L;
    private static final long GB = 1024L * MB;

    /**
     * Query parameters whose values are replaced by "***" in hideSensitiveDataInUrl.
     */
    private static final String[] SENSITIVE_PARAMETERS = {
        "key", "token", "access_token", "refresh_token", "password", "jsessionid",
        "validationkey", "client_secret", "code"
    };

    /**
     * The local part is runs of the allowed characters joined by single dots. Domain labels start
     * and end with a letter or digit, and the last label has two or more letters.
     */
    private static final Pattern EMAIL_PATTERN = Pattern.compile(
            "^[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*"
            + "@[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*"
            + "\\.[A-Za-z]{2,}$");

    private StringUtil() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotNullNorEmpty(String s) {
        return s != null && s.length() > 0;
    }

    public static boolean areEqualOrBothNull(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Replaces every occurrence of <code>what</code> with <code>with</code>.
     * The search is literal, not a regular expression. A null source is
     * returned as it is.
     */
    public static String replaceAll(String src, String what, String with) {
        // An empty search text is returned unchanged: indexOf("") matches at every position, so
        // the loop would never end.
        if (src == null || isNullOrEmpty(what)) {
            return src;
        }
        // A null replacement removes each occurrence.
        if (with == null) {
            with = "";
        }
        int idx = src.indexOf(what);
        if (idx < 0) {
            return src;
        }
        StringBuilder res = new StringBuilder();
        int from = 0;
        while (idx >= 0) {
            res.append(src, from, idx).append(with);
            // Searching resumes after the match, so matches don't overlap: replacing "aa" with "b"
            // in "aaa" gives "ba".
            from = idx + what.length();
            idx = src.indexOf(what, from);
        }
        res.append(src.substring(from));
        return res.toString();
    }

    /**
     * Splits a string on a separator, keeping empty tokens (also the leading
     * and trailing ones). An empty string gives one empty token.
     */
    public static String[] split(String s, String sep) {
        // Neither argument may be null. Example: "a,,b," split on "," gives "a", "", "b", "".
        Vector<String> tokens = new Vector<String>();
        int from = 0;
        int idx = s.indexOf(sep);
        // With an empty separator the loop is skipped and the whole string is the single token.
        while (idx >= 0 && sep.length() > 0) {
            tokens.addElement(s.substring(from, idx));
            from = idx + sep.length();
            idx = s.indexOf(sep, from);
        }
        tokens.addElement(s.substring(from));
        return tokens.toArray(new String[tokens.size()]);
    }

    /**
     * Joins the values with the separator between them; the reverse of split.
     */
    public static String join(String[] values, String sep) {
        // An empty array gives ""; a null element is appended as "null".
        StringBuilder res = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                res.append(sep);
            }
            res.append(values[i]);
        }
        return res.toString();
    }

    /**
     * @return the values separated by commas, e.g. "a,b,c"
     */
    public static String toCommaSeparatedList(Collection<String> values) {
        // An empty collection gives "". Commas inside values are not escaped, so such a list can't
        // be split back reliably.
        StringBuilder res = new StringBuilder();
        for (Iterator<String> it = values.iterator(); it.hasNext();) {
            res.append(it.next());
            if (it.hasNext()) {
                res.append(',');
            }
        }
        return res.toString();
    }

    /**
     * Returns serverUrl followed by itemPath, or itemPath unchanged if either
     * part is null or empty.
     */
    public static String composeUrl(String serverUrl, String itemPath) {
        if (isNotNullNorEmpty(serverUrl) && isNotNullNorEmpty(itemPath)) {
            return serverUrl + itemPath;
        }
        return itemPath;
    }

    /**
     * Encodes a value for an application/x-www-form-urlencoded body or query.
     */
    public static String encodeURLString(String s) {
        try {
            // Spaces become "+", not "%20".
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
            throw new IllegalStateException(e);
        }
    }

    /**
     * Escapes the backslash, '%' and '_' with a backslash, for a SQL
     * <code>LIKE ... ESCAPE '\'</code> pattern.
     */
    public static String escape(String s) {
        StringBuilder res = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // For example, "10%_off" becomes "10\%\_off".
            if (c == '\\' || c == '%' || c == '_') {
                res.append('\\');
            }
            res.append(c);
        }
        return res.toString();
    }

    /**
     * @return the scheme of the url with its "://" (e.g. "https://"), or an
     * empty string if the url has none
     */
    public static String getProtocolFromUrl(String url) {
        int idx = url.indexOf("://");
        // idx + 3 keeps the "://" in the result.
        return idx < 0 ? "" : url.substring(0, idx + 3);
    }

    /**
     * @return the protocol, host and port of the url, without the path, e.g.
     * "https://host:8080" for "https://host:8080/sapi/media?x=1"
     */
    public static String extractAddressFromUrl(String url) {
        String protocol = getProtocolFromUrl(url);
        return protocol + extractAddressFromUrl(url, protocol);
    }

    /**
     * @return the host and port of the url, without the given protocol and
     * without the path, e.g. "host:8080"
     */
    public static String extractAddressFromUrl(String url, String protocol) {
        String address = url;
        if (isNotNullNorEmpty(protocol) && address.startsWith(protocol)) {
            address = address.substring(protocol.length());
        }
        int end = address.length();
        // Stops at the first '/', '?' or '#'. Any user info and the port stay in the result.
        for (int i = 0; i < address.length(); i++) {
            char c = address.charAt(i);
            if (c == '/' || c == '?' || c == '#') {
                end = i;
                break;
            }
        }
        return address.substring(0, end);
    }

    /**
     * Parses the query of the url into a table from each parameter name to its
     * (decoded) values, in order of appearance.
     */
    public static Hashtable<String, Vector<String>> getUrlQueryParameters(String url) {
        Hashtable<String, Vector<String>> params = new Hashtable<String, Vector<String>>();
        // The query is everything after the first '?', without the fragment.
        int q = url.indexOf('?');
        if (q < 0) {
            return params;
        }
        String query = url.substring(q + 1);
        int hash = query.indexOf('#');
        if (hash >= 0) {
            query = query.substring(0, hash);
        }
        String[] pairs = split(query, "&");
        for (int i = 0; i < pairs.length; i++) {
            // Empty pairs, as in "a=1&&b=2", are skipped.
            if (pairs[i].length() == 0) {
                continue;
            }
            int eq = pairs[i].indexOf('=');
            String name = decode(eq < 0 ? pairs[i] : pairs[i].substring(0, eq));
            // A name with no '=' gets an empty value. Repeated names collect their values in
            // order.
            String value = eq < 0 ? "" : decode(pairs[i].substring(eq + 1));
            Vector<String> values = params.get(name);
            if (values == null) {
                values = new Vector<String>();
                params.put(name, values);
            }
            values.addElement(value);
        }
        return params;
    }

    /**
     * '+' decodes to a space. URLDecoder throws IllegalArgumentException on a bad escape such as
     * "%zz", which is caught below.
     */
    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } catch (IllegalArgumentException e) {
            // Malformed escape: keep the raw text
            return s;
        }
    }

    /**
     * Replaces the values of the sensitive query (and ";name=") parameters of
     * the url with "***", so that the url can be logged.
     */
    public static String hideSensitiveDataInUrl(String url) {
        if (url == null) {
            return null;
        }
        StringBuilder res = new StringBuilder(url.length());
        int i = 0;
        while (i < url.length()) {
            char c = url.charAt(i);
            res.append(c);
            i++;
            if (c != '?' && c != '&' && c != ';') {
                continue;
            }
            int eq = url.indexOf('=', i);
            int end = nextParamEnd(url, i);
            // An '=' past the end of this parameter belongs to a later one, as in "?flag&token=x",
            // so this name is not checked.
            if (eq < 0 || eq > end) {
                continue;
            }
            String name = url.substring(i, eq);
            if (isSensitive(name)) {
                res.append(name).append("=***");
                // Resuming at the delimiter lets the next parameter be checked too; the hidden
                // value is never copied.
                i = end;
            }
        }
        return res.toString();
    }

    private static int nextParamEnd(String url, int from) {
        for (int i = from; i < url.length(); i++) {
            char c = url.charAt(i);
            // '#' and '?' also end a value, so a fragment is kept.
            if (c == '&' || c == ';' || c == '#' || c == '?') {
                return i;
            }
        }
        return url.length();
    }

    private static boolean isSensitive(String name) {
        for (int i = 0; i < SENSITIVE_PARAMETERS.length; i++) {
            // Names match case-insensitively and as written, without URL decoding.
            if (SENSITIVE_PARAMETERS[i].equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isValidEmail(String email) {
        // Surrounding whitespace is ignored; null gives false.
        return email != null && EMAIL_PATTERN.matcher(email.trim()).matches();
    }

    /**
     * @return the extension of the file name, without the dot, or an empty
     * string if it has none
     */
    public static String getFileExtension(String path) {
        // Only the last path segment, after '/' or '\', counts: "a.b/c" has no extension, and
        // "x.tar.gz" gives "gz".
        String name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * @return the file name without its extension (the part from the last dot)
     */
    public static String removeExtensionFromFilename(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // A leading dot is not an extension, so ".profile" stays whole.
        return dot <= 0 ? fileName : fileName.substring(0, dot);
    }

    /**
     * Formats a size in bytes in megabytes, or in gigabytes from 1 GB on, with
     * at most one decimal, followed by the unit label: e.g. "350 MB", "1.5 GB".
     */
    public static String getFormattedSize(long bytes, String mbLabel, String gbLabel) {
        // "0.#" gives at most one decimal and drops a trailing zero. The decimal separator follows
        // the default locale. For example, 1,610,612,736 bytes gives "1.5 GB".
        DecimalFormat format = new DecimalFormat("0.#");
        if (bytes >= GB) {
            return format.format((double) bytes / GB) + " " + gbLabel;
        }
        // Everything below 1 GB is shown in MB, so 1,000 bytes gives "0 MB".
        return format.format((double) bytes / MB) + " " + mbLabel;
    }

    /**
     * Formats a file size with the localized MB/GB unit names.
     */
    public static String getFileSizeAsHuman(long bytes, Localization localization) {
        return getFormattedSize(bytes, localization.getLanguage("accountsettings_unitsMB"),
                localization.getLanguage("accountsettings_unitsGB"));
    }

    /**
     * Formats a duration in milliseconds as "m:ss", or "h:mm:ss" from one hour
     * on.
     */
    public static String getStringDuration(long millis) {
        // Milliseconds are truncated to whole seconds. Hours are not wrapped at 24.
        long totalSeconds = millis / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        StringBuilder res = new StringBuilder();
        if (hours > 0) {
            // For example, 3,723,000 ms gives "1:02:03". Without hours the minutes are unpadded:
            // 65,000 ms gives "1:05".
            res.append(hours).append(':');
            if (minutes < 10) {
                res.append('0');
            }
        }
        res.append(minutes).append(':');
        if (seconds < 10) {
            res.append('0');
        }
        res.append(seconds);
        return res.toString();
    }
}
