/*
 * selectGraph has the view's graph renderer create a random bubble for a device name and keeps it;
 * execute passes that marker to addDevice and returns 1700, passing null if selectGraph never ran.
 */
package io.evnera.cosmos.legacy.rendering.task;

import io.evnera.cosmos.legacy.markers.LabelMarker;
import io.evnera.cosmos.legacy.rendering.RenderingView;

public class SelectGraphTask extends RenderingTask {
    public LabelMarker graph;

    public SelectGraphTask(RenderingView view) {
        super(view, 1700);
    }

    @Override
    public int execute() {
        view.addDevice(graph);
        return super.execute();
    }

    public LabelMarker selectGraph(String deviceName) {
        graph = view.getCosmosGraphRenderer().createRandomBubble(deviceName);
        return graph;
    }

}
