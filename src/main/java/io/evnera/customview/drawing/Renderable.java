/*
 * Something that paints itself onto an Android Canvas when asked.
 */
package io.evnera.customview.drawing;

import android.graphics.Canvas;

public interface Renderable {
    public void draw(Canvas canvas);
}
