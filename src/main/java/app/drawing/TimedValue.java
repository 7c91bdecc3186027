package app.drawing;

public final class TimedValue
{
	public int value;
	public int time;

	/**
	 * Argument order is value first, then time.
	 */
	public TimedValue(int value, int time)
	{
		this.value = value;
		this.time = time;
	}

	public TimedValue(TimedValue src)
	{
		this.value = src.value;
		this.time = src.time;
	}
}
