/*
 * Base for the rendering steps: subclasses fix a delay in their constructor and, in execute, make
 * one call on the view before calling this execute. Construction and execution each write a log
 * line and an analytics event carrying the current time, and execute returns the delay unchanged.
 */
package io.evnera.cosmos.legacy.rendering.task;

import android.os.Bundle;
import android.util.Log;

import io.evnera.cosmos.legacy.CosmosApp;
import io.evnera.cosmos.legacy.rendering.RenderingView;

public abstract class RenderingTask {
    protected RenderingView view;
    protected int delay;

    public RenderingTask(RenderingView view, int delay) {
        this.view = view;
        this.delay = delay;

        Log.i("Init RenderingTask", getClass().getName());
        Bundle params = new Bundle();
        params.putLong("time", System.currentTimeMillis());
        CosmosApp.getAnalytics().logEvent("Init " + getClass().getName(), params);
    }

    public int execute() {
        Log.i("Task RenderingTask", getClass().getName());
        Bundle params = new Bundle();
        params.putLong("time", System.currentTimeMillis());
        CosmosApp.getAnalytics().logEvent("Task " + getClass().getName(), params);
        return delay;
    }
}
