package com.gallavio.client.engine;

import com.gallavio.storage.Tuple;

/**
 * Chooses the local file name used when items are saved to the device.
 */
public class SaveItemsFileNameGenerator {

    private static final String TAG_LOG = SaveItemsFileNameGenerator.class.getSimpleName();

    private static final String FACEBOOK_ORIGIN = "facebook";

    /**
     * Retrieves the filename (without the complete path) associated for this tuple
     * @param tuple the tuple to retrieve the filename from
     * @return the filename of the tuple
     */
    public static String getFileNameForTuple(Tuple tuple) {
        try {
            // A missing origin column is treated as a non-Facebook item.
            String origin = tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow("origin"));
            if(FACEBOOK_ORIGIN.equals(origin)) {
                return composeFacebookFileName(tuple);
            }
        } catch (IllegalArgumentException e) {
            // the column does not exist, go to the default case
        }

        // Default case: let's just return the name
        String fileName = null;
        try {
            // Returns null if the name column is missing or has no value.
            fileName = tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow("name"));
        } catch (IllegalArgumentException e) {
            // the column does not exist
        }

        return fileName;
    }

    /**
     * Compose the filename for items from Facebook. In order to obtain the filename the creation_date column is
     * retrieved and the item_remote_url column retrieved as well to find the extension.
     * @param tuple
     * @return
     */
    private static String composeFacebookFileName(Tuple tuple) {
        // Defaults apply when a column is missing: the date becomes 0, and the null URL then makes
        // getExtensionFromUrl throw.
        Long creationDate = 0L;
        String itemRemoteUrl = null;
        try {
            creationDate = tuple.getLongField(tuple.getColIndexOrThrow("creation_date"));
            itemRemoteUrl = tuple.getStringField(tuple.getColIndexOrThrow("item_remote_url"));
        } catch (IllegalArgumentException e) {
            // the column does not exist
        }

            // Example: creation_date 1234 with a .jpg URL gives IMG_1234.jpg; any extension other
            // than jpg or mp4 gives a .jpeg name.
            if(getExtensionFromUrl(itemRemoteUrl).equals("jpg")) {
                return "IMG_" + creationDate.toString() + ".jpg";
            }
            else {
                if(getExtensionFromUrl(itemRemoteUrl).equals("mp4")) {
                    return "VID_" + creationDate.toString() + ".mp4";
                }
                else {
                    return "IMG_" + creationDate.toString() + ".jpeg";
                }
            }
    }

    /**
     * Given a url find the file extension, considering that the extension is after the
     * last "." found. The possible query parameters are cleaned up as well.
     * @param url
     * @return
     */
    public static String getExtensionFromUrl(String url) {
        // The encoded form of '?' is checked first, so an encoded query is stripped the same way
        // as a plain one.
        int questionPos = url.indexOf("%3F");
        if(questionPos == -1) {
            questionPos = url.indexOf("?");
            if(questionPos == -1) {
                questionPos = url.length();
            }
        }
        // Only the part before the query is searched. Example: "a/b.mp4?x=1" gives "mp4", and
        // "a/b." or "a/b" gives "".
        int dotPos = url.substring(0, questionPos).lastIndexOf(".");
        String extension = "";
        if(dotPos != -1 && dotPos + 1 < questionPos) {
            extension = url.substring(dotPos + 1, questionPos);
        }
        return extension;
    }
}
