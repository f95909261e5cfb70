/*
 * Checks that a slow Particle, advanced every 10 ms, adds up its sub-pixel steps instead of losing
 * them.
 */
package io.evnera.customview.views.scroll;

import static org.junit.Assert.assertEquals;

import io.evnera.customview.views.particle.Particle;
import io.evnera.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScrollingDrawableTest {

    @Test
    public void aSlowParticleMovesAFewPixelsEachSecond() {
        // Radius 2 is 2 px/s, times speed 10: 20 px/s, a fraction of a pixel each 10 ms frame.
        Particle particle = new Particle(50, 10, 2, 100, 100, 0);
        particle.start(10, ScrollingDrawable.ScrollDirection.TRANSLATE_DOWN);
        long start = System.currentTimeMillis();
        Host.poll(() -> {
            particle.advance();
            return false;
        }, 1000);
        // One last advance after polling brings offsetY up to about now. The expected value is 10
        // plus 20 px/s times the elapsed time, about 30 after one second, within 1 px.
        particle.advance();
        assertEquals(10 + 20 * (System.currentTimeMillis() - start) / 1000f, particle.offsetY, 1f);
    }
}
