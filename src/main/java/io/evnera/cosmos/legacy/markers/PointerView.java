/*
 * Draws an arrow bitmap pinned near the top right of the screen and rotated every frame to point
 * at a target Dimensions. showArrow and hideArrow register the caller's end listener and start an
 * elastic progress with this object as the generator's listener. draw picks, from the inherited
 * animation state, whether to paint the arrow and at what scale. The class also implements
 * Dimensions, reporting the arrow's centre.
 */
package io.evnera.cosmos.legacy.markers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;

import io.evnera.cosmos.R;
import io.evnera.customview.animation.listener.OnAnimationEndListener;
import io.evnera.customview.animation.progress.AnimationProgress;
import io.evnera.customview.animation.progress.easing.EasingAnimationProgressGenerator;
import io.evnera.customview.drawing.BaseDrawable;
import io.evnera.customview.util.BitmapUtils;
import io.evnera.customview.util.DensityUtils;
import io.evnera.customview.util.ScreenUtils;
import io.evnera.customview.views.dots.Dimensions;

public class PointerView extends BaseDrawable implements Dimensions {
    private final int topMargin = DensityUtils.dpToPx(60f);
    private final int rightMargin = DensityUtils.dpToPx(65f);

    private Bitmap arrowBitmap;
    private Point arrowPosition;
    private boolean visible;
    private Dimensions target;

    public PointerView(Context context, Dimensions target) {
        this.target = target;
        arrowBitmap = BitmapUtils.scaleToWidth(BitmapFactory.decodeResource(context.getResources(), R.drawable.me_ap), DensityUtils.dpToPx(78f));
        arrowPosition = new Point();
        // The arrow's right edge sits 65 dp from the screen's right edge and its top 60 dp from
        // the top.
        arrowPosition.x = ScreenUtils.getScreenWidth(context) - rightMargin - arrowBitmap.getWidth();
        arrowPosition.y = topMargin;
        visible = false;
    }

    /**
     * Both positions are read at call time, so the arrow follows a moving target. The angle is
     * atan2 of the x and y differences in degrees, less 136, negated: a target straight below
     * gives atan2(0, negative) = 180, so -44 degrees.
     */
    private float computeAngle() {
        double angle = -( Math.atan2(getPositionX() - target.getPositionX(), getPositionY() - target.getPositionY()) * (180/Math.PI) - 136);
        return (float)angle;
    }

    private int centerX() {
        return arrowPosition.x + arrowBitmap.getWidth()/2;
    }

    private int centerY() {
        return arrowPosition.y + arrowBitmap.getHeight()/2;
    }

    private void drawArrow(Canvas canvas, float scale) {
        canvas.save();
        // Rotation and scale both pivot on the bitmap centre, so the arrow turns and grows in
        // place.
        canvas.rotate(computeAngle(), centerX(), centerY());
        canvas.scale(scale, scale, centerX(), centerY());
        canvas.drawBitmap(arrowBitmap, arrowPosition.x, arrowPosition.y, null);
        canvas.restore();
    }

    public void showArrow(int duration, OnAnimationEndListener listener) {
        setEndCallback(listener);
        long startTime = System.currentTimeMillis();
        AnimationProgress progress = new EasingAnimationProgressGenerator(EasingAnimationProgressGenerator.FormulaType.Elastic, EasingAnimationProgressGenerator.EasingType.Out)
                .generate(startTime, startTime + duration, 1f, false, this);
        setProgress(progress);
        visible = true;
    }

    public void hideArrow(int duration, OnAnimationEndListener listener) {
        setEndCallback(listener);
        long startTime = System.currentTimeMillis();
        AnimationProgress progress = new EasingAnimationProgressGenerator(EasingAnimationProgressGenerator.FormulaType.Elastic, EasingAnimationProgressGenerator.EasingType.Out)
                .generate(startTime, startTime + duration, 1f, true, this);
        setProgress(progress);
        // visible turns false before the hide runs, yet draw paints RUNNING frames regardless of
        // it, so the shrinking arrow stays on screen until END.
        visible = false;
    }

    @Override
    public void draw(Canvas canvas) {
        switch (getState()) {
            case START_WAITING:
                if (visible) {
                    drawArrow(canvas, 1f);
                }
                break;
            case RUNNING:
                drawArrow(canvas, getCurrentProgress());
                break;
            case END:
                // END draws one frame at scale 1 before reset(), unless the arrow was hidden.
                if (visible) {
                    drawArrow(canvas, 1f);
                }
                reset();
                break;
        }
    }

    /**
     * Returns the arrow's centre, not the top-left of its bitmap.
     */
    @Override
    public int getPositionX() {
        return centerX();
    }

    @Override
    public int getPositionY() {
        return centerY();
    }
}
