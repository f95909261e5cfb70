/*
 * Base for drawables that follow an animation. The animation's start and end callbacks move it
 * from START_WAITING to RUNNING to END, and reset returns it to START_WAITING. Subclasses read the
 * eased value through getCurrentProgress and may attach an end callback that fires once.
 */
package io.evnera.customview.drawing;

import io.evnera.customview.animation.listener.OnAnimationEndListener;
import io.evnera.customview.animation.listener.OnAnimationStartEndListener;
import io.evnera.customview.animation.progress.AnimationProgress;

public abstract class BaseDrawable implements OnAnimationStartEndListener, Renderable {

    public enum State {
        START_WAITING, RUNNING, END
    }

    private State state = State.START_WAITING;

    private AnimationProgress progress;
    /**
     * Only notifyEnd fires this callback, and it clears it after firing, so a callback runs at
     * most once per setEndCallback; onAnimationEnd alone does not fire it.
     */
    private OnAnimationEndListener endCallback;

    protected void setEndCallback(OnAnimationEndListener callback) {
        this.endCallback = callback;
    }

    protected void setProgress(AnimationProgress progress) {
        this.progress = progress;
    }

    @Override
    public void onAnimationStart() {
        state =  State.RUNNING;
    }

    protected float getCurrentProgress() {
        // With no progress set, the drawable counts as fully advanced.
        return progress == null ? 1f : progress.calCurrentProgress();
    }

    @Override
    public void onAnimationEnd() {
        state =  State.END;
    }

    public State getState() {
        return state;
    }

    protected void reset() {
        state = State.START_WAITING;
        notifyEnd();
    }

    protected void notifyEnd() {
        if(endCallback != null) {
            endCallback.onAnimationEnd();
            endCallback = null;
        }
    }
}
