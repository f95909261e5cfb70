/*
 * Hands the stored marker to the view's removeDevice when run, then lets the base class log the
 * run and return its 900 delay.
 */
package io.evnera.cosmos.legacy.rendering.task;

import io.evnera.cosmos.legacy.markers.LabelMarker;
import io.evnera.cosmos.legacy.rendering.RenderingView;

public class DrawGraphTask extends RenderingTask{
    public LabelMarker graph;

    public DrawGraphTask(RenderingView view, LabelMarker graph) {
        super(view, 900);
        this.graph = graph;
    }

    @Override
    public int execute() {
        view.removeDevice(graph);
        return super.execute();
    }
}
