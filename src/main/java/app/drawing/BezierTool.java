/*
 * Creates an animated cubic Bezier sequence shape, then hands touch handling to the inherited
 * sequence-editing code. A down while activeIndex is STATE_NONE calls finishEdit. finishEdit
 * builds a CubicBezierSequence with no position tracks and with channels seeded from the current
 * settings, then adds it to the current layer. The tool then switches to STATE_DRAWING, so later
 * events go to onTouchEvent. getStartHandle exposes a slice of drawnPoints around currentIndex
 * through one reused buffer.
 */
package app.drawing;

import android.view.MotionEvent;

import cn.en.personal.ypt.TinyCreator.activity.drawingactivity.DrawingActivity;

import java.util.Vector;

public class BezierTool extends BezierSequenceTool
{
	/**
	 * Eight-float buffer reused by every getStartHandle call, so each call overwrites what the
	 * previous caller received.
	 */
	private float[] segmentPoints;
	
	public BezierTool(final DrawingActivity activity)
	{
		super(activity);
		segmentPoints = new float[8];
	}
	
	@Override
	protected final void finishEdit()
	{
		isLocked = false;
		final Vector<PositionTrack> positionTracks = new Vector<PositionTrack>();
		
		final PointList strokeWidthPoints = new PointList(globalData.settings.lineWidth, globalData.settings.currentTime);
		final Channel channelStrokeWidth = new Channel(new PointListHandle(strokeWidthPoints));
		
		final PointList strokeColorPoints = new PointList(globalData.settings.strokeColor, globalData.settings.currentTime);
		final Channel strokeColor = new Channel(new PointListHandle(strokeColorPoints));
		
		final PointList strokeAlphaPoints = new PointList(globalData.settings.strokeAlpha, globalData.settings.currentTime);
		final Channel strokeAlpha = new Channel(new PointListHandle(strokeAlphaPoints));
		
		final PointList fillColorPoints = new PointList(globalData.settings.fillColor, globalData.settings.currentTime);
		final Channel fillColor = new Channel(new PointListHandle(fillColorPoints));
		
		// With penFilled off, fill alpha starts at 0 at currentTime instead of at the fillAlpha
		// setting.
		final PointList fillAlphaPoints = globalData.settings.penFilled ? new PointList(globalData.settings.fillAlpha, globalData.settings.currentTime) : new PointList(0, globalData.settings.currentTime);
		final Channel fillAlpha = new Channel(new PointListHandle(fillAlphaPoints));
		
		final PointList closedPoints = new PointList(0, 0);
		final Channel closed = new Channel(new PointListHandle(closedPoints));
		
		final Channel[] smoothFlags = new Channel[0];
		final Channel[] enteringMergedFlags = new Channel[0];
		final Channel[] leavingMergedFlags = new Channel[0];
		
		int lastFrame;
		// With the menu shown, the shape spans one time block: currentTime 10, timeBlock 5 and
		// depth 100 give lastFrame min(14, 100) = 14. Otherwise it runs to the canvas depth.
		if(globalData.settings.menuShown)
			lastFrame = Math.min(globalData.settings.currentTime + globalData.settings.timeBlock - 1, globalData.project.canvasSize.depth);
		else
			lastFrame = globalData.project.canvasSize.depth;
		curve = new CubicBezierSequence(globalData.settings.currentTime, lastFrame, positionTracks, strokeColor, fillColor, strokeAlpha, fillAlpha, channelStrokeWidth, closed, smoothFlags, enteringMergedFlags, leavingMergedFlags);
		release();
		
		// pick a name that is not used in the document yet
		String shapeName;
		// Ends only when a getDisplayName call returns a name that layers.containsName does not
		// report.
		do {
			shapeName = curve.getDisplayName();
		} while(globalData.project.layers.containsName(shapeName));
		
		globalData.project.addShape(globalData.settings.currentLayer, curve, shapeName);
	}
	
	@Override
	public final float[] getStartHandle()
	{
		if(curve == null) return null;
		// the four points of the segment holding the current handle
		final int segmentIndex = currentIndex / 3 * 3 + 1;
		// With currentIndex 5, segmentIndex is 5 / 3 * 3 + 1 = 4, so floats 6 to 9 and then 8 to
		// 11 of drawnPoints fill the buffer. currentIndex 0 reads floats 0 to 3 and then 2 to 5.
		System.arraycopy(drawnPoints, segmentIndex * 2 - 2, segmentPoints, 0, 4);
		System.arraycopy(drawnPoints, segmentIndex * 2, segmentPoints, 4, 4);
		return segmentPoints;
	}

	@Override
	protected final void onMoveEvent(final MotionEvent event, final int clock)
	{
		if(activeIndex == STATE_NONE)
		{
			if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
				tmpPoint.set((int)event.getX(), (int)event.getY());
				finishEdit();
				activeIndex = STATE_DRAWING;
				// currentIndex 2 and hasChanged true mark the new curve as being dragged from its
				// first event. Since activeIndex is no longer STATE_NONE, the next event goes to
				// onTouchEvent.
				currentIndex = 2;
				hasChanged = true;
				activity.toolPanel.refreshButtons();
			}
		}
		else
			onTouchEvent(event, clock);
	}
}
