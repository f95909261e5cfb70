/*
 * Draws a looping spinner of 15 colored dots spaced evenly on a ring around the view's center.
 * onMeasure fixes the size and center and rebuilds the dots. Each onDraw turns elapsed time into a
 * 0..1 factor over a 3600 ms cycle, turns the canvas slightly, and moves each dot with staggered
 * easing across the ring through the center. start() resumes from the stored elapsed time, and
 * onDraw keeps requesting frames while running is set.
 */
package io.evnera.customview.views.progress;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;

import io.evnera.customview.animation.interpolator.EaseInOutCubicInterpolator;
import io.evnera.customview.util.DensityUtils;

public class CircleProgressView extends View {
    private Paint paint;
    private int size;
    private int dotRadius;
    private long startTime, elapsedTime;
    private final int[] colors = new int[] {
            Color.parseColor("#5240bc"),
            Color.parseColor("#f2797a"),
            Color.parseColor("#f89b73")
    };
    private final double degToRad = Math.PI / 180;
    private Point center = new Point();
    private TimeInterpolator interpolator = new EaseInOutCubicInterpolator();
    private final int duration = 3600;
    private boolean running = false;
    private Dot[] dots = new Dot[15];
    private final int angleStep = 360 / dots.length;

    /********************************************************************************************
     * Constructor
     */

    public CircleProgressView(Context context) {
        super(context);
        initPaint();
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaint();
    }


    /********************************************************************************************
     * Private Methods
     */

    private float computeDotProgress(int dotNum, float progress) {
        // Dot i starts once progress passes 0.66/15*i, which is 0.044*i, and the factor 3 makes
        // its move last a third of the cycle; for example, dot 14 starts at 0.616 and arrives at
        // about 0.949.
        float result = (progress - 0.66f / dots.length * dotNum) * 3;
        if(result < 0)
            result = 0;
        else if(result > 1)
            result = 1;
        // The value is clamped to 0..1 and then eased, so each dot stays still outside its window.
        return interpolator.getInterpolation(result);
    }

    private void updateDots(float multiplier) {
        // size/3 is integer division done before the multiplier; a size of 150 gives radius 50 and
        // dotRadius 50/12 = 4.
        int radius = (int) (size / 3 * multiplier);
        this.dotRadius = radius / 12;
        for(int i = 0; i < dots.length; i++) {
            // angleStep is 24 degrees, and the negated sine and cosine put dot 0 straight above
            // the center; colors repeat every three dots.
            float x = (float) (radius * -Math.sin(angleStep * degToRad * i));
            float y = (float) (radius * -Math.cos(angleStep * degToRad * i));
            dots[i] = new Dot(x, y, colors[i % colors.length]);
        }
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
    }

    private float getFactor() {
        if (running) {
            // While the view is stopped, the last elapsedTime is reused, so the frame stays
            // frozen.
            elapsedTime = AnimationUtils.currentAnimationTimeMillis() - startTime;
        }

        // For example, 5400 ms gives 1.5 % 1 = 0.5.
        return (elapsedTime / (float)duration) % 1;
    }


    /********************************************************************************************
     * Public Methods
     */

    public void start() {
        // Keeping only the offset within the cycle and backdating startTime lets the animation
        // resume where it stopped instead of from zero.
        elapsedTime %= duration;
        startTime = AnimationUtils.currentAnimationTimeMillis() - elapsedTime;
        running = true;
        postInvalidate();
    }


    /********************************************************************************************
     * Override Methods
     */

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.translate(center.x, center.y);
        float factor = getFactor();
        // The rotation grows from 0 to 36 degrees per cycle and snaps back when the factor wraps.
        canvas.rotate(36.0f * factor);
        float progress,dotX,dotY;
        for(int i = 0; i < dots.length; i++) {
            paint.setColor(dots[i].color);
            progress = computeDotProgress(i, factor);
            // Each dot is at its ring point times (1 - 2*progress): on the ring at 0, at the
            // center at 0.5, and at the opposite ring point at 1.
            dotX = dots[i].x - dots[i].x * 2 * progress;
            dotY = dots[i].y - dots[i].y * 2 * progress;
            canvas.drawCircle(dotX, dotY, dotRadius, paint);
        }
        canvas.restore();
        if(this.running)
            postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize returns the 50 dp only for an unspecified spec and otherwise takes the
        // spec's size.
        int initSize = DensityUtils.dpToPx(50);
        int w = getDefaultSize(initSize, widthMeasureSpec);
        int h = getDefaultSize(initSize, heightMeasureSpec);
        // The smaller side bounds the ring so it fits, and the dots are rebuilt on every measure.
        size = Math.min(w, h);
        setMeasuredDimension(w, h);
        center.set(w / 2, h / 2);
        updateDots(1);
    }

    /********************************************************************************************
     * Inner Class
     */

    private static class Dot {
        float x, y;
        int color;
        Dot(float x, float y, int color) {
            this.x = x;
            this.y = y;
            this.color = color;
        }
    }
}
