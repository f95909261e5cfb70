/*
 * Finds the point at a fraction of a path's length, so ratio 0.5 gives the midpoint, with
 * coordinates truncated to integers.
 */
package io.evnera.customview.util;

import android.graphics.PathMeasure;
import android.graphics.Point;

public class PathUtils {

    public static Point getPointAt(PathMeasure pathMeasure, float ratio) {
        float[] vectorPos = new float[2];
        pathMeasure.getPosTan(pathMeasure.getLength()*ratio, vectorPos, null);
        return new Point((int)vectorPos[0], (int)vectorPos[1]);
    }
}
