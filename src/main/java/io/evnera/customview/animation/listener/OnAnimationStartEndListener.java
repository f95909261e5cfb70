/*
 * Combines the start and end callbacks so that one listener receives both events.
 */
package io.evnera.customview.animation.listener;

public interface OnAnimationStartEndListener extends OnAnimationEndListener, OnAnimationStartListener {

}
