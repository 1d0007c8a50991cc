package com.davemorrissey.labs.subscaleview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.media.ExifInterface;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;

/**
 * Stand-in for the zooming image view library's SubsamplingScaleImageView. The library version
 * served by Maven Central keeps private, or final, the members that the app's subclass overrides
 * and reads, so this plain view offers them instead. It reads the image file's size and EXIF
 * orientation, keeps the scale and the source point shown at the view centre, takes requested
 * scale and centre as pending values applied on the next draw, and draws the whole image (decoded
 * down-sampled, not in tiles) at that scale. It has no gestures of its own.
 */
public class SubsamplingScaleImageView extends View {

    /** Orientation value that rotates the image as its EXIF data says. */
    public static final int ORIENTATION_USE_EXIF = -1;

    /** The decoded bitmap's longer side is kept within this many pixels. */
    private static final int MAX_BITMAP_SIDE = 2048;

    /** Source image width and height as stored in the file, before any rotation. */
    protected int sWidth;
    protected int sHeight;

    /** Scale and source centre to apply on the next draw; null when none is pending. */
    protected Float pendingScale;
    protected PointF sPendingCenter;

    private final Matrix matrix = new Matrix();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

    private float maxScale = 2F;
    private int orientation = 0;
    private int sOrientation;
    private String file;
    private Bitmap bitmap;
    private float scale;
    /** Where the source's top-left corner lies in view coordinates; null before the first draw. */
    private PointF vTranslate;

    public SubsamplingScaleImageView(Context context) {
        this(context, null);
    }

    public SubsamplingScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The largest scale a requested scale is limited to; the fit scale still applies when it is
     * larger.
     */
    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    /**
     * Rotation in degrees (0, 90, 180, 270) or ORIENTATION_USE_EXIF, for the image loaded next.
     */
    public void setOrientation(int orientation) {
        // The value is only stored, and the shown image keeps its rotation until the next
        // setImageFile. The library instead resets and redraws with the new rotation at once.
        this.orientation = orientation;
    }

    /** The current scale: view pixels per source pixel, 0 before the image is first drawn. */
    public float getScale() {
        return scale;
    }

    /** The source point shown at the centre of the view, or null before the first draw. */
    public PointF getCenter() {
        if (vTranslate == null || scale <= 0) {
            return null;
        }
        return new PointF((getWidth() / 2F - vTranslate.x) / scale, (getHeight() / 2F - vTranslate.y) / scale);
    }

    /**
     * Asks for a scale and a source centre; a null centre keeps the current one. Both are applied,
     * within the scale limits and the image bounds, on the next draw.
     */
    public void setScaleAndCenter(float scale, PointF sCenter) {
        this.pendingScale = scale;
        this.sPendingCenter = sCenter;
        invalidate();
    }

    /**
     * Forgets the scale and position; with newImage also the image itself.
     */
    protected void reset(boolean newImage) {
        scale = 0;
        vTranslate = null;
        pendingScale = null;
        sPendingCenter = null;
        if (newImage) {
            file = null;
            bitmap = null;
            sWidth = 0;
            sHeight = 0;
            sOrientation = 0;
        }
        invalidate();
    }

    /**
     * Shows the image file at the given path, fitted to the view.
     *
     * @throws IOException when the file is not an image that can be decoded
     */
    public void setImageFile(String extFile) throws IOException {
        reset(true);
        // The size is read and the bitmap decoded here, on the calling thread, before this
        // returns. The library decodes on a background thread and reports readiness through its
        // image event listener.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(extFile, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Cannot read image size of " + extFile);
        }
        file = extFile;
        sWidth = bounds.outWidth;
        sHeight = bounds.outHeight;
        sOrientation = orientation == ORIENTATION_USE_EXIF ? readExifOrientation(extFile) : orientation;
        initialize();
        invalidate();
    }

    /**
     * Decodes the image file, down-sampled by a power of two so that it stays within
     * MAX_BITMAP_SIDE.
     */
    protected void initialize() throws IOException {
        int sampleSize = 1;
        while (Math.max(sWidth, sHeight) / sampleSize > MAX_BITMAP_SIDE) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        bitmap = BitmapFactory.decodeFile(file, options);
        if (bitmap == null) {
            throw new IOException("Cannot decode image " + file);
        }
    }

    /** Width of the source as shown, after rotation. */
    protected int sWidth() {
        return (sOrientation == 90 || sOrientation == 270) ? sHeight : sWidth;
    }

    /** Height of the source as shown, after rotation. */
    protected int sHeight() {
        return (sOrientation == 90 || sOrientation == 270) ? sWidth : sHeight;
    }

    /**
     * Keeps the scale and the source point that was at the centre of the old size.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (vTranslate != null && scale > 0 && pendingScale == null) {
            pendingScale = scale;
            sPendingCenter = new PointF((oldw / 2F - vTranslate.x) / scale, (oldh / 2F - vTranslate.y) / scale);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int sw = sWidth();
        int sh = sHeight();
        if (bitmap == null || sw == 0 || sh == 0 || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float fitScale = Math.min(getWidth() / (float) sw, getHeight() / (float) sh);
        PointF center = getCenter();
        if (pendingScale != null || sPendingCenter != null) {
            if (pendingScale != null) {
                scale = pendingScale;
            }
            if (sPendingCenter != null) {
                center = sPendingCenter;
            }
            pendingScale = null;
            sPendingCenter = null;
        }
        if (scale <= 0) {
            scale = fitScale;
        }
        // Never smaller than fitting the whole image, never above maxScale unless fitting needs it.
        scale = Math.max(fitScale, Math.min(maxScale, scale));
        if (center == null) {
            center = new PointF(sw / 2F, sh / 2F);
        }
        vTranslate = new PointF(getWidth() / 2F - center.x * scale, getHeight() / 2F - center.y * scale);
        // An image narrower than the view is centred; a wider one may not leave a gap at its edges.
        float scaledWidth = sw * scale;
        float scaledHeight = sh * scale;
        if (scaledWidth <= getWidth()) {
            vTranslate.x = (getWidth() - scaledWidth) / 2F;
        } else {
            vTranslate.x = Math.min(0F, Math.max(getWidth() - scaledWidth, vTranslate.x));
        }
        if (scaledHeight <= getHeight()) {
            vTranslate.y = (getHeight() - scaledHeight) / 2F;
        } else {
            vTranslate.y = Math.min(0F, Math.max(getHeight() - scaledHeight, vTranslate.y));
        }

        // bitmap pixels -> stored source pixels -> rotated source -> view
        matrix.reset();
        matrix.postScale(sWidth / (float) bitmap.getWidth(), sHeight / (float) bitmap.getHeight());
        matrix.postRotate(sOrientation);
        if (sOrientation == 90) {
            matrix.postTranslate(sHeight, 0);
        } else if (sOrientation == 180) {
            matrix.postTranslate(sWidth, sHeight);
        } else if (sOrientation == 270) {
            matrix.postTranslate(0, sWidth);
        }
        matrix.postScale(scale, scale);
        matrix.postTranslate(vTranslate.x, vTranslate.y);
        canvas.drawBitmap(bitmap, matrix, bitmapPaint);
    }

    /**
     * The clockwise rotation in degrees that the file's EXIF orientation asks for; 0 when it has
     * none or cannot be read.
     */
    private static int readExifOrientation(String path) {
        try {
            int exif = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (exif) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }
}
