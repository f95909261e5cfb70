package io.evnera.customview.views.dots;

import android.os.Handler;
import android.view.View;

import io.evnera.customview.animation.listener.OnAnimationEndListener;
import io.evnera.customview.drawing.Renderable;
import io.evnera.customview.drawing.RenderableGroup;

public class DotAnimator extends RenderableGroup {
	
	private final int duration = 800;
	
	public DotAnimator(View view) {
		super(view);
	}
	
	/**
	 * Each entry is cast to ConnectionLine, so the group must hold only those. Returns the first
	 * line with that endpoint, or null.
	 */
	public ConnectionLine findByDimensions(Dimensions dimensions) {
		for(Renderable drawable : drawables) {
			ConnectionLine dot =  (ConnectionLine)drawable;
			if (dot.hasEndpoint(dimensions))
				return dot;
		}
		return null;
	}
	
	public void removeAll() {
		for(int i=0; i<drawables.size(); i++) {
			scheduleRemove(i);
		}
	}
	
	/**
	 * Does nothing when the line is not in the group.
	 */
	public void removeDot(ConnectionLine dot) {
		if (drawables.contains(dot))
			removeAt(drawables.indexOf(dot));
	}
	
	public void connectLine(final ConnectionLine line, final OnAnimationEndListener listener) {
		scheduleAdd(line);
		
		if (!line.isDot()) {
			line.connect(1, new OnAnimationEndListener() {
				@Override
				public void onAnimationEnd() {
					// Handler() binds to the calling thread's looper, so this callback must run on
					// a thread that has one.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							line.toNormal(duration, listener);
						}
					}, 100L);
				}
			});
		}
		else line.connect(duration, null);	
	}
	
	public void removeAt(final int index) {
		final ConnectionLine line = (ConnectionLine)drawables.get(index);
		// The line is removed by its index at the animation's end, as earlier removals shift it.
		if (!line.isDot()) {
			line.toDot(duration, new OnAnimationEndListener() {
				@Override
				public void onAnimationEnd() {
					removeLater(line);
				}
			});
		}
		else line.disconnect(duration, new OnAnimationEndListener() {
			@Override
			public void onAnimationEnd() {
				removeLater(line);
			}
		});
	}
	
	public void toNormalAt(int index) {
		ConnectionLine line = (ConnectionLine)drawables.get(index);
		if (line.isDot())
			line.toNormal(duration, null);
		else
			throw new IllegalStateException("You can animate dot to normal when line's drawDotLine is true");
	}
	
}
