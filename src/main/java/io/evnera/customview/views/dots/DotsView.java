/*
 * Starts the gravity sensor and creates two animators on the same view. Each frame draws this
 * group's own items first, then connection lines, then popping bitmaps on top.
 */
package io.evnera.customview.views.dots;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import io.evnera.customview.drawing.RenderableGroup;
import io.evnera.customview.sensor.GravitySensor;

public class DotsView extends RenderableGroup {
	protected PopBitmapAnimator popAnimator;
	protected DotAnimator dotAnimator;
	
	public DotsView(Context context, View view) {
		super(view);
		GravitySensor.initialize(context);
		popAnimator = new PopBitmapAnimator(view);
		dotAnimator = new DotAnimator(view);
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		dotAnimator.draw(canvas);
		popAnimator.draw(canvas);
	}

}
