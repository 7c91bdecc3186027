/*
 * Captures the display's pixel size and density at construction and converts dp to pixels.
 */
package app.drawing;

import android.content.Context;
import android.util.DisplayMetrics;

public final class ScreenMetrics {

	static final String logTag = ScreenMetrics.class.getName();
	
	public final int width;
	public final int height;
	private final float density;
	
	public ScreenMetrics(Context context ) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		this.width = metrics.widthPixels;
		this.height = metrics.heightPixels;
		this.density = metrics.density; 
	}
	
	/**
	 * Adding 0.5 before truncating rounds positive values to the nearest pixel. Example: 3 dp at
	 * density 1.5 is 4.5, plus 0.5 gives 5.
	 */
	public final int dpToPx( float dp ) {
		return (int)(0.5f + dp*this.density);
	}
}
