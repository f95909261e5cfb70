/*
 * Moves an offset in one of four directions at velocity times speed pixels per second. The offset
 * advances from wall-clock time on each draw and wraps around once it passes more than velocity
 * beyond the area. Nothing moves until start sets a direction. draw here only advances the
 * offsets; painting at them is left to subclasses.
 */
package io.evnera.customview.views.scroll;

import android.graphics.Canvas;

import io.evnera.customview.drawing.BaseDrawable;

public abstract class ScrollingDrawable extends BaseDrawable {

    public enum ScrollDirection {
        TRANSLATE_UP, TRANSLATE_DOWN, TRANSLATE_LEFT, TRANSLATE_RIGHT
    }

    private long lastUpdateTime;
    /**
     * Multiplier on velocity, set by start; a value of 2 doubles the scroll rate.
     */
    protected float speed;
    private ScrollDirection direction;

    protected float offsetX;
    protected float offsetY;
    protected int velocity; // px/s

    protected int width;
    protected int height;

    public ScrollingDrawable(float offsetX, float offsetY, int velocity,
                             int width, int height) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.velocity = velocity;
        this.width = width;
        this.height = height;
    }

    public void start(float speed, ScrollDirection direction) {
        this.speed = speed;
        this.direction = direction;
        // Resetting the clock here keeps time before start from counting toward the first move.
        this.lastUpdateTime = System.currentTimeMillis();
    }

    @Override
    public void draw(Canvas canvas) {
        advance();
    }

    protected void advance() {
        if(direction == null) return;

        float delta;
        // The elapsed time is measured from the previous frame or from start(). The movement keeps
        // its fraction of a pixel. At 100 px/s, speed 1 and a 16 ms frame, it moves 1.6 px.
        float elapsedSeconds = (System.currentTimeMillis() - lastUpdateTime) / 1000f;
        lastUpdateTime = System.currentTimeMillis();
        switch (direction) {
            case TRANSLATE_UP:
                delta = elapsedSeconds * (velocity * speed);
                offsetY -= delta;
                // Velocity also serves as the margin past the edge before wrapping. With height
                // 500 and velocity 100, offsetY -130 wraps to 600 - 130 = 470.
                if(offsetY < -velocity) {
                    offsetY = (height + velocity) - Math.abs(offsetY)%height;
                }
                break;
            case TRANSLATE_DOWN:
                delta = elapsedSeconds * (velocity * speed);
                offsetY += delta;
                // With height 500, velocity 100 and offsetY 610, wrapped is 110 and offsetY wraps to
                // 10.
                if(offsetY > (height + velocity)) {
                    float wrapped = offsetY - height;
                    while(wrapped > height) wrapped -= height;
                    offsetY = wrapped - velocity;
                }
                break;
            case TRANSLATE_LEFT:
                delta = elapsedSeconds * (velocity * speed);
                offsetX -= delta;
                // Same wrap as the upward case: with width 500 and velocity 100, offsetX -130
                // becomes 470.
                if(offsetX < -velocity) {
                    offsetX = (width + velocity) - Math.abs(offsetX)%width;
                }
                break;
            case TRANSLATE_RIGHT:
                delta = elapsedSeconds * (velocity * speed);
                offsetX += delta;
                // Same wrap as the downward case, using width: with width 500 and velocity 100,
                // offsetX 610 becomes 10.
                if(offsetX > (width + velocity)) {
                    float wrapped = offsetX - width;
                    while(wrapped > width) wrapped -= width;
                    offsetX = wrapped - velocity;
                }
                break;
        }
    }
}
