/*
 * Curve that also maps a time to a whole point for a PositionTrack.
 */
package app.drawing;

import android.graphics.Point;

public interface PointMapper extends Curve
{
	void mapPoint(PositionTrack context, int time, Point pt);

	void mapPoints(PositionTrack context, int time, float[] values, int offset);

}
