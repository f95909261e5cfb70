/*
 * Exponential ease-out: the value is accent·(1 − 2^(−10t)), rising fast at first and then creeping
 * toward accent.
 */
package io.evnera.customview.animation.progress.easing;

import io.evnera.customview.animation.listener.OnAnimationStartEndListener;
import io.evnera.customview.animation.progress.AnimationProgress;

public class ExponentialEasingOutAnimationProgress extends AnimationProgress {
    public ExponentialEasingOutAnimationProgress(long startTime, long endTime, float accent, boolean reverse, OnAnimationStartEndListener onAnimationStartEndListener) {
        super(startTime, endTime, accent, reverse, onAnimationStartEndListener);
    }

    @Override
    public float calCurrentProgress() {
        // t = 0 gives 0, and t = 0.1 gives 0.5·accent. At t = 1 it falls accent/1024 short of
        // accent.
        return (float) (accent * (-Math.pow(2, -10 * getPastTimeRatio()) + 1));
    }
}
