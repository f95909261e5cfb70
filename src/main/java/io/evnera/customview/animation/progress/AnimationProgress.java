/*
 * Base for clock-driven easing curves: each subclass turns the fraction of elapsed time from
 * getPastTimeRatio into a value, usually scaled by accent, through calCurrentProgress.
 * Construction registers the instance in a shared static list. It then fires or schedules the
 * start and end callbacks through AndroidTimer, and the end step also removes the instance from
 * the list. onActivityPause and onActivityResume walk that list, so time spent paused builds up in
 * stoppedTime and is left out of the elapsed time.
 */
package io.evnera.customview.animation.progress;

import io.evnera.customview.animation.listener.OnAnimationStartEndListener;
import io.evnera.customview.timer.AndroidTimer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;

public abstract class AnimationProgress {

    /**
     * Holds each instance from construction until its end time. The end task runs on the timer
     * thread, so every access locks on the list.
     */
    private static final List<AnimationProgress> animationProgressList = new ArrayList<>();
    private boolean isRunning = true;
    protected long startTime;
    protected long endTime;
    /**
     * Scales the curve's output. For example, the linear subclass returns ratio times accent.
     */
    protected float accent;
    private boolean reverse;
    private OnAnimationStartEndListener onAnimationStartEndListener;

    /**
     * Total milliseconds spent paused. pauseTime records when the current pause began.
     */
    protected long stoppedTime;
    protected long pauseTime;

    public AnimationProgress(long startTime, long endTime, float accent, boolean reverse, OnAnimationStartEndListener onAnimationStartEndListener) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.accent = accent;
        this.reverse = reverse;
        this.onAnimationStartEndListener = onAnimationStartEndListener;
        this.stoppedTime = 0;

        synchronized (animationProgressList) {
            animationProgressList.add(this);
        }

        // A start time already past, or within 10 ms of now, fires onAnimationStart at once on the
        // calling thread. A later start is scheduled for startTime and fires on the timer's
        // thread.
        if (System.currentTimeMillis() + 10 >= startTime) {
            if (this.onAnimationStartEndListener != null)
                this.onAnimationStartEndListener.onAnimationStart();
        } else {
            if (this.onAnimationStartEndListener != null) {
                new AndroidTimer().scheduleAt(new TimerTask() {
                    @Override
                    public void run() {
                        onAnimationStartEndListener.onAnimationStart();
                    }
                }, new Date(startTime));
            }

        }

        // An instance leaves the list at its end, with or without a listener.
        if (System.currentTimeMillis() + 10 >= endTime) {
            if (this.onAnimationStartEndListener != null) {
                this.onAnimationStartEndListener.onAnimationEnd();
            }
            synchronized (animationProgressList) {
                animationProgressList.remove(this);
            }

        } else {
            new AndroidTimer().scheduleAt(new TimerTask() {
                @Override
                public void run() {
                    if (onAnimationStartEndListener != null)
                        onAnimationStartEndListener.onAnimationEnd();
                    synchronized (animationProgressList) {
                        animationProgressList.remove(AnimationProgress.this);
                    }
                }
            }, new Date(endTime));
        }
    }

    /**
     * Pauses every registered instance. pause ignores an instance that is already paused, so
     * repeated calls keep the first pauseTime.
     */
    public static void onActivityPause() {
        synchronized (animationProgressList) {
            for (AnimationProgress animationProgress : animationProgressList) {
                animationProgress.pause();
            }
        }
    }

    /**
     * Resumes every registered instance, adding the time since its pause to stoppedTime.
     */
    public static void onActivityResume() {
        synchronized (animationProgressList) {
            for (AnimationProgress animationProgress : animationProgressList) {
                animationProgress.resume();
            }
        }
    }

    /**
     * Recomputed from the clock on each call, so callers read it once per frame.
     */
    public abstract float calCurrentProgress();

    protected float getDuration() {
        return endTime - startTime;
    }

    /**
     * Clamped to 0..duration. In reverse mode the value counts down from the duration to 0 as
     * endTime, shifted by the paused time, approaches.
     */
    protected float getPastTime() {
        final float result;
        if (reverse)
            result = endTime + stoppedTime - System.currentTimeMillis();
        else
            result = System.currentTimeMillis() - startTime - stoppedTime;
        if (result < 0) return 0;
        else if (result > getDuration()) return getDuration();
        else return result;
    }

    /**
     * Elapsed fraction in 0..1. For example, 1000 ms into a 4000 ms animation gives 0.25. If
     * endTime equals startTime, this is 0/0, which is NaN.
     */
    protected float getPastTimeRatio() {
        return getPastTime() / getDuration();
    }

    protected void pause() {
        if (isRunning) {
            isRunning = false;
            pauseTime = System.currentTimeMillis();
        }
    }

    protected void resume() {
        if (!isRunning) {
            isRunning = true;
            // Example: paused at 5000 and resumed at 5600, stoppedTime grows by 600, so
            // getPastTime reads 600 ms less than the raw clock difference.
            stoppedTime = stoppedTime + System.currentTimeMillis() - pauseTime;
        }
    }
}
