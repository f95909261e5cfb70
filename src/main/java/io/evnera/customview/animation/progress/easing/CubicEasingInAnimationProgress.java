/*
 * Cubic ease-in: the value is accent·t³ for the elapsed ratio t, slow at first and fastest at the
 * end.
 */
package io.evnera.customview.animation.progress.easing;

import io.evnera.customview.animation.listener.OnAnimationStartEndListener;
import io.evnera.customview.animation.progress.AnimationProgress;

public class CubicEasingInAnimationProgress extends AnimationProgress {
    public CubicEasingInAnimationProgress(long startTime, long endTime, float accent, boolean reverse, OnAnimationStartEndListener onAnimationStartEndListener) {
        super(startTime, endTime, accent, reverse, onAnimationStartEndListener);
    }

    @Override
    public float calCurrentProgress() {
        float pastTimeRatio = getPastTimeRatio();
        // Example: t = 0.5 gives 0.125·accent, and t = 1 gives accent.
        return pastTimeRatio * (accent * pastTimeRatio * pastTimeRatio);
    }
}
