package io.evnera.customview.views.dots;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.Rect;

import io.evnera.customview.animation.listener.OnAnimationEndListener;
import io.evnera.customview.animation.listener.OnAnimationStartEndListener;
import io.evnera.customview.animation.progress.AnimationProgress;
import io.evnera.customview.animation.progress.easing.EasingAnimationProgressGenerator;
import io.evnera.customview.drawing.BaseDrawable;
import io.evnera.customview.sensor.GravitySensor;

/**
 * Draws a bitmap and an optional overlay centred on one point. It adds a gravity-driven draw
 * offset and can move in a straight line while resizing toward target bitmaps. Subclasses set
 * scale in updateScale.
 */
public abstract class MovingBitmap extends BaseDrawable {
    protected float posX, posY;
    protected float scale;
    protected boolean useRenderPosition;
    /**
     * Only START_WAITING and END frames check this flag; RUNNING frames always draw.
     */
    protected boolean visible = true;

    private Bitmap bitmap;
    private Bitmap secondBitmap; // Second bitmap for badge like markings
    /**
     * True from moveTo until its animation ends. While true, fromFrame, toFrame, pathMeasure and
     * moveProgress are set.
     */
    private boolean moving;

    private PathMeasure pathMeasure;
    private AnimationProgress moveProgress;

    /**
     * Start and end frames of the current movement, including positions and bitmaps
     */
    private BitmapFrame fromFrame, toFrame;
    private Path path;

    /**
     * Drawn position when useRenderPosition is set: posX and posY plus the gravity offset.
     */
    private float renderX, renderY;
    private float velocityX, velocityY;

    /**
     * Specify a source and overlay bitmap, and initial position
     */
    public MovingBitmap(Bitmap sourceBitmap, Bitmap extraBitmap, float x, float y, boolean useRenderPosition) {
        this.bitmap = sourceBitmap;
        this.secondBitmap = extraBitmap;
        this.posX = x;
        this.posY = y;
        this.renderX = x;
        this.renderY = y;
        this.useRenderPosition = useRenderPosition;
        this.scale = 1.0f;
    }

    protected float getRenderX() {
        return renderX;
    }

    protected float getRenderY() {
        return renderY;
    }

    /**
     * Update drawing size.
     */
    protected abstract void updateScale();

    /**
     * Moves to a specified animation destination with a specified duration
     */
    public void moveTo(Point point, Bitmap endBitmap, Bitmap endSecondBitmap, int duration, OnAnimationEndListener listener) {
        // The move starts from the current logical position and bitmaps, not from the render
        // position.
        setEndCallback(listener);

        this.fromFrame = new BitmapFrame(this.bitmap, this.secondBitmap, this.posX, this.posY);
        this.toFrame = new BitmapFrame(endBitmap, endSecondBitmap, point.x, point.y);

        path = new Path();
        path.moveTo(posX, posY);
        path.lineTo(point.x, point.y);
        // The path's length lets currentPoint turn progress into a distance along the line.
        pathMeasure = new PathMeasure(path, false);

        // Start our moving animation.
        long now = System.currentTimeMillis();
        moveProgress = new EasingAnimationProgressGenerator(EasingAnimationProgressGenerator.FormulaType.Sinusoidal,
                EasingAnimationProgressGenerator.EasingType.InOut).generate(
                now, now + duration, 1.0f, false, new OnAnimationStartEndListener() {
                    @Override
                    public void onAnimationStart() {

                    }

                    @Override
                    public void onAnimationEnd() {
                        // When the move ends, the target bitmaps become the resting ones. posX and
                        // posY already hold the last point reached.
                        moving = false;
                        if (toFrame != null) {
                            bitmap = toFrame.bitmap;
                            secondBitmap = toFrame.secondBitmap;
                        }
                        fromFrame = null;
                        toFrame = null;
                        path = null;
                        pathMeasure = null;

                    }
                });
        // Set after moveProgress is assigned, so a frame never sees moving without a progress.
        moving = true;
    }


    /**
     * Update current position using calculated current progress.
     */
    private void updateFromPath() {
        if (moving) {
            Point point = currentPoint();
            renderX += point.x - posX;
            renderY += point.y - posY;
            posX = point.x;
            posY = point.y;
        }
    }

    /**
     * Get the current position.
     */
    private Point currentPoint() {
        float[] coords = new float[2];

        // Progress times total length gives the distance along the line. The resulting coordinates
        // are truncated to whole pixels.
        pathMeasure.getPosTan(pathMeasure.getLength() * moveProgress.calCurrentProgress(), coords, null);
        return new Point((int) coords[0], (int) coords[1]);
    }

    /**
     * Get updated bitmap width by dynamically calculating the size using the source and destination
     * bitmaps and the current progress as scaling factor.
     */
    private int interpolatedWidth() {
        // Both branches equal from + (to - from) * progress. For example, 80 to 40 at progress
        // 0.25 gives 70.
        boolean increasing = fromFrame.bitmap.getWidth() < toFrame.bitmap.getWidth();

        return increasing ?
                (int) (fromFrame.bitmap.getWidth() + (toFrame.bitmap.getWidth() - fromFrame.bitmap.getWidth()) * moveProgress.calCurrentProgress()) :
                (int) (fromFrame.bitmap.getWidth() - (fromFrame.bitmap.getWidth() - toFrame.bitmap.getWidth()) * moveProgress.calCurrentProgress());
    }

    /**
     * Get updated bitmap height by dynamically calculating the size using the source and destination
     * bitmaps and the current progress as scaling factor.
     */
    private int interpolatedHeight() {
        boolean increasing = fromFrame.bitmap.getHeight() < toFrame.bitmap.getHeight();

        return increasing ?
                (int) (fromFrame.bitmap.getHeight() + (toFrame.bitmap.getHeight() - fromFrame.bitmap.getHeight()) * moveProgress.calCurrentProgress()) :
                (int) (fromFrame.bitmap.getHeight() - (fromFrame.bitmap.getHeight() - toFrame.bitmap.getHeight()) * moveProgress.calCurrentProgress());
    }


    /**
     * Get second bitmap's updated width by dynamically calculating the size using the source and destination
     * bitmaps and the current progress as scaling factor.
     */
    private int interpolatedSecondWidth() {
        // Needs a second bitmap in both frames. It is reached only while moving and when both
        // secondBitmap and the target's second bitmap are non-null.
        boolean increasing = fromFrame.secondBitmap.getWidth() < toFrame.secondBitmap.getWidth();

        return increasing ?
                (int) (fromFrame.secondBitmap.getWidth() + (toFrame.secondBitmap.getWidth() - fromFrame.secondBitmap.getWidth()) * moveProgress.calCurrentProgress()) :
                (int) (fromFrame.secondBitmap.getWidth() - (fromFrame.secondBitmap.getWidth() - toFrame.secondBitmap.getWidth()) * moveProgress.calCurrentProgress());
    }

    /**
     * Get second bitmap's updated height by dynamically calculating the size using the source and destination
     * bitmaps and the current progress as scaling factor.
     */
    private int interpolatedSecondHeight() {
        boolean increasing = fromFrame.secondBitmap.getHeight() < toFrame.secondBitmap.getHeight();

        return increasing ?
                (int) (fromFrame.secondBitmap.getHeight() + (toFrame.secondBitmap.getHeight() - fromFrame.secondBitmap.getHeight()) * moveProgress.calCurrentProgress()) :
                (int) (fromFrame.secondBitmap.getHeight() - (fromFrame.secondBitmap.getHeight() - toFrame.secondBitmap.getHeight()) * moveProgress.calCurrentProgress());
    }

    @Override
    public void draw(Canvas canvas) {
        // Scale and path position must be updated before the offsets, which derive renderX and
        // renderY from posX and posY. All three must precede building the rects.
        updateScale();
        updateFromPath();
        updateOffsets();

        Rect sourceRect = currentRect();
        Rect secondSourceRect = currentSecondRect();
        // secondSourceRect is null when there is no overlay bitmap.
        switch (getState()) {
            case START_WAITING:
                if (visible) {
                    canvas.drawBitmap(currentBitmap(), null, sourceRect, null);
                    if (secondSourceRect != null)
                        canvas.drawBitmap(currentSecondBitmap(), null, secondSourceRect, null);
                }
                break;

            // Draws even when visible is false, so a pop-out stays on screen while it runs.
            case RUNNING:
                canvas.drawBitmap(currentBitmap(), null, sourceRect, null);
                if (secondSourceRect != null) {
                    canvas.drawBitmap(currentSecondBitmap(), null, secondSourceRect, null);
                }

                break;

            case END:
                if (visible) {
                    canvas.drawBitmap(currentBitmap(), null, sourceRect, null);
                    if (secondSourceRect != null)
                        canvas.drawBitmap(currentSecondBitmap(), null, secondSourceRect, null);
                }

                // The final frame is drawn before reset runs.
                reset();
                break;
        }
    }

    public float getX() {
        return posX;
    }

    public float getY() {
        return posY;
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    public Bitmap getSecondBitmap() {
        return this.secondBitmap;
    }

    /**
     * Update position offsets based on velocity and acceleration from gravity sensor.
     */
    public void updateOffsets() {
        float acceleration = 0.01f;

        // Each frame, velocity moves toward the sensor gravity by at most 0.01, so the offset
        // eases in. Going from 0 to a gravity of 0.5 takes 50 frames.
        if (Math.abs(GravitySensor.gravityX - this.velocityX) >= acceleration) {
            this.velocityX += GravitySensor.gravityX > this.velocityX ? acceleration : -acceleration;
        }
        if (Math.abs(GravitySensor.gravityY - this.velocityY) >= acceleration) {
            this.velocityY += GravitySensor.gravityY > this.velocityY ? acceleration : -acceleration;
        }

        // The offset is velocity times three-eighths of the bitmap width, on both axes. Width 100
        // and velocity 0.2 give 0.2 * 75 / 2 = 7.5px.
        int drawingWidth = (int) (bitmap.getWidth() * 0.75f);

        renderX = posX + (velocityX * drawingWidth / 2);
        renderY = posY + (velocityY * drawingWidth / 2);
    }

    /**
     * Obtain current bitmap being drawn depending on whether currently moving or not.
     */
    protected Bitmap currentBitmap() {
        // During a move the target bitmap is drawn at once, sized by the interpolated rect.
        return moving ? toFrame.bitmap : bitmap;
    }

    /**
     * Obtain second bitmap being drawn depending on whether currently moving or not.
     */
    protected Bitmap currentSecondBitmap() {
        return moving ? toFrame.secondBitmap : secondBitmap;
    }

    /**
     * Obtain rect dimension containing current coordinates of bitmap.
     */
    protected Rect currentRect() {
        float actualPosX = useRenderPosition ? renderX : posX;
        float actualPosY = useRenderPosition ? renderY : posY;

        // While moving, the size comes from interpolation and scale is ignored.
        float scaleSourceX = moving ? interpolatedWidth() : bitmap.getWidth() * scale;
        float scaleSourceY = moving ? interpolatedHeight() : bitmap.getHeight() * scale;

        // Centred on the position. right and bottom are derived from the already truncated left
        // and top.
        int left = (int) (actualPosX - scaleSourceX / 2);
        int top = (int) (actualPosY - scaleSourceY / 2);
        int right = (int) (left + scaleSourceX);
        int bottom = (int) (top + scaleSourceY);

        return new Rect(left, top, right, bottom);
    }

    /**
     * Obtain rect dimension containing current second bitmap's coordinates.
     */
    protected Rect currentSecondRect() {
        // No overlay, or none to move to, means no rect; draw checks for null.
        if (secondBitmap == null || currentSecondBitmap() == null) {
            return null;
        }

        float actualPosX = useRenderPosition ? renderX : posX;
        float actualPosY = useRenderPosition ? renderY : posY;

        float secondScaleSourceX = moving ? interpolatedSecondWidth() : secondBitmap.getWidth() * scale;
        float secondScaleSourceY = moving ? interpolatedSecondHeight() : secondBitmap.getHeight() * scale;

        int left = (int) (actualPosX - (secondScaleSourceX / 2));
        int top = (int) (actualPosY - (secondScaleSourceY / 2));
        int right = (int) (left + secondScaleSourceX);
        int bottom = (int) (top + secondScaleSourceY);

        return new Rect(left, top, right, bottom);
    }

    /**
     * Unscaled size of the resting bitmap, not of the one being moved to.
     */
    protected int getBitmapWidth() {
        return this.bitmap.getWidth();
    }

    protected int getBitmapHeight() {
        return this.bitmap.getHeight();
    }

    /**
     * Details of a bitmap for a certain position in the animation sequence.
     */
    private class BitmapFrame {
        /**
         * moveTo stores the frame's x and y position in these fields.
         */
        public float x, y;
        public Bitmap bitmap;
        public Bitmap secondBitmap;

        public BitmapFrame(Bitmap src, Bitmap badge, float x, float y) {
            this.bitmap = src;
            this.secondBitmap = badge;
            this.x = x;
            this.y = y;
        }
    }
}
