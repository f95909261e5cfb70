/*
 * Sends expanding ripples out from the view's center. Once started, a repeating timer with an
 * interval of 1000 launches two circles on each tick, the second starting 180 ms after the first.
 * Each circle lasts 1500 ms and is removed when it ends. Six circle objects are reused in turn.
 */
package io.evnera.customview.views.ripple;

import android.content.Context;
import android.view.View;

import io.evnera.customview.animation.listener.OnAnimationEndListener;
import io.evnera.customview.drawing.RenderableGroup;
import io.evnera.customview.timer.AndroidTimer;
import io.evnera.customview.util.DensityUtils;

import java.util.TimerTask;

public class RippleView extends RenderableGroup {
	private RippleCircle[] circles = new RippleCircle[6];
	private int nextIndex = 0;
	private AndroidTimer timer;
	private int startRadius = 
			DensityUtils.dpToPx(118f)/2;
	private int color = 0xffffffff;
	
	public RippleView(Context context, View view) {
		super(view);
		
		// Circles end at the distance from the center to a corner, so each ring grows past the
		// view's edges. For example, half sizes of 300 and 400 give 500.
		int maxRadius = (int) Math.sqrt(halfWidth*halfWidth + (halfHeight*halfHeight));
		for (int i=0; i<circles.length; i++)
			circles[i] = new RippleCircle(startRadius, maxRadius, halfWidth, halfHeight, color);
	}
	
	private void startCircle(long startTime) {
		final RippleCircle circle = nextCircle();
		scheduleAdd(circle);
		circle.start(startTime, 1500, new OnAnimationEndListener() {
			@Override
			public void onAnimationEnd() {
				removeLater(circle);
			}
		});
	}
	
	/**
	 * With six slots and two circles per tick, each slot is reused three ticks later.
	 */
	private RippleCircle nextCircle() {
		int cindex = nextIndex++;
		if (nextIndex >= circles.length)
			nextIndex = 0;
		return circles[cindex];
	}
	
	public void start() {
		if (timer != null) stop();
		timer = new AndroidTimer();
		timer.startRepeating(new TimerTask() {
			@Override
			public void run() {
				long startTime = System.currentTimeMillis();
				startCircle(startTime);
				startCircle(startTime+180);
			}
		}, 0, 1000);
	}
	
	public void stop() {
		if (timer != null) {
			timer.cancel(); 
			timer = null;
		}
	}
}
