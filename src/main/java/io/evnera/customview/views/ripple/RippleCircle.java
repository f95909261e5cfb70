/*
 * Draws one stroked circle that grows from a start radius to an end radius while fading from
 * opaque to clear, following a cubic in-out eased progress. Calling start again replays it, and
 * the listener fires when the end state is drawn.
 */
package io.evnera.customview.views.ripple;

import android.graphics.Canvas;
import android.graphics.Paint;

import io.evnera.customview.animation.listener.OnAnimationEndListener;
import io.evnera.customview.animation.progress.easing.EasingAnimationProgressGenerator;
import io.evnera.customview.animation.progress.easing.EasingAnimationProgressGenerator.EasingType;
import io.evnera.customview.animation.progress.easing.EasingAnimationProgressGenerator.FormulaType;
import io.evnera.customview.drawing.BaseDrawable;
import io.evnera.customview.util.DensityUtils;

public class RippleCircle extends BaseDrawable {
	private final int maxAlpha = 255;
	private final int minAlpha = 0;
	
	private Paint paint;
	private OnAnimationEndListener endListener;
	private long startTime;
	private long endTime;
	private int startRadius;
	private int endRadius;
	private int centerX;
	private int centerY;
	
	public RippleCircle(int startRadius, int endRadius, int centerX, int centerY, int color) {
		this.startRadius = startRadius;
		this.endRadius = endRadius;
		this.centerX = centerX;
		this.centerY = centerY;
		this.paint = new Paint();
		this.paint.setColor(color);
		this.paint.setAntiAlias(true);
		this.paint.setStyle(Paint.Style.STROKE);
		this.paint.setStrokeWidth(DensityUtils.dpToPx(1f));
	}
	
	/**
	 * Example: progress 0.5 between radius 59 and 200 gives 129.5.
	 */
	private float interpolateRadius(float progress) {
		return startRadius + ((endRadius - startRadius) * progress);
	}
	
	/**
	 * Linear fade: progress 0 gives 255, 0.5 gives 127 after truncation and 1 gives 0.
	 */
	private int alphaFor(float progress) {
		return (int)(maxAlpha - ((maxAlpha - minAlpha) * progress));
	}
	
	/**
	 * duration is the animation length in ms. startTime may lie ahead of now, which RippleView uses
	 * to stagger circles.
	 */
	public void start(long startTime, int duration, OnAnimationEndListener endListener) {
		// Resets the progress first, since the same circle is started again and again.
		reset();
		this.startTime = startTime;
		this.endTime = startTime + duration;
		this.endListener = endListener;
		setProgress(new EasingAnimationProgressGenerator(
				FormulaType.Cubic, EasingType.InOut).generate(
				startTime, endTime, 1f, false, this));
	}
	
	@Override
	public void draw(Canvas canvas) {
		// alpha stays 0 in the END state, so the last frame is drawn invisible.
		float radius = 0;
		int alpha = 0;
		
		switch (getState()) {
			case START_WAITING:
				radius = startRadius;
				alpha = maxAlpha;
				break;
			case RUNNING:
				float progress = getCurrentProgress();
				radius = interpolateRadius(progress);
				alpha = alphaFor(progress);
				break;
			case END:
				radius = endRadius;
				// Runs on every draw made in the END state.
				if (endListener != null)
					endListener.onAnimationEnd();
				break;
		}
		
		paint.setAlpha(alpha);
		canvas.drawCircle(centerX, centerY, radius, paint);
	}
}
