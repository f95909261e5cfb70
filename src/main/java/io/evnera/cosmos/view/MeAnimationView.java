/*
 * Holds one FloatingNameView, built with half the screen's width and height and the device name,
 * and draws its frames. startAnimation and reverseAnimation store a callback, move the target y
 * down by 82dp and call animateIn or animateOut; draw keeps redrawing while the animation reports
 * animating, and on the first frame after it stops calls the callback once.
 */
package io.evnera.cosmos.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import io.evnera.cosmos.App;
import io.evnera.customview.util.DensityUtils;
import io.evnera.customview.util.ScreenUtils;

public class MeAnimationView extends View {

	public interface Callback {
        void onFinished();
    }
	
	private FloatingNameView animation;
	
//	Listener
	private Callback listener;
	
	public MeAnimationView(Context context) {
        super(context);
        createAnimation(context);
    }
	
	public MeAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        createAnimation(context);
    }
	
	public MeAnimationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        createAnimation(context);
    }

	public MeAnimationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        createAnimation(context);
    }
	
	//	Util
	
	private void createAnimation(Context context) {
		animation = new FloatingNameView(context, ScreenUtils.getScreenWidth(context) / 2, ScreenUtils.getScreenHeight(context) / 2, App.getDeviceName());
	}

    private static final int offsetPx = DensityUtils.dpToPx(82);

    public void startAnimation(int x, int y, Callback listener) {
		this.listener = listener;
		// Only y gets the 82dp shift; x is passed on unchanged.
		y = offsetPx + y;
		animation.animateIn(x, y);
		postInvalidate();
	}
	
	public void reverseAnimation(int x, int y, Callback listener) {
		this.listener = listener;
		y = offsetPx + y;
		animation.animateOut(x, y);
		postInvalidate();
	}
	
	//	Draw
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		animation.drawFrame(canvas);
		
		if(animation.isAnimating()) {
			postInvalidate();
		} else {
			// Clearing the listener keeps later idle redraws from calling it again; a new start
			// call before the end replaces the pending callback.
			if (listener != null) {
				listener.onFinished();
				listener = null;
			}
		}
	}
}
