/*
 * Exercises AndroidTimer scheduling with a date already passed, a task that throws, and a cancel
 * followed by a new schedule. It also checks that TimerView's redraw thread ends when the view
 * leaves its window. Tasks bump a shared counter that the test thread polls through Host.poll.
 * Each test first re-enables the timers so that it does not depend on earlier tests.
 */
package io.evnera.customview.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import io.evnera.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/** The shared millisecond timer and the view that redraws itself from a thread. */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {

    /**
     * The counter is atomic so that a count made by a task is seen by the polling thread.
     */
    private final AtomicInteger runs = new AtomicInteger();

    private TimerTask counting() {
        return new TimerTask() {
            @Override
            public void run() {
                runs.incrementAndGet();
            }
        };
    }

    private boolean ran(int times) {
        // Waits up to 2 s. The check is "at least" because runs counts every task of a test, so
        // ran(2) in the cancel test means the first run plus one more.
        return Host.poll(() -> runs.get() >= times, 2000);
    }

    @Before
    public void enable() {
        // A paused screen of an earlier test may have left the timers disabled.
        AndroidTimer.enable();
    }

    @Test
    public void aDatePassedRunsTheTaskAtOnce() {
        // The date is one second in the past: the task is already due and must run rather than be
        // skipped.
        new AndroidTimer().scheduleAt(counting(), new Date(System.currentTimeMillis() - 1000));
        assertTrue(ran(1));
    }

    @Test
    public void aTaskThatThrowsLeavesLaterTimersRunning() {
        AtomicInteger thrown = new AtomicInteger();
        new AndroidTimer().scheduleAfter(new TimerTask() {
            @Override
            public void run() {
                thrown.incrementAndGet();
                throw new IllegalStateException("a failing task");
            }
        }, 1);
        // The first failure is awaited before the next timer is scheduled, so the second timer
        // starts after the throw.
        assertTrue(Host.poll(() -> thrown.get() == 1, 2000));
        new AndroidTimer().scheduleAfter(counting(), 1);
        assertTrue(ran(1));
        // Still 1, so the failing task did not run again.
        assertEquals(1, thrown.get());
    }

    @Test
    public void aFinishedTimerRunsAgainWhenCancelledAndScheduledAgain() {
        AndroidTimer timer = new AndroidTimer();
        timer.scheduleAfter(counting(), 1);
        assertTrue(ran(1));
        // The 50 ms wait puts the cancel after the first run has ended, so it is a finished timer
        // that gets cancelled.
        Host.poll(() -> false, 50);
        timer.cancel();
        timer.scheduleAfter(counting(), 1);
        assertTrue(ran(2));
    }

    private static Set<Thread> redrawThreads() {
        Set<Thread> threads = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // The thread is matched by its binary name, TimerView$RedrawThread, since the test
            // does not refer to that class itself.
            if (t.getClass().getName().endsWith("TimerView$RedrawThread")) threads.add(t);
        }
        return threads;
    }

    @Test
    public void theRedrawThreadEndsWhenTheViewLeavesItsWindow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TimerView view = new TimerView(activity);
        activity.setContentView(view);
        Set<Thread> before = redrawThreads();
        view.onWindowFocusChanged(true);
        Set<Thread> started = redrawThreads();
        // Threads that existed before focus, including any left by earlier tests, are subtracted,
        // so exactly one new thread must come from gaining focus.
        started.removeAll(before);
        assertEquals(1, started.size());
        ((ViewGroup) view.getParent()).removeView(view);
        // Removing the view from its parent detaches it from the window, and its thread must then
        // stop within 2 s.
        assertTrue(Host.poll(() -> !started.iterator().next().isAlive(), 2000));
    }
}
