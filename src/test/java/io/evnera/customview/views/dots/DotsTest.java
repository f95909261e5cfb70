/*
 * Drives DotAnimator, PopBitmapAnimator, ConnectionLine and PopBitmapView by drawing them into one
 * 100 by 100 bitmap every 10 ms, so their time-based animations advance as they would on screen.
 * In the overlap cases a second removal starts 300 ms after the first, while the first is still
 * running. After 1.2 s more, both items must be gone.
 */
package io.evnera.customview.views.dots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;

import io.evnera.customview.drawing.Renderable;
import io.evnera.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The lines and pop-up bitmaps of the dots view as they animate in and out. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DotsTest {

    private final Bitmap frame = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
    private final View view = new View(RuntimeEnvironment.getApplication());

    /** Draws a frame every 10 ms, as the view's redraw does, for about ms milliseconds. */
    private void frames(Renderable group, long ms) {
        // The condition draws a frame and returns false, so poll runs until ms has passed and
        // draws about one frame per 10 ms sleep.
        Host.poll(() -> {
            group.draw(new Canvas(frame));
            return false;
        }, ms);
    }

    private static PopBitmapView pop(int x) {
        Bitmap b = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        // Each pop is a 10 by 10 bitmap at (x, 50) with a 4 by 4 second bitmap, so a line from
        // pop(10) to pop(90) lies along y 50.
        return new PopBitmapView(b, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), x, 50, false);
    }

    @Test
    public void removingTwoLinesWhoseAnimationsOverlapRemovesBoth() {
        DotAnimator dots = new DotAnimator(view);
        ConnectionLine[] lines = new ConnectionLine[3];
        for (int i = 0; i < 3; i++) {
            lines[i] = new ConnectionLine(pop(10), pop(90), true, 1);
            dots.connectLine(lines[i], null);
        }
        frames(dots, 1000);
        dots.removeAt(0);
        frames(dots, 300);
        // Index 1 still means lines[1], because lines[0] stays in the group while its removal
        // runs. That lines[2] is the one left shows this.
        dots.removeAt(1);
        frames(dots, 1200);
        assertEquals(1, dots.size());
        assertSame(lines[2], dots.getRenderable(0));
    }

    @Test
    public void poppingOutTwoViewsWhoseAnimationsOverlapRemovesBoth() {
        PopBitmapAnimator pops = new PopBitmapAnimator(view);
        pops.popIn(pop(20));
        pops.popIn(pop(80));
        frames(pops, 1000);
        pops.popOutAt(0);
        frames(pops, 300);
        // In the same way, pop(20) still sits at index 0, so index 1 is pop(80).
        pops.popOutAt(1);
        frames(pops, 1200);
        assertEquals(0, pops.size());
    }

    @Test
    public void aSolidLineGrowsWhenItConnects() {
        ConnectionLine line = new ConnectionLine(pop(10), pop(90), false, 2);
        line.toNormal(1, null);
        line.draw(new Canvas(frame));
        // The connect runs over 10000 ms. The pixel checked below, (50, 50), is midway between the
        // ends at x 10 and 90.
        line.connect(10000, null);
        line.draw(new Canvas(frame));
        // Just after the start the line has barely left its end point.
        assertEquals(Color.TRANSPARENT, frame.getPixel(50, 50));
    }

    @Test
    public void movingToATargetWithoutAnOverlayDrawsNoOverlay() {
        PopBitmapView view = pop(20);
        // The view's own bitmap is the target and null is the overlay. 700 ms of frames outlasts
        // the 500 ms move, so getSecondBitmap is read after the move has ended.
        view.moveTo(new Point(80, 50), view.getBitmap(), null, 500, null);
        view.draw(new Canvas(frame));
        frames(view, 700);
        assertEquals(null, view.getSecondBitmap());
    }
}
