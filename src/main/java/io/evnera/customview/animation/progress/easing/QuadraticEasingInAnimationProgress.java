/*
 * Quadratic ease-in: the value is accent·t² for the elapsed ratio t, starting slow and speeding
 * up.
 */
package io.evnera.customview.animation.progress.easing;

import io.evnera.customview.animation.listener.OnAnimationStartEndListener;
import io.evnera.customview.animation.progress.AnimationProgress;

public class QuadraticEasingInAnimationProgress extends AnimationProgress {

    public QuadraticEasingInAnimationProgress(long startTime, long endTime, float accent, boolean reverse, OnAnimationStartEndListener onAnimationStartEndListener) {
        super(startTime, endTime, accent, reverse, onAnimationStartEndListener);
    }

    @Override
    public float calCurrentProgress() {
        // Example: t = 0.5 gives 0.25·accent, and t = 1 gives accent.
        return accent * getPastTimeRatio() * getPastTimeRatio();
    }
}
