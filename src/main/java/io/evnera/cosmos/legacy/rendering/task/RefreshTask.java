/*
 * Asks the view to showDisconnectDialog, then logs the run through the base class and returns
 * 1000.
 */
package io.evnera.cosmos.legacy.rendering.task;

import io.evnera.cosmos.legacy.rendering.RenderingView;

public class RefreshTask extends RenderingTask {

    public RefreshTask(RenderingView view) {
        super(view, 1000);
    }

    @Override
    public int execute() {
        view.showDisconnectDialog();
        return super.execute();
    }

}
