/*
 * Gives a position over time in one of two modes. In mode 0, two Channels supply x and y
 * separately; in mode 1, a PointMapper supplies the whole point and both channels wrap it. Saving
 * is split: writePrimary stores the channels, which the DataBuffer constructor reads back, and
 * writeSecondary stores the mode and mapper, which readFrom restores.
 */
package app.drawing;

import android.graphics.Point;

import java.util.Vector;

public class PositionTrack implements Savable
{
	private static final String TAG = PositionTrack.class.getName();
	public PointMapper mapper = null;
	public int mode;
	public final Channel xChannel;
	public final Channel yChannel;

	private PositionTrack(Channel xChannel, Channel yChannel)
	{
		mode = 0;
		this.xChannel = xChannel;
		this.yChannel = yChannel;
		mapper = null;
	}

	public PositionTrack(PointMapper mapper)
	{
		mode = 1;
		this.mapper = mapper;
		this.xChannel = new Channel(mapper);
		this.yChannel = new Channel(mapper);
	}

	public PositionTrack(DataBuffer dataBuffer)
	{
		// Reads the channels in the order writePrimary wrote them. Mode stays 0 and mapper stays
		// null until readFrom runs.
		this.xChannel = (Channel)(dataBuffer.readObject());
		this.yChannel = (Channel)(dataBuffer.readObject());
	}

	public PositionTrack(Curve xCurve, Curve yCurve)
	{
		this(new Channel(xCurve), new Channel(yCurve));
	}

	public PositionTrack(PointList xPoints, PointList yPoints)
	{
		this(new PointListHandle(xPoints), new PointListHandle(yPoints));
	}

	public final void setMapper(PointMapper mapper)
	{
		mode = 1;
		this.mapper = mapper;
		xChannel.setCurve(mapper);
		yChannel.setCurve(mapper);
	}

	public final void getPosition(int time, float[] target, int offset)
	{
		// target needs room at offset and offset + 1; in mode 1 the mapper fills it.
		if(mode == 0)
		{
			target[offset] = xChannel.valueAt(time);
			target[offset + 1] = yChannel.valueAt(time);
		}
		else
		{
			mapper.mapPoints(this, time, target, offset);
		}
	}

	public final void getPointPosition(int frame, Point pt)
	{
		if(mode == 0)
		{
			pt.x = xChannel.valueAt(frame);
			pt.y = yChannel.valueAt(frame);
		}
		else
		{
			mapper.mapPoint(this, frame, pt);
		}
	}

	public final Vector<Integer> getKeyTimes()
	{
		Vector<Integer> x = xChannel.getKeyTimes();
		Vector<Integer> y = yChannel.getKeyTimes();
		// Merges both channels' key times into one new vector through insertAllSorted.
		Vector<Integer> frames = new Vector<Integer>();
		MiscUtils.insertAllSorted(frames, x);
		MiscUtils.insertAllSorted(frames, y);
		return(frames);
	}

	public final boolean isValid()
	{
		// Because of the &&, the y channel is not evaluated once the x channel reports false.
		return xChannel.evaluate() && yChannel.evaluate();
	}

	public final Vector<Vector<TimedValue>> getChannels()
	{
		Vector<Vector<TimedValue>> channels = new Vector<Vector<TimedValue>>(2);
		channels.add(xChannel.getPoints());
		channels.add(yChannel.getPoints());
		return channels;
	}

	public final void insertKey(int time)
	{
		// Keys are added only in mode 0; a mapped track is left unchanged.
		if(mode != 1)
		{
			xChannel.insertKey(time);
			yChannel.insertKey(time);
		}
	}

	@Override
	public final void writePrimary(DataBuffer output)
	{
		output.writeObject(xChannel);
		output.writeObject(yChannel);
	}

	@Override
	public final void writeSecondary(DataBuffer output)
	{
		output.writeInt(mode);
		output.writeObject(mapper);
	}

	@Override
	public final void readFrom(DataBuffer input)
	{
		mode = input.readInt();
		mapper = (PointMapper)input.readObject();
	}

	@Override
	public final void onLoaded()
	{
	}

}
