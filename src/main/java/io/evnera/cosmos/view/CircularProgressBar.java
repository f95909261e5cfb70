/*
 * Draws a ring-shaped progress arc that starts at the top and sweeps clockwise as progress rises
 * from 0 to 1. Nothing is drawn until the window first gains focus; that sets up the paint and the
 * arc bounds from the view's size and starts a timer that keeps raising progress, while
 * setProgress can overwrite the value at any time. Once the paint exists, draw redraws itself
 * continuously.
 */
package io.evnera.cosmos.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import io.evnera.cosmos.R;

import java.util.Timer;
import java.util.TimerTask;

public class CircularProgressBar extends View {
	
	private float progress = 0f;
	private RectF oval;
	private Path path;
	private Paint paint;
	private Context context;
	private Timer timer;
	
	public CircularProgressBar(Context context) {
        super(context);
        
        initContext(context);
    }
	
	public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        initContext(context);
    }
	
	public CircularProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        initContext(context);
    }

	public CircularProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initContext(context);
    }
	
	/**
	 * Adds 0.0005 every 50 ms after a 50 ms wait. That is 0.01 per second, so an untouched bar
	 * fills in about 100 s. The timer is cancelled when the view leaves its window.
	 */
	private void startTimer() {
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				progress += 0.0005f;
			}
		}, 50, 50);
	}
	
	private void initContext(Context context) {
		this.context = context;
	}
	
	//	Draw
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		
		if (paint != null) {
			final float rotate = -90;
			// A quarter turn counter-clockwise about the centre moves the arc's 0° start from the
			// right side to the top.
			canvas.rotate(rotate, getWidth() / 2, getHeight() / 2);
			
			path = new Path();
			// Progress is capped at 1 and one degree is taken off the sweep, so a full bar draws
			// 359° and progress 0.25 gives 89°.
			path.arcTo(oval, 0, (progress > 1 ? 1 : progress) * 360 - 1);
			
			canvas.drawPath(path, paint);
			postInvalidate();
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// The paint == null check makes this set-up, and the timer, happen only once across
		// repeated focus changes.
		if (hasFocus && paint == null) {
			paint = new Paint();
	    	paint.setColor(context.getResources().getColor(R.color.colorPrimary));
	    	final float stroke = 90;
	    	// Stroke width is 1/90 of the view width: a 1440 px wide view gives 16 px.
	    	paint.setStrokeWidth(getWidth() / stroke);
	    	paint.setStyle(Paint.Style.STROKE);
	    	paint.setStrokeJoin(Paint.Join.ROUND);
	    	paint.setStrokeCap(Paint.Cap.ROUND);
	    	paint.setAntiAlias(true);
	    	// The side margin is 216/1440, or 15%, of the width, so the diameter is 70% of it
	    	// (1008 px at 1440); top centres the circle vertically, nudged down by 0.5/1440 of the
	    	// width.
	    	float left = getWidth() * 216f / 1440;
	    	float diameter = getWidth() - 2 * left;
	    	float top = getHeight() / 2 - diameter / 2 + getWidth() * 0.5f / 1440;
			oval = new RectF(left, top, left + diameter, diameter + top);
			
			startTimer();
			postInvalidate();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The timer is null when focus never arrived, since only the first focus gain starts it.
		if (timer != null)
			timer.cancel();
	}

	public void setProgress(float progress) {
		this.progress = progress;
	}
}
