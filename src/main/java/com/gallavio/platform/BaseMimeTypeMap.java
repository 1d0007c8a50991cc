package com.gallavio.platform;

/**
 * Abstract class with basic operations to be implemented on derived types
 */
public abstract class BaseMimeTypeMap implements MimeTypeMap {

    /**
     * Search extension suffix of a given url. The suffix is the chars between
     * the last dot and the end string or the "?" (or "%3F"). If the given parameter is
     * null returns an empty string. If the input string does not respect
     * these rules the method will return an empty string.
     * @param url the url from which to extract the fileExtension
     * @return a String with the file extension or an empty string.
     */
    @Override
    public String getFileExtensionFromUrl(String url) {
        String fileExtension = "";
        if(null == url) {
            return fileExtension;
        }

        // An encoded "%3F" takes precedence over a literal "?" even when the "?" comes first.
        int n = url.indexOf("%3F");
        if (-1 == n) {
            n = url.indexOf("?");
            if(-1 == n) {
                n = url.length();
            }
        }
        //
        // First of all remove from the url the queryString if any.
        //
        String tmpUrl = url.substring(0, n);

        //
        // Search the last dot.
        //
        n = tmpUrl.lastIndexOf(".");
        // A trailing dot yields an empty string; a dot inside a directory name is also taken, e.g.
        // "a.b/c" gives "b/c".
        if (-1 != n && n+1 < tmpUrl.length()) {
            fileExtension = tmpUrl.substring(n+1);
        }
        
        return fileExtension;
    }
}
