/*
 * Shows a speech bubble at an anchor and later dismisses it. The bubble is queued into this group,
 * grows in over 400 ms, waits for the given delay, shrinks out over 400 ms and is then dropped
 * from the group.
 */
package io.evnera.customview.views.bubble;

import android.content.Context;
import android.view.View;

import io.evnera.customview.animation.listener.OnAnimationEndListener;
import io.evnera.customview.drawing.RenderableGroup;
import io.evnera.customview.timer.AndroidTimer;

import java.util.TimerTask;

public class BubbleAnimator extends RenderableGroup {
	private Context context;
	
	public BubbleAnimator(Context context, View view) {
		super(view);
		this.context = context;
	}
	
	private void hideAfter(final SpeechBubble bubble, int delay) {
		new AndroidTimer().scheduleAfter(new TimerTask() {
			@Override
			public void run() {
				bubble.hide(400, new OnAnimationEndListener() {
					@Override
					public void onAnimationEnd() {
						removeLater(bubble);
					}
				});
			}
		}, delay);
	}
	
	/**
	 * The delay starts only when the show animation ends, so the bubble stays fully visible for
	 * the whole delay.
	 */
	public void show(Anchor anchor, String text, final int delay) {
		final SpeechBubble bubble = new SpeechBubble(context, anchor, text, 16, 200);
		scheduleAdd(bubble);
		bubble.show(400, new OnAnimationEndListener() {
			@Override
			public void onAnimationEnd() {
				hideAfter(bubble, delay);
			}
		});
	}
}
