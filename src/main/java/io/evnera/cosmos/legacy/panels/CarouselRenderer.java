/*
 * Draws a wheel of 20 character labels and a start button below it. updateRotation sets a
 * fractional rotation and marks the five item indices around it as visible. draw places each
 * visible item by its offset from that rotation on one of four curved paths, and scales it down as
 * it moves away from the center. The touch handlers track a press on the button. Releasing inside
 * the button while still pressed calls onSelected, and 1500 ms later every label pops out;
 * onFinished fires once, when the first pop-out animation ends.
 */
package io.evnera.cosmos.legacy.panels;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import io.evnera.cosmos.CharacterAssets;
import io.evnera.cosmos.R;
import io.evnera.cosmos.legacy.markers.LabelMarker;
import io.evnera.customview.animation.listener.OnAnimationEndListener;
import io.evnera.customview.drawing.RenderableGroup;
import io.evnera.customview.timer.AndroidTimer;
import io.evnera.customview.util.DensityUtils;
import io.evnera.customview.util.PathUtils;

import java.util.TimerTask;

/**
 * 캐러셀 회전 그래픽을 렌더링합니다.
 *
 */
public class CarouselRenderer extends RenderableGroup {

    /**
     * Callbacks for the two outcomes of a button release: onSelected right away, then onFinished
     * once after the labels pop out.
     */
    public interface Listener {
        void onSelected();
        void onFinished();
    }

    private Context context;
    private LabelMarker[] items;
    private boolean[] visibleFlags;
    private Bitmap normalButton;
    private Bitmap pressedButton;
    private Rect buttonRect;
    private boolean pressed;
    private PathMeasure topLeftPathMeasure;
    private PathMeasure topRightPathMeasure;
    private PathMeasure leftPathMeasure;
    private PathMeasure rightPathMeasure;
    /**
     * Set by updateRotation as degree % 20, so it stays strictly between -20 and 20; its integer
     * part picks the item at the center.
     */
    private float rotation = 0;
    /**
     * Nothing here changes this flag, so updateRotation always applies new values.
     */
    private boolean autoRotate = true;
    private Listener listener;
    /**
     * Guards onFinished so that only the first of the 20 pop-out callbacks reports it.
     */
    private boolean finished = false;

    /**
     * 클래스 생성자
     *
     * @param context Context
     */
    public CarouselRenderer(Context context, View view, Listener listener) {
        super(view);
        this.items = new LabelMarker[20];
        this.visibleFlags = new boolean[20];
        this.pressed = false;
        this.context = context;
        this.listener = listener;
        // halfHeight is inherited; it is lowered by 24 dp before the button and the paths read it,
        // so all of them share the raised center point.
        halfHeight -= DensityUtils.dpToPx(24);
        normalButton = BitmapFactory.decodeResource(context.getResources(), R.drawable.btn_start);
        pressedButton = BitmapFactory.decodeResource(context.getResources(), R.drawable.btn_start_pressed);
        // The button is 120 dp wide, centered horizontally, and spans 100 dp to 152.5 dp below the
        // adjusted center.
        buttonRect = new Rect(halfWidth - DensityUtils.dpToPx(60), halfHeight + DensityUtils.dpToPx(100),
                halfWidth + DensityUtils.dpToPx(60), halfHeight + DensityUtils.dpToPx(152.5f));

        // The side paths start 40 dp above center at the screen edges, and the top paths rise a
        // further 40 dp from there.
        int offsetY = DensityUtils.dpToPx(40);

        // 왼쪽 아래 경로
        Path pathLeft = new Path();
        pathLeft.moveTo(0, halfHeight - offsetY);
        pathLeft.quadTo(0, halfHeight, halfWidth, halfHeight);
        // The left path runs from the left edge down to the center, so its far end is where the
        // front item sits.
        leftPathMeasure = new PathMeasure(pathLeft, false);

        // 오른쪽 하단 경로
        Path pathRight = new Path();
        pathRight.moveTo(width, halfHeight - offsetY);
        pathRight.quadTo(width, halfHeight, halfWidth, halfHeight);
        rightPathMeasure = new PathMeasure(pathRight, false);

        // 왼쪽 위 경로
        Path pathTopLeft = new Path();
        pathTopLeft.moveTo(0, halfHeight - offsetY);
        // The top-left path continues off screen to x = -width, so outer items slide out past the
        // left edge.
        pathTopLeft.quadTo(0, halfHeight - offsetY * 2, -width, halfHeight - offsetY * 2);
        topLeftPathMeasure = new PathMeasure(pathTopLeft, false);

        // 오른쪽 위 경로
        Path pathTopRight = new Path();
        pathTopRight.moveTo(width, halfHeight - offsetY);
        pathTopRight.quadTo(width, halfHeight - offsetY * 2, width * 2, halfHeight - offsetY * 2);
        topRightPathMeasure = new PathMeasure(pathTopRight, false);

        for (int i = 0; i < 20; i++) {
            items[i] = new LabelMarker(context, i, CharacterAssets.getCharName(i), DensityUtils.dpToPx(120), 18, 4, 0, 0, false);
            // Each item shows the character name for its own index and starts an 800 ms appear
            // animation.
            items[i].popIn(800, null);
        }
    }

    /**
     * 모든 버블을 사라지게 하고 해제
     */
    private void releaseItems() {
        for (int i = 0; i < 20; i++) {
            final int index = i;
            // Each callback nulls only its own slot, which draw then skips; the loop index is
            // copied into a final local so that the anonymous class can capture it.
            items[i].popOut(800, new OnAnimationEndListener() {
                @Override
                public void onAnimationEnd() {
                    items[index] = null;
                    if (!finished) {
                        finished = true;
                        if (listener != null) {
                            listener.onFinished();
                        }
                    }
                }
            });
        }
    }

    /**
     * 범위를 기반으로 한 항목 그리기
     */
    private void drawItem(Canvas canvas, LabelMarker item, float range) {
        // Items on the outer top paths keep this minimum scale of 0.3.
        float scale = 0.3f;
        Point point;

        if (-2.0f < range && range < -1.0f) {

            // outer top-left
            point = PathUtils.getPointAt(topLeftPathMeasure, Math.abs(range) % 1);
        } else if (-1.0f <= range && range < 0.0f) {

            // -1.0 <= x < 0.0 (왼쪽)
            point = PathUtils.getPointAt(leftPathMeasure, 1.0f - Math.abs(range));
            // Scale grows linearly from 0.3 at range -1 to 1.0 at range 0; for example, -0.5 gives
            // 0.3 + 0.5 * 0.7 = 0.65.
            scale += ((1.0f - Math.abs(range)) * (1.0f - 0.3f));
        } else if (0.0f <= range && range < 1.0f) {

            // 0.0 <= x < 1.0 (오른쪽)
            point = PathUtils.getPointAt(rightPathMeasure, 1.0f - range);
            scale += ((1.0f - range) * (1.0f - 0.3f));
        } else if (1.0f <= range && range < 2.0f) {

            // outer top-right
            point = PathUtils.getPointAt(topRightPathMeasure, range - 1);
        } else {
            // Ranges at or below -2, or at or above 2, are not drawn.
            return;
        }

        // The position is set first; the canvas is then scaled around that point so the item
        // shrinks in place, and save/restore stop the scale from reaching later drawing.
        item.setPosition(point.x, point.y);
        canvas.save();
        canvas.scale(scale, scale, point.x, point.y);
        item.draw(canvas);
        canvas.restore();
    }

    /**
     * 시작 버튼 그리기
     */
    private void drawButton(Canvas canvas) {
        Bitmap bitmap;
        if (pressed) {
            bitmap = pressedButton;
        } else {
            bitmap = normalButton;
        }
        canvas.drawBitmap(bitmap, null, buttonRect, null);
    }

    private int wrapIndex(int index) {
        // Maps any int into 0..19; for example, -2 gives ((-2 % 20) + 20) % 20 = 18.
        return ((index % 20) + 20) % 20;
    }

    /**
     * 회전 업데이트
     */
    public void updateRotation(float degree) {
        if (autoRotate) {
            // With a rotation of 5.3, indices 3 through 7 become visible and all others are
            // cleared.
            rotation = (degree % 20);
            for (int i = 0; i < visibleFlags.length; i++) {
                visibleFlags[i] = false;
            }
            visibleFlags[wrapIndex((int) (rotation - 2))] = true;
            visibleFlags[wrapIndex((int) (rotation - 1))] = true;
            visibleFlags[wrapIndex((int) rotation)] = true;
            visibleFlags[wrapIndex((int) (rotation + 1))] = true;
            visibleFlags[wrapIndex((int) (rotation + 2))] = true;
        }
    }

    /**
     * 버튼을 누르면
     */
    public void onPress(int x, int y) {
        if (buttonRect.contains(x, y)) {
            // Only sets the flag; the move and up handlers are what clear or consume it.
            pressed = true;
        }
    }

    /**
     * 화면을 그림
     */
    @Override
    public void draw(Canvas canvas) {
        for (int i = 0; i < visibleFlags.length; i++) {
            if (items[i] != null) {
                if (visibleFlags[i]) {
                    // The offset is wrapped the short way around the ring. For example, i = 0 with
                    // rotation 19.5 gives -19.5 + 20 = 0.5 (right side), and i = 19 with rotation
                    // 0.5 gives 18.5 - 20 = -1.5.
                    float range = i - rotation;
                    if (range > 18) {
                        range -= 20;
                    } else if (range < -18) {
                        range += 20;
                    }
                    drawItem(canvas, items[i], range);
                }
            }
        }
        // The button is drawn after the items so that it stays on top.
        drawButton(canvas);
    }

    /**
     * 터치 이동
     */
    public void onTouchMove(int x, int y) {
        if (!buttonRect.contains(x, y)) {
            // Dragging off the button cancels the press, and dragging back does not restore it.
            pressed = false;
        }
    }

    /**
     * 터치 종료
     */
    public void onTouchUp(int x, int y) {
        // Selection needs both a press that was never cancelled and a release inside the button.
        if (buttonRect.contains(x, y) && pressed) {
            if (listener != null) {
                listener.onSelected();
            }
            // The pop-out starts 1500 ms after onSelected.
            new AndroidTimer().scheduleAfter(new TimerTask() {
                @Override
                public void run() {
                    releaseItems();
                }
            }, 1500);
        }
    }

}
