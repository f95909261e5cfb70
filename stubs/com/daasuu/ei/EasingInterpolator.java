// Stand-in for the easing library's EasingInterpolator (not served).
package com.daasuu.ei;

import android.animation.TimeInterpolator;

public class EasingInterpolator implements TimeInterpolator {

    private final Ease ease;

    public EasingInterpolator(Ease ease) {
        this.ease = ease;
    }

    @Override
    public float getInterpolation(float t) {
        // Only two eases exist in this stub, while the library's Ease has many more.
        switch (ease) {
            case SINE_OUT:
                return (float) Math.sin(t * Math.PI / 2);
            case CUBIC_OUT:
            default:
                float u = 1 - t;
                return 1 - u * u * u;
        }
    }
}
