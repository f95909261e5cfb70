/*
 * Integer position used to look up the line that ends there.
 */
package io.evnera.customview.views.dots;

public interface Dimensions {
	public int getPositionX();
	public int getPositionY();
}
