/*
 * Callback run when an animation's start time is reached.
 */
package io.evnera.customview.animation.listener;

public interface OnAnimationStartListener {
    void onAnimationStart();
}
