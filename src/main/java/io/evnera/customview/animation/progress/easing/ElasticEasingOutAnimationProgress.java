/*
 * Elastic ease-out: an exponentially decaying sine wave added to 1, so the value jumps past 1 and
 * oscillates around it before settling.
 */
package io.evnera.customview.animation.progress.easing;

import io.evnera.customview.animation.listener.OnAnimationStartEndListener;
import io.evnera.customview.animation.progress.AnimationProgress;

public class ElasticEasingOutAnimationProgress extends AnimationProgress {

    public ElasticEasingOutAnimationProgress(long startTime, long endTime, float accent, boolean reverse, OnAnimationStartEndListener onAnimationStartEndListener) {
        super(startTime, endTime, accent, reverse, onAnimationStartEndListener);
    }

    @Override
    public float calCurrentProgress() {
        // phase shift for a period of 0.3
        float s = .3f / 4.f;
        float pastTimeRatio = getPastTimeRatio();
        // At t = 0 the sine argument is -π/2, giving 0. At t = 1 the decay factor is 2^-10,
        // leaving about 1.0005.
        return (float) (Math.pow(2, (-10 * pastTimeRatio)) * Math.sin((pastTimeRatio - s) * (2 * Math.PI) / 0.3f) + 1);
    }
}
