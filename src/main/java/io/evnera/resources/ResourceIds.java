/*
 * Holds a fixed integer resource id for the launcher icon.
 */
package io.evnera.resources;

public final class ResourceIds {

	public static final class Icons {
		public static final int ic_launcher = 2130903040;
	}
}
