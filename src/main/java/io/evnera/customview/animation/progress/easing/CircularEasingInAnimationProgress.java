/*
 * Circular ease-in: the value is accent·(1 − √(1 − t²)), a quarter circle that starts flat and
 * climbs steeply near the end of the elapsed ratio t.
 */
package io.evnera.customview.animation.progress.easing;

import io.evnera.customview.animation.listener.OnAnimationStartEndListener;
import io.evnera.customview.animation.progress.AnimationProgress;

public class CircularEasingInAnimationProgress extends AnimationProgress {

    public CircularEasingInAnimationProgress(long startTime, long endTime, float accent, boolean reverse, OnAnimationStartEndListener onAnimationStartEndListener) {
        super(startTime, endTime, accent, reverse, onAnimationStartEndListener);
    }

    @Override
    public float calCurrentProgress() {
        float pastTimeRatio = getPastTimeRatio();
        // At t = 0.5, √0.75 ≈ 0.866, so the result is about 0.134·accent. At t = 1 it is accent.
        return (float) (-accent * (Math.sqrt(1 - pastTimeRatio * pastTimeRatio) - 1));
    }
}
