/*
 * Circular ease-in-out: the first half of the time follows a quarter circle up to accent/2, and
 * the second half follows the mirrored quarter circle up to accent.
 */
package io.evnera.customview.animation.progress.easing;

import io.evnera.customview.animation.listener.OnAnimationStartEndListener;
import io.evnera.customview.animation.progress.AnimationProgress;

public class CircularEasingInOutAnimationProgress extends AnimationProgress {
    public CircularEasingInOutAnimationProgress(long startTime, long endTime, float accent, boolean reverse, OnAnimationStartEndListener onAnimationStartEndListener) {
        super(startTime, endTime, accent, reverse, onAnimationStartEndListener);
    }

    @Override
    public float calCurrentProgress() {
        final float result;

        // number is the ratio doubled, so values below 1 belong to the first half of the duration.
        float number = 2 * getPastTimeRatio();
        if (number < 1) {
            // Example: a ratio of 0.25 gives number 0.5 and about 0.067·accent.
            result = (float) (-accent / 2 * (Math.sqrt(1 - number * number) - 1));
        } else {
            // Shifting into -1..0 makes the second half start at accent/2 (number -1) and end at
            // accent (number 0).
            number = number - 2;
            result = (float) (accent / 2 * (Math.sqrt(1 - number * number) + 1));

        }

        return result;
    }
}
