/*
 * Paints a full-view backdrop that animates between a gray and a blue fill. startTurnBlue and
 * startTurnGray set a transition phase and a timestamp; draw reads the time since that stamp on
 * each frame and keeps redrawing itself with postInvalidate. Turning blue grows a blue circle from
 * the centre over 500 ms with a green ring following 200 ms later; turning gray shrinks the blue
 * circle over 300 ms. After 700 ms draw settles the phase into BLUE or GRAY. Until the window
 * gains focus and the stroke paint exists, only plain gray is drawn.
 */
package io.evnera.cosmos.view;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.daasuu.ei.Ease;
import com.daasuu.ei.EasingInterpolator;

import io.evnera.customview.util.DensityUtils;

public class BackgroundView extends View {
	
	private final int grayColor = Color.parseColor("#383838");
	private final int blueColor = Color.parseColor("#5240bc");
	private final int greenColor = Color.parseColor("#00dc87");
	
	private final int turnDuration = 700;
	private final int circleDuration = 500;
	private final int strokeDelay = 200;
	
	private final TimeInterpolator interpolator = new EasingInterpolator(Ease.SINE_OUT);
	
	private enum Phase {
		READY, GRAY, TURN_BLUE, BLUE, TURN_GRAY;
	}
	
	private Phase state = Phase.READY;
	
	private long startTime = 0;
	private Paint circlePaint = new Paint();
	private Paint strokePaint;

    public BackgroundView(Context context) {
        super(context);
    }

    public BackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackgroundView(Context context,AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);
    }

	public BackgroundView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

	//	Utils
	
	private float radiusAt(float phase) {
		return scaledRadius(phase, 0);
	}
	
	/**
	 * Half the view's diagonal, truncated to int, plus the offset, then scaled by phase. A
	 * 1080x1920 view gives sqrt(540² + 960²) ≈ 1101, so phase 1 reaches the corners from the
	 * centre.
	 */
	private float scaledRadius(float phase, float offset) {
		return (int)((int) Math.sqrt(Math.pow(getWidth() / 2, 2) + Math.pow(getHeight() / 2, 2)) + offset) * phase;
	}
	
//	Public Api
	
	public void startTurnBlue() {
		// Ignored only when already fully blue; a call during TURN_BLUE resets the timestamp and
		// replays the transition.
		if (state != Phase.BLUE) {
			state = Phase.TURN_BLUE;
			startTime = System.currentTimeMillis();
			postInvalidate();
		}
	}
	
	public void startTurnGray() {
		if (state != Phase.GRAY) {
			state = Phase.TURN_GRAY;
			startTime = System.currentTimeMillis();
			postInvalidate();
		}
	}
	
	//	Draw
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (strokePaint == null) {
			canvas.drawColor(grayColor);
			postInvalidate();
		}
		else {
			long time = System.currentTimeMillis() - startTime;
			
			// Past 700 ms a transition is done: the phase moves to its resting state and the frame
			// returns before postInvalidate, so the redraw loop stops until a start call.
			if (time > turnDuration) {
				switch (state) {
				case TURN_GRAY:
					state = Phase.GRAY;
					canvas.drawColor(grayColor);
					return;
				case READY:
				case GRAY:
					canvas.drawColor(grayColor);
					return;
				case TURN_BLUE:
					state = Phase.BLUE;
					// falls through
				case BLUE:
					canvas.drawColor(blueColor);
					return;
				default:
					break;
				}
			}

			if (state == Phase.TURN_BLUE) {
				if (time < circleDuration) {
					canvas.drawColor(grayColor);
					circlePaint.setColor(blueColor);
					canvas.drawCircle(getWidth() / 2, getHeight() / 2, radiusAt(interpolator.getInterpolation(time / (float) circleDuration)), circlePaint);
				}
				else {
					canvas.drawColor(blueColor);
				}
				// The ring starts 200 ms late and ends at 700 ms with the transition; adding the
				// stroke width to the radius puts even its inner edge past the corners at phase 1.
				if (time > strokeDelay) {
					canvas.drawCircle(getWidth() / 2, getHeight() / 2, scaledRadius(interpolator.getInterpolation((time - strokeDelay) / (float) circleDuration), strokePaint.getStrokeWidth()), strokePaint);
				}
			}
			else if (state == Phase.TURN_GRAY) {
				// Phase runs from 1 down to 0 over 300 ms, shrinking the blue circle; plain gray
				// is drawn from then until the 700 ms mark.
				if (time < 300) {
					canvas.drawColor(grayColor);
					circlePaint.setColor(blueColor);
					canvas.drawCircle(getWidth() / 2, getHeight() / 2, radiusAt(interpolator.getInterpolation(1 - time / 300f)), circlePaint);
				}
				else {
					canvas.drawColor(grayColor);
				}
			}
			
			postInvalidate();
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        
        if (hasFocus) {
        	// Rebuilt on every focus gain; its being non-null is what moves draw out of the plain
        	// gray branch.
        	strokePaint = new Paint();
        	strokePaint.setStyle(Paint.Style.STROKE);
        	strokePaint.setStrokeWidth(DensityUtils.dpToPx(180f));
        	strokePaint.setColor(greenColor);
        	strokePaint.setAntiAlias(true);
        	
        	circlePaint.setAntiAlias(true);
        	postInvalidate();
        }
    }
}
