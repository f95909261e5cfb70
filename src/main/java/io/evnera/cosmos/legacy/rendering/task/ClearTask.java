/*
 * Runs the view's dismissDialog, then the base class logging, and returns a delay of 800.
 */
package io.evnera.cosmos.legacy.rendering.task;

import io.evnera.cosmos.legacy.rendering.RenderingView;

public class ClearTask extends RenderingTask {

    public ClearTask(RenderingView view) {
        super(view, 800);
    }

    @Override
    public int execute() {
        view.dismissDialog();
        return super.execute();
    }

}
