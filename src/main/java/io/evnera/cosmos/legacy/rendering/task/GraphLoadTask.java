package io.evnera.cosmos.legacy.rendering.task;

import io.evnera.cosmos.legacy.markers.LabelMarker;
import io.evnera.cosmos.legacy.rendering.RenderingView;

/**
 * The graph comes from one of the load methods, and that choice also decides which view call
 * execute makes.
 */
public class GraphLoadTask extends RenderingTask {
    public LabelMarker graph;
    private boolean myClient = false;

    public GraphLoadTask(RenderingView view) {
        super(view, 2700);
    }

    @Override
    public int execute() {
        // graph stays null until a load method runs or the public field is set.
        if (myClient) {
            view.thankExisting(graph);
        } else {
            view.thankNew(graph);
        }
        return super.execute();
    }

//    Cosmos Graph Control

    public LabelMarker loadGoClient(String name) {
        // The flag is set before loading, so execute routes a Go client load to thankNew and a My
        // client load to thankExisting.
        myClient = false;
        graph = view.getCosmosGraphRenderer().createGoBubble(name);
        return graph;
    }

    public LabelMarker loadMyClient(String name) {
        myClient = true;
        graph = view.getCosmosGraphRenderer().createMyBubble(name);
        return graph;
    }

}
