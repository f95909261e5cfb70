/*
 * Draws one filled circle in a given color on top of the inherited scrolling behaviour.
 * createRandom builds one at a random spot, size and palette color inside a maxX by maxY area.
 */
package io.evnera.customview.views.particle;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

import io.evnera.customview.util.DensityUtils;
import io.evnera.customview.views.scroll.ScrollingDrawable;

/**
 * A class used to draw a particle.
 */
public class Particle extends ScrollingDrawable {
    public static final int LARGE_RADIUS = DensityUtils.dpToPx(2.5f);
    public static final int SMALL_RADIUS = DensityUtils.dpToPx(1.5f);

    public static final int[] COLORS = {
            Color.parseColor("#a7ff6d"),
            Color.parseColor("#ffef94"),
            Color.parseColor("#ff9d7f"),
            Color.parseColor("#92ffdf"),
            Color.parseColor("#ffffff"),
            Color.parseColor("#86ffd6")
    };

    private Paint paint;
    private int radius;

    public Particle(float x, float y, int radius, int maxX, int maxY, int color) {
        super(x, y, radius, maxX, maxY);
        this.radius = radius;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
    }

    public static Particle createRandom(int maxX, int maxY) {
        Random rand = new Random();
        int x = rand.nextInt(maxX);
        int y = rand.nextInt(maxY);
        // The radius is at least SMALL_RADIUS and below LARGE_RADIUS. nextInt throws
        // IllegalArgumentException if the two constants are equal, as it does for a maxX or maxY
        // of zero.
        int radius = SMALL_RADIUS + rand.nextInt(LARGE_RADIUS - SMALL_RADIUS);

        return new Particle(x, y, radius, maxX, maxY, COLORS[rand.nextInt(COLORS.length)]);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // The circle is drawn at offsetX, offsetY after super.draw, not at the constructor's x and
        // y.
        canvas.drawCircle(offsetX, offsetY, radius, paint);
    }
}
