package io.evnera.cosmos.legacy.rendering.task;

import io.evnera.cosmos.legacy.rendering.RenderingView;

public class LoadNameTask extends RenderingTask {
    private String name;

    /**
     * execute hands the name to showWifiConnected and returns a delay of 3100.
     */
    public LoadNameTask(RenderingView view, String name) {
        super(view, 3100);
        this.name = name;
    }

    @Override
    public int execute() {
        view.showWifiConnected(name);
        return super.execute();
    }

}
