/*
 * Maps the elapsed-time ratio to a quarter-sine ease-out curve scaled by accent. It moves fastest
 * at the start and slows toward the end.
 */
package io.evnera.customview.animation.progress.easing;

import io.evnera.customview.animation.listener.OnAnimationStartEndListener;
import io.evnera.customview.animation.progress.AnimationProgress;

public class SinusoidalEasingOutAnimationProgress extends AnimationProgress {

    public SinusoidalEasingOutAnimationProgress(long startTime, long endTime,
                                                float accent, boolean isReverse,
                                                OnAnimationStartEndListener listener) {
        super(startTime, endTime, accent, isReverse, listener);
    }

    /**
     * Sinusoidal easing out
     */
    @Override
    public float calCurrentProgress() {
        float t = getPastTimeRatio();
        // sin(t*pi/2) is 0 at ratio 0, 1 at ratio 1, and about 0.707 at ratio 0.5, so the first
        // half of the time covers about 70% of accent.
        return (float) (accent * Math.sin(t * (Math.PI / 2)));
    }
}
