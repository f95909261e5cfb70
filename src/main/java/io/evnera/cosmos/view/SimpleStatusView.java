/*
 * Custom View that draws a thin horizontal status line across its middle and, over it, a centred
 * row of character icons. Status calls set a target colour and a start time. draw then sweeps the
 * new colour from the left over the old one for 400 ms and afterwards adopts it as the current
 * colour. showNetworks loads one small icon per id plus a larger one for this device; the row
 * slides in from the left edge, and stopAnimating slides it out past the right edge. Each timed
 * pass ends with postInvalidate, so draw reschedules itself until its 400 ms windows close, and
 * nothing is drawn until onWindowFocusChanged records the height.
 */
package io.evnera.cosmos.view;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.daasuu.ei.Ease;
import com.daasuu.ei.EasingInterpolator;

import io.evnera.cosmos.App;
import io.evnera.cosmos.CharacterAssets;
import io.evnera.cosmos.util.IdUtil;
import io.evnera.customview.util.BitmapUtils;
import io.evnera.customview.util.DensityUtils;

public class SimpleStatusView extends View {

    private static final int colorWhite = Color.parseColor("#FFFFFF");
    private static final int colorGreen = Color.parseColor("#00dc87");
    private static final int colorRed = Color.parseColor("#e00012");

    private final TimeInterpolator interpolator = new EasingInterpolator(Ease.CUBIC_OUT);

    /**
     * The own-device icon is iconLarge wide and placed last; widths and gaps here are physical
     * pixels from dp.
     */
    private static final int iconSmall = DensityUtils.dpToPx(12f);
    private static final int iconLarge = DensityUtils.dpToPx(18f);
    private static final int gapSmall = DensityUtils.dpToPx(6f);
    private static final int gapLarge = DensityUtils.dpToPx(8f);

    /**
     * Set only through setContext, which the one-argument constructor does not call; showNetworks
     * passes it to CharacterAssets.
     */
    private Context context;

    private Paint paint = new Paint();

    /**
     * Zero until the window first gains focus; until then draw only reschedules itself.
     */
    private int viewHeight;

    /**
     * currentColor is the fully drawn colour, and targetColor sweeps over it after
     * colorChangeTime; colorChangeTime starts at 0, so the first draw shows solid white.
     */
    private int currentColor = colorWhite;
    private int targetColor = colorWhite;
    private long colorChangeTime = 0;

    private Bitmap[] icons;
    /**
     * Start of the latest slide in or out; the active flag decides which one.
     */
    private long iconsStartTime = 0;

    private boolean active = false;

    public SimpleStatusView(Context context) {
        super(context);
    }

    public SimpleStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setContext(context);
    }

    public SimpleStatusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setContext(context);
    }

    public SimpleStatusView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        setContext(context);
    }

    /**
     * progress is the covered fraction of the width from the left edge; for example, 0.5 on a 300
     * px view ends at 150 px.
     */
    private void drawProgressLine(Canvas canvas, int color, float progress) {
        paint.setColor(color);
        float end = progress * getWidth();
        canvas.drawLine(0, viewHeight / 2, end, viewHeight / 2, paint);
    }

    /**
     * Centres the icon horizontally on x and vertically on the status line.
     */
    private void drawIcon(Canvas canvas, int x, Bitmap icon) {
        canvas.drawBitmap(icon, x - icon.getWidth() / 2,
                viewHeight / 2 - icon.getHeight() / 2, null);
    }

    /**
     * Returns the centre x of the first icon. With three icons at density 1, the total is 12+6,
     * then 12+8, then 18 = 56, so startX = width/2 - 28 + 6. With one icon the loop is skipped and
     * the result is width/2.
     */
    private int computeIconsStartX() {

        int totalIconWidth = 0;
        for (int i = 0; i < icons.length - 1; i++) {

            totalIconWidth += iconSmall;
            if (i != icons.length - 2)
                totalIconWidth += gapSmall;
            else
                totalIconWidth += gapLarge;
        }
        totalIconWidth += iconLarge;

        int startX = getWidth() / 2 - totalIconWidth / 2;

        if (icons.length == 1)
            startX += iconLarge / 2;
        else
            startX += iconSmall / 2;

        return startX;
    }

    public void showSearching() {

        colorChangeTime = System.currentTimeMillis();
        targetColor = colorWhite;

        postInvalidate();
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Ignored while a row is active, so stopAnimating must run first; an empty id array still
     * yields the single device icon.
     */
    public void showNetworks(String[] appIds) {

        if (!active) {

            active = true;
            iconsStartTime = System.currentTimeMillis();

            icons = new Bitmap[appIds.length + 1];

            for (int i = 0; i < appIds.length; i++) {

                icons[i] = CharacterAssets.loadCharBitmap(context, IdUtil.hashId(appIds[i]));
                icons[i] = BitmapUtils.scaleToWidth(icons[i], iconSmall);
            }

            // the last icon is the user's own one, drawn larger
            int meIndex = icons.length - 1;
            if (meIndex < 0)
                meIndex = 0;

            // The device icon is picked with the same hashId call used for the network ids, then
            // scaled to iconLarge.
            icons[meIndex] = CharacterAssets.loadCharBitmap(context, IdUtil.hashId(App.getDeviceName()));
            icons[meIndex] = BitmapUtils.scaleToWidth(icons[meIndex], iconLarge);

            postInvalidate();
        }
    }

    public void showConnected() {

        colorChangeTime = System.currentTimeMillis();
        targetColor = colorGreen;

        postInvalidate();
    }

    public void showDisconnected() {

        colorChangeTime = System.currentTimeMillis();
        targetColor = colorRed;

        postInvalidate();
    }

    /**
     * Starts the slide-out; the icons stay allocated, and draw stops rendering them once 400 ms
     * have passed.
     */
    public void stopAnimating() {

        if (active) {

            active = false;
            iconsStartTime = System.currentTimeMillis();

            postInvalidate();
        }
    }

    @Override
    public void draw(Canvas canvas) {

        super.draw(canvas);

        // Without the focus-derived height the line position is unknown, so draw retries on the
        // next frame.
        if (viewHeight == 0) {

            postInvalidate();
            return;
        }

        int currentTimeDiff = (int) (System.currentTimeMillis() - colorChangeTime);
        // Sweep finished: draw the target solid and adopt it as current, so the next change sweeps
        // from it.
        if (currentTimeDiff > 400) {

            drawProgressLine(canvas, targetColor, 1f);

            if (currentColor != targetColor)
                currentColor = targetColor;

        } else {

            drawProgressLine(canvas, currentColor, 1f);
            // Eased target segment; for example, at 200 ms CUBIC_OUT of 0.5 is 1 - 0.5^3 = 0.875
            // of the width.
            drawProgressLine(canvas, targetColor, interpolator.getInterpolation(currentTimeDiff / 400f));

            postInvalidate();
        }

        if (icons == null || icons.length <= 0)
            return;

        // After 400 ms an active row is drawn at rest, and an inactive row is not drawn at all.
        int iconTimeDiff = (int) (System.currentTimeMillis() - iconsStartTime);
        if (iconTimeDiff > 400) {

            if (active) {

                int startX = computeIconsStartX();
                for (int i = 0; i < icons.length; i++) {

                    drawIcon(canvas, startX, icons[i]);

                    // The step after the second-to-last icon is iconLarge + gapLarge; every other
                    // step is iconSmall + gapSmall.
                    if (i != icons.length - 2)
                        startX += iconSmall + gapSmall;
                    else
                        startX += iconLarge + gapLarge;
                }
            }

        } else {

            if (active) {

                int startX = computeIconsStartX();
                for (int i = 0; i < icons.length; i++) {

                    // Slide-in: each icon moves from x = 0 to its resting centre as the eased
                    // value goes from 0 to 1.
                    int currentX = (int) (interpolator.getInterpolation(iconTimeDiff / 400f) * startX);
                    drawIcon(canvas, currentX, icons[i]);

                    if (i != icons.length - 2)
                        startX += iconSmall + gapSmall;
                    else
                        startX += iconLarge + gapLarge;
                }

            } else {

                int startX = computeIconsStartX();
                for (int i = 0; i < icons.length; i++) {

                    // Slide-out: the offset grows to width - startX + iconLarge, carrying each
                    // icon to width + iconLarge, beyond the right edge.
                    int currentX = (int) (interpolator.getInterpolation(iconTimeDiff / 400f) * (getWidth() - startX + iconLarge));
                    drawIcon(canvas, startX + currentX, icons[i]);

                    if (i != icons.length - 2)
                        startX += iconSmall + gapSmall;
                    else
                        startX += iconLarge + gapLarge;
                }
            }

            postInvalidate();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        if (hasWindowFocus) {

            // Height is read only when focus arrives, after layout has given the view its size.
            viewHeight = this.getHeight();

            paint.setStrokeWidth(DensityUtils.dpToPx(1.5f));
        }
    }
}
