/*
 * Passes the stored marker to the view's dropDevice, then lets the base class log the run and
 * return the 900 delay it was built with.
 */
package io.evnera.cosmos.legacy.rendering.task;

import io.evnera.cosmos.legacy.markers.LabelMarker;
import io.evnera.cosmos.legacy.rendering.RenderingView;

public class HideGraphTask extends RenderingTask {
    private LabelMarker graph;

    public HideGraphTask(RenderingView view, LabelMarker graph) {
        super(view, 900);
        this.graph = graph;
    }

    @Override
    public int execute() {
        view.dropDevice(graph);
        return super.execute();
    }
}
