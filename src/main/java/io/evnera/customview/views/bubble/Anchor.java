package io.evnera.customview.views.bubble;

/**
 * Point in pixels for the bubble's tail; the bubble's bottom edge sits at getY().
 */
public interface Anchor {
	public float getX();
	public float getY();
}
