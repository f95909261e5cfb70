/*
 * Draws a bottom strip made of a coloured horizontal line, a centred message and a centred icon,
 * which slide in from below when enabled. Each show method rebuilds the message view, decodes a
 * new icon and starts a line colour change. setWifiEnabled toggles visibility with an optional
 * slide, and draw paints all three only while enabled or sliding. A show method must run before
 * the panel is enabled, because messageView and icon stay null until then and draw reads both.
 */
package io.evnera.cosmos.legacy.panels;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;

import io.evnera.cosmos.R;
import io.evnera.customview.animation.listener.OnAnimationStartEndListener;
import io.evnera.customview.animation.progress.AnimationProgress;
import io.evnera.customview.animation.progress.easing.EasingAnimationProgressGenerator;
import io.evnera.customview.drawing.RenderableGroup;
import io.evnera.customview.util.DensityUtils;
import io.evnera.customview.views.font.RobotoTextView;
import io.evnera.customview.views.font.RobotoTypefaces;

public class BottomPanel extends RenderableGroup {
    private Context context;

    /**
     * Distances from the bottom edge: the line sits 13 dp up, the message's bottom 21 dp up and
     * the icon's bottom 60 dp up.
     */
    private final int smallMargin = DensityUtils.dpToPx(13f);
    private final int textMargin = DensityUtils.dpToPx(21f);
    private final int iconMargin = DensityUtils.dpToPx(60f);

    private RobotoTextView messageView;
    private Bitmap icon;

    private final int colorDefault = Color.WHITE;
    private final int colorOk = Color.parseColor("#00dc87");
    private final int colorError = Color.parseColor("#e00012");

    /**
     * currentColor is the line's settled colour and targetColor the one being wiped in;
     * currentColor catches up only when a colour change ends.
     */
    private int targetColor, currentColor;
    private Paint linePaint;

    private int slideOffset;

    public BottomPanel(Context context, View view) {
        super(view);
        this.context = context;
        this.linePaint = new Paint();
        this.linePaint.setStrokeWidth(DensityUtils.dpToPx(2f));
        this.targetColor = this.currentColor = colorDefault;
    }

    private void setupMessage(String text, Typeface typeface) {
        this.messageView = new RobotoTextView(context);
        this.messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        this.messageView.setTextColor(Color.WHITE);
        this.messageView.setText(text);
        this.messageView.setTypeface(typeface);
        this.messageView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Laying out at the measured size gives the detached view the width and height that
        // drawMessage centres with.
        this.messageView.layout(0, 0, messageView.getMeasuredWidth(), messageView.getMeasuredHeight());
    }

    private void drawMessage(Canvas canvas) {
        int x = (width - messageView.getWidth())/2;
        int y = height - (textMargin) - messageView.getHeight();
        canvas.save();
        // All three parts add the same slideOffset, so the strip slides as one.
        canvas.translate(x, y + slideOffset);
        messageView.draw(canvas);
        canvas.restore();
    }

    private void drawIcon(Canvas canvas) {
        int x = (width - icon.getWidth())/2;
        int y = height - (iconMargin) - icon.getHeight();
        canvas.drawBitmap(icon, x, y + slideOffset, null);
    }

    /**
     * While a change runs, the old colour spans the full width and the new one covers the left
     * part in proportion to progress, e.g. width 1000 at progress 0.3 shows the new colour from 0
     * to 300. Otherwise the whole line is drawn in targetColor.
     */
    private void drawProgressLine(Canvas canvas) {
        if (lineAnimating) {
            linePaint.setColor(currentColor);
            canvas.drawLine(0, height - (smallMargin) + slideOffset, width, height - (smallMargin) + slideOffset, linePaint);

            linePaint.setColor(targetColor);
            canvas.drawLine(0, height - (smallMargin) + slideOffset, (int) (width * lineProgress.calCurrentProgress()), height - (smallMargin) + slideOffset, linePaint);
        } else {
            linePaint.setColor(targetColor);
            canvas.drawLine(0, height - (smallMargin) + slideOffset, width, height - (smallMargin) + slideOffset, linePaint);
        }
    }

    private AnimationProgress lineProgress, slideProgress;
    private boolean lineAnimating = false, slideAnimating = false;
    /**
     * targetColor changes at once, while lineAnimating and currentColor are set only by the
     * listener, at the start and end of the 800 ms run.
     */
    private void changeLineColor(int color) {
        targetColor = color;
        long startTime = System.currentTimeMillis();
        lineProgress = new EasingAnimationProgressGenerator(EasingAnimationProgressGenerator.FormulaType.Quintic, EasingAnimationProgressGenerator.EasingType.InOut)
                .generate(startTime, startTime + 800, 1f, false, new OnAnimationStartEndListener() {
                    @Override
                    public void onAnimationStart() {
                        lineAnimating = true;
                    }

                    @Override
                    public void onAnimationEnd() {
                        lineAnimating = false;
                        currentColor = targetColor;
                    }
                });
    }

    private boolean enabled = false;

    public void setWifiEnabled(boolean enabled, boolean animation) {
        // Only a real change acts; without animation the flag flips at once and slideOffset keeps
        // its last value.
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (animation) {
                long startTime = System.currentTimeMillis();
                slideProgress = new EasingAnimationProgressGenerator(EasingAnimationProgressGenerator.FormulaType.Quadratic, EasingAnimationProgressGenerator.EasingType.Out)
                        .generate(startTime, startTime + 800, 1f, !enabled, new OnAnimationStartEndListener() {
                            @Override
                            public void onAnimationStart() {
                                slideAnimating = true;
                            }

                            @Override
                            public void onAnimationEnd() {
                                slideAnimating = false;
                            }
                        });
            }
        }
    }

    public void showWifi(String networkName) {
        setupMessage(networkName, RobotoTypefaces.getInstance().getRegular());
        icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_wifi);
        changeLineColor(colorOk);
    }

    public void showIsolated() {
        setupMessage(context.getString(R.string.bottom_panel_message_isolate), RobotoTypefaces.getInstance().getLightItalic());
        icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_wifi_nc);
        changeLineColor(colorError);
    }

    public void showGo(String networkName) {
        setupMessage(networkName, RobotoTypefaces.getInstance().getRegular());
        icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_go);
        changeLineColor(colorOk);
    }

    public void showSearching() {
        setupMessage(context.getString(R.string.bottom_panel_message_searching), RobotoTypefaces.getInstance().getLightItalic());
        icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_searching);
        changeLineColor(colorDefault);
    }

    public void showProfileSelecting() {
        setupMessage(context.getString(R.string.bottom_panel_message_profile_selecting), RobotoTypefaces.getInstance().getLightItalic());
        icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_profile);
        changeLineColor(colorDefault);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (slideAnimating || enabled) {
            if (slideAnimating) {
                // The offset shrinks as progress rises, e.g. progress 0.25 gives 0.75 of 120 dp,
                // that is 90 dp below rest, and progress 1 gives 0; outside a slide the last
                // offset is kept.
                slideOffset = (int) ((1 - slideProgress.calCurrentProgress()) * DensityUtils.dpToPx(120f));
            }
            drawProgressLine(canvas);
            drawMessage(canvas);
            drawIcon(canvas);
        }
    }

}
