/*
 * Lays out labeled bubbles around a central TagMarker and draws animated connection lines between
 * them, on top of DotsView. Bubbles are placed in one of three ways: at random free points, in
 * four fixed "Go" slots, or in five fixed "My" slots. Two boolean arrays record which fixed slots
 * are taken, and releaseBubble frees a slot by matching the bubble's position back to the slot
 * coordinates. popAnimator holds the bubbles and dotAnimator holds the lines; removeOthers always
 * keeps the renderable at index 0, and startPulse and fadeInBubble read index 1. A pointer arrow,
 * once created, is drawn over the base content, and collectBubbles tears the layout back down to
 * the center bubble.
 */
package io.evnera.cosmos.legacy.panels;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;

import com.google.firebase.crash.FirebaseCrash;

import io.evnera.absolut.log.Logger;
import io.evnera.cosmos.CharacterAssets;
import io.evnera.cosmos.legacy.markers.LabelMarker;
import io.evnera.cosmos.legacy.markers.PointerView;
import io.evnera.cosmos.legacy.markers.TagMarker;
import io.evnera.cosmos.util.IdUtil;
import io.evnera.customview.animation.listener.OnAnimationEndListener;
import io.evnera.customview.drawing.Renderable;
import io.evnera.customview.timer.AndroidTimer;
import io.evnera.customview.util.BitmapUtils;
import io.evnera.customview.util.DensityUtils;
import io.evnera.customview.views.dots.ConnectionLine;
import io.evnera.customview.views.dots.Dimensions;
import io.evnera.customview.views.dots.DotsView;

import java.util.List;
import java.util.Random;
import java.util.TimerTask;

/**
 * 그래프 그리기 객체
 */
public class CosmosGraphRenderer extends DotsView {

    /**
     * One flag per Go slot, indexed the same way as the coordinate arrays in nextGoPosition and
     * indexOfGoSlot; collectBubbles clears all of them.
     */
    private final boolean[] goSlotsUsed = {false, false, false, false};
    /**
     * One flag per My slot, matching the five coordinates in nextMyPosition and indexOfMySlot.
     */
    private final boolean[] mySlotsUsed = {false, false, false, false, false};

    private Context context;
    /**
     * Created by startPulse or collapseCenter; while it is non-null, draw paints it and
     * collectBubbles takes the animated teardown path.
     */
    private PointerView pointer;
    private TagMarker centerBubble;

    /**
     * 생성자
     *
     * @param context Context
     */
    public CosmosGraphRenderer(Context context, View view) {
        super(context, view);
        this.context = context;
    }

    /**
     * 중앙 영역 안에 있는지 여부
     *
     * @param x Int
     * @param y Int
     */
    private boolean isInsideCenter(int x, int y, int bitmapSize) {
        // The center exclusion box is a 120 dp square grown by the bubble size. For example, with
        // width 1080, an area of 360 px and a size of 120, centerX = 360 - 60 = 300, so x is
        // rejected between 300 and 780.
        int areaSize = DensityUtils.dpToPx(120);
        int centerX = (width - areaSize) / 2 - bitmapSize / 2;
        int centerY = (height - areaSize) / 2 - bitmapSize / 2;
        return x > centerX && x < centerX + areaSize + bitmapSize && y > centerY && y < centerY + areaSize + bitmapSize;
    }

    /**
     * 하단에 가까운지 여부
     *
     * @param y Int
     * @param bitmapSize Int
     */
    private boolean isNearBottom(int y, int bitmapSize) {
        int areaSize = DensityUtils.dpToPx(108);
        // A point is rejected when the lower edge of the bubble reaches the bottom 108 dp band.
        return y + (bitmapSize / 2) >= height - areaSize;
    }

    /**
     * 모든 슬롯이 사용 중인지 여부
     *
     * @param slotsUsed boolean array
     */
    private boolean allSlotsUsed(boolean[] slotsUsed) {
        // An empty array counts as fully used.
        for (boolean used : slotsUsed) {
            if (!used) {
                return false;
            }
        }
        return true;
    }

    /**
     * 캐릭터가 화면 밖으로 나갔는지 여부
     *
     * @param x Int
     * @param y Int
     */
    private boolean isOutOfScreen(int x, int y, int bitmapSize) {
        // True when any edge of the bubble's square, centered on (x, y), crosses the screen
        // bounds.
        return x - (bitmapSize / 2) < 0 || (x + (bitmapSize / 2)) > width || y - (bitmapSize / 2) < 0 || (y + (bitmapSize / 2)) > height;
    }

    /**
     * 위치 구하기
     *
     * @param bitmapSize Int
     */
    private Point findFreePosition(int bitmapSize) {
        Point point = randomPoint();
        // Draws fresh random points until one passes all four checks, including not hitting an
        // existing bubble; there is no limit on attempts.
        while (isInsideCenter(point.x, point.y, bitmapSize)
                || isNearBottom(point.y, bitmapSize)
                || isOutOfScreen(point.x, point.y, bitmapSize)
                || popAnimator.isHit(point.x, point.y, bitmapSize)) {

            point = randomPoint();
        }
        return point;
    }

    /**
     * 연결선 전체 삭제
     */
    private void removeAllLines() {
        // It walks from the end so that each removal leaves the lower indices unchanged.
        for (int i = dotAnimator.size() - 1; i >= 0; i--) {
            dotAnimator.removeAt(i);
        }
    }

    /**
     * 첫 번째 레이블과 지정된 레이블을 제외하고 레이블을 삭제
     */
    private void removeOthers(LabelMarker exceptThis) {
        // The loop stops before index 0, so that renderable is never popped out, just like
        // exceptThis.
        for (int i = popAnimator.size() - 1; i > 0; i--) {
            LabelMarker bubble = (LabelMarker) popAnimator.getRenderable(i);
            if (bubble != exceptThis) {
                popAnimator.popOut(bubble);
            }
        }
    }

    /**
     * 지정된 슬롯 인덱스를 다시 찾기
     */
    private int indexOfGoSlot(LabelMarker bubble) {
        // Recomputes the same four coordinates as nextGoPosition and matches the bubble's
        // truncated position; it returns -1 if the bubble is not sitting exactly on a Go slot.
        // Both methods must be changed together.
        int leftX = DensityUtils.dpToPx(100);
        int leftY = halfHeight - DensityUtils.dpToPx(80);
        int[] x = {leftX, DensityUtils.dpToPx(49), width - DensityUtils.dpToPx(53), width - DensityUtils.dpToPx(109)};
        int[] y = {leftY - DensityUtils.dpToPx(31), leftY + DensityUtils.dpToPx(42), leftY - DensityUtils.dpToPx(23), leftY + DensityUtils.dpToPx(23)};
        for (int i = 0; i < 4; i++) {
            if ((int) bubble.getX() == x[i] && (int) bubble.getY() == y[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 지정된 좌표 값 계산
     */
    private Point nextGoPosition() {
        // 4 개의 미리 지정된 위치를보십시오.
        int leftX = DensityUtils.dpToPx(100);
        int leftY = halfHeight - DensityUtils.dpToPx(80);
        int[] x = {leftX, DensityUtils.dpToPx(49), width - DensityUtils.dpToPx(53), width - DensityUtils.dpToPx(109)};
        int[] y = {leftY - DensityUtils.dpToPx(31), leftY + DensityUtils.dpToPx(42), leftY - DensityUtils.dpToPx(23), leftY + DensityUtils.dpToPx(23)};
        // 정의 된 위치에서 임의의 값을 검색하십시오.
        Random random = new Random();
        // Picks a free slot by random retries. If all four are taken, it logs and reuses slot 0,
        // which then has two bubbles.
        int position = random.nextInt(4);
        if (!allSlotsUsed(goSlotsUsed)) {
            while (goSlotsUsed[position]) {
                position = random.nextInt(4);
            }
        } else {
            Logger.e("CosmosGraphRenderer", "Go Client Position all used");
            FirebaseCrash.log("Go Client Position all used");
            position = 0;
        }
        goSlotsUsed[position] = true;
        return new Point(x[position], y[position]);
    }

    /**
     * 지정된 슬롯 지수를 다시 찾을 것입니다
     */
    private int indexOfMySlot(LabelMarker bubble) {
        // Must hold the same five coordinates as nextMyPosition, because releaseBubble finds the
        // slot by exact position.
        int[] x = {DensityUtils.dpToPx(50.5f), DensityUtils.dpToPx(75), halfWidth, width - DensityUtils.dpToPx(50.5f), width - DensityUtils.dpToPx(75)};
        int[] y = {halfHeight - DensityUtils.dpToPx(18), halfHeight + DensityUtils.dpToPx(88), halfHeight + DensityUtils.dpToPx(132), halfHeight - DensityUtils.dpToPx(18), halfHeight + DensityUtils.dpToPx(88)};
        for (int i = 0; i < 5; i++) {
            if ((int) bubble.getX() == x[i] && (int) bubble.getY() == y[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 지정된 좌표 값 계산
     */
    private Point nextMyPosition() {
        int[] x = {DensityUtils.dpToPx(50.5f), DensityUtils.dpToPx(75), halfWidth, width - DensityUtils.dpToPx(50.5f), width - DensityUtils.dpToPx(75)};
        int[] y = {halfHeight - DensityUtils.dpToPx(18), halfHeight + DensityUtils.dpToPx(88), halfHeight + DensityUtils.dpToPx(132), halfHeight - DensityUtils.dpToPx(18), halfHeight + DensityUtils.dpToPx(88)};
        Random random = new Random();
        // Same rule as the Go slots: random retries over the free slots, falling back to slot 0
        // with a log once all five are taken.
        int position = random.nextInt(5);
        if (!allSlotsUsed(mySlotsUsed)) {
            while (mySlotsUsed[position]) {
                position = random.nextInt(5);
            }
        } else {
            Logger.e("CosmosGraphRenderer", "My Client Position all used");
            FirebaseCrash.log("My Client Position all used");
            position = 0;
        }
        mySlotsUsed[position] = true;
        return new Point(x[position], y[position]);
    }

    /**
     * 난수 값 가져 오기
     */
    private Point randomPoint() {
        Random random = new Random();
        // Needs a positive width and height, since Random.nextInt rejects a bound of zero or less;
        // the results fall in [0, width) and [0, height).
        return new Point(random.nextInt(width), random.nextInt(height));
    }

    public TagMarker getCenterBubble() {
        return centerBubble;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // The pointer is painted after the base drawing so that it sits above the bubbles and
        // lines.
        if(pointer != null) {
            pointer.draw(canvas);
        }
    }

    // region Add bubbles

    /**
     * 버블 추가
     */
    public void scheduleAdd(LabelMarker bubble) {
        popAnimator.popIn(bubble);
    }

    /**
     * 중간 버블을 추가화면
     */
    public void createCenter(String text) {
        // Placed at width / 2 and height / 2, which can differ from the halfWidth and halfHeight
        // used in later moves; it pops in over 1200 ms.
        centerBubble = new TagMarker(context, text, width / 2, height / 2);
        popAnimator.popIn(centerBubble, 1200);
    }

    /**
     * small bubble 추가화면
     */
    public LabelMarker createRandomBubble(String text) {
        // The size is 40 dp plus 0 to 12 whole dp, because nextInt(13) returns 0 through 12.
        int bubbleSize = DensityUtils.dpToPx(40) + DensityUtils.dpToPx(new Random().nextInt(13));
        Point position = findFreePosition(bubbleSize);

        // The bubble is only built here; it appears once passed to scheduleAdd, attachBubble or
        // fadeInBubble.
        return new LabelMarker(context, text, bubbleSize, position.x, position.y, true);
    }

    /**
     * 첫 번째 연결선을 제거화면
     */
    public void removeFirst() {
        dotAnimator.removeAt(0);
    }

    /**
     * 레이블 제거
     */
    public void removeLater(LabelMarker bubble) {
        popAnimator.popOut(bubble);
    }

    // endregion

    // region Start

    /**
     * Go 클라이언트 위치에 캐릭터 추가
     */
    public LabelMarker createGoBubble(String text) {
        // The slot is marked used now, before the bubble is shown, so releaseBubble is what frees
        // it.
        Point point = nextGoPosition();
        int bubbleSize = DensityUtils.dpToPx(40) + DensityUtils.dpToPx(new Random().nextInt(13));
        return new LabelMarker(context, text, bubbleSize, point.x, point.y, true);
    }

    /**
     * 포인터 펄스 화살표 표시
     *
     */
    public void startPulse() {
        // The renderable at index 1 must be a LabelMarker; its shown icon gives the start of the
        // arrow line.
        Dimensions source = ((LabelMarker)popAnimator.getRenderable(1)).showIcon();
        pointer = new PointerView(context, source);
        pointer.showArrow(1500, new OnAnimationEndListener() {
            @Override
            public void onAnimationEnd() {
                // Once the 1500 ms arrow animation ends, a line is drawn from the icon to the
                // pointer, and the line at index 0 is removed when that animation ends.
                dotAnimator.connectLine(new ConnectionLine(source, pointer, false, 2), new OnAnimationEndListener() {
                    @Override
                    public void onAnimationEnd() {
                        dotAnimator.removeAt(0);
                    }
                });
            }
        });
    }

    /**
     * 연결선을 지우고 중앙 버블과 버블을 연결
     *
     */
    public void launchBubble(LabelMarker bubble) {
        // All existing lines are cleared first, leaving only the link between the center and this
        // bubble.
        dotAnimator.removeAll();
        ConnectionLine line = new ConnectionLine(centerBubble, bubble, true, 1.5f);
        dotAnimator.connectLine(line, null);
    }

    // endregion

    // region Details

    /**
     * My 클라이언트 위치에 캐릭터 추가
     *
     */
    public LabelMarker createMyBubble(String text) {
        Point point = nextMyPosition();
        int bubbleSize = DensityUtils.dpToPx(40) + DensityUtils.dpToPx(new Random().nextInt(13));
        return new LabelMarker(context, text, bubbleSize, point.x, point.y, true);
    }

    /**
     * 포인터와 연결선을 정리하고 남은 레이블 목록을 반환
     */
    public List<Renderable> collectBubbles() {
        if(pointer != null) {
            // The pointer's line is removed at once. After the 800 ms arrow hide, the other
            // bubbles and lines go, and 800 ms later the center moves to halfWidth, halfHeight.
            dotAnimator.removeDot(dotAnimator.findByDimensions(pointer));
            pointer.hideArrow(800, new OnAnimationEndListener() {
                @Override
                public void onAnimationEnd() {
                    removeOthers(centerBubble);
                    removeAllLines();
                    new AndroidTimer().scheduleAfter(new TimerTask() {

                        @Override
                        public void run() {
                            centerBubble.moveTo(new Point(halfWidth, halfHeight), centerBubble.getBitmap(), centerBubble.getSecondBitmap(), 800, null);
                        }
                    }, 800);
                }
            });
            // The center icon is hidden immediately, while the arrow is still fading.
            centerBubble.hideIcon();
        } else {
            removeOthers(centerBubble);
            removeAllLines();
        }
        // Slot flags are cleared right away in both branches, even while bubbles are still
        // animating out.
        for (int i = 0; i < goSlotsUsed.length; i++) {
            goSlotsUsed[i] = false;
        }
        for(int i = 0; i < mySlotsUsed.length; i++) {
            mySlotsUsed[i] = false;
        }
        // This is read before the delayed removals in the pointer branch run.
        return popAnimator.getRenderables();
    }

    /**
     * 중앙 버블과 선택된 버블을 이동하는 애니메이션
     */
    public void returnBubble(LabelMarker bubble) {
        // Pops out every bubble except index 0 and the chosen one. The center then moves 70 dp
        // below the middle, and the chosen bubble moves 80 dp above it with its bitmaps swapped
        // for the character images.
        removeOthers(bubble);
        centerBubble.moveTo(new Point(halfWidth, halfHeight + DensityUtils.dpToPx(70)), centerBubble.getBitmap(), centerBubble.getSecondBitmap(), 800, null);

        // Both images are loaded by the hashed label text and scaled to a height of 63 dp.
        bubble.moveTo(new Point(halfWidth, halfHeight - DensityUtils.dpToPx(80)),
                BitmapUtils.scaleToHeight(CharacterAssets.loadCharBitmap(context, IdUtil.hashId(bubble.getText()))
                        , DensityUtils.dpToPx(63)),
                BitmapUtils.scaleToHeight(CharacterAssets.loadMaskBitmap(context, IdUtil.hashId(bubble.getText())), DensityUtils.dpToPx(63)),
                800, null);
    }

    /**
     * 포인터를 표시하고 가운데 버블을 위로 이동
     */
    public void collapseCenter() {
        // Unlike startPulse, this line is not removed once it is drawn, so it stays until
        // collectBubbles clears the lines.
        Dimensions source = centerBubble.showIcon();
        pointer = new PointerView(context, source);
        pointer.showArrow(1500, new OnAnimationEndListener() {
            @Override
            public void onAnimationEnd() {
                dotAnimator.connectLine(new ConnectionLine(source, pointer, false, 2), null);
            }
        });
        // The center rises 30 dp while the arrow animation plays.
        centerBubble.moveTo(new Point(halfWidth, halfHeight - DensityUtils.dpToPx(30)), centerBubble.getBitmap(), centerBubble.getSecondBitmap(), 800, null);
    }

    /**
     * 버블을 추가하고 두 번째 레이블과 연결
     *
     */
    public void fadeInBubble(final LabelMarker bubble) {
        popAnimator.popInWithListener(bubble, new OnAnimationEndListener() {
            @Override
            public void onAnimationEnd() {
                // The link goes to the renderable at index 1, which must implement Dimensions, and
                // is drawn only after the pop-in finishes.
                dotAnimator.connectLine(new ConnectionLine(bubble, (Dimensions) popAnimator.getRenderable(1), false, 1.5f), null);
            }
        });
    }

    /**
     * 레이블을 제거하고 슬롯 해제
     */
    public void releaseBubble(LabelMarker bubble) {
        // The bubble's line is removed only when dotAnimator finds one for it.
        ConnectionLine line = dotAnimator.findByDimensions(bubble);
        if (line != null) {
            dotAnimator.removeDot(line);
        }
        popAnimator.popOut(bubble);
        // The slot is found by exact position, checking Go slots first and then My slots, so the
        // bubble must still sit at the coordinates where it was placed.
        int index = indexOfGoSlot(bubble);
        if (index != -1) {
            goSlotsUsed[index] = false;
        } else {
            int idx = indexOfMySlot(bubble);
            mySlotsUsed[idx] = false;
        }
    }


    /**
     * 버블을 추가하고 중앙 버블과 연결
     *
     * @param bubble  레이블
     * @return 레이블
     */
    public LabelMarker attachBubble(final LabelMarker bubble) {
        // The line to the center is drawn after the pop-in ends, and the same bubble is returned
        // so the call can be chained.
        popAnimator.popInWithListener(bubble, new OnAnimationEndListener() {
            @Override
            public void onAnimationEnd() {
                dotAnimator.connectLine(new ConnectionLine(bubble, centerBubble, false, 1.5f), null);
            }
        });
        return bubble;
    }

    // endregion
}
