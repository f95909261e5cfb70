/*
 * Maps linear animation time in 0..1 to an S-curve: cubic speed-up over the first half, then a
 * mirrored cubic slow-down, so 0.5 maps to 0.5.
 */
package io.evnera.customview.animation.interpolator;

import android.animation.TimeInterpolator;

public class EaseInOutCubicInterpolator implements TimeInterpolator {

    /**
     * {@inheritDoc}
     */
    @Override
    public float getInterpolation(float input) {
        // Doubling splits the input at 0.5. For example, 0.25 becomes 0.5 and gives 0.0625.
        input *= 2;
        if (input < 1)
            return 0.5F * input * input * input;
        // Shifting into -1..0 mirrors the curve. For example, 0.75 becomes -0.5 and gives 0.9375.
        input -= 2;
        return 0.5F * (input * input * input + 2);
    }
}
