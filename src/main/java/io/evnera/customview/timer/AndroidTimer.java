package io.evnera.customview.timer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs every scheduled timer on one shared scheduler thread that ticks once per millisecond, so
 * tick counts are milliseconds.
 */
public class AndroidTimer {

    /**
     * Touched only on the scheduler thread; other threads queue changes through pendingAdd and
     * pendingRemove, which are drained before each tick.
     */
    private static final List<AndroidTimer> runningTimers;
    private static final List<AndroidTimer> pendingAdd;
    private static final List<AndroidTimer> pendingRemove;
    private static boolean enabled;
    private static ScheduledExecutorService scheduler;
    private static Future<?> future;

    static {
        runningTimers = new ArrayList<>();
        pendingAdd = new ArrayList<>();
        pendingRemove = new ArrayList<>();
        scheduler = Executors.newSingleThreadScheduledExecutor();
        enabled = true;
    }

    private final long tickPeriod;
    private long elapsedTicks;
    private long totalTicks;
    private TimerTask task;
    private boolean started = false;
    private boolean finished = false;
    private boolean repeating = false;

    public AndroidTimer() {
        this.tickPeriod = 1;
    }

    public static void disable() {
        enabled = false;
    }

    public static void enable() {
        enabled = true;
    }

    private void start() {
        if (started) {
            throw new IllegalStateException("AndroidTimer is already started");
        }
        started = true;
        elapsedTicks = 0;
        finished = false;

        synchronized (pendingAdd) {
            pendingAdd.add(this);
        }

        // The scheduler cancels itself once no timers remain, and a task that throws ends it, so
        // a done future is replaced by a new one here.
        if (future == null || future.isDone()) {
            future = scheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    if (enabled) {
                        synchronized (pendingAdd) {
                            // Pending lists are drained before ticking, so a timer added or
                            // removed since the last run takes effect on this tick.
                            while (!pendingAdd.isEmpty())
                                runningTimers.add(pendingAdd.remove(0));
                        }
                        synchronized (pendingRemove) {
                            while (!pendingRemove.isEmpty())
                                runningTimers.remove(pendingRemove.remove(0));
                        }

                        // cancel(false) lets this run finish; the loop below then has nothing to
                        // tick.
                        if (runningTimers.size() == 0)
                            future.cancel(false);

                        for (AndroidTimer timer : runningTimers)
                            timer.tick();
                    }
                }
            }, 0, 1, TimeUnit.MILLISECONDS);
        }
    }

    private void tick() {
        if (!finished) {
            elapsedTicks++;
            // Example: scheduleAfter(task, 500) fires on the 500th tick, about half a second after
            // start.
            if (elapsedTicks >= totalTicks && totalTicks >= 0) {
                // run() executes the task on the scheduler thread before the timer is reset or
                // finished; a task that throws still resets or finishes it.
                try {
                    new Thread(task).run();
                } finally {
                    if (repeating)
                        elapsedTicks = 0;
                    else
                        finish();
                }
            } else
                onTick();
        }
    }

    /**
     * started stays true, so calling a schedule method again on a finished timer throws.
     */
    private void finish() {
        finished = true;
        synchronized (pendingRemove) {
            pendingRemove.add(this);
        }
        onFinish();
    }

    protected void onTick() {
        //override this method
    }

    public void scheduleAfter(TimerTask task, int wait) {
        this.task = task;
        this.totalTicks = wait;
        start();
    }

    /**
     * period is used as the tick count between runs, not a number of runs.
     */
    public void scheduleRepeating(TimerTask task, int wait, int period) {
        this.startRepeating(task, wait, period);
    }

    public void scheduleAt(TimerTask task, Date date) {
        this.task = task;
        // The delay is the milliseconds from now until the date; a date passed runs on the next
        // tick.
        this.totalTicks = Math.max(0, date.getTime() - System.currentTimeMillis());
        start();
    }

    protected void onFinish() {
        //override this method
    }

    /**
     * A separate timer waits `wait` ticks, runs the task once, then starts this timer, which
     * repeats the task every period ticks.
     */
    public void startRepeating(final TimerTask task, int wait, int period) {
        this.task = task;
        this.totalTicks = period;
        this.repeating = true;

        new AndroidTimer().scheduleAfter(new TimerTask() {
            @Override
            public void run() {
                new Thread(task).run();
                start();
            }
        }, wait);
    }

    /**
     * Clearing started allows a schedule method to be called again on this instance.
     */
    public void cancel() {
        if (started) {
            started = false;

            // A finished timer has queued its own removal already.
            if (!finished) {
                synchronized (pendingRemove) {
                    pendingRemove.add(this);
                }
            }
        }
    }
}
