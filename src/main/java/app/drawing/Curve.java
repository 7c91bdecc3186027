/*
 * Time-indexed integer source whose methods are each queried on behalf of a calling Channel.
 */
package app.drawing;

import java.util.Vector;

public interface Curve extends Savable
{
	int valueAt(Channel context, int time);

	boolean isEnabled(Channel context);

	Vector<TimedValue> getPoints(Channel context);

	Vector<Integer> getKeyTimes(Channel context);

}
