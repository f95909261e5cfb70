/*
 * Draws an ordered list of Renderables and lets callers change that list only by queueing.
 * scheduleAdd, scheduleRemove and removeLater record changes, and the next draw applies removals
 * first, then adds, before drawing every item in list order. Removal indices therefore refer to
 * the list as it stands before that frame's adds.
 */
package io.evnera.customview.drawing;

import android.graphics.Canvas;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public abstract class RenderableGroup implements Renderable {

    /**
     * Draw order follows list order, so later items paint over earlier ones.
     */
    protected final List<Renderable> drawables = new ArrayList<>();
    private final LinkedList<Renderable> pendingAdds = new LinkedList<>();
    private final LinkedList<Integer> pendingRemovals = new LinkedList<>();

    protected View view;

    protected int width;
    protected int height;
    protected int halfWidth;
    protected int halfHeight;

    /**
     * Sizes are read once here, and View reports 0 before layout. halfWidth drops any odd pixel,
     * so a width of 101 gives 50.
     */
    public RenderableGroup(View view) {
        this.view = view;

        this.width = view.getWidth();
        this.height = view.getHeight();
        this.halfWidth = width / 2;
        this.halfHeight = height / 2;
    }

    protected void scheduleRemove(int index) {
        synchronized (drawables) {
            // An index already past the end is dropped here rather than queued.
            if(drawables.size() > index) {
                synchronized (pendingRemovals) {
                    // An index queued twice would remove the item after it as well.
                    if (!pendingRemovals.contains(index))
                        pendingRemovals.add(index);
                }
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Under the drawables lock, as removeLater reads the indices from another thread.
        synchronized (drawables) {
            synchronized(pendingRemovals) {
                if(!pendingRemovals.isEmpty()) {
                    // sort descending, so removing from the tail keeps the other indices valid
                    Collections.sort(pendingRemovals, new Comparator<Integer>() {
                        // Negates the ascending comparison so that larger indices come first.
                        public int compareDescending(Integer i, Integer j)
                        { return i.compareTo(j) * -1; }

                        @Override
                        public int compare(Integer i, Integer j)
                        { return compareDescending(i,j); }
                    });
                    while(!pendingRemovals.isEmpty()) {
                        int pendingRemovalIdx = pendingRemovals.remove();
                        // Example: with five items and removals 1 and 3 queued, 3 goes first, then
                        // 1, leaving the items that were at positions 0, 2 and 4.
                        if((drawables.size()-1) >= pendingRemovalIdx) {
                            drawables.remove(pendingRemovalIdx);
                        }
                    }
                }
            }

            synchronized(pendingAdds) {
                while(!pendingAdds.isEmpty()) {
                    drawables.add(pendingAdds.remove());
                }
            }
        }

        for(Renderable renderable : drawables) {
            renderable.draw(canvas);
        }
    }

    protected void scheduleAdd(Renderable renderable) {
        synchronized(pendingAdds) {
            pendingAdds.add(renderable);
        }
    }

    public Renderable getRenderable(int idx) {
        return drawables.get(idx);
    }

    protected void removeLater(Renderable renderable) {
        synchronized (drawables) {
            // Only the first occurrence is queued, since indexOf finds the lowest matching index.
            if(drawables.contains(renderable)) {
                scheduleRemove(drawables.indexOf(renderable));
            }
        }
    }

    public int size() {
        return drawables.size();
    }

    /**
     * Returns the live list, not a copy, so changes made through it bypass the queues.
     */
    public List<Renderable> getRenderables() {
        return drawables;
    }
}
