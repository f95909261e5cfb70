/*
 * Draws a character bitmap marker with a white text label centred beneath it, plus an optional
 * small icon that pops out toward its upper left. The constructors load the base and mask bitmaps
 * at the requested height and measure the label once. draw paints the base bitmap through the
 * superclass, then the icon while it is shown or animating, then the label. showIcon loads the
 * icon bitmap that computeIconPoint reads, so it must run before any icon drawing; hideIcon acts
 * only after it.
 */
package io.evnera.cosmos.legacy.markers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.View;

import io.evnera.cosmos.CharacterAssets;
import io.evnera.cosmos.R;
import io.evnera.cosmos.util.IdUtil;
import io.evnera.customview.animation.listener.OnAnimationStartEndListener;
import io.evnera.customview.animation.progress.AnimationProgress;
import io.evnera.customview.animation.progress.easing.EasingAnimationProgressGenerator;
import io.evnera.customview.util.BitmapUtils;
import io.evnera.customview.util.DensityUtils;
import io.evnera.customview.views.dots.Dimensions;
import io.evnera.customview.views.dots.PopBitmapView;
import io.evnera.customview.views.font.RobotoTextView;
import io.evnera.customview.views.font.RobotoTypefaces;

public class LabelMarker extends PopBitmapView {
    private Context context;
    protected String text;
    private RobotoTextView label;
    private Bitmap icon;
    private int offsetY;

    /**
     * shown is the icon's target state; animating stays true while a show or hide runs and is
     * cleared only by the progress listener, so draw still paints the icon during a hide.
     */
    private boolean shown = false;
    private boolean animating = false;

    public LabelMarker(Context context, String text, int iconHeight, int x, int y, boolean useRenderPosition) {
        // Defaults to a 12 sp label 1 dp below the bitmap, with the bitmap id hashed from the
        // text.
        this(context, text, iconHeight, 12, 1, x, y, useRenderPosition);
    }

    public LabelMarker(Context context, String text, int iconHeight, int labelFontSize, int labelOffsetTop, int x, int y, boolean useRenderPosition) {
        super(
                BitmapUtils.scaleToHeight(CharacterAssets.loadCharBitmap(context, IdUtil.hashId(text)), iconHeight),
                BitmapUtils.scaleToHeight(CharacterAssets.loadMaskBitmap(context, IdUtil.hashId(text)), iconHeight),
                x, y, useRenderPosition);
        this.context = context;
        this.text = text;
        label = new RobotoTextView(context);
        label.setText(text);
        label.setTextColor(Color.WHITE);
        label.setTypeface(RobotoTypefaces.getInstance().getLight());
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, labelFontSize);
        // Measuring with UNSPECIFIED specs and laying out at that size gives the detached view the
        // width draw uses to centre it.
        label.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        label.layout(0, 0, label.getMeasuredWidth(), label.getMeasuredHeight());
        offsetY = DensityUtils.dpToPx(labelOffsetTop);
    }

    /**
     * Same setup as the text-based constructor, but the bitmaps come from the given id rather than
     * one hashed from the text.
     */
    public LabelMarker(Context context, int id, String text, int iconHeight, int labelFontSize, int labelOffsetTop, int x, int y, boolean useRenderPosition) {
        super(
                BitmapUtils.scaleToHeight(CharacterAssets.loadCharBitmap(context, id), iconHeight),
                BitmapUtils.scaleToHeight(CharacterAssets.loadMaskBitmap(context, id), iconHeight),
                x, y, useRenderPosition);
        this.context = context;
        this.text = text;
        label = new RobotoTextView(context);
        label.setText(text);
        label.setTextColor(Color.WHITE);
        label.setTypeface(RobotoTypefaces.getInstance().getLight());
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, labelFontSize);
        label.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        label.layout(0, 0, label.getMeasuredWidth(), label.getMeasuredHeight());
        offsetY = DensityUtils.dpToPx(labelOffsetTop);
    }

    /**
     * Top-left of the icon, placed up and to the left of the render centre. offset = sqrt(2)*w/4
     * is the 45° point on a circle of radius w/2; for example w = 200 gives 70. icon must already
     * be loaded, which showIcon does.
     */
    private Point computeIconPoint() {
        int offset = (int) (Math.sqrt(2) * (getBitmapWidth()) / 4);
        float marginX = DensityUtils.dpToPx(24f);
        float marginY = DensityUtils.dpToPx(0f);
        int endX = (int) (getRenderX() - offset + marginX - icon.getWidth());
        int endY = (int) (getRenderY() - offset + marginY - icon.getHeight());
        // Bitmaps wider than 100 dp get the icon nudged 10 dp right and 9 dp up.
        if (getBitmap().getWidth() > DensityUtils.dpToPx(100f)) {
            endX += DensityUtils.dpToPx(10f);
            endY -= DensityUtils.dpToPx(9f);
            System.out.println();
        }
        return new Point(endX, endY);
    }

    private AnimationProgress iconProgress;

    public void hideIcon() {
        // Only a shown icon can be hidden; repeat calls while hidden do nothing.
        if (shown) {
            long startTime = System.currentTimeMillis();
            // A 200 ms run, with true where showIcon passes false; shown turns false at once, but
            // animating keeps the icon drawn until the listener ends the run.
            iconProgress = new EasingAnimationProgressGenerator(EasingAnimationProgressGenerator.FormulaType.Sinusoidal, EasingAnimationProgressGenerator.EasingType.InOut)
                    .generate(startTime, startTime + 200, 1, true, new OnAnimationStartEndListener() {
                        @Override public void onAnimationStart() {}
                        @Override
                        public void onAnimationEnd() {
                            animating = false;
                        }
                    });
            shown = false;
            animating = true;
        }
    }

    /**
     * Idle, this is computeIconPoint; while animating it moves from the render centre toward that
     * point by progress, e.g. centre (500, 500), end (400, 420), progress 0.5 give (450, 460).
     */
    private Point currentIconPoint() {
        Point endPoint = computeIconPoint();
        if (animating) {
            Point startPoint = new Point();
            startPoint.x = (int) (getRenderX() - (getRenderX() - endPoint.x) * iconProgress.calCurrentProgress());
            startPoint.y = (int) (getRenderY() - (getRenderY() - endPoint.y) * iconProgress.calCurrentProgress());
            return startPoint;
        }
        return endPoint;
    }

    public void setPosition(float x, float y) {
        this.posX = x;
        this.posY = y;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (shown || animating) {
            Point point = currentIconPoint();
            canvas.save();
            if (animating) {
                float progress = iconProgress.calCurrentProgress();
                // Scaling by the same progress about the icon's top-left makes it grow from, or
                // shrink into, that corner as it travels.
                canvas.scale(progress, progress, point.x, point.y);
            }
            canvas.drawBitmap(icon, point.x, point.y, null);
            canvas.restore();
        }
        canvas.save();

        float positionX = this.useRenderPosition ? getRenderX() : getX();
        float positionY = this.useRenderPosition ? getRenderY() : getY();

        // Centres the label and puts its top half a bitmap height plus offsetY below the position,
        // e.g. position (300, 400), label width 80, bitmap height 100, offsetY 3 give (260, 453).
        int drawPositionX =(int) (positionX - label.getWidth()/2);
        int drawPositionY = (int) (positionY + getBitmapHeight()/2 + offsetY);

        canvas.translate(drawPositionX, drawPositionY);
        label.draw(canvas);
        canvas.restore();
    }

    public String getText() {
        return text;
    }

    public Dimensions showIcon() {
        if (null == icon) {
            icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.me_go);
            icon = BitmapUtils.scaleToHeight(icon, DensityUtils.dpToPx(41f));
        }
        long startTime = System.currentTimeMillis();
        iconProgress = new EasingAnimationProgressGenerator(EasingAnimationProgressGenerator.FormulaType.Sinusoidal, EasingAnimationProgressGenerator.EasingType.InOut)
                .generate(startTime, startTime + 800, 1, false, new OnAnimationStartEndListener() {
                    @Override public void onAnimationStart() {}
                    @Override
                    public void onAnimationEnd() {
                        animating = false;
                    }
                });
        shown = true;
        animating = true;
        // The returned Dimensions recomputes on every call, so it follows the marker; it reports 4
        // dp right of and 18.5 dp above the icon's centre at its final, not animated, place.
        return new Dimensions() {
            @Override
            public int getPositionX() {
                return computeIconPoint().x + icon.getWidth()/2 + DensityUtils.dpToPx(4f);
            }

            @Override
            public int getPositionY() {
                return computeIconPoint().y + icon.getHeight()/2 - DensityUtils.dpToPx(18.5f);
            }
        };
    }
}
