/*
 * Calls the view's sayFarewell, then logs through the base class and returns a delay of 3300.
 */
package io.evnera.cosmos.legacy.rendering.task;

import io.evnera.cosmos.legacy.rendering.RenderingView;

public class StopTask extends RenderingTask{

    public StopTask(RenderingView view) {
        super(view, 3300);
    }

    @Override
    public int execute() {
        view.sayFarewell();
        return super.execute();
    }
}
