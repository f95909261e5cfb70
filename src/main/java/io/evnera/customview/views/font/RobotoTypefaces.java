/*
 * Loads four Roboto typefaces from the app's font assets once and hands them out through one
 * process-wide instance. init must run before getInstance, which throws otherwise; any later init
 * call is ignored.
 */
package io.evnera.customview.views.font;

import android.content.Context;
import android.graphics.Typeface;

public class RobotoTypefaces {
	private static Typeface regularTypeface;
	private static Typeface mediumTypeface;
	private static Typeface lightTypeface;
	private static Typeface lightItalicTypeface;
	private static RobotoTypefaces instance;
	
	/**
	 * The typefaces are kept in static fields and are set here while the single instance is built.
	 */
	private RobotoTypefaces(Context context) {
		// createFromAsset throws if an asset is missing, so all four files must be packaged under
		// font.
		regularTypeface = Typeface.createFromAsset(
				context.getAssets(), "font/Roboto-Regular.ttf");
		mediumTypeface = Typeface.createFromAsset(
				context.getAssets(), "font/Roboto-Medium.ttf");
		lightTypeface = Typeface.createFromAsset(
				context.getAssets(), "font/Roboto-Light.ttf");
		lightItalicTypeface = Typeface.createFromAsset(
				context.getAssets(), "font/Roboto-LightItalic.ttf");
	}
	
	public static RobotoTypefaces getInstance() {
		if (instance == null) throw new IllegalStateException(
				"Roboto is not initialized.");
		return instance;
	}
	
	public static void init(Context context) {
		if (instance == null) 
			instance = new RobotoTypefaces(context);
	}
	
	public Typeface getRegular() {
		return regularTypeface;
	}
	
	public Typeface getMedium() {
		return mediumTypeface;
	}
	
	public Typeface getLight() {
		return lightTypeface;
	}
	
	public Typeface getLightItalic() {
		return lightItalicTypeface;
	}
}
