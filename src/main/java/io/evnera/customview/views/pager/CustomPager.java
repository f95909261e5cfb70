package io.evnera.customview.views.pager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.Interpolator;

import java.lang.reflect.Field;

public class CustomPager extends ViewPager {
    private DurationScroller scroller = null;

    public CustomPager(Context context) {
        super(context);
        postInitViewPager();
    }

    public CustomPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        postInitViewPager();
    }

    /**
     * Runs after super() so the pager's field "mScroller" exists before it is replaced with the
     * DurationScroller.
     */
    private void postInitViewPager() {
        try {
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
            interpolatorField.setAccessible(true);

            // get(null) reads "sInterpolator" as a static field; reusing its interpolator changes only the
            // scroll duration, not the curve.
            this.scroller = new DurationScroller(getContext(), (Interpolator)interpolatorField.get(null));
            scrollerField.set(this, this.scroller);
        }
        catch (Exception e) {
            // Without the fields the pager keeps its own scroller and duration.
            e.printStackTrace();
        }
    }

    public void setScrollDurationFactor(double scrollFactor) {
        if (scroller != null)
            scroller.setDurationFactor(scrollFactor);
    }
}
