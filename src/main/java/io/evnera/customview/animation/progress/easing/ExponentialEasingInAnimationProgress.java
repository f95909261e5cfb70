/*
 * Exponential ease-in: the value is accent·2^(10(t − 1)), nearly flat for most of the time and
 * rising sharply at the end.
 */
package io.evnera.customview.animation.progress.easing;

import io.evnera.customview.animation.listener.OnAnimationStartEndListener;
import io.evnera.customview.animation.progress.AnimationProgress;

public class ExponentialEasingInAnimationProgress extends AnimationProgress {
    public ExponentialEasingInAnimationProgress(long startTime, long endTime, float accent, boolean reverse, OnAnimationStartEndListener onAnimationStartEndListener) {
        super(startTime, endTime, accent, reverse, onAnimationStartEndListener);
    }

    @Override
    public float calCurrentProgress() {
        // At t = 1 this is accent. At t = 0 it is accent/1024, not exactly 0.
        return (float) (accent * Math.pow(2, 10 * (getPastTimeRatio() - 1)));
    }
}
