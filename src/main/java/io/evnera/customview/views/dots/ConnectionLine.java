package io.evnera.customview.views.dots;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import io.evnera.customview.animation.listener.OnAnimationEndListener;
import io.evnera.customview.animation.progress.easing.EasingAnimationProgressGenerator;
import io.evnera.customview.drawing.BaseDrawable;
import io.evnera.customview.util.DensityUtils;

/**
 * A drawable class to draw connection between two points.
 */
public class ConnectionLine extends BaseDrawable {
    /**
     * In reset, CONNECTING settles to CONNECTED and DISCONNECTING to CONNECT_WAIT once their
     * animation ends.
     */
    public enum ConnectionState {
        CONNECT_WAIT, CONNECTING, CONNECTED, DISCONNECTING
    }

    /**
     * In reset, the two transition styles settle to DOT and NORMAL.
     */
    public enum LineStyle {
        NORMAL, DOT, NORMAL_TO_DOT, DOT_TO_NORMAL
    }

    private Dimensions start, end;
    /**
     * Every dashed drawing depends on this flag. With false, a line in DOT style draws nothing.
     */
    private boolean showDot;
    private boolean finished = false;

    private Paint linePaint, dashPaint;

    private ConnectionState connectionState = ConnectionState.CONNECT_WAIT;
    private LineStyle style = LineStyle.DOT;

    /**
     * Constructor to the line with strokeWidth and whether to show dot
     */
    public ConnectionLine(Dimensions startDim, Dimensions endDim, boolean showDot, float strokeWidth) {
        this.start = startDim;
        this.end = endDim;
        this.showDot = showDot;

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(Color.parseColor("#00dc87"));
        linePaint.setStrokeWidth(DensityUtils.dpToPx(strokeWidth));
        linePaint.setStyle(Paint.Style.STROKE);

        // Dashes are 3dp long with gaps of strokeWidth dp, and the pattern starts 1dp in.
        DashPathEffect effect = new DashPathEffect(new float[] { DensityUtils.dpToPx(3), DensityUtils.dpToPx(strokeWidth) }, DensityUtils.dpToPx(1));

        dashPaint = new Paint();
        dashPaint.setAntiAlias(true);
        dashPaint.setColor(Color.parseColor("#888888"));
        dashPaint.setStrokeWidth(DensityUtils.dpToPx(strokeWidth));
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setPathEffect(effect);
    }

    /**
     * Calculate point at `progress` percentage along the line.
     */
    private Point pointAt(float progress) {
        Point point = new Point();

        // Linear interpolation from start to end, read afresh each call so the line follows moving
        // endpoints. Progress 0.5 between (0,0) and (100,40) gives (50,20).
        point.x = (int) (start.getPositionX() + (end.getPositionX() - start.getPositionX()) * progress);
        point.y = (int) (start.getPositionY() + (end.getPositionY() - start.getPositionY()) * progress);

        return point;
    }

    /**
     * Calculate point at `progress` percentage along the line from the end.
     */
    private Point reversePointAt(float progress) {
        Point point = new Point();

        // Mirror of pointAt measured from end. Progress 0.25 between end (100,40) and start (0,0)
        // gives (75,30).
        point.x = (int) (end.getPositionX() + (start.getPositionX() - end.getPositionX()) * progress);
        point.y = (int) (end.getPositionY() + (start.getPositionY() - end.getPositionY()) * progress);

        return point;
    }

    /**
     * Draw the line depending on the style set, at `progress` percentage along the line.
     */
    private void drawStyled(Canvas canvas, float progress) {
        // The solid line grows from end toward start, and the dashed line from start toward end.
        // In both transition styles only the solid part animates while the dash stays full; in
        // NORMAL both animate.
        switch (style) {
            case NORMAL_TO_DOT:
            case DOT_TO_NORMAL:
                if (showDot) {
                    drawDashed(canvas, 1.0f);
                }
                drawSolid(canvas, progress);
                break;
            case NORMAL:
                if (showDot) {
                    drawDashed(canvas, progress);
                }
                drawSolid(canvas, progress);
                break;
            case DOT:
                if (showDot) {
                    drawDashed(canvas, progress);
                }
                break;
        }
    }

    private void drawConnected(Canvas canvas) {
        // In START_WAITING only a settled connection is drawn; CONNECT_WAIT draws nothing.
        switch (connectionState) {
            case CONNECTED:
                drawStyled(canvas, 1.0f);
                break;
        }
    }

    /**
     * Draw solid line up to `progress` percentage along the line.
     */
    private void drawSolid(Canvas canvas, float progress) {
        Path path = new Path();
        // This local end shadows the field; this.end is the line's endpoint.
        Point end = reversePointAt(progress);

        path.moveTo(this.end.getPositionX(), this.end.getPositionY());
        path.lineTo(end.x, end.y);
        canvas.drawPath(path, linePaint);
    }

    /**
     * Draw dashed line up to `progress` percentage along the line.
     */
    private void drawDashed(Canvas canvas, float progress) {
        Path path = new Path();
        Point end = pointAt(progress);

        path.moveTo(start.getPositionX(), start.getPositionY());
        path.lineTo(end.x, end.y);
        canvas.drawPath(path, dashPaint);
    }

    private void drawMoving(Canvas canvas) {
        switch (connectionState) {
            case CONNECTING:
            case CONNECTED:
            case DISCONNECTING:
                drawStyled(canvas, getCurrentProgress());
                break;
        }
    }

    /**
     * The same drawing as drawMoving. It runs on the END frame while state and style still hold
     * their pre-reset values.
     */
    private void drawDisconnecting(Canvas canvas) {
        switch (connectionState) {
            case CONNECTING:
            case CONNECTED:
            case DISCONNECTING:
                drawStyled(canvas, getCurrentProgress());
                break;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        switch (getState()) {
            case START_WAITING:
                drawConnected(canvas);
                break;

            case RUNNING:
                drawMoving(canvas);
                break;

            case END:
                drawDisconnecting(canvas);
                // reset must follow drawing so the last frame uses the old state and style.
                reset();
                break;
        }
    }

    /**
     * Draw connecting effect, with duration milliseconds and endCallback when it completes.
     */
    public void connect(int duration, OnAnimationEndListener listener) {
        setEndCallback(listener);

        // Start our connecting animation.
        long now = System.currentTimeMillis();
        this.setProgress(new EasingAnimationProgressGenerator(EasingAnimationProgressGenerator.FormulaType.Sinusoidal,
                EasingAnimationProgressGenerator.EasingType.Out).generate(
                now, now + duration, 1.0f, false, this));

        connectionState = ConnectionState.CONNECTING;
    }

    /**
     * Draw disconnecting effect, with duration milliseconds and endCallback when it completes.
     */

    public void disconnect(int duration, OnAnimationEndListener listener) {
        setEndCallback(listener);

        // Start our disconnecting animation.
        long now = System.currentTimeMillis();
        this.setProgress(new EasingAnimationProgressGenerator(EasingAnimationProgressGenerator.FormulaType.Sinusoidal,
                EasingAnimationProgressGenerator.EasingType.Out).generate(
                now, now + duration, 1.0f, true, this));

        connectionState = ConnectionState.DISCONNECTING;
    }

    /**
     * Convert line style from dot style to normal style.
     */
    public void toNormal(int duration, OnAnimationEndListener listener) {
        // Set before the style check, so the listener is registered on both branches.
        setEndCallback(listener);

        if (style == LineStyle.DOT) {
            style = LineStyle.DOT_TO_NORMAL;

            // Start our animation.
            long now = System.currentTimeMillis();
            this.setProgress(new EasingAnimationProgressGenerator(EasingAnimationProgressGenerator.FormulaType.Sinusoidal,
                    EasingAnimationProgressGenerator.EasingType.Out).generate(
                    now, now + duration, 1.0f, false, this));
        } else {
            // Already NORMAL or mid-transition: nothing animates and notifyEnd is called right
            // away.
            notifyEnd();
        }
    }

    /**
     * Convert line style from normal style to dotted style.
     */
    public void toDot(int duration, OnAnimationEndListener listener) {
        setEndCallback(listener);

        if (style == LineStyle.NORMAL) {
            style = LineStyle.NORMAL_TO_DOT;

            // Start our animation.
            long now = System.currentTimeMillis();
            this.setProgress(new EasingAnimationProgressGenerator(EasingAnimationProgressGenerator.FormulaType.Sinusoidal,
                    EasingAnimationProgressGenerator.EasingType.Out).generate(
                    now, now + duration, 1.0f, true, this));
        } else {
            notifyEnd();
        }
    }

    public boolean isDot() {
        return showDot;
    }

    /**
     * Check if point dim matches this line's end points.
     */
    public boolean hasEndpoint(Dimensions dim) {
        // Identity comparison, so only the same Dimensions instances match, not equal positions.
        return dim == start || dim == end;
    }

    @Override
    protected void reset() {
        super.reset();

        // Runs after each finished animation, moving transient states and styles to their settled
        // values.
        if (connectionState == ConnectionState.CONNECTING) {
            connectionState = ConnectionState.CONNECTED;
        } else if (connectionState == ConnectionState.DISCONNECTING) {
            connectionState = ConnectionState.CONNECT_WAIT;
        }

        if (style == LineStyle.NORMAL_TO_DOT) {
            style = LineStyle.DOT;
        } else if (style == LineStyle.DOT_TO_NORMAL) {
            style = LineStyle.NORMAL;
        }
    }

}
