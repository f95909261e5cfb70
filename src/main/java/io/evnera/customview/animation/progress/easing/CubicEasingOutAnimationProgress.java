/*
 * Cubic ease-out: the value is accent·((t − 1)³ + 1), fast at first and flat as the elapsed ratio
 * t nears 1.
 */
package io.evnera.customview.animation.progress.easing;

import io.evnera.customview.animation.listener.OnAnimationStartEndListener;
import io.evnera.customview.animation.progress.AnimationProgress;

public class CubicEasingOutAnimationProgress extends AnimationProgress {
    public CubicEasingOutAnimationProgress(long startTime, long endTime, float accent, boolean reverse, OnAnimationStartEndListener onAnimationStartEndListener) {
        super(startTime, endTime, accent, reverse, onAnimationStartEndListener);
    }

    @Override
    public float calCurrentProgress() {
        // number is in -1..0. For example, t = 0.5 gives number -0.5 and 0.875·accent.
        float number = getPastTimeRatio() - 1;
        return (number * (number * number) + 1) * accent;
    }
}
