/*
 * Quartic ease-out: the value is accent·(1 − (t − 1)⁴), rising steeply and then leveling off near
 * accent.
 */
package io.evnera.customview.animation.progress.easing;

import io.evnera.customview.animation.listener.OnAnimationStartEndListener;
import io.evnera.customview.animation.progress.AnimationProgress;

public class QuarticEasingOutAnimationProgress extends AnimationProgress {
    public QuarticEasingOutAnimationProgress(long startTime, long endTime, float accent, boolean reverse, OnAnimationStartEndListener onAnimationStartEndListener) {
        super(startTime, endTime, accent, reverse, onAnimationStartEndListener);
    }

    @Override
    public float calCurrentProgress() {
        float number = getPastTimeRatio() - 1;
        // number = t − 1 in -1..0. For example, t = 0.5 gives (1 − 0.0625)·accent = 0.9375·accent.
        return (number * (number * number * number) - 1) * -accent;
    }
}
