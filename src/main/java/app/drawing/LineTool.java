/*
 * Places and edits an animated straight line between two tracked points. A down with nothing
 * selected calls finishEdit. finishEdit puts both endpoints at the touch, seeds stroke colour,
 * alpha and width from the settings, adds the LineShape to the current layer and selects the end
 * point, so the same gesture stretches it. While a line is selected, downs choose the nearest
 * handle and moves write x and y keyframes into handles. The release deselects unless lineSelected
 * is on. Only stroke properties exist, so the paint menu and onEditDone cover three values.
 */
package app.drawing;

import android.view.MotionEvent;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.activity.drawingactivity.DrawingActivity;

public class LineTool extends ShapeTool
{
	private LineShape shape;
	/**
	 * x,y buffers for the unselected and the selected endpoint, shared with callers of
	 * getEndHandle and getControlHandle.
	 */
	private float[] otherPoint, selectedPoint;
	
	private final int unselected = -1;
	private final int firstIndex = 0;
	
	public LineTool(final DrawingActivity activity)
	{
		super(activity);
		otherPoint = new float[2];
		selectedPoint = new float[2];
		refresh();
		// Two endpoints times x and y, assigned after refresh, which does not read them.
		handles = new PointList[4];
		handlePositions = new float[4];
	}

	@Override
	public final int[] getEditMenuStrings()
	{
		return new int[] {};
	}

	@Override
	public final int[] getPaintMenuStrings()
	{
		// Same order as getPaintMenuIcons; performToolAction switches on these ids.
		return new int[] {
			R.string.EditLineColorOfLine, R.string.EditLineUntransparencyOfLine, R.string.EditLineWidthOfLine
		};
	}

	@Override
	public final int[] getPaintMenuIcons()
	{
		return new int[] {
			R.drawable.edit_line_color, R.drawable.transparency, R.drawable.edit_line_width
		};
	}

	@Override
	public final int[] getEditMenuIcons()
	{
		return new int[] {};
	}

	@Override
	public final boolean isEditing()
	{
		return true;
	}

	@Override
	public final void reset()
	{
	}

	@Override
	protected final void release()
	{
	}

	@Override
	public final float[] getStartHandle()
	{
		return null;
	}

	@Override
	public final void onTimeChanged(final int time)
	{
		// lastTime records the time even when no shape is selected.
		lastTime = time;
		if(shape == null)
			return;
		
		// the selected handle goes to selectedPoint (getControlHandle), the other to otherPoint
		switch(currentIndex)
		{
			// currentIndex 0 selects the start point and 1 the end point; any other value leaves
			// the buffers as they were.
			case 0:
				shape.endPoint.getPosition(time, otherPoint, 0);
				shape.startPoint.getPosition(time, selectedPoint, 0);
				break;
			case 1:
				shape.startPoint.getPosition(time, otherPoint, 0);
				shape.endPoint.getPosition(time, selectedPoint, 0);
				break;
		}
	}

	@Override
	public final float[] getEndHandle()
	{
		// Shared buffer refilled by onTimeChanged; null while nothing is selected.
		return shape == null ? null : otherPoint;
	}

	@Override
	public final float[] getControlHandle()
	{
		return shape == null ? null : selectedPoint;
	}

	@Override
	public final void truncateLinkedHandles(final int time)
	{
	}

	@Override
	public final void performToolAction(final int rotationId)
	{
		switch(rotationId)
		{
			case R.string.EditLineColorOfLine:
				// All cases read shape, so they need a selected line; the colour case follows up
				// with askTransparency on the stroke alpha.
				openEditorFor(shape.strokeColor);
				askTransparency(shape.strokeAlpha, true);
				break;
			case R.string.EditLineUntransparencyOfLine:
				openParameterEditor(shape.strokeAlpha, 0, 255);
				break;
			case R.string.EditLineWidthOfLine:
				openParameterEditor(shape.strokeWidth, 1, globalData.serviceBinder.maxAnimationDuration);
				break;
		}
	}

	@Override
	protected final void onPointAnimationTouch(final MotionEvent event, final int clock)
	{
		// Keyframes the touch x and y at clock onto the point picked by currentIndex, at entries
		// currentIndex * 2 and currentIndex * 2 + 1 of handles.
		handles[currentIndex * 2].addPoint((int)event.getX(), clock);
		handles[currentIndex * 2 + 1].addPoint((int)event.getY(), clock);
	}

	@Override
	protected final void finishEdit()
	{
		isLocked = false;
		// Both endpoints start at the touch point but in separate lists, so the line has zero
		// length until its end is dragged.
		final PointList startPointX = new PointList(tmpPoint.x, globalData.settings.currentTime);
		final PointList startPointY = new PointList(tmpPoint.y, globalData.settings.currentTime);
		final PointList endPointX = new PointList(tmpPoint.x, globalData.settings.currentTime);
		final PointList endPointY = new PointList(tmpPoint.y, globalData.settings.currentTime);
		final PositionTrack startPointTrack = new PositionTrack(startPointX, startPointY);
		final PositionTrack endPointTrack = new PositionTrack(endPointX, endPointY);
		
		final PointList strokeWidthPoints = new PointList(globalData.settings.lineWidth, globalData.settings.currentTime);
		final Channel strokeWidth = new Channel(new PointListHandle(strokeWidthPoints));
		
		final PointList strokeColorPoints = new PointList(globalData.settings.strokeColor, globalData.settings.currentTime);
		final Channel strokeColor = new Channel(new PointListHandle(strokeColorPoints));
		
		final PointList strokeAlphaPoints = new PointList(globalData.settings.strokeAlpha, globalData.settings.currentTime);
		final Channel strokeAlpha = new Channel(new PointListHandle(strokeAlphaPoints));
		
		int lastFrame;
		// currentTime 0, timeBlock 24 and depth 100 give lastFrame 23: a 24-frame block starting
		// at the current frame.
		if(globalData.settings.menuShown)
			lastFrame = Math.min(globalData.settings.currentTime + globalData.settings.timeBlock - 1, globalData.project.canvasSize.depth);
		else
			lastFrame = globalData.project.canvasSize.depth;
		
		shape = new LineShape(globalData.settings.currentTime, lastFrame, null, startPointTrack, endPointTrack, strokeColor, strokeAlpha, strokeWidth);
		
		// pick a name that is not used in the document yet
		String shapeName;
		// Finishes once getDisplayName gives a name that containsName does not report in layers.
		do {
			shapeName = shape.getDisplayName();
		} while(globalData.project.layers.containsName(shapeName));
		
		globalData.project.addShape(globalData.settings.currentLayer, shape, shapeName);
		
		// Handles are synced from the new shape only after it is built and added.
		syncHandlesFromShape();
		updateHandlePositions(globalData.settings.currentTime);
	}

	@Override
	protected final void onEditDone()
	{
		// finishEdit reads these three settings, so the next line inherits this one's stroke at
		// currentTime.
		globalData.settings.strokeColor = shape.strokeColor.valueAt(globalData.settings.currentTime);
		globalData.settings.strokeAlpha = shape.strokeAlpha.valueAt(globalData.settings.currentTime);
		globalData.settings.lineWidth = shape.strokeWidth.valueAt(globalData.settings.currentTime);
	}

	@Override
	public final void refresh()
	{
		activeIndex = unselected;
		shape = null;
		activity.toolPanel.refreshButtons();
	}

	@Override
	protected final void onMoveEvent(final MotionEvent event, final int mode)
	{
		if(activeIndex == unselected)
		{
			if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
				tmpPoint.set((int)event.getX(), (int)event.getY());
				finishEdit();
				activeIndex = firstIndex;
				// Selecting the end point with hasChanged true lets this gesture's moves drag it
				// while the start point stays put.
				currentIndex = firstIndex + 1;
				hasChanged = true;
				activity.toolPanel.refreshButtons();
			}
		}
		else
		{
			switch(event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					tmpPoint.set((int)event.getX(), (int)event.getY());
					// No hit leaves hasChanged false, and moves then return without keyframing.
					final int handleIndex = findNearestHandle(tmpPoint.x, tmpPoint.y, 0, 1, -1, -1);
					if(handleIndex >= 0)
					{
						currentIndex = handleIndex;
						hasChanged = true;
					}
					else
						hasChanged = false;
					break;
				case MotionEvent.ACTION_MOVE:
					if(!hasChanged) return;
				
					dragStart.set((int)event.getX(), (int)event.getY());
					// The parameter named mode is the keyframe time here, the role that clock
					// plays in onPointAnimationTouch.
					handles[currentIndex * 2].addPoint(dragStart.x, mode);
					handles[currentIndex * 2 + 1].addPoint(dragStart.y, mode);
					handlePositions[currentIndex * 2] = dragStart.x;
					handlePositions[currentIndex * 2 + 1] = dragStart.y;
					break;
				case MotionEvent.ACTION_UP:
					// this.mode is the inherited field, distinct from the mode parameter; outside
					// modeIdle the release does nothing.
					if(this.mode != modeIdle) return;
					if(!isLocked && globalData.settings.autoTimeBlock)
						activity.toolPanel.adjustTime(true);
					// Unless lineSelected is on, the first release of a new line deselects
					// it. Otherwise isLocked keeps it selected across later releases.
					if(!isLocked && !globalData.settings.lineSelected)
						refresh();
					else
						isLocked = true;
					break;
			}
		}
	}

	public final boolean loadShape(final Shape editingShape)
	{
		// An argument that is not a LineShape throws ClassCastException. On a failed commit, only
		// the shape field has changed.
		shape = (LineShape)editingShape;
		if(!shape.commit())
			return false;
		
		activeIndex = firstIndex;
		currentIndex = firstIndex + 1;
		syncHandlesFromShape();
		updateHandlePositions(globalData.settings.currentTime);
		
		// Locking here means a loaded line stays selected and releases skip adjustTime.
		isLocked = true;
		activity.toolPanel.refreshButtons();
		
		return true;
	}

	@Override
	public final Shape getShape()
	{
		return shape;
	}
}
