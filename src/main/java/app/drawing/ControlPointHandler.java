/*
 * Feeds integer values into a channel as keys of its point list, at the current time or a given
 * time, always returning true; startHold inserts a key at the index, then re-reads that list for
 * later writes.
 */
package app.drawing;

public class ControlPointHandler extends BaseDataHolder {
	@SuppressWarnings("unused")
	private static final String TAG = ControlPointHandler.class.getName();
	private PointList anchor;
	private Channel channel;

	public ControlPointHandler(Channel channel) {
		this.channel = channel;
		this.anchor = channel.asPointList();
	}

	@Override
	public final boolean setValue(int value)
	{
		anchor.addPoint(value, globalData.settings.currentTime);
		return true;
	}
	
	@Override
	public final boolean setValueAtTime(int value, int time)
	{
		anchor.addPoint(value, time);
		return true;
	}
	
	@Override
	public final void startHold(int index) {
		channel.insertKey(index);
		anchor = channel.asPointList();
	}
}
