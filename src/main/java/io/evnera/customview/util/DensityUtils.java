/*
 * Converts dp to whole pixels using the system display density, which is read once and cached;
 * density 1.5 turns 10 dp into 15 px.
 */
package io.evnera.customview.util;

import android.content.res.Resources;

public class DensityUtils {

    private static float density = -1f;

    public static int dpToPx(float dp) {
        if(density == -1f) {
            density = Resources.getSystem().getDisplayMetrics().density;
        }
        return (int) (dp * density);
    }
}
