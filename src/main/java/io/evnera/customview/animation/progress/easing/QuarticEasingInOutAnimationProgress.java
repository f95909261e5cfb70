/*
 * Quartic ease-in-out: a fourth-power rise to accent/2 over the first half of the time, then a
 * mirrored fourth-power approach to accent.
 */
package io.evnera.customview.animation.progress.easing;

import io.evnera.customview.animation.listener.OnAnimationStartEndListener;
import io.evnera.customview.animation.progress.AnimationProgress;

public class QuarticEasingInOutAnimationProgress extends AnimationProgress {
    public QuarticEasingInOutAnimationProgress(long startTime, long endTime, float accent, boolean reverse, OnAnimationStartEndListener onAnimationStartEndListener) {
        super(startTime, endTime, accent, reverse, onAnimationStartEndListener);
    }

    @Override
    public float calCurrentProgress() {
        float result;
        float number = getPastTimeRatio() * 2;
        if (number < 1) {
            // First half: (accent/2)·n⁴ with n = 2t, so t = 0.25 gives accent/32.
            result =  number * (accent / 2 * number * number * number);
        } else {
            // Second half: n in -1..0, so (−accent/2)(n⁴ − 2) goes from accent/2 at n = -1 to
            // accent at n = 0.
            number = number - 2;
            result = (-accent / 2) * (number * (number * number * number) - 2);
        }
        return result;
    }
}
