package io.evnera.customview.views.bubble;

/**
 * Point in pixels for the bubble's tail; the bubble's bottom edge sits at getAnchorY().
 */
public interface Anchor {
	public float getAnchorX();
	public float getAnchorY();
}
