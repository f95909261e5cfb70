/*
 * Linear progress: the value grows in direct proportion to the elapsed ratio, from 0 to accent.
 */
package io.evnera.customview.animation.progress.easing;

import io.evnera.customview.animation.listener.OnAnimationStartEndListener;
import io.evnera.customview.animation.progress.AnimationProgress;

public class LinearEasingInAnimationProgress extends AnimationProgress {

    public LinearEasingInAnimationProgress(long startTime, long endTime, float accent, boolean reverse, OnAnimationStartEndListener onAnimationStartEndListener) {
        super(startTime, endTime, accent, reverse, onAnimationStartEndListener);
    }

    @Override
    public float calCurrentProgress() {
        // Example: 300 ms into a 1200 ms animation with accent 80 gives 20.
        return getPastTimeRatio() * accent;
    }
}
