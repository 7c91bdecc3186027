/*
 * Evaluates a PointList as a step function of time: between keys the earlier key's value holds,
 * before the first key the first value is used, and an empty list gives 0. It can also list its
 * keys and their times.
 */
package app.drawing;

import java.util.Vector;

public class PointListHandle extends CurveHandle {
	public PointListHandle(PointList anchor) {
		super(anchor);
	}
	
	@Override
	public final int valueAt(int time) {
        // The shared lookup bracket is filled and read under one lock, so concurrent calls do not
        // mix their results.
        synchronized (lookup)
        {

            anchor.locate(time, lookup);
            int result;
            if (lookup.exact != null)
            {
                result = lookup.exact.value;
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
        final PointList anchor = this.anchor;
        // The Vector is new, and each entry is a new TimedValue built from the stored key.
        final Vector<TimedValue> result = new Vector<TimedValue>(anchor.points.size());
        for (int i = 0; i < anchor.points.size(); i++)
        {
        	result.add(new TimedValue(anchor.points.elementAt(i)));
        }
        return result;
	}
	
	@Override
	public final Vector<Integer> getKeyTimes() {
		// Times come out in the anchor's stored order, one per key.
		final Vector<TimedValue> list = this.anchor.points;
        final int len = list.size();
        final Vector<Integer> keyTimes = new Vector<Integer>(list.size());
        for (int i = 0; i < len; i++) {
        	keyTimes.add(Integer.valueOf(list.elementAt(i).time));
        }
        return keyTimes;
	}
	
	@Override
	public final void writePrimary(DataBuffer out) {
		super.writePrimary(out);
	}

	public PointListHandle(DataBuffer in) {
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
