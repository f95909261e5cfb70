/*
 * Maps the elapsed-time ratio to a quintic ease-out curve scaled by accent. The value moves fast
 * at first and slows to rest near the end.
 */
package io.evnera.customview.animation.progress.easing;

import io.evnera.customview.animation.listener.OnAnimationStartEndListener;
import io.evnera.customview.animation.progress.AnimationProgress;

public class QuinticEasingOutAnimationProgress extends AnimationProgress {

    public QuinticEasingOutAnimationProgress(long startTime, long endTime,
                                             float accent, boolean isReverse,
                                             OnAnimationStartEndListener listener) {
        super(startTime, endTime, accent, isReverse, listener);
    }

    /**
     * Quintic easing out
     */
    @Override
    public float calCurrentProgress() {
        float t = getPastTimeRatio();
        // Shifting t by one gives (t-1)^5+1. That is 0 at ratio 0, 1 at ratio 1, and 0.96875 at
        // ratio 0.5, before scaling by accent.
        t = t - 1.0f;
        return accent * (t * t * t * t * t + 1);
    }
}
