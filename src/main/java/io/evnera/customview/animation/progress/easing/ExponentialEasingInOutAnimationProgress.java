/*
 * Exponential ease-in-out: an exponential rise to accent/2 over the first half of the time, then a
 * mirrored exponential approach to accent.
 */
package io.evnera.customview.animation.progress.easing;

import io.evnera.customview.animation.listener.OnAnimationStartEndListener;
import io.evnera.customview.animation.progress.AnimationProgress;

public class ExponentialEasingInOutAnimationProgress extends AnimationProgress {
    public ExponentialEasingInOutAnimationProgress(long startTime, long endTime, float accent, boolean reverse, OnAnimationStartEndListener onAnimationStartEndListener) {
        super(startTime, endTime, accent, reverse, onAnimationStartEndListener);
    }

    @Override
    public float calCurrentProgress() {
        final float result;
        // Doubling the ratio splits the duration at its midpoint.
        float number = 2 * getPastTimeRatio();
        if (number < 1) {
            // First half: from accent/2048 at n = 0 to accent/2 at n = 1.
            result = (float) ((accent / 2) * Math.pow(2, 10 * (number - 1)));
        } else {
            // Second half mirrors it: n = 2 gives (accent/2)·(2 − 2^-10), just below accent.
            result =  (float) ((accent / 2) * (2 - Math.pow(2, -10 * (number - 1))));
        }

        return result;
    }
}
