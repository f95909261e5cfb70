/*
 * Checks that calling start again on a running CircleProgressView keeps its place in the animation
 * cycle. A frame drawn just before the second start must match one drawn just after it.
 */
package io.evnera.customview.views.progress;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import io.evnera.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CircleProgressViewTest {

    @Test
    public void startingAgainContinuesFromTheSamePointOfTheCycle() {
        CircleProgressView view = new CircleProgressView(RuntimeEnvironment.getApplication());
        // An exact 100 px size gives Host.draw a non-empty bitmap to draw into.
        int size = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY);
        view.measure(size, size);
        view.layout(0, 0, 100, 100);
        view.start();
        // 4.5 s into the 3.6 s cycle: a quarter into the second one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        // Host.draw stamps the drawing time with the current uptime, which idleFor has moved
        // forward.
        Bitmap before = Host.draw(view);
        view.start();
        assertTrue(before.sameAs(Host.draw(view)));
    }
}
