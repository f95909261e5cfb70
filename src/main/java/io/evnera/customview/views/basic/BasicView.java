/*
 * Binds a render group to the host view and keeps the Android context passed with it.
 */
package io.evnera.customview.views.basic;

import android.content.Context;
import android.view.View;

import io.evnera.customview.drawing.RenderableGroup;

public class BasicView extends RenderableGroup {
	private Context context;
	
	public BasicView(Context context, View view) {
		super(view);
		this.context = context;
	}
}
