/*
 * Draws a list of ScrollingDrawables that grows through addLater, which queues a child under a
 * lock. The next draw moves queued children into the list, then draws each child in insertion
 * order.
 */
package io.evnera.customview.views.scroll;

import android.graphics.Canvas;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import io.evnera.customview.drawing.Renderable;

public abstract class ScrollingGroup implements Renderable {

    protected final List<ScrollingDrawable> children = new ArrayList<>();
    private final LinkedList<ScrollingDrawable> pendingChildren = new LinkedList<>();

    protected View view;

    protected int width;
    protected int height;

    public ScrollingGroup(View view) {
        this.view = view;

        // Sizes are read once here and stay 0 if the view has not been laid out yet.
        this.width = view.getWidth();
        this.height = view.getHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        // Queued children join before the loop, so they are drawn in the same frame they are
        // merged.
        synchronized (pendingChildren) {
            while(!pendingChildren.isEmpty()) {
                children.add(pendingChildren.remove());
            }
        }
        for(ScrollingDrawable child : children) {
            child.draw(canvas);
        }
    }

    protected void addLater(ScrollingDrawable child) {
        synchronized (pendingChildren) {
            pendingChildren.add(child);
        }
    }
}
