package io.evnera.cosmos.legacy.rendering.task;

import io.evnera.cosmos.legacy.markers.LabelMarker;
import io.evnera.cosmos.legacy.rendering.RenderingView;

/**
 * The graph comes from one of the load methods, and that choice also decides which view call
 * execute makes.
 */
public class GraphLoadTask extends RenderingTask {
    public LabelMarker graph;
    private boolean useLatest = false;

    public GraphLoadTask(RenderingView view) {
        super(view, 2700);
    }

    @Override
    public int execute() {
        // graph stays null until a load method runs or the public field is set.
        if (useLatest) {
            view.thankExisting(graph);
        } else {
            view.thankNew(graph);
        }
        return super.execute();
    }

//    Cosmos Graph Control

    public LabelMarker loadCached(String sha1Id) {
        // The flag is set before loading, so execute routes a cached load to thankNew and a latest
        // load to thankExisting.
        useLatest = false;
        graph = view.getCosmosGraphRenderer().createGoBubble(sha1Id);
        return graph;
    }

    public LabelMarker loadLatest(String sha1Id) {
        useLatest = true;
        graph = view.getCosmosGraphRenderer().createMyBubble(sha1Id);
        return graph;
    }

}
