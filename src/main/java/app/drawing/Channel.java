/*
 * Wraps a Curve and forwards each query to it, passing itself as the context. isPointList and
 * asPointList expose the key list when the curve is a CurveHandle. Persistence goes through
 * writeSecondary and readFrom only, which write and read the curve object.
 */
package app.drawing;

import java.util.Vector;

public class Channel implements Savable
{
	private static final String TAG = Channel.class.getName();
	private boolean evaluating = false;
	private boolean cachedResult = true;
	private Curve curve;

	public Channel(Curve curve)
	{
		if(curve != null)
			this.curve = curve;
	}

	public final void setCurve(Curve curve)
	{
		if(curve != null)
			this.curve = curve;
	}

	public final int valueAt(int time)
	{
		return curve.valueAt(this, time);	
	}

	public final boolean evaluate()
	{
		boolean result;
		// Guards against re-entry: a call made while curve.isEnabled is still running gets
		// cachedResult, which is false at that point, instead of recursing.
		if(!(evaluating))
		{
			evaluating = true;
			cachedResult = false;
			result = curve.isEnabled(this);
			evaluating = false;
		}
		else
		{
			result = cachedResult;
		}
		return result;
	}

	public final Vector<TimedValue> getPoints()
	{
		return curve.getPoints(this);
	}

	public final Vector<Integer> getKeyTimes()
	{
		return curve.getKeyTimes(this);
	}

	public final boolean isPointList()
	{
		return CurveHandle.class.isInstance(curve);
	}

	public final PointList asPointList()
	{
		return !isPointList() ? null : ((CurveHandle)(curve)).getAnchor();
	}

	public Channel(DataBuffer dataBuffer)
	{
	}

	public final void setPoints(Vector<TimedValue> points)
	{
		PointList list = new PointList(points);
		curve = new PointListHandle(list);
	}

	public final void insertKey(int time)
	{
		// Adds a key holding the value sampled at time, then drops later keys. Keys at 0, 20 and
		// 40 become 0, 20 and 30 after insertKey(30).
		if(isPointList())
		{
			int value = valueAt(time);
			asPointList().appendPoint(value, time);
			asPointList().truncateAfter(time);
		}
	}

	@Override
	public final void writePrimary(DataBuffer output)
	{
	}

	@Override
	public final void writeSecondary(DataBuffer output)
	{
		output.writeObject(curve);
	}

	@Override
	public final void readFrom(DataBuffer input)
	{
		curve = (Curve)(input.readObject());
	}

	@Override
	public final void onLoaded()
	{
	}

}
