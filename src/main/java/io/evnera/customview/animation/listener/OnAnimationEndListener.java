/*
 * Callback run once an animation reaches its end time.
 */
package io.evnera.customview.animation.listener;

public interface OnAnimationEndListener {
    void onAnimationEnd();
}
