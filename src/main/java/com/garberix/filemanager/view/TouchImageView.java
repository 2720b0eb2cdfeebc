/*
 * Displays an image through a single Matrix that is rebuilt to fit the view whenever the drawable
 * or the view size changes. Pinch and double-tap multiply zoom into that matrix around a focus
 * point, and one-finger drags translate it. After each change, keepInView pulls the image back so
 * no gap shows at an edge, or centres it where it is smaller than the view. canScrollHorizontally
 * reports the room left to pan, so a parent only takes over the gesture once the image's edge is
 * reached.
 */
package com.garberix.filemanager.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Image view with pinch zoom, pan and double-tap zoom. The image starts fitted to the view and
 * returns to that whenever the drawable or the view size changes. While zoomed it scrolls
 * horizontally until its edge, so a ViewPager pages only from there. A single tap is a click.
 */
public class TouchImageView extends AppCompatImageView {

    /**
     * scale is clamped to the range 1 to MAX_SCALE, so the image never shrinks below its fitted
     * size.
     */
    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    /**
     * The one transform applied to the drawable: resetZoom rebuilds it, and zooming and panning
     * post-multiply onto it.
     */
    private Matrix matrix;
    /**
     * Zoom relative to the fitted image.
     */
    private float scale = 1f;
    /**
     * The last pointer position; each drag applies the difference between this and the new
     * position.
     */
    private float lastX;
    private float lastY;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        matrix = new Matrix();
        // Without the MATRIX scale type, setImageMatrix would have no effect on drawing.
        setScaleType(ScaleType.MATRIX);

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Double tap toggles: a zoomed image returns to fit, and a fitted one zooms to 2x
                // around the tapped point.
                if (scale > 1f) {
                    resetZoom();
                } else {
                    zoomBy(DOUBLE_TAP_SCALE, e.getX(), e.getY());
                }
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The refit runs after super so that it measures the new drawable.
        resetZoom();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    /**
     * Fits the whole image into the view, centred.
     */
    public void resetZoom() {
        // Called from the super constructor before the matrix exists.
        if (matrix == null) {
            return;
        }
        scale = 1f;
        matrix.reset();
        Drawable d = getDrawable();
        // Before layout, or for drawables without an intrinsic size, the identity matrix is kept;
        // onSizeChanged refits once the view has a size.
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && getWidth() > 0 && getHeight() > 0) {
            matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        setImageMatrix(matrix);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // The factor is corrected to match the clamped scale. For example, at scale 3 a factor of
        // 2 would give 6, which clamps to 4, so only 4/3 is applied.
        float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        factor = newScale / scale;
        scale = newScale;
        matrix.postScale(factor, factor, focusX, focusY);
        keepInView();
    }

    private RectF getImageRect() {
        Drawable d = getDrawable();
        // With no drawable the rect is empty, and keepInView only centres it.
        RectF rect = new RectF(0, 0, d != null ? d.getIntrinsicWidth() : 0, d != null ? d.getIntrinsicHeight() : 0);
        matrix.mapRect(rect);
        return rect;
    }

    /**
     * Centres the image along an axis where it is smaller than the view, and otherwise leaves no
     * empty space at its edges.
     */
    private void keepInView() {
        RectF rect = getImageRect();
        float dx = 0;
        float dy = 0;
        if (rect.width() <= getWidth()) {
            // Example: a 1000 px wide view and a 600 px image at left 100 give dx = 200 - 100 =
            // 100, which moves the image's left edge to 200.
            dx = (getWidth() - rect.width()) / 2 - rect.left;
        } else if (rect.left > 0) {
            // Closes a gap on the left by sliding the image back to the edge.
            dx = -rect.left;
        } else if (rect.right < getWidth()) {
            dx = getWidth() - rect.right;
        }
        if (rect.height() <= getHeight()) {
            dy = (getHeight() - rect.height()) / 2 - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < getHeight()) {
            dy = getHeight() - rect.bottom;
        }
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // At fit size the view never claims horizontal scrolling, so a pager can page freely.
        if (scale <= 1f) {
            return false;
        }
        RectF rect = getImageRect();
        // The 1 px tolerance keeps float rounding at an edge from blocking the parent's scroll.
        return direction < 0 ? rect.left < -1 : rect.right > getWidth() + 1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event before the pan logic runs.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Pan on with the finger that stays down.
                int index = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(index);
                lastY = event.getY(index);
                break;
            case MotionEvent.ACTION_MOVE:
                // No panning while a pinch runs, since its focus already moves the image, and none
                // at fit size.
                if (!scaleDetector.isInProgress() && scale > 1f) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    keepInView();
                }
                // The position is updated even when not panning, so a drag that starts after a
                // pinch begins from the current point.
                lastX = event.getX();
                lastY = event.getY();
                break;
        }
        // Every event is consumed, so the gesture detectors keep receiving the whole sequence.
        return true;
    }
}
