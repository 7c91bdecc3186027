/*
 * Evaluates a PointList as a piecewise linear function of time, holding the first or last key's
 * value outside the keyed range and giving 0 for an empty list.
 */
package app.drawing;

import java.util.Vector;

public class InterpolatedCurveHandle extends CurveHandle {
	public InterpolatedCurveHandle(PointList anchor) {
		super(anchor);
	}
	
	@Override
	public final int valueAt(int time)
    {
        // lookup is shared by every call on this handle, so locate and the reads of its result
        // stay inside one synchronized block.
        synchronized (lookup)
        {
            anchor.locate(time, lookup);
            int result;
            if (lookup.exact != null)
            {
                result = lookup.exact.value;
            } else if (lookup.before != null && lookup.after != null)
            {
                // Linear interpolation between the surrounding keys.
                final float deltaTime = lookup.after.time - lookup.before.time;
                final float deltaAmount = lookup.after.value - lookup.before.value;
                result = (int) ((time - lookup.before.time) / deltaTime * deltaAmount + lookup.before.value);
            } else if (lookup.before != null)
            {
                result = lookup.before.value;
            } else if (lookup.after != null)
            {
                result = lookup.after.value;
            } else
            {
                result = 0;
            }
            return result;
        }
    }

	@Override
	public final Vector<TimedValue> getPoints() {
		return null;
	}
	
	@Override
	public final Vector<Integer> getKeyTimes() {
		return null;
	}
	
	@Override
	public final void writePrimary(DataBuffer out) {
		super.writePrimary(out);
	}

	public InterpolatedCurveHandle(DataBuffer in) {
		super(in);
	}
	
	@Override
	public final void writeSecondary(DataBuffer out) {		
		super.writeSecondary(out);
	}
	
	@Override
	public final void readFrom(DataBuffer in) {
		super.readFrom(in);
	}
	
	@Override
	public final void onLoaded() {
		super.onLoaded();
	}
}
