/*
 * Offers a no-op static method and a view factory returning null.
 */
package app.drawing;

import android.view.View;

public class AdPlaceholder {

	private static String className = AdPlaceholder.class.getName();

	public static void doNothing() {
	}

	public static View createView() {
		return null;
	}
}
