package com.gallavio.util;

import com.gallavio.sapisync.source.MediaJSONObject;
import com.gallavio.sapisync.source.MediaJSONObject.JSONFileThumbnail;

import java.util.HashMap;
import java.util.Vector;

public class ThumbnailsUtil {
    
    private static final String TAG_LOG = ThumbnailsUtil.class.getSimpleName();
    
    /**
     * Returns a pair of small and large thumbnail for the passed
     * object. The pair has the format {small, large}
     * 
     * @param mediaObject the object holding information about thumbailns
     * 
     * @return a string array (length 2) with urls of the smallest and largest thumbnail
     */
    public static String[] extractThumbnailsUrls(MediaJSONObject mediaObject) {
        // Ideal sizes of 0x0 and MAX_VALUE x MAX_VALUE pick the smallest and the largest
        // thumbnail. Every candidate covers 0x0, and none covers MAX_VALUE, so the fallback of
        // least uncovered area picks the biggest.
        return extractThumbnailsUrls(mediaObject, new Dimension(0,0),
                new Dimension(Integer.MAX_VALUE,
                        Integer.MAX_VALUE));
    }
    
    /**
     * Returns a pair of small and large thumbnail for the passed
     * object. The pair has the format {small, large} and the dimensions of
     * thumbnails are as near as possible to the passed argument,
     * respectively: idealSmallSize and idealLargeSize.<br>
     * It is preferable that the images are larger than the passed constraints
     * rather then narrow, but it is always returned the nearest to the passed one.
     * 
     * @param mediaObject the object holding information about thumbailns
     * @param idealSmallSize constraints on small image
     * @param idealLargeSize constraints on large image
     * 
     * @return a string array (length 2) with urls of the smallest and largest thumbnails
     */
    public static String[] extractThumbnailsUrls(MediaJSONObject mediaObject, 
            Dimension idealSmallSize, Dimension idealLargeSize) {
        
        String[] ret = new String[2];
        
        // The returned array always has length 2, and either slot may be null when the object has
        // no thumbnails or a lookup misses.
        JSONFileThumbnail[] t = getBestMatchingThumbnails(mediaObject, idealSmallSize, idealLargeSize);
        if (t[0] != null) {
            // The thumbnail path is appended to the server url. When either part is null or empty,
            // the path is kept as it is.
            ret[0] = composeUrl(mediaObject.getServerUrl(), t[0].getUrl());
        }
        
        if (t[1] != null) {
            ret[1] = composeUrl(mediaObject.getServerUrl(), t[1].getUrl());
        }
        
        return ret;
    }
    
    /**
     * Returns the serverUrl and the itemPath into a SINGLE uri
     * @param serverUrl the base url of the server
     * @param itemPath (i.e. /path/to/item)
     * @return the composed url, or itemPath unchanged if either part is null or empty
     */
    private static String composeUrl(String serverUrl, String itemPath) {
        
        if (!StringUtil.isNullOrEmpty(serverUrl) && !StringUtil.isNullOrEmpty(itemPath)) {
            StringBuffer res = new StringBuffer();
            res.append(serverUrl);
            res.append(itemPath);
            itemPath = res.toString();
        }
        return itemPath;
    }
    
    /**
     * Returns a pair of small and large thumbnail for the passed
     * object. The pair has the format {small, large} and the dimensions of
     * thumbnails are as near as possible to the passed argument,
     * respectively: idealSmallSize and idealLargeSize.<br>
     * It is preferable that the images are larger than the passed constraints
     * rather then narrow, but it is always returned the nearest to the passed one.
     * 
     * @param mediaObject the object holding information about thumbailns
     * @param idealSmallSize constraints on small image
     * @param idealLargeSize constraints on large image
     * 
     * @return a string array (length 2) with etags of the smallest and largest thumbnails
     */
    public static String[] extractThumbnailsEtag(MediaJSONObject mediaObject, 
            Dimension idealSmallSize, Dimension idealLargeSize) {
        
        String[] ret = new String[2];
        
        JSONFileThumbnail[] t = getBestMatchingThumbnails(mediaObject, idealSmallSize, idealLargeSize);
        if (t[0] != null) {
            ret[0] = t[0].getEtag();
        }
        
        if (t[1] != null) {
            ret[1] = t[1].getEtag();
        }
        
        return ret;
    }
    
    /**
     * The size string is read as a single integer side and squared, so "160" gives 25600. A
     * non-numeric string throws NumberFormatException, and a side above 46340 overflows int.
     */
    private static int computePixelSize(String widthStr) {
        int s =  Integer.valueOf(widthStr).intValue();
        return s*s;
    }
    
    /**
     * Returns a negative, zero or positive value in the manner of a comparator. When neither
     * width/height nor the size strings are usable, it returns 0, so the caller keeps the original
     * element order.
     */
    private static int compareThumbnailsSize(JSONFileThumbnail t1, JSONFileThumbnail t2) {
        
        int i = 0;
        
        // higher preference to pixel size
        if (t1.getHeight() > 0 && t1.getWidth() > 0 && t2.getWidth() > 0 && t2.getHeight() > 0) {
            // Width times height is compared only when both thumbnails have positive dimensions.
            // The areas can overflow int for very large sizes.
            i = t1.getHeight() * t1.getWidth() - t2.getHeight() * t2.getWidth();
        } else {
            // fallback on dimensions string comparison
            if (t1.getSize() == null || t2.getSize() == null) {
                Log.error(TAG_LOG, String.format("Unable to compare thumbnails size in thumbnails %s and %s, returning 0", t1, t2));
            } else {
                i = computePixelSize(t1.getSize()) - computePixelSize(t2.getSize());
            }
        }
        
        return i;
    }

    /**
     * Gets the {small, large} pair of thumbnail descriptors of the JSON
     * that match with the ideaSize parameter as much as possible
     * 
     * @param mediaObject the object holding information about thumbnails
     * @param idealSmallSize constraints on small image
     * @param idealLargeSize constraints on large image
     * 
     * @return an array (length 2) with the small and large thumbnail descriptors
     */
    public static JSONFileThumbnail[] getBestMatchingThumbnails(MediaJSONObject mediaObject, 
            Dimension idealSmallSize, Dimension idealLargeSize) {
        if (mediaObject == null) {
            throw new IllegalArgumentException("you passed a null parameter, unable to extract urls from it");    
        }
        
        JSONFileThumbnail[] ret = new JSONFileThumbnail[2];
        Vector<JSONFileThumbnail> thumbnails = mediaObject.getThumbnails();
        
        if (thumbnails != null && !thumbnails.isEmpty()) {
            // care must take if only two elements are present because of
            // the approximation that can bring in some strangers situations
            // (i.e. small image bigger than large one))
            if (thumbnails.size() == 2) {                    
                // luckily only a thumbail of each type is present, see which one is small or large
                if (compareThumbnailsSize(thumbnails.elementAt(0), thumbnails.elementAt(1)) < 1) {
                    ret[0] = thumbnails.elementAt(0);
                    ret[1] = thumbnails.elementAt(1);
                } else {
                    ret[0] = thumbnails.elementAt(1);
                    ret[1] = thumbnails.elementAt(0);                        
                }                        
            } else {
                // more than two elements are there, since server can handle media of
                // many dimensions a search for the nearest to the small and large image
                // must be done: do it in the simplest fashion possible, 2D points
                HashMap<Dimension, JSONFileThumbnail> map = new HashMap<Dimension, JSONFileThumbnail>(thumbnails.size());
                // Thumbnails with the same width and height fall on the same key, and only the
                // last one survives. Equality depends on Dimension's equals and hashCode.
                for (JSONFileThumbnail t : thumbnails) {
                    Dimension p = new Dimension(t.getWidth(), t.getHeight());
                    map.put(p, t);
                }
                
                // A key array is built for each lookup. With a single thumbnail both slots resolve
                // to it, because the fallback always yields some candidate when points is
                // non-empty.
                Dimension small = findBestMatchingRectangle(idealSmallSize, map.keySet().toArray(new Dimension[0]));
                Dimension large = findBestMatchingRectangle(idealLargeSize, map.keySet().toArray(new Dimension[0]));
                
                // A null match, when there are no points, gives a null slot here.
                ret[0] = map.get(small);
                ret[1] = map.get(large);        
                
            }
        } 
        return ret;
    }

    /**
     * Returns the value between the passed possible points and the reference
     * point which is close as possible. It is preferable that the returned
     * value is larger than reference point, if not possible, it is returned
     * the one that leaves the smallest area of the reference uncovered.
     * 
     * @param reference the ideal size
     * @param points the candidate sizes
     * 
     * @return the best matching size, or null if no candidate fits
     */
    protected static Dimension findBestMatchingRectangle(Dimension reference, Dimension... points) {
        
        Dimension largestSmall = null;
        Dimension smallestLarge = null;
        
        for (Dimension p : points) {
            
            // A candidate that covers the reference in both width and height is preferred over any
            // that does not, even when a non-covering one is closer.
            if (p.getW() >= reference.getW() && p.getH() >= reference.getH()) {
                // p is a large image, calculate if smaller than the candidate
                if ( smallestLarge == null || p.distance(reference) < smallestLarge.distance(reference)) {
                    smallestLarge = p;
                }
            } else {
                // p is a small image, calculate the minimal possible area of overlap
                if (amountOfLightPassingThrought(p, reference) < amountOfLightPassingThrought(largestSmall, reference)) {
                    largestSmall = p;                            
                }
            }                    
        }
        
        // When nothing covers the reference, the small candidate leaving the least uncovered area
        // is used. With no points at all, this returns null.
        if (smallestLarge == null) {
            smallestLarge = largestSmall;
        }
        
        return smallestLarge;
    }

    /**
     * Computes the "area" of the window that is not covered by the passed
     * tile.<br>
     * Works even if points are beside the each one other.
     * 
     * @param tile the covering rectangle, null covers nothing
     * @param window the rectangle to cover
     * 
     * @return the uncovered area of the window
     */
    protected static double amountOfLightPassingThrought(Dimension tile, Dimension window) {
        
        double d = 0;
        if (window != null) {
            if (tile == null) {
                // A null tile leaves the whole window uncovered. A null window yields 0.
                d = window.getW() * window.getH();
            } else {
                // tile smaller than window, some points of window are not covered by the tile
                if (tile.getW() < window.getW() || tile.getH() < window.getH()) {
                    
                    double w = Math.min(window.getW(), tile.getW());
                    double h = Math.min(window.getH(), tile.getH());
                    
                    d = window.getW() * window.getH() - w * h;
                }
            }
        } 
        return d;
    }


}
