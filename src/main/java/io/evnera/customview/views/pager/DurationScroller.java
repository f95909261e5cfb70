/*
 * Scales the duration of every scroll by a settable factor before handing it to Scroller; the
 * default factor 1.0 leaves durations unchanged.
 */
package io.evnera.customview.views.pager;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class DurationScroller extends Scroller {
    private double durationFactor = 1.0;

    public DurationScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public void setDurationFactor(double durationFactor) {
        this.durationFactor = durationFactor;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The cast truncates, so 250 ms with factor 1.5 gives 375 ms.
        super.startScroll(startX, startY, dx, dy, (int)(duration * durationFactor));
    }
}
