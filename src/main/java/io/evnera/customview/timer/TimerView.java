/*
 * A View that keeps redrawing itself: a background thread posts an invalidate about every 15 ms
 * while running. The thread is started on the first gain of window focus and can be paused or
 * resumed by the caller. On detach it is interrupted and replaced by a fresh, unstarted thread for
 * the next attach.
 */
package io.evnera.customview.timer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class TimerView extends View {

    /**
     * Replaced on each detach, because a Thread that has ended cannot be started again.
     */
    private RedrawThread redrawThread;
    /**
     * Reset on detach so that the next focus gain starts the new thread.
     */
    private boolean firstFocus = true;
    private Context context;

    public TimerView(Context context) {
        super(context);
        init(context);
    }

    public TimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TimerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public TimerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        redrawThread = new RedrawThread();
    }

    public void stopRedrawing() {
        if (redrawThread != null)
            redrawThread.pause();
    }

    public void startRedrawing() {
        if (redrawThread != null)
            redrawThread.resumeRunning();
    }

    /**
     * Ends the redraw thread, which would otherwise keep this view and its context alive; a later
     * attach starts a new one on its first focus.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Interrupting ends run(), either through the loop check or through the
        // InterruptedException thrown from sleep.
        redrawThread.interrupt();
        init(context);
        firstFocus = true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        // Later focus changes leave the thread alone. Pausing is left to stopRedrawing.
        if (firstFocus && hasWindowFocus) {
            redrawThread.resumeRunning();
            firstFocus = false;
        }
    }

    private class RedrawThread extends Thread {
        private boolean running = false;

        RedrawThread() {
        }

        /**
         * start() runs only when the thread is not yet alive. Otherwise this only sets the running
         * flag.
         */
        void resumeRunning() {
            running = true;
            if (!isAlive()) {
                start();
            }
        }

        void pause() {
            running = false;
        }

        @Override
        public void run() {
            while (!isInterrupted()) {
                if (running) {
                    // postInvalidate schedules onDraw on the UI thread from this background
                    // thread, about 66 times a second given the 15 ms sleep.
                    postInvalidate();
                    try {
                        Thread.sleep(15);
                    } catch (InterruptedException e) {
                        // Interrupted by onDetachedFromWindow.
                        return;
                    }
                }
            }
        }
    }


}
