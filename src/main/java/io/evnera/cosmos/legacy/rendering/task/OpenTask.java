package io.evnera.cosmos.legacy.rendering.task;

import io.evnera.cosmos.legacy.rendering.RenderingView;

public class OpenTask extends RenderingTask {
    private String name;

    /**
     * execute passes the name to showGoConnected. At 3900, its delay is the longest of these tasks.
     */
    public OpenTask(RenderingView view, String name) {
        super(view, 3900);
        this.name = name;
    }

    @Override
    public int execute() {
        view.showGoConnected(name);
        return super.execute();
    }

}
