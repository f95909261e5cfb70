/*
 * Animates a bitmap and its centered overlay popping in and out by driving the inherited scale
 * from an elastic ease-out progress. popIn and popOut set the mode, the end callback and the
 * visible flag, then start a progress with this view as its listener. Each draw calls updateScale,
 * which copies the current progress into scale while a mode is set, and reset clears the mode when
 * the animation ends.
 */
package io.evnera.customview.views.dots;

import android.graphics.Bitmap;

import io.evnera.customview.animation.listener.OnAnimationEndListener;
import io.evnera.customview.animation.progress.easing.EasingAnimationProgressGenerator;
import io.evnera.customview.views.bubble.Anchor;

/**
 * A drawable class to draw popup view. This will have a bitmap and another bitmap drawn
 * centered over this bitmap.
 */
public class PopBitmapView extends MovingBitmap implements Dimensions, Anchor {
    private enum PopMode {
        POP_VISIBLE, POP_INVISIBLE
    }

    private PopMode popMode;

    public PopBitmapView(Bitmap sourceBitmap, Bitmap extraBitmap, int x, int y, boolean useRenderPosition) {
        super(sourceBitmap, extraBitmap, x, y, useRenderPosition);
    }

    @Override
    public int getPositionX() {
        // Reports either the render position, which moves with the gravity offsets, or the plain
        // position, matching what currentRect draws.
        return useRenderPosition ? (int) getRenderX() : (int) posX;
    }

    @Override
    public int getPositionY() {
        return useRenderPosition ? (int) getRenderY() : (int) posY;
    }

    /**
     * Pop in this view.
     */
    public void popIn(int duration, OnAnimationEndListener listener) {
        this.popMode = PopMode.POP_VISIBLE;
        setEndCallback(listener);
        this.visible = true;

        // Start our pop-in animation.
        long now = System.currentTimeMillis();
        this.setProgress(new EasingAnimationProgressGenerator(EasingAnimationProgressGenerator.FormulaType.Elastic,
                EasingAnimationProgressGenerator.EasingType.Out).generate(
                now, now + duration, 1.0f, false, this));
    }

    /**
     * Pop out this view.
     */
    public void popOut(int duration, OnAnimationEndListener listener) {
        this.popMode = PopMode.POP_INVISIBLE;
        setEndCallback(listener);
        // This is cleared at the start, so the RUNNING frames still draw, but the END frame skips
        // the bitmap and it stays hidden afterwards.
        this.visible = false;

        // Start our pop-out animation.
        long now = System.currentTimeMillis();
        this.setProgress(new EasingAnimationProgressGenerator(EasingAnimationProgressGenerator.FormulaType.Elastic,
                EasingAnimationProgressGenerator.EasingType.Out).generate(
                now, now + duration, 1.0f, true, this));
    }

    @Override
    protected void reset() {
        super.reset();

        popMode = null;
    }

    /**
     * Update drawing size.
     */
    @Override
    protected void updateScale() {
        if (popMode != null) {
            switch (popMode) {
                case POP_VISIBLE:
                case POP_INVISIBLE:
                    scale = getCurrentProgress();
                    break;
            }
        }
    }

    @Override
    public float getAnchorX() {
        // The integer division comes first: a 41 px wide bitmap gives 20 * 0.75 = 15, so the
        // anchor sits 15 px right of the render center.
        return getRenderX() + getBitmapWidth() / 2 * 0.75f;
    }

    @Override
    public float getAnchorY() {
        return getRenderY() - getBitmapHeight() / 2 * 0.8f;
    }

}
