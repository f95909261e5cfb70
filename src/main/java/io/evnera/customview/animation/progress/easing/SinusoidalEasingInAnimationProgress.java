/*
 * Maps the elapsed-time ratio to a quarter-cosine ease-in curve scaled by accent. It starts slowly
 * and moves fastest near the end.
 */
package io.evnera.customview.animation.progress.easing;

import io.evnera.customview.animation.listener.OnAnimationStartEndListener;
import io.evnera.customview.animation.progress.AnimationProgress;

public class SinusoidalEasingInAnimationProgress extends AnimationProgress {

    public SinusoidalEasingInAnimationProgress(long startTime, long endTime,
                                               float accent, boolean isReverse,
                                               OnAnimationStartEndListener listener) {
        super(startTime, endTime, accent, isReverse, listener);
    }

    /**
     * Sinusoidal easing in
     */
    @Override
    public float calCurrentProgress() {
        float t = getPastTimeRatio();
        // Equals accent times (1 - cos(t*pi/2)). That is 0 at ratio 0, accent at ratio 1, and
        // about 0.293*accent at ratio 0.5.
        return (float) (-accent * Math.cos(t * (Math.PI / 2)) + accent);
    }
}
