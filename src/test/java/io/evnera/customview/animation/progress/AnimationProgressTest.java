/*
 * Checks two lifetimes of LinearEasingInAnimationProgress. One that runs to its end with no
 * listener must become collectable. A reverse one must keep its progress while AnimationProgress
 * is paused through its static onActivityPause and onActivityResume.
 */
package io.evnera.customview.animation.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.evnera.customview.animation.progress.easing.LinearEasingInAnimationProgress;
import io.evnera.customview.timer.AndroidTimer;
import io.evnera.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;

@RunWith(RobolectricTestRunner.class)
public class AnimationProgressTest {

    /**
     * The arguments are start and end times 50 ms apart, 1f, the reverse flag (false) and no
     * listener. Only a WeakReference leaves the method.
     */
    private static WeakReference<AnimationProgress> shortAnimation() {
        long now = System.currentTimeMillis();
        return new WeakReference<>(new LinearEasingInAnimationProgress(now, now + 50, 1f, false, null));
    }

    @Test
    public void anAnimationWithoutAListenerIsReleasedAfterItsEnd() {
        // Timers are re-enabled, since a pause elsewhere may have left them disabled.
        AndroidTimer.enable();
        WeakReference<AnimationProgress> animation = shortAnimation();
        // Each poll forces a collection. Within 3 s the weak reference must clear, so nothing may
        // still hold the finished animation.
        assertTrue(Host.poll(() -> {
            System.gc();
            return animation.get() == null;
        }, 3000));
    }

    @Test
    public void aReverseAnimationStandsStillWhilePaused() {
        long now = System.currentTimeMillis();
        AnimationProgress animation = new LinearEasingInAnimationProgress(now, now + 10000, 1f, true, null);
        // Pausing comes before the first reading. 500 ms of a 10 s animation is 0.05 of its
        // progress, well beyond the 0.01 tolerance, so progress that kept moving during the pause
        // would fail.
        AnimationProgress.onActivityPause();
        float paused = animation.calCurrentProgress();
        // Returning false makes poll just wait the full 500 ms.
        Host.poll(() -> false, 500);
        AnimationProgress.onActivityResume();
        assertEquals(paused, animation.calCurrentProgress(), 0.01f);
    }
}
