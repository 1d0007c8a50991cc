/*
 * Shows an image through the parent SubsamplingScaleImageView or, after setImageResource, a
 * decoded bitmap drawn whole and centered at fit-to-view size. Touches go first to a double-tap
 * detector built in initialize, which toggles between fit-to-screen scale and twice that scale,
 * and otherwise to the parent. On resize a zoomed image keeps its scale while an unzoomed one is
 * refit. A non-zoomable view pins the parent's pending scale to the fit value before each parent
 * draw.
 */
package com.gallavio.android.activities.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.IOException;

/**
 * This class is needed to override behaviors of the SubsamplingScaleImageView which is not
 * easy to devote any file by itself and we had to need to implement there some different behaviors.
 */
public class GallavioSubsamplingScaleImageView extends SubsamplingScaleImageView {

    private static final String TAG = GallavioSubsamplingScaleImageView.class.getSimpleName();

    private Bitmap decodedResource;
    private GestureDetector doubleTapDetector;
    private String filePath;
    private boolean zoomable = true;
    private Paint mPaint;

    public GallavioSubsamplingScaleImageView(Context context) {
        this(context, null);
    }

    public GallavioSubsamplingScaleImageView(Context context, AttributeSet attr) {
        super(context, attr);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        mPaint.setDither(true);
        mPaint.setTextSize(20);

        setMaxScale(4);
        setOrientation(ORIENTATION_USE_EXIF);
    }
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (oldw == 0 && oldh == 0) { // this is the normal case, we let the image zoom to fit the main screen
            super.onSizeChanged(w, h, oldw, oldh);
        } else { // in this case we take into account if there is a zoom situation so that is not reset in the current image
            // scale is zoomed or fit screen ?
            float oldFitScreenScale = Math.min((float)oldw / sWidth(), (float)oldh / sHeight());
            // Fit scale is measured at the old size, before the parent applies the new one. For
            // example, a 2160x2160 image in a 1080x1920 view fits at min(0.5, 0.889) = 0.5, so a
            // current scale of 0.5 counts as not zoomed and is refit to the new size.
            boolean zoomed = (getScale() > oldFitScreenScale);
            super.onSizeChanged(w, h, oldw, oldh);
            // if not zoomed reset scale and center
            if (!zoomed) {
                resetImageScaleAndPosition();
            }
        }
    }

    protected void reset(boolean newImage) {
        super.reset(newImage);
        decodedResource = null;
    }

    public void setImageFile(String extFile) throws IOException {
        super.setImageFile(extFile);
        filePath = extFile;
    }

    @Override
    protected void onDraw(Canvas canvas){

        // The resource bitmap is scaled to fit and centered. For example, 540x540 in a 1080x1920
        // view gives scale min(2, 3.56) = 2, so it is drawn at 1080x1080 with x 0 and y 420.
        if(decodedResource != null){

            // calculate the scale
            float scaleX = getWidth() / (float)decodedResource.getWidth();
            float scaleY = getHeight() / (float)decodedResource.getHeight();
            float scale = Math.min(scaleX, scaleY);

            // calculate the scaled dimensions
            int scaledWidth = (int)(decodedResource.getWidth() * scale);
            int scaledHeight = (int)(decodedResource.getHeight() * scale);

            Bitmap img = Bitmap.createScaledBitmap(decodedResource, scaledWidth, scaledHeight, true);

            int x = (canvas.getWidth() - img.getWidth()) / 2;
            int y = (canvas.getHeight() - img.getHeight()) / 2;

            canvas.drawBitmap(img, x, y, mPaint);
        } else {
            if (!zoomable) {
                // Giving the parent fit-screen values before each of its draws keeps a
                // non-zoomable view at fit scale around its current center.
                pendingScale = getFitScreenScale();
                sPendingCenter = getCenter();
            }
            super.onDraw(canvas);
        }
    }

    public boolean isZoomed() {
        // The comparison is strictly greater, so an image exactly at fit scale is not zoomed.
        return getScale() > getFitScreenScale();
    }

    @Override
    public void setScaleAndCenter(float scale, PointF sCenter) {
        super.setScaleAndCenter(scale, sCenter);
    }

    public void setZoomable(boolean zoomable) {
        this.zoomable = zoomable;
    }

    public boolean isZoomable() {
        return zoomable;
    }

    public float getFitScreenScale() {
        // Takes the smaller of the width and height ratios so the whole image fits. Because this
        // is float division, a zero source size yields infinity rather than an exception.
        return Math.min((float)getWidth() / sWidth(), (float)getHeight() / sHeight());
    }

    public void resetImageScaleAndPosition() {
        setScaleAndCenter(getFitScreenScale(), getCenter());
    }

    public void setImageResource(Integer resourceId) {
        // Reset must come first because it clears decodedResource; in the reverse order the bitmap
        // just decoded would be dropped.
        reset(true);
        decodedResource = BitmapFactory.decodeResource(getResources(), resourceId);
    }

    protected void initialize() throws IOException {
        super.initialize();
        doubleTapDetector = new GestureDetector(getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDoubleTap(MotionEvent event) {
                        if ( isZoomed() ) {
                            resetImageScaleAndPosition();
                        } else {
                            // Doubles the fit scale around the tapped point, mapped in proportion
                            // to view size. A tap at x 540 in a 1080-wide view on a 4000-wide
                            // image centers on source x 2000.
                            setScaleAndCenter(getFitScreenScale() * 2, new PointF(sWidth * event.getX() / getWidth(), sHeight * event.getY() / getHeight()));
                        }
                        return true;
                    }

                    @Override
                    public boolean onDoubleTapEvent(MotionEvent event) {
                        // Consuming the rest of the double-tap gesture keeps those events from
                        // reaching the parent's pan and zoom handling.
                        return true;
                    }
                }
        );
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (doubleTapDetector.onTouchEvent(event)) {
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }


}
