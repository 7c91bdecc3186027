package app.drawing;

public final class TimedValue
{
	public int time;
	public int value;

	/**
	 * Argument order is time first, then value.
	 */
	public TimedValue(int time, int value)
	{
		this.time = time;
		this.value = value;
	}

	public TimedValue(TimedValue src)
	{
		this.time = src.time;
		this.value = src.value;
	}
}
