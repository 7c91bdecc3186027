/*
 * Adapts Curve for curves that ignore the calling Channel: each Curve method drops the context and
 * calls the matching abstract method, and isEnabled is always true.
 */
package app.drawing;

import java.util.Vector;

public abstract class ConstantCurve implements Curve
{
	@Override
	public final boolean isEnabled(Channel context)
	{
		return true;
	}

	@Override
	public final int valueAt(Channel context, int time)
	{
		return valueAt(time);
	}

	@Override
	public final Vector<TimedValue> getPoints(Channel context)
	{
		return getPoints();
	}

	@Override
	public final Vector<Integer> getKeyTimes(Channel context)
	{
		return getKeyTimes();
	}

	public abstract int valueAt(int time);

	public abstract Vector<TimedValue> getPoints();

	public abstract Vector<Integer> getKeyTimes();

}
