/*
 * Passes the marker given at construction to the view's updateDevice, then logs the run through
 * the base class and returns a 1000 delay.
 */
package io.evnera.cosmos.legacy.rendering.task;

import io.evnera.cosmos.legacy.markers.LabelMarker;
import io.evnera.cosmos.legacy.rendering.RenderingView;

public class ShowGraphTask extends RenderingTask {
    private LabelMarker graph;

    public ShowGraphTask(RenderingView view, LabelMarker graph) {
        super(view, 1000);
        this.graph = graph;
    }

    @Override
    public int execute() {
        view.updateDevice(graph);
        return super.execute();
    }

}
