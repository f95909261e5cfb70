/*
 * Clears the view's graph through clearGraph, then logs via the base class and returns a 900
 * delay.
 */
package io.evnera.cosmos.legacy.rendering.task;

import io.evnera.cosmos.legacy.rendering.RenderingView;

public class ResetTask extends RenderingTask {

    public ResetTask(RenderingView view) {
        super(view, 900);
    }

    @Override
    public int execute() {
        view.clearGraph();
        return super.execute();
    }

}
