// Stand-in for the easing library's EasingInterpolator (not served), under the name the code uses.
package com.a.a;

import android.animation.TimeInterpolator;

public class a implements TimeInterpolator {

    private final c ease;

    public a(c ease) {
        this.ease = ease;
    }

    @Override
    public float getInterpolation(float t) {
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
