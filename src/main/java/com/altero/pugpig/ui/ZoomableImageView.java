/*
 * Shows a bitmap through an image matrix that the user can pan, pinch-zoom, double-tap to zoom and
 * swipe vertically to dismiss. Touch events go first to a GestureDetector for taps and double
 * taps, then to handleImageTouch. handleImageTouch tracks a mode (none, drag, zoom or dismiss) and
 * builds each candidate transform in tempMatrix from savedMatrix, the matrix captured at touch
 * down. Every candidate passes through modifyMatrixWithinBounds, which clamps scale and
 * translation to the frame cached by reset and applies the result to matrix, either at once or
 * through a 500 ms animation. The changing flag turns a burst of changes into one start callback
 * and one delayed end callback.
 */
package com.altero.pugpig.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.altero.pugpig.util.RunnableWith;

/**
 * Implements pinch zooming.
 */
public class ZoomableImageView extends ImageView {

    /**
     * Optional callbacks, each checked for null before use: onChangeStart and onChangeEnd are
     * posted to the view's message queue, while onDismiss and onZoomChanged run inline.
     */
    private Runnable onChangeStart = null, onChangeEnd = null, onDismiss = null;
    private RunnableWith<Boolean> onZoomChanged = null;
    /**
     * The bitmap last passed to setImageBitmap; reset and modifyMatrixWithinBounds return at once
     * while it is null.
     */
    private Bitmap image;

    // These matrices will be used to move and zoom image
    private Matrix matrix = new Matrix(), savedMatrix = new Matrix(), tempMatrix = new Matrix();
    /**
     * Scratch array for tempMatrix's nine values; it keeps the last candidate read by
     * modifyMatrixWithinBounds, and zoomed() reads its scale entry.
     */
    private float[] tempMatrixValues = new float[9];

    // Possible matrix modes.
    private static final int NONE = 0, DRAG = 1, ZOOM = 2, DISMISS = 3;
    /**
     * Set on ACTION_DOWN and ACTION_POINTER_DOWN, and returned to NONE on any up or cancel.
     */
    private int mode = NONE;

    // Remember some info for zoom & pan
    private PointF start = new PointF(), mid = new PointF();
    /**
     * Finger spacing when the second pointer went down; pinch scale is newDist / oldDist, so 100
     * px growing to 150 px gives 1.5x relative to savedMatrix.
     */
    private float oldDist = 1f;
    /**
     * Fit-to-frame scale from reset; it is the minimum zoom and the reference for zoomed(), and
     * candidates above eight times it are rejected.
     */
    private float smallestScale = 0; // assigned on setImageBitmap

    // Size of the parent frame, cached on reset
    private float frameWidth = 0, frameHeight = 0;

    /**
     * True between changeStarted and changeEnded, so repeated starts fire onChangeStart only once.
     */
    private boolean changing = false;

    /**
     * Last clamped image bounds in view coordinates; null until a transform different from the
     * current matrix has been produced.
     */
    private Rect imageRect = null;

    private void init() {
        // Calls super directly because this class's setScaleType override ignores every call, so
        // MATRIX mode cannot be replaced later.
        super.setScaleType(ScaleType.MATRIX);

        final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureListener());

        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Short-circuit: when the detector consumes an event, such as a double tap,
                // handleImageTouch never sees it.
                return gestureDetector.onTouchEvent(event) || handleImageTouch(event);
            }
        });
    }

    /**
     * Every constructor ends with init, so matrix scaling and touch handling are set up however
     * the view is created.
     */
    public ZoomableImageView(Context context) {
        super(context);
        init();
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ZoomableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Usable only on API 21 and above, where the four-argument ImageView constructor exists.
     */
    @TargetApi(21)
    public ZoomableImageView(Context context, AttributeSet attrs,
                               int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        // Only a different bitmap instance triggers reset, so setting the same bitmap again keeps
        // the current zoom and pan; reset casts getParent() to ViewGroup, so a new bitmap needs
        // the view to have a ViewGroup parent.
        if (bitmap != this.image) {
            this.image = bitmap;
            reset(false);
        }
    }

    /**
     * Ignores every scale type so the MATRIX mode set in init stays in force.
     */
    @Override
    public void setScaleType(ScaleType type) {
    }

    /**
     * Reports every event as consumed whatever the superclass returns, so this view keeps
     * receiving the rest of each gesture.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        super.dispatchTouchEvent(ev);
        return true;
    }

    /** Sets callback for change of zoom (first step only). */
    public void setOnChangeStart(Runnable runnable) {
        this.onChangeStart = runnable;
    }

    /** Sets callback for change of zoom (last step only). */
    public void setOnChangeEnd(Runnable runnable) {
        this.onChangeEnd = runnable;
    }

    /** Sets callback for zoomed / not zoomed. */
    public void setOnZoomChanged(RunnableWith<Boolean> runnable) {
        // The boolean passed is zoomed() evaluated after each change that alters the matrix.
        this.onZoomChanged = runnable;
    }

    /** Sets callback for dismiss. */
    public void setOnDismiss(Runnable runnable) {
        this.onDismiss = runnable;
    }

    /**
     * Resets the view so the image fits the parent frame.
     */
    private void reset(boolean animate) {
        // Computes the scale at which the whole image fits the parent frame and hands it to
        // modifyMatrixWithinBounds, which centres the image on the shorter axis.
        if (image == null) return;
        ViewGroup parent = (ViewGroup) getParent();
        // Caches the parent's size; all later clamping, fading and dismiss thresholds use these
        // values.
        Rect frame = new Rect(0, 0, parent.getWidth(), parent.getHeight());
        frameWidth = frame.size.width;
        frameHeight = frame.size.height;

        final float scaleForWidth, scaleForHeight;
        float imageRatio = (float) image.getHeight() / image.getWidth();
        float screenRatio = frameHeight / frameWidth;

        // Picks the limiting axis by aspect ratio: a 1000x500 image (ratio 0.5) in a 1080x1920
        // frame (ratio about 1.78) fits by width with scale 1.08, giving 1080x540.
        if (imageRatio < screenRatio) {
            // Image is vertically shorter, fit horizontally
            scaleForWidth = frameWidth / image.getWidth();
            scaleForHeight = scaleForWidth; // Vertical scaling will exceed screen height
        } else {
            // Image is horizontally shorter, fit vertically
            scaleForHeight = frameHeight / image.getHeight();
            scaleForWidth = scaleForHeight; // Horizontal scaling will exceed screen width
        }

        // Starts from identity with zero translation, so centring comes entirely from the clamp in
        // modifyMatrixWithinBounds.
        tempMatrix.reset();
        tempMatrix.postScale(scaleForWidth, scaleForHeight);
        // Both scales are equal at this point, so either one serves as the minimum.
        smallestScale = scaleForWidth; // Could be scaleForHeight

        // Restores a fully opaque background after a dismiss drag faded it; the view needs a
        // non-null background.
        getBackground().setAlpha(255);

        modifyMatrixWithinBounds(animate, false);
    }

    /**
     * Get bounds of the zoomed image, in screen dimensions so that it can be positioned accurately over the ImageView.
     * Returns null if image not present or invalid.
     */
    public Rect imageRect() {
        return imageRect;
    }

    private void modifyMatrixWithinBounds(boolean animate, boolean widening) {
        if (image == null) return;
        tempMatrix.getValues(tempMatrixValues);
        // Drops the candidate entirely, leaving the displayed matrix unchanged, when its scale
        // exceeds eight times the fitted scale; a 1.08 fit caps zoom at 8.64.
        if (tempMatrixValues[Matrix.MSCALE_X] > smallestScale * 8f) return;

        // Only MSCALE_X is read; the same value is written to both axes below, so scaling stays
        // uniform.
        final float scale =
                widening ? tempMatrixValues[Matrix.MSCALE_X] :
                        Math.max(tempMatrixValues[Matrix.MSCALE_X], smallestScale);
        final float w = scale * image.getWidth(),
                h = scale * image.getHeight();

        if (!widening) {
            final float x, y;
            // Centring margins: half the spare space when the scaled image is narrower or shorter
            // than the frame, otherwise 0.
            final float mx = Math.max((frameWidth - w) / 2, 0),
                    my = Math.max((frameHeight - h) / 2, 0);
            // Clamps translation to between frame size minus image size and the margin: a 2000 px
            // wide image in a 1080 px frame keeps x within -920..0, and the 540 px tall image from
            // reset gets y = min(max(0, 1380), 690) = 690, centred in 1920.
            x = Math.min(Math.max(tempMatrixValues[Matrix.MTRANS_X], frameWidth - w), mx);
            y = Math.min(Math.max(tempMatrixValues[Matrix.MTRANS_Y], frameHeight - h), my);

            tempMatrixValues[Matrix.MTRANS_X] = x;
            tempMatrixValues[Matrix.MTRANS_Y] = y;
        }

        tempMatrixValues[Matrix.MSCALE_X] = scale;
        tempMatrixValues[Matrix.MSCALE_Y] = scale;

        tempMatrix.setValues(tempMatrixValues);

        // Skips callbacks and redraws when the clamped result equals what is already shown, for
        // example a drag pushed against an edge.
        if (!tempMatrix.equals(matrix)) {
            // Origin is the clamped translation and size is the scaled image size rounded up.
            imageRect = new Rect(tempMatrixValues[Matrix.MTRANS_X], tempMatrixValues[Matrix.MTRANS_Y],
                    (float) Math.ceil(w), (float) Math.ceil(h));
            // Runs before the new matrix is drawn, even when the change is animated.
            if (onZoomChanged != null) onZoomChanged.run(zoomed());

            if (animate) {
                tempMatrix.setValues(tempMatrixValues);

                // The animation copies tempMatrix's values at construction and interpolates matrix
                // itself, so later reuse of tempMatrix does not disturb it and matrix ends holding
                // the target.
                ImageViewMatrixAnimation ma = new ImageViewMatrixAnimation(this, matrix, tempMatrix);
                // Ties animated changes, such as a double-tap zoom or an animated reset, into the
                // same start and end callbacks as gestures.
                ma.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        changeStarted();
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        changeEnded();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                startAnimation(ma);
            } else {
                // apply the new matrix immediately
                matrix.setValues(tempMatrixValues);
                setImageMatrix(matrix);
            }
        }
    }

    /**
     * Returns true if the image scale differs from the fitted scale.
     */
    private boolean zoomed() {
        // Exact float comparison; the clamp writes smallestScale itself when a candidate falls
        // below it, so a fitted image compares equal.
        return tempMatrixValues[Matrix.MSCALE_X] != smallestScale;
    }

    /**
     * Allow panning and registers gestures.
     */
    private boolean handleImageTouch(MotionEvent event) {
        // Each move rebuilds tempMatrix from savedMatrix plus the total offset since the gesture
        // began, not from the previous move. Returns true except for a DISMISS move that is mostly
        // horizontal or shorter than 10 px vertically.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            // Snapshot taken at touch down; drags and dismiss moves are applied relative to it, so
            // increments never accumulate drift.
            savedMatrix.set(matrix);
            start.set(event.getX(), event.getY());
            if (zoomed()) {
                mode = DRAG;
                changeStarted();
            } else {
                mode = DISMISS;
            }
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            oldDist = spacing(event);
            // Ignores a second finger within 5 px of the first, where dividing by such a small
            // spacing would give huge scale jumps.
            if (oldDist > 5f) {
                // Re-snapshots so that a pinch following a drag scales from the dragged position.
                savedMatrix.set(matrix);
                midPoint(mid, event);
                mode = ZOOM;
                changeStarted();
            }
            break;
        case MotionEvent.ACTION_MOVE:
            tempMatrix.set(savedMatrix);
            if (mode == DRAG) { // handle drag
                tempMatrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
                modifyMatrixWithinBounds(false, false);
            } else if (mode == ZOOM) { // pinch zooming
                float newDist = spacing(event);
                if (newDist > 5f) {
                    // Spreading from 200 px to 300 px apart gives scale 1.5 around the initial
                    // midpoint, before clamping.
                    float scale = newDist / oldDist;
                    tempMatrix.postScale(scale, scale, mid.x, mid.y);
                    modifyMatrixWithinBounds(false, false);
                }
            } else if (mode == DISMISS) {
                float dx = Math.abs(event.getX() - start.x);
                float dy = Math.abs(event.getY() - start.y);
                // Reports horizontal or very small vertical moves as unconsumed and leaves the
                // image unchanged.
                if (dx > dy || dy < 10) return false;

                changeStarted();

                // Fades and shrinks with vertical distance: a drag of 25% of the frame height
                // gives alpha 0.5, and half the height or more gives 0.
                final float alpha = Math.max(1 - dy * 2 / frameHeight, 0);
                getBackground().setAlpha((int) Math.min(255 * alpha, 255));
                // Moves the image with the finger, then shrinks it by alpha around the horizontal
                // centre at the finger's height; widening true keeps this from being clamped back.
                tempMatrix.postTranslate(0, event.getY() - start.y);
                tempMatrix.postScale(alpha, alpha, frameWidth / 2, event.getY());
                modifyMatrixWithinBounds(false, true);
            }
            break;
        case MotionEvent.ACTION_POINTER_UP:
        // Lifting any pointer, including the second one during a pinch, ends the gesture and
        // returns to NONE.
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // A dismiss drag longer than 20% of the frame height (384 px in a 1920 px frame) calls
            // onDismiss; a shorter drag, or one with no listener, animates back to the fitted
            // view.
            if (mode == DISMISS) {
                if (onDismiss != null
                        && Math.abs(event.getY() - start.y) > frameHeight * 0.2f) onDismiss.run();
                else reset(true);
            }
            mode = NONE;
            changeEnded();
            break;
        }
        return true;
    }

    /**
     * Clears changing and, one second later, posts onChangeEnd only if no new change is in
     * progress at that moment.
     */
    private void changeEnded() {
        if (changing) {
            changing = false;
            postDelayed(new Runnable() {
                public void run() {
                    if (!changing && onChangeEnd != null) post(onChangeEnd);
                }
            }, 1000);
        }
    }

    /**
     * Fires onChangeStart only on the switch from not changing, so the repeated calls from every
     * dismiss move notify once.
     */
    private void changeStarted() {
        if (!changing) {
            changing = true;

            if (onChangeStart != null) post(onChangeStart);
        }
    }

    /**
     * Determine the space between the first two fingers.
     */
    private float spacing(MotionEvent event) {
        // Distance between pointers 0 and 1, so the event must carry at least two pointers.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Calculates the midpoint between the first two fingers.
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Handles double tap for zooming in and out.
     */
    private class GestureListener extends
    GestureDetector.SimpleOnGestureListener {

        /**
         * A confirmed single tap on an unzoomed image dismisses it; when zoomed, the tap returns
         * false and does nothing.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (!zoomed()) {
                if (onDismiss != null) onDismiss.run();
                return true;
            }
            return false;
        }

        /**
         * Toggles the zoom: a zoomed image animates back to fit, otherwise the scale doubles
         * around the tap point, starting from savedMatrix as captured at an earlier touch down.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (zoomed()) {
                reset(true);
            } else {
                tempMatrix.set(savedMatrix);
                tempMatrix.postScale(2f, 2f, e.getX(), e.getY());
                modifyMatrixWithinBounds(true, false);
            }
            return true;
        }
    }

    /**
     * Animates an ImageView's animation matrix.
     */
    private class ImageViewMatrixAnimation extends Animation {

        /**
         * Row 0 holds the start values, row 1 the end values and row 2 the interpolated frame,
         * reused on each step.
         */
        private float[][] values = new float[3][9];
        private ImageView target;
        private Matrix from;

        public ImageViewMatrixAnimation(ImageView target, Matrix from, Matrix to) {
            this.target = target;
            // Keeps the caller's matrix itself, which is overwritten on every frame.
            this.from = from;
            from.getValues(values[0]);
            to.getValues(values[1]);
            setDuration(500);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            for (int i = 0; i < 9; i++) {
                // Linear blend of all nine entries: halfway between scale 1.08 and 2.16 gives
                // 1.62.
                values[2][i] = values[0][i] + ((values[1][i] - values[0][i]) * interpolatedTime);
            }
            from.setValues(values[2]);
            target.setImageMatrix(from);
            target.invalidate();
        }
    }

}
