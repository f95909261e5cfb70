/*
 * Circular ease-out: the value is accent·√(1 − (t − 1)²), climbing steeply at first and flattening
 * as the elapsed ratio t nears 1.
 */
package io.evnera.customview.animation.progress.easing;

import io.evnera.customview.animation.listener.OnAnimationStartEndListener;
import io.evnera.customview.animation.progress.AnimationProgress;

public class CircularEasingOutAnimationProgress extends AnimationProgress {
    public CircularEasingOutAnimationProgress(long startTime, long endTime, float accent, boolean reverse, OnAnimationStartEndListener onAnimationStartEndListener) {
        super(startTime, endTime, accent, reverse, onAnimationStartEndListener);
    }

    @Override
    public float calCurrentProgress() {
        // At t = 0, number is -1 and the root is 0. At t = 1, number is 0 and the result is
        // accent.
        float number = getPastTimeRatio() - 1;
        return (float) (accent * Math.sqrt(1 - number * number));
    }
}
