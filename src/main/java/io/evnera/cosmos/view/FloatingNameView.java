/*
 * Draws a character avatar, a small tag badge and a name label directly onto a caller's Canvas,
 * and moves them between a start point and a target along stored paths. The constructor measures
 * the label and loads both bitmaps once, then sets one-pixel paths so drawFrame renders everything
 * at the start position before any animation. animateIn and animateOut replace both paths and
 * reset the clock. drawFrame then turns elapsed time into an eased fraction that drives position
 * along the paths and the avatar's shrink. The class is not a View, so the caller must call
 * drawFrame each frame and can poll isAnimating to know when to stop.
 */
package io.evnera.cosmos.view;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.TypedValue;
import android.view.View;

import com.daasuu.ei.Ease;
import com.daasuu.ei.EasingInterpolator;

import io.evnera.cosmos.CharacterAssets;
import io.evnera.cosmos.R;
import io.evnera.cosmos.util.IdUtil;
import io.evnera.customview.util.BitmapUtils;
import io.evnera.customview.util.DensityUtils;
import io.evnera.customview.views.font.RobotoTextView;
import io.evnera.customview.views.font.RobotoTypefaces;

public class FloatingNameView {

    /**
     * Gap between the bottom of the unscaled avatar and the top of the label at rest.
     */
    private static final int offsetY = DensityUtils.dpToPx(8f);

    /**
     * Avatar width at fraction 1; drawFrame shrinks the bitmap width linearly toward this value.
     */
    private static final int minWidth = DensityUtils.dpToPx(39f);

    /**
     * Label end point relative to the avatar target: right by 34.25 dp and up by 22 dp.
     */
    private static final int targetOffsetX = DensityUtils.dpToPx(34.25f);
    private static final int targetOffsetY = DensityUtils.dpToPx(22f);

    private TimeInterpolator interpolator = new EasingInterpolator(Ease.SINE_OUT);

    /**
     * Starts at 0, so isAnimating is false until animateIn or animateOut sets it.
     */
    private long startTime;
    /**
     * moving pins the fraction to 1 once the 800 ms run ends; reversed flips it so animateOut
     * finishes back at fraction 0.
     */
    private boolean moving = false;
    private boolean reversed = false;

    private int startX, startY;
    private int nameX, nameY;
    private PathMeasure pathMeasure, namePathMeasure;

    private Bitmap charBitmap;
    private Bitmap tagBitmap;
    private RobotoTextView label;

    public FloatingNameView(Context context, int startX, int startY, String name) {

        this.startX = startX;
        this.startY = startY;

        label = new RobotoTextView(context);
        label.setText(name);
        label.setTextColor(Color.WHITE);
        label.setTypeface(RobotoTypefaces.getInstance().getLight());
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        label.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        label.layout(0, 0,
                label.getMeasuredWidth(),
                label.getMeasuredHeight());

        charBitmap = CharacterAssets.loadCharBitmap(context, IdUtil.hashId(name));
        charBitmap = BitmapUtils.scaleToHeight(charBitmap, DensityUtils.dpToPx(120f));

        tagBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.me_tag);
        tagBitmap = BitmapUtils.scaleToWidth(tagBitmap, DensityUtils.dpToPx(26f));

        // Centres the label on startX and puts its top offsetY below the unscaled avatar's bottom
        // edge.
        this.nameX = startX - label.getWidth() / 2;
        this.nameY = startY + charBitmap.getHeight() / 2 + offsetY;

        // With fraction 0, both degenerate paths return their start points, so drawFrame works
        // before animateIn.
        Path path = new Path();
        path.moveTo(startX, startY);
        path.lineTo(startX, startY + 1);
        pathMeasure = new PathMeasure(path, false);

        Path namePath = new Path();
        namePath.moveTo(nameX, nameY);
        namePath.lineTo(nameX, nameY + 1);
        namePathMeasure = new PathMeasure(namePath, false);
    }

    /**
     * Maps fraction 0..1 to a distance along the path; for example, 0.5 on a 200 px path reads the
     * point 100 px in.
     */
    private int getPosX(PathMeasure measure, float fraction) {

        float[] point = new float[2];
        measure.getPosTan(measure.getLength() * fraction, point, null);

        return (int) point[0];
    }

    private int getPosY(PathMeasure measure, float fraction) {

        float[] point = new float[2];
        measure.getPosTan(measure.getLength() * fraction, point, null);

        return (int) point[1];
    }

    public void animateIn(int targetX, int targetY) {

        startTime = System.currentTimeMillis();
        moving = true;
        reversed = false;

        Path path = new Path();
        path.moveTo(startX, startY);
        // The control point at (targetX, startY) makes the avatar leave horizontally and arrive
        // vertically.
        path.quadTo(targetX, startY, targetX, targetY);
        pathMeasure = new PathMeasure(path, false);

        Path namePath = new Path();
        namePath.moveTo(nameX, nameY);
        // The label travels in a straight line to a point above and to the right of the avatar
        // target.
        namePath.lineTo(targetX + targetOffsetX, targetY - targetOffsetY);
        namePathMeasure = new PathMeasure(namePath, false);
    }

    public void drawFrame(Canvas canvas) {

        float fraction = 0;

        // Eased over 800 ms; after that, moving holds the end state, and before any animation the
        // fraction stays 0.
        if (isAnimating())
            fraction = interpolator.getInterpolation((System.currentTimeMillis() - startTime) / 800f);
        else if (moving)
            fraction = 1;

        // In animateOut the eased value is flipped, so the avatar retraces the same path from the
        // target back to the start.
        if (reversed) fraction = 1 - fraction;

        // Linear shrink: a 120 px wide bitmap with minWidth 39 at fraction 0.5 gives 120 - 81 *
        // 0.5 = 79.5 px, so the scale is 0.6625.
        float targetWidth = charBitmap.getWidth();
        targetWidth -= (charBitmap.getWidth() - minWidth) * fraction;
        float scale = targetWidth / charBitmap.getWidth();

        // Top-left of the scaled bitmap, centred on the path point; scaling about (x, y) keeps
        // that corner fixed, so drawBitmap at (x, y) lands centred.
        int x = (int) (getPosX(pathMeasure, fraction) - charBitmap.getWidth() * scale / 2);
        int y = (int) (getPosY(pathMeasure, fraction) - charBitmap.getHeight() * scale / 2);

        canvas.save();
        canvas.scale(scale, scale, x, y);
        canvas.drawBitmap(charBitmap, x, y, null);
        canvas.restore();

        // place the tag on the lower right edge of the scaled bitmap's circle
        int offset = (int) (Math.sqrt(2.0) * 0.5 * targetWidth / 2.0);
        // For example, targetWidth 39 gives an offset of (int) 13.79 = 13 px right and down from
        // the path point, and the tag is centred there.
        x = getPosX(pathMeasure, fraction) + offset - tagBitmap.getWidth() / 2;
        y = getPosY(pathMeasure, fraction) + offset - tagBitmap.getHeight() / 2;

        canvas.drawBitmap(tagBitmap, x, y, null);

        canvas.save();
        // The label's top-left follows the name path; the label itself is not scaled.
        canvas.translate(getPosX(namePathMeasure, fraction), getPosY(namePathMeasure, fraction));
        label.draw(canvas);
        canvas.restore();
    }

    public boolean isAnimating() {
        // Stays true for 800 ms after each animate call, so the interpolator input in drawFrame
        // never exceeds 1.
        return System.currentTimeMillis() - startTime <= 800f;
    }

    public void animateOut(int targetX, int targetY) {

        startTime = System.currentTimeMillis();
        moving = true;
        // Builds the same paths as animateIn, so the reversed fraction retraces the way in.
        reversed = true;

        Path path = new Path();
        path.moveTo(startX, startY);
        path.quadTo(targetX, startY, targetX, targetY);
        pathMeasure = new PathMeasure(path, false);

        Path namePath = new Path();
        namePath.moveTo(nameX, nameY);
        namePath.lineTo(targetX + targetOffsetX, targetY - targetOffsetY);
        namePathMeasure = new PathMeasure(namePath, false);
    }

}
