/*
 * Maps the elapsed-time ratio to a half-cosine ease-in-out curve scaled by accent. It is slow at
 * both ends and fastest in the middle.
 */
package io.evnera.customview.animation.progress.easing;

import io.evnera.customview.animation.listener.OnAnimationStartEndListener;
import io.evnera.customview.animation.progress.AnimationProgress;

public class SinusoidalEasingInOutAnimationProgress extends AnimationProgress {

    public SinusoidalEasingInOutAnimationProgress(long startTime, long endTime,
                                                  float accent, boolean isReverse,
                                                  OnAnimationStartEndListener listener) {
        super(startTime, endTime, accent, isReverse, listener);
    }

    /**
     * Sinusoidal easing in/out
     */
    @Override
    public float calCurrentProgress() {
        float t = getPastTimeRatio();
        // Equals accent*(1 - cos(pi*t))/2. That is 0 at ratio 0, half of accent at 0.5, accent at
        // 1, and about 0.146*accent at 0.25.
        return (float) (-accent / 2 * (Math.cos(Math.PI * t) - 1.0));
    }
}
