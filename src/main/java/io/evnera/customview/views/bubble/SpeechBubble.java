/*
 * Draws a text label on a bubble background whose tail points at an anchor, and grows it in or out
 * around the tail tip. The constructor measures and lays out the label once, then sizes the
 * background to the label's box. show and hide start an eased progress that draw reads on each
 * frame. The shown flag makes a repeated show or hide finish at once by calling its callback.
 */
package io.evnera.customview.views.bubble;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

import io.evnera.customview.R;
import io.evnera.customview.animation.listener.OnAnimationEndListener;
import io.evnera.customview.animation.progress.easing.EasingAnimationProgressGenerator;
import io.evnera.customview.animation.progress.easing.EasingAnimationProgressGenerator.EasingType;
import io.evnera.customview.animation.progress.easing.EasingAnimationProgressGenerator.FormulaType;
import io.evnera.customview.drawing.BaseDrawable;
import io.evnera.customview.util.DensityUtils;
import io.evnera.customview.views.font.RobotoTextView;
import io.evnera.customview.views.font.RobotoTypefaces;

public class SpeechBubble extends BaseDrawable {
	private boolean shown;
	private Drawable bubble;
	private RobotoTextView label;
	
	/**
	 * Padding is in dp and is converted to pixels in the constructor; the left value is used on
	 * the right as well.
	 */
	private final int paddingLeft = 9;
	private final int paddingTop = 8;
	private final int paddingBottom = 12;
	
	/**
	 * Distance from the bubble's left edge to the tail tip, so the left edge sits this far to the
	 * left of the anchor.
	 */
	private final float tailOffset = 9.25f; // dp
	
	public SpeechBubble(Context context, Anchor anchor, String text, int textSize,
			int maxWidth) {
		this.label = new RobotoTextView(context);
		this.label.setText(text);
		this.label.setTypeface(RobotoTypefaces.getInstance().getLight());
		this.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		this.label.setTextColor(Color.BLACK);
		this.label.setMaxWidth(DensityUtils.dpToPx(maxWidth));
		this.label.setPadding(
				DensityUtils.dpToPx(paddingLeft), DensityUtils.dpToPx(paddingTop), 
				DensityUtils.dpToPx(paddingLeft), DensityUtils.dpToPx(paddingBottom));
		// UNSPECIFIED specs let the label take its natural size, capped by setMaxWidth. layout
		// then fixes its width and height, which anchorBounds reads and which would otherwise be
		// zero.
		this.label.measure(
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		this.label.layout(0, 0, label.getMeasuredWidth(), label.getMeasuredHeight());
		
		this.bubble = context.getResources().getDrawable(R.drawable.speech_bubble);
		this.bubble.setBounds(anchorBounds(anchor));
	}
	
	/**
	 * Example: anchor at (100, 300), tailOffset converting to 18 px and a label of 150 by 60 px
	 * give left 82, right 232, top 240 and bottom 300.
	 */
	private Rect anchorBounds(Anchor anchor) {
		Rect r = new Rect();
		r.left = (int)(anchor.getAnchorX() - DensityUtils.dpToPx(tailOffset));
		r.right = r.left + label.getWidth();
		r.bottom = (int)anchor.getAnchorY();
		r.top = r.bottom - label.getHeight();
		return r;
	}
	
	/**
	 * Scales about the tail tip so the bubble grows out of the anchor. The label was laid out at
	 * 0,0, so it is translated to the bubble's top left before drawing; save and restore undo both
	 * transforms.
	 */
	private void drawBubble(Canvas canvas, float progress) {
		canvas.save();
		Rect originalBounds = bubble.getBounds();
		canvas.scale(progress, progress, 
				originalBounds.left + DensityUtils.dpToPx(tailOffset), 
				originalBounds.bottom);
		bubble.draw(canvas);
		canvas.translate(originalBounds.left, originalBounds.top);
		label.draw(canvas);
		canvas.restore();
	}
	
	public void show(int duration, OnAnimationEndListener endCallback) {
		if (shown) { 
			if (endCallback != null)
				endCallback.onAnimationEnd();
			return; 
		}
		else shown = true;
		setEndCallback(endCallback);
		long startTime = System.currentTimeMillis();
		long endTime = startTime + duration;
		setProgress(new EasingAnimationProgressGenerator(
				FormulaType.Circular, EasingType.InOut).generate(
				startTime, endTime, 1f, false, this));
	}
	
	@Override
	public void draw(Canvas canvas) {
		// START_WAITING draws the full bubble only while shown, so a bubble that has finished
		// hiding draws nothing. END draws the last frame once and then calls reset.
		switch (getState()) {
			case START_WAITING:
				if (shown) drawBubble(canvas, 1f);
				break;
			case RUNNING:
				drawBubble(canvas, getCurrentProgress());
				break;
			case END:
				drawBubble(canvas, getCurrentProgress());
				reset();
				break;
		}
	}
	
	public void hide(int duration, OnAnimationEndListener endCallback) {
		if (!shown) {
			if (endCallback != null)
				endCallback.onAnimationEnd();
			return;
		}
		shown = false;
		setEndCallback(endCallback);
		long startTime = System.currentTimeMillis();
		long endTime = startTime + duration;
		setProgress(new EasingAnimationProgressGenerator(
				FormulaType.Sinusoidal, EasingType.InOut).generate(
				startTime, endTime, 1f, true, this));
	}
}
