/*
 * Places and edits an animated circle defined by two tracked points. The first down with nothing
 * selected calls finishEdit. finishEdit builds a CircleShape with both points at the touch
 * position and style channels taken from the settings, adds it to the current layer and selects
 * the end point, so the same gesture drags it out. Later downs pick the nearest handle, and moves
 * add x and y keyframes to handles at the clock time. The release either deselects or locks the
 * selection, depending on circleSelected. onEditDone copies the shape's style at the current time
 * back into the settings that finishEdit reads.
 */
package app.drawing;

import android.view.MotionEvent;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.activity.drawingactivity.DrawingActivity;

public class CircleTool extends ShapeTool
{
	private CircleShape shape;
	/**
	 * Two-float x,y buffers returned by getEndHandle and getControlHandle and refilled in place by
	 * onTimeChanged.
	 */
	private float[] otherPoint, selectedPoint;
	
	/**
	 * activeIndex value meaning no circle is selected; onMoveEvent then reacts only to a down.
	 */
	private final int unselected = -1;
	private final int firstIndex = 0;
	
	public CircleTool(final DrawingActivity activity)
	{
		super(activity);
		otherPoint = new float[2];
		selectedPoint = new float[2];
		// refresh runs before handles are allocated, so it must not touch them. It also calls
		// activity.toolPanel.refreshButtons, so the activity's panel has to exist before the tool is
		// built.
		refresh();
		// Four entries: the x and y keyframe lists for each of the two points, addressed as
		// currentIndex * 2 and currentIndex * 2 + 1.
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
		// Entries line up by index with getPaintMenuIcons. Reordering one array without the other pairs
		// labels with the wrong icons. performToolAction switches on these ids.
		return new int[] {
			R.string.EditLineColorOfCircle, R.string.EditLineUntransparencyOfCircle, R.string.EditLineWidthOfCircle, R.string.EditFilledColorOfCircle, R.string.EditFilledUntransparencyOfCircle
		};
	}

	@Override
	public final int[] getPaintMenuIcons()
	{
		return new int[] {
			R.drawable.edit_line_color, R.drawable.transparency, R.drawable.edit_line_width, R.drawable.edit_filled_color, R.drawable.transparency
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
		lastTime = time;
		if(shape == null) return;
		// the selected handle goes to selectedPoint (getControlHandle), the other to otherPoint
		switch(currentIndex)
		{
			// currentIndex 0 is the start point and 1 the end point; any other value leaves both
			// buffers unchanged.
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
		// Returns the same buffer on every call. onTimeChanged overwrites it in place, so a caller
		// holding it sees the new positions.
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
	public final void performToolAction(final int menuTextId)
	{
		switch(menuTextId)
		{
			// Every case dereferences shape, so a circle must be selected. Colour edits chain
			// askTransparency, passing true for the stroke alpha and false for the fill alpha.
			case R.string.EditLineColorOfCircle:
				openEditorFor(shape.strokeColor);
				askTransparency(shape.strokeAlpha, true);
				break;
			case R.string.EditLineUntransparencyOfCircle:
				openParameterEditor(shape.strokeAlpha, 0, 255);
				break;
			case R.string.EditLineWidthOfCircle:
				// Width is bounded from 1 up to serviceBinder.maxAnimationDuration.
				openParameterEditor(shape.strokeWidth, 1, globalData.serviceBinder.maxAnimationDuration);
				break;
			case R.string.EditFilledColorOfCircle:
				openEditorFor(shape.fillColor);
				askTransparency(shape.fillAlpha, false);
				break;
			case R.string.EditFilledUntransparencyOfCircle:
				openParameterEditor(shape.fillAlpha, 0, 255);
				break;
		}
	}

	@Override
	protected final void onPointAnimationTouch(final MotionEvent event, final int clock)
	{
		// Records the raw touch position as keyframes at clock for whichever point currentIndex
		// selects.
		handles[currentIndex * 2].addPoint((int)event.getX(), clock);
		handles[currentIndex * 2 + 1].addPoint((int)event.getY(), clock);
	}

	@Override
	protected final void finishEdit()
	{
		isLocked = false;
		// Start and end get separate PointLists at the same spot, so dragging one point later adds
		// keyframes to its own lists only.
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
		
		final PointList fillColorPoints = new PointList(globalData.settings.fillColor, globalData.settings.currentTime);
		final Channel fillColor = new Channel(new PointListHandle(fillColorPoints));
		
		// With circleFilled off, the fill alpha starts at 0, leaving the new circle unfilled until
		// it is edited.
		final PointList fillAlphaPoints = globalData.settings.circleFilled ? new PointList(globalData.settings.fillAlpha, globalData.settings.currentTime) : new PointList(0, globalData.settings.currentTime);
		final Channel fillAlpha = new Channel(new PointListHandle(fillAlphaPoints));
		
		int lastFrame;
		// currentTime 10, timeBlock 5 and depth 12 give min(14, 12) = 12, so the circle is clipped
		// to the canvas depth.
		if(globalData.settings.menuShown)
			lastFrame = Math.min(globalData.settings.currentTime + globalData.settings.timeBlock - 1, globalData.project.canvasSize.depth);
		else
			lastFrame = globalData.project.canvasSize.depth;
		shape = new CircleShape(globalData.settings.currentTime, lastFrame, null, startPointTrack, endPointTrack, strokeColor, fillColor, strokeAlpha, fillAlpha, strokeWidth);
		
		// pick a name that is not used in the document yet
		String shapeName;
		// Exits only once getDisplayName returns a name that layers.containsName does not find.
		do {
			shapeName = shape.getDisplayName();
		} while(globalData.project.layers.containsName(shapeName));
		
		globalData.project.addShape(globalData.settings.currentLayer, shape, shapeName);
		// Runs after shape has been replaced, so the handle data comes from the new circle.
		syncHandlesFromShape();
		updateHandlePositions(globalData.settings.currentTime);
	}

	@Override
	protected final void onEditDone()
	{
		// These are the settings finishEdit reads, so the next circle starts with this one's style
		// at currentTime.
		globalData.settings.strokeColor = shape.strokeColor.valueAt(globalData.settings.currentTime);
		globalData.settings.strokeAlpha = shape.strokeAlpha.valueAt(globalData.settings.currentTime);
		globalData.settings.fillColor = shape.fillColor.valueAt(globalData.settings.currentTime);
		globalData.settings.fillAlpha = shape.fillAlpha.valueAt(globalData.settings.currentTime);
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
	protected final void onMoveEvent(final MotionEvent event, final int clock)
	{
		if(activeIndex == unselected)
		{
			if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
				tmpPoint.set((int)event.getX(), (int)event.getY());
				finishEdit();
				activeIndex = firstIndex;
				// currentIndex 1 with hasChanged true lets the moves of this same gesture drag the
				// end point while the start stays at the touch.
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
					// A negative result means no handle was hit. hasChanged false then makes moves
					// return early until a later down hits one.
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
					handles[currentIndex * 2].addPoint(dragStart.x, clock);
					handles[currentIndex * 2 + 1].addPoint(dragStart.y, clock);
					// handlePositions is updated directly, so the drawn handle follows the finger
					// without another updateHandlePositions call.
					handlePositions[currentIndex * 2] = dragStart.x;
					handlePositions[currentIndex * 2 + 1] = dragStart.y;
					break;
				case MotionEvent.ACTION_UP:
					// this.mode is the inherited field, and releases outside modeIdle change
					// nothing. Time adjustment happens only while isLocked is false, that is,
					// before the selection is locked.
					if(this.mode != modeIdle) return;
					if(!isLocked && globalData.settings.autoTimeBlock)
						activity.toolPanel.adjustTime(true);
					// Unless circleSelected is on, the first release drops the tool's
					// reference to the shape, which stays in the document. Otherwise isLocked is
					// set, so later releases neither reopen the panel nor deselect.
					if(!isLocked && !globalData.settings.circleSelected)
						refresh();
					else
						isLocked = true;
					break;
			}
		}
	}

	public final boolean loadShape(final Shape editingShape)
	{
		// An argument that is not a CircleShape throws ClassCastException. On a failed commit,
		// only the shape field has changed.
		shape = (CircleShape)editingShape;
		if(!shape.commit()) return false;
		
		activeIndex = firstIndex;
		currentIndex = firstIndex + 1;
		syncHandlesFromShape();
		updateHandlePositions(globalData.settings.currentTime);
		
		// Locked from the start, so releases on a loaded circle neither adjust time nor deselect
		// it.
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
