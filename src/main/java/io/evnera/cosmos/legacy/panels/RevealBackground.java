/*
 * Fills the view with a background colour or a highlight colour. During a transition it draws the
 * background with a highlight circle whose radius eases between a minimum and a maximum, and it
 * draws a particle overlay on top in every case. reveal and revealHighlight start the transition
 * and choose the resting colour, sharing revealProgress and the revealing flag with draw.
 */
package io.evnera.cosmos.legacy.panels;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import io.evnera.cosmos.R;
import io.evnera.customview.animation.listener.OnAnimationStartEndListener;
import io.evnera.customview.animation.progress.AnimationProgress;
import io.evnera.customview.animation.progress.easing.EasingAnimationProgressGenerator;
import io.evnera.customview.drawing.RenderableGroup;
import io.evnera.customview.util.DensityUtils;
import io.evnera.customview.views.particle.ParticleSpawner;

public class RevealBackground extends RenderableGroup {
    private boolean highlighted = false;
    private boolean revealing = false;

    private int backgroundColor;
    private int highlightColor;

    private int offsetY;
    private Paint paint;
    private int minRadius, maxRadius;
    private ParticleSpawner overlay;

    public RevealBackground(Context context, View view) {
        super(view);

        backgroundColor = context.getResources().getColor(R.color.colorBackground);
        highlightColor = context.getResources().getColor(R.color.colorPrimary);
        minRadius = DensityUtils.dpToPx(59f);
        // maxRadius is the distance from the circle centre to the view's top corners; here offsetY
        // is still 0, so the centre is the view's middle.
        maxRadius = (int) (Math.sqrt(Math.pow(view.getWidth() / 2, 2) + Math.pow(view.getHeight() / 2 + offsetY, 2)));

        paint = new Paint();
        paint.setColor(highlightColor);
        paint.setAntiAlias(true);
        overlay = new ParticleSpawner(view);
    }

    private AnimationProgress revealProgress;

    public void reveal() {
        // Clearing highlighted first makes the plain background the resting colour; generate gets
        // true here where revealHighlight passes false.
        highlighted = false;
        long startTime = System.currentTimeMillis();
        revealProgress = new EasingAnimationProgressGenerator(EasingAnimationProgressGenerator.FormulaType.Exponential, EasingAnimationProgressGenerator.EasingType.In)
                .generate(startTime, startTime + 800, 1, true, new OnAnimationStartEndListener() {
                    @Override public void onAnimationStart() {}
                    @Override
                    public void onAnimationEnd() {
                        revealing = false;
                    }
                });
        revealing = true;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Once the listener clears revealing, highlighted picks the resting colour; during a run
        // the circle is drawn over the background either way.
        if (!revealing && !highlighted) {
            canvas.drawColor(backgroundColor);
        } else if (!revealing && highlighted) {
            canvas.drawColor(highlightColor);
        } else { // revealing
            canvas.drawColor(backgroundColor);
            float radius = minRadius + (maxRadius - minRadius) * revealProgress.calCurrentProgress();
            canvas.drawCircle(halfWidth, halfHeight + offsetY, radius, paint);
        }
        overlay.draw(canvas);
    }

    public void revealHighlight(boolean upward) {
        highlighted = true;
        // true puts the circle centre 70 dp below the middle and false 30 dp above it, then
        // maxRadius is recomputed, e.g. a 1080 by 1920 view with offsetY 210 gives the root of 540
        // squared plus 1170 squared, about 1288.
        offsetY = upward ? DensityUtils.dpToPx(70f) : -DensityUtils.dpToPx(30f);
        maxRadius = (int) (Math.sqrt(Math.pow(view.getWidth() / 2, 2) + Math.pow(view.getHeight() / 2 + offsetY, 2)));

        long startTime = System.currentTimeMillis();
        revealProgress = new EasingAnimationProgressGenerator(EasingAnimationProgressGenerator.FormulaType.Exponential, EasingAnimationProgressGenerator.EasingType.In)
                .generate(startTime, startTime + 800, 1, false, new OnAnimationStartEndListener() {
                    @Override public void onAnimationStart() {}
                    @Override
                    public void onAnimationEnd() {
                        revealing = false;
                    }
                });
        revealing = true;
    }
}
