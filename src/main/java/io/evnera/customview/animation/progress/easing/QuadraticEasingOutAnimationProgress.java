/*
 * Quadratic ease-out: the value is accent·t(2 − t), rising fast and flattening as the elapsed
 * ratio t nears 1.
 */
package io.evnera.customview.animation.progress.easing;

import io.evnera.customview.animation.listener.OnAnimationStartEndListener;
import io.evnera.customview.animation.progress.AnimationProgress;

public class QuadraticEasingOutAnimationProgress extends AnimationProgress {

    public QuadraticEasingOutAnimationProgress(long startTime, long endTime, float accent, boolean reverse, OnAnimationStartEndListener onAnimationStartEndListener) {
        super(startTime, endTime, accent, reverse, onAnimationStartEndListener);
    }

    @Override
    public float calCurrentProgress() {
        // Example: t = 0.5 gives 0.75·accent, and t = 1 gives accent.
        return -accent * getPastTimeRatio() * (getPastTimeRatio() - 2);
    }
}
