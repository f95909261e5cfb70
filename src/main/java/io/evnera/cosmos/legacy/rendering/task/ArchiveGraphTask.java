/*
 * Passes the stored marker to the view's sayBye when run, then logs the run through the base class
 * and returns its 2000 delay.
 */
package io.evnera.cosmos.legacy.rendering.task;

import io.evnera.cosmos.legacy.markers.LabelMarker;
import io.evnera.cosmos.legacy.rendering.RenderingView;

public class ArchiveGraphTask extends RenderingTask {
    public LabelMarker graph;

    public ArchiveGraphTask(RenderingView view, LabelMarker graph) {
        super(view, 2000);
        this.graph = graph;
    }

    @Override
    public int execute() {
        view.sayBye(graph);
        return super.execute();
    }

}
