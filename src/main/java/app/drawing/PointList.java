package app.drawing;

import java.util.Vector;

/**
 * Sorted list of TimedValue keys. cursor keeps the last lookup position, so locate calls with
 * rising times do not rescan from the start.
 */
public class PointList implements Savable
{
	private int cursor = 0; //used to accelerate the process
	public Vector<TimedValue> points;

	public PointList()
	{
		points = new Vector<TimedValue>();
	}

	public PointList(Vector<TimedValue> points)
	{
		this.points = points;
	}

	public PointList(int value, int time)
	{
		points = new Vector<TimedValue>();
		points.add(new TimedValue(value, time));
	}

	public final void addPoint(int value, int time)
	{
		insertPoint(new TimedValue(value, time));
	}

	public final void appendPoint(int value, int time)
	{
		insertPoint(new TimedValue(value, time));
	}

	/**
	 * Keeps points sorted ascending by time with no duplicate times. A later time appends, an
	 * equal time overwrites the stored value, and an earlier one goes in before the first later
	 * time.
	 */
	private void insertPoint(TimedValue tv)
	{
		if(points.size() == 0) //the first point added to the list
		{
			points.add(tv);
		}
		else if(tv.time > points.elementAt(points.size() - 1).time) //append
		{
			points.add(tv);
		}
		else if(tv.time == points.elementAt(points.size() - 1).time) //replace( last value )
		{
			points.elementAt(points.size() - 1).value = tv.value;
		}
		else if(tv.time < points.elementAt(points.size() - 1).time) //insert
		{
			for(int k = 0; k < points.size(); k++)
			{
				if(tv.time == points.elementAt(k).time) //replace
				{
					points.elementAt(k).value = tv.value;
					break;
				}
				else if(tv.time < points.elementAt(k).time)
				{
					points.insertElementAt(tv, k);
					break;
				}
			}
		}
	}

	public PointList(DataBuffer dataBuffer)
	{
	}

	/**
	 * Fills bracket with the exact match, or with the keys on either side of time. With no points
	 * all three are null. The cursor resets to 0 when time is at or below the previous key, so
	 * backward lookups still scan from the front.
	 */
	public final void locate(int time, Bracket bracket)
	{
		int last = points.size() - 1;
		if(last < 0)
		{
			bracket.exact = null;
			bracket.before = null;
			bracket.after = null;
			return;
		}
		if(cursor > last)
		{
			cursor = 0;
		}
		else if(cursor > 0)
		{
			if(points.elementAt(cursor - 1).time >= time)
				cursor = 0;
		}
		while((cursor < last) && (points.elementAt(cursor).time < time))
			++cursor;
		
		if(points.elementAt(cursor).time > time)
		{
			bracket.exact = null;
			bracket.after = points.elementAt(cursor);
			if(cursor > 0)
				bracket.before = points.elementAt(cursor - 1);
			else
				bracket.before = null;
		}
		else if(points.elementAt(cursor).time == time)
		{
			bracket.exact = points.elementAt(cursor);
			bracket.before = null;
			bracket.after = null;
		}
		else if(cursor == last)
		{
			bracket.exact = null;
			bracket.before = points.elementAt(cursor);
			bracket.after = null;
		}
	}

	/**
	 * Removes keys from the end while their time is above the given one. The first key is always
	 * kept, even if it is larger.
	 */
	public final void truncateAfter(int time)
	{
		int last = points.size() - 1;
		while(last > 0 && points.elementAt(last).time > time)
		{
			points.remove(last);
			--last;
		}
	}

	@Override
	public final void writePrimary(DataBuffer output)
	{
	}

	@Override
	public final void writeSecondary(DataBuffer output)
	{
		// Layout is the count, then value and time for each key; readFrom reads them in the same
		// order.
		output.writeInt(points.size());
		for(TimedValue tv : points)
		{
			output.writeInt(tv.value);
			output.writeInt(tv.time);
		}
	}

	@Override
	public final void readFrom(DataBuffer input)
	{
		int size = input.readInt();
		points = new Vector<TimedValue>();
		while(size-- > 0)
		{
			int value = input.readInt();
			int time = input.readInt();
			points.add(new TimedValue(value, time));
		}
	}

	@Override
	public final void onLoaded()
	{
	}

	public static final class Bracket //struct
	{
		public TimedValue exact = null;
		public TimedValue before = null;
		public TimedValue after = null;
	}
}
