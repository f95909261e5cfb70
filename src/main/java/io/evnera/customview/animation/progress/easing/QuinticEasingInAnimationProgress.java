/*
 * Quintic ease-in: the value is accent·t⁵ for the elapsed ratio t, the slowest start among the
 * power curves here.
 */
package io.evnera.customview.animation.progress.easing;

import io.evnera.customview.animation.listener.OnAnimationStartEndListener;
import io.evnera.customview.animation.progress.AnimationProgress;

public class QuinticEasingInAnimationProgress extends AnimationProgress {

    public QuinticEasingInAnimationProgress(long startTime, long endTime, float accent, boolean reverse, OnAnimationStartEndListener onAnimationStartEndListener) {
        super(startTime, endTime, accent, reverse, onAnimationStartEndListener);
    }

    @Override
    public float calCurrentProgress() {
        float pastTimeRatio = getPastTimeRatio();
        // Example: t = 0.5 gives accent/32 = 0.03125·accent, and t = 1 gives accent.
        return pastTimeRatio * (accent * pastTimeRatio * pastTimeRatio * pastTimeRatio * pastTimeRatio);
    }
}
