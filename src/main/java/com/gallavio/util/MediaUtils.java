package com.gallavio.util;

import java.util.Vector;

/**
 * Interface for a generic media manager
 */
public interface MediaUtils {

    /**
     * Returned by implementations when no media item matches a lookup. Callers should compare
     * against this value rather than assume any negative id means missing.
     */
    static public final long ITEMID_NOT_FOUND = -1;

    /**
     * Defines a class to store music file metadata
     */
    public static class MusicContentMetadata {
        /**
         * Artist name
         */
        public String artist;
        /**
         * Album title
         */
        public String album;
        /**
         * Track title
         */
        public String title;
        /**
         * Track number
         */
        public String trackNumber;
        /**
         * Track genre
         */
        public String genre;
        /**
         * Track duration
         */
        public String duration;
    }

    /**
     * Get the preferred dimension to display image thumbnails
     */
    public Dimension getPreferredThumbnailDimension();

    /**
     * Get the preferred dimension to display image preview
     */
    public Dimension getPreferredPreviewDimension();

    /**
     * Returns the list of directories in the DCIM folder.
     *
     * @return the vector of directories names starting with /.
     */
    public Vector<String> getDCIMDirectoriesPath();

    /**
     * Returns the list of directories in the DCIM folder. If the list of
     * roots is provided only subdirectories in those roots are returned.
     * 
     * @param roots is a vector containing one or more folder paths. Only
     *        subfolders in the given folder will be considered. May be null.
     * @return the vector of directories names starting with /.
     */
    public Vector<String> getDCIMDirectoriesPath(Vector<String> roots);

    /**
     * Returns the list of DCIM bucket names
     */
    public Vector<String> getDCIMBuckets();

    /**
     * Returns the name of the bucket with the most recent added item
     */
    public String getDCIMBucketWithMostRecentItems();

    /**
     * Returns the path for the directory containing media items of a given
     * media type.
     *
     * @param type is a media type.
     *
     * @return the directory path.
     */
    public String getDCIMDirectoryPath(String type);

    /**
     * Return a vector containing the paths of all available external storages.
     */
    public Vector<String> getAllStorageCardsAvailable();

    /**
     * Delete a media item from the phone, referencing it with the absolute
     * path.
     *
     * @param absolutePath is the path of the item to delete
     * @param mediaType is the type of the media
     */
    public void deleteMediaItemFromProvider(String absolutePath, String mediaType);

    /**
     * Inform the system it must update the media provider.
     *
     * @param absolutePath is the path of the item to refresh
     */
    public void refreshMediaProvider(String absolutePath);

    /**
     * Creates a thumbnail for a video.
     * @param videoPath is the absolute path of the videos
     * @param thumbPath is the absolute path of the thumbnail to be created
     * @param width the preferred thumbnail width
     * @param height the preferred thumbnail height
     *
     * @return true if the thumbnail has been successfully created
     */
    public boolean createVideoThumbnail(String videoPath, String thumbPath, int width, int height);

    /**
     * Returns true if the given item exists and it is readable and writable
     *
     * @param fullPath is the path of the file to check
     *
     * @return true if the given item exists and it is readable and writable,
     * false otherwise
     */
    public boolean itemExists(String fullPath);

    /**
     * Resize the image in imageSrcPath to the max dimensions given and
     * write the result to imageDestPath.
     *
     * @param imageSrcPath The (absolute) source image path in the file system
     * @param imageDestPath The (absolute) destination image path in the file
     *        system
     * @param width The max image width. If the width of the source image is
     *              less then this width it is set as the final image width
     * @param height The max image height. If the height of the source image is
     *               less then this height it is set as the final image height
     * @return true if the image has been resized correctly, false otherwise
     */
    public boolean resizeImage(String imageSrcPath, String imageDestPath, int width, int height);

    /**
     * Resize the image in imageSrcPath to the max dimensions given and
     * write the result to imageDestPath.
     *
     * @param imageSrcPath The (absolute) source image path in the file system
     * @param imageDestPath The (absolute) destination image path in the file
     *        system
     * @param width The max image width. If the width of the source image is
     *              less then this width it is set as the final image width
     * @param height The max image height. If the height of the source image is
     *               less then this height it is set as the final image height
     * @param quality is the quality of the final jpeg image.
     * @return true if the image has been resized correctly, false otherwise
     */
    public boolean resizeImage(String imageSrcPath, String imageDestPath, int width, int height, int quality);

    /**
     * Resize the image in imageSrcPath to the max dimensions given and
     * write the result to imageDestPath.
     *
     * @param imageSrcPath the (absolute) source image path in the file system
     * @param imageDestPath is the (absolute) destination image path in the file
     *        system
     * @param width is the max image width. If the width of the source image is
     *              less then this width it is set as the final image width
     * @param height is the max image height. If the height of the source image is
     *               less then this height it is set as the final image height
     * @param quality is the quality of the final jpeg image.
     * @param preserveExif preserves the exif data on the resized file.
     * @return true if the image has been resized correctly, false otherwise
     */
    public boolean resizeImage(String imageSrcPath, String imageDestPath, int width, int height, int quality, boolean preserveExif);

    /**
     * Get the duration of a video item.
     * 
     * @param itemId is the id of the item
     * @return the item duration or -1 if it is not available.
     */
    public long getVideoDuration(long itemId);

    /**
     * Answers the question if we have displayed the face hint (dialog or notification)
     * at least once to the user while editing photos or a photo.
     * @param ids are the ids of the photos being edited
     * @return true if the face hint has been displayed for any of them, false otherwise.
     */
    public boolean isFaceHintHasBeenDisplayedForAnyOf(Vector<Long> ids);

    /**
     * Get the metadata of a music file
     *
     * @param sourcePath is the complete path to the file from which to take
     * metadata:
     *
     * @return the MusicContentMetadata object that contains the metadata. The
     * value of any metadata item is null if it is not found or if an error
     * occurs.
     */
    public abstract MusicContentMetadata getMusicMetadata(String sourcePath);
}
