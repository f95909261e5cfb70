package io.evnera.customview.views.dots;

import android.view.View;

import io.evnera.customview.animation.listener.OnAnimationEndListener;
import io.evnera.customview.drawing.Renderable;
import io.evnera.customview.drawing.RenderableGroup;

public class PopBitmapAnimator extends RenderableGroup {
    /**
     * In milliseconds. Used by the popIn variants without a duration and by popOut.
     */
    private final int DURATION = 800;

    public PopBitmapAnimator(View parent) {
        super(parent);
    }

    /**
     * Add a PopBitmapView to this animator's drawing objects.
     */
    public void popIn(final PopBitmapView popView) {
        scheduleAdd(popView);
        popView.popIn(DURATION, null);
    }

    /**
     * Add a PopBitmapView to this animator's drawing objects.
     */
    public void popIn(final PopBitmapView popView, int duration) {
        scheduleAdd(popView);
        popView.popIn(duration, null);
    }

    /**
     * Same as above method but with a listener callback.
     */
    public void popInWithListener(final PopBitmapView popView, OnAnimationEndListener listener) {
        scheduleAdd(popView);
        popView.popIn(DURATION, listener);
    }

    /**
     * Whether a x y point from device screen is in bounding box plus padding.
     */
    public boolean isHit(int x, int y, int padding) {
        for (Renderable child : drawables) {
            // Every child must be a PopBitmapView; any other Renderable makes this cast throw
            // ClassCastException.
            PopBitmapView popView = (PopBitmapView) child;

            // The box uses the unscaled bitmap size around the logical position (getX, not the
            // render position), widened by padding split across both sides. For example, x 100,
            // width 40 and padding 10 give 75 < x < 125, with both bounds excluded.
            int hitLeft = (int) (popView.getX() - (popView.getBitmapWidth() / 2) - (padding / 2));
            int hitTop = (int) (popView.getY() - (popView.getBitmapHeight() / 2) - (padding / 2));

            if (x > hitLeft && x < hitLeft + padding + popView.getBitmapWidth()
                    && y > hitTop && y < hitTop + padding + popView.getBitmapHeight()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Pop out this view and remove it after the animation completes.
     */
    public void popOut(PopBitmapView view) {
        // A view that is not in the list is ignored.
        if (drawables.contains(view)) {
            popOutAt(drawables.indexOf(view));
        }
    }

    /**
     * Pop out the view at `idx` and remove it after the animation completes.
     */
    public void popOutAt(final int idx) {
        final PopBitmapView view = (PopBitmapView) drawables.get(idx);

        // Pop out with removal from list after completion of animation.
        view.popOut(DURATION, new OnAnimationEndListener() {
            @Override
            public void onAnimationEnd() {
                // Removal uses the view's index when the animation ends, as earlier removals
                // shift it.
                removeLater(view);
            }
        });
    }
}
