package com.gallavio.util;

/**
 * A dotted version number such as "13.1.0", ordered by its numeric parts
 * from the left. Missing parts count as 0, so "13.1" equals "13.1.0"; a part
 * that is not a number counts as the number at its start (0 if none).
 */
public class Version implements Comparable<Version> {

    private final String version;
    private final int[] parts;

    public Version(String version) {
        this.version = version;
        // A null version throws here. The text is trimmed before splitting.
        String[] tokens = StringUtil.split(version.trim(), ".");
        parts = new int[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            parts[i] = leadingNumber(tokens[i]);
        }
    }

    /**
     * For example, "2rc1" gives 2 and "rc1" gives 0. A digit run too long for an int throws
     * NumberFormatException.
     */
    private static int leadingNumber(String token) {
        int end = 0;
        while (end < token.length() && Character.isDigit(token.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Integer.parseInt(token.substring(0, end));
    }

    /**
     * equals() is not overridden: two versions that compare as 0 are still not equal().
     */
    @Override
    public int compareTo(Version other) {
        int n = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < n; i++) {
            // Missing parts count as 0, so trailing zeros never change the order.
            int a = i < parts.length ? parts[i] : 0;
            int b = i < other.parts.length ? other.parts[i] : 0;
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        // The original text, untrimmed.
        return version;
    }
}
