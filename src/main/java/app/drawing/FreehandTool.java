/*
 * Draws a freehand curve and then edits it. A down with nothing selected calls finishEdit.
 * finishEdit builds a CurveShape with no position tracks and style channels from the settings,
 * feeds it the touch point through rebuildShape and adds it to the current layer. Each later move
 * passes the new touch point to rebuildShape, which hands it to shape.bindProperties and
 * reallocates handles, handlePositions and sampledPoints to the shape's point count. The release
 * switches activeIndex to editingHandles, after which events go to dragHandles, unless the release
 * deselects. onTimeChanged samples the curve into sampledPoints, and getEndHandle reads the first
 * and last point from there.
 */
package app.drawing;

import android.view.MotionEvent;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.activity.drawingactivity.DrawingActivity;

import java.util.Vector;

/**
 * Tool that records a freehand CurveShape while the finger moves, then edits it through handles.
 * activeIndex goes from unselected (-1) to drawingStroke while drawing, then to editingHandles once
 * the stroke is released or a shape is loaded.
 */
public class FreehandTool extends ShapeTool
{
	private CurveShape shape;
	/**
	 * sampledPoints holds two floats per curve point and is filled by onTimeChanged; boundsPoints
	 * is the four-float result buffer of getEndHandle.
	 */
	private float[] sampledPoints, boundsPoints;
	
	private final int unselected = -1;
	private final int drawingStroke = 0;
	private final int editingHandles = 1;
	
	/**
	 * Used while the curve is closed, so its last label is the open action; each label pairs by
	 * index with closedCurveIconIds.
	 */
	private static final int[] closedCurveLabelIds = { R.string.EditLineColorOfHandWritingCurve, R.string.EditLineUntransparencyOfHandWritingCurve, R.string.EditLineWidthOfHandWritingCurve, R.string.EditFilledColorOfHandWritingCurve, R.string.EditFilledUntransparencyOfHandWritingCurve, R.string.OpenTheSequenceOfHandWritingCurve };
	private static final int[] closedCurveIconIds = { R.drawable.edit_line_color, R.drawable.transparency, R.drawable.edit_line_width, R.drawable.edit_filled_color, R.drawable.transparency, R.drawable.transparency };
	
	/**
	 * Used while the curve is open, so its last entry offers closing instead.
	 */
	private static final int[] openCurveLabelIds = { R.string.EditLineColorOfHandWritingCurve, R.string.EditLineUntransparencyOfHandWritingCurve, R.string.EditLineWidthOfHandWritingCurve, R.string.EditFilledColorOfHandWritingCurve, R.string.EditFilledUntransparencyOfHandWritingCurve, R.string.CloseTheSequenceOfHandWritingCurve };
	private static final int[] openCurveIconIds = { R.drawable.edit_line_color, R.drawable.transparency, R.drawable.edit_line_width, R.drawable.edit_filled_color, R.drawable.transparency, R.drawable.transparency };
	
	public FreehandTool(final DrawingActivity activity)
	{
		super(activity);
		boundsPoints = new float[4];
		refresh();
	}

	@Override
	public final int[] getPaintMenuStrings()
	{
		// Dereferences shape, so a shape must be set. isClosed picks which of the two sets is
		// offered.
		if(shape.isClosed())
			return closedCurveLabelIds;
		return openCurveLabelIds;
	}

	@Override
	public final int[] getPaintMenuIcons()
	{
		if(shape.isClosed())
			return closedCurveIconIds;
		return openCurveIconIds;
	}

	@Override
	public final boolean isEditing()
	{
		return true;
	}

	@Override
	public final int[] getEditMenuStrings()
	{
		switch(activeIndex)
		{
			// Only a finished stroke (editingHandles) gets an empty array. While drawing, or with
			// nothing selected, the result is null.
			case editingHandles:
				return new int[] {};
			default:
				return null;
		}
	}

	@Override
	public final int[] getEditMenuIcons()
	{
		switch(activeIndex)
		{
			case editingHandles:
				return new int[] {};
			default:
				return null;
		}
	}

	@Override
	public final void performToolAction(final int rotationId)
	{
		switch(rotationId)
		{
			case R.string.EditLineColorOfHandWritingCurve:
				openEditorFor(shape.strokeColor);
				askTransparency(shape.strokeAlpha, true);
				break;
			case R.string.EditLineUntransparencyOfHandWritingCurve:
				openParameterEditor(shape.strokeAlpha, 0, 255);
				break;
			case R.string.EditLineWidthOfHandWritingCurve:
				openParameterEditor(shape.strokeWidth, 1, globalData.serviceBinder.maxAnimationDuration);
				break;
			case R.string.EditFilledColorOfHandWritingCurve:
				openEditorFor(shape.fillColor);
				askTransparency(shape.fillAlpha, false);
				break;
			case R.string.EditFilledUntransparencyOfHandWritingCurve:
				openParameterEditor(shape.fillAlpha, 0, 255);
				break;
			// Writes 0 at time 0 into the closed channel's list; the close case writes 1 instead.
			case R.string.OpenTheSequenceOfHandWritingCurve:
				shape.closed.asPointList().addPoint(0, 0);
				break;
			case R.string.CloseTheSequenceOfHandWritingCurve:
				shape.closed.asPointList().addPoint(1, 0);
				break;
		}
		
		// Redraws after any id, matched or not, so a toggled closed state shows at once.
		activity.drawingView.drawFrame();
	}

	@Override
	protected final void release()
	{
	}

	// appends the current touch position as a new point of the curve
	private void rebuildShape()
	{
		final PointList pointX = new PointList(tmpPoint.x, globalData.settings.currentTime);
		final PointList pointY = new PointList(tmpPoint.y, globalData.settings.currentTime);
		final PositionTrack pointTrack = new PositionTrack(pointX, pointY);

		final Vector<PositionTrack> tracks = new Vector<PositionTrack>(1);
		tracks.add(pointTrack);
		// Each call passes a fresh one-track vector holding only the latest touch point, placed at
		// currentTime.
		shape.bindProperties(tracks, null);
		
		// The point count changes on every call, so the handle arrays and sampledPoints are
		// reallocated at two floats per point. handles must be resized before syncHandlesFromShape and
		// updateHandlePositions use it.
		handles = new PointList[shape.points.length * 2];
		handlePositions = new float[handles.length];
		
		syncHandlesFromShape();
		updateHandlePositions(globalData.settings.currentTime);
		// Sized to the new count; for example, 5 points give 10 floats, so getEndHandle reads the
		// last point from indices 8 and 9.
		sampledPoints = new float[shape.points.length * 2];
	}
	
	@Override
	public final void refresh()
	{
		activeIndex = unselected;
		shape = null;
		// handles and handlePositions are dropped here and must be reallocated by rebuildShape or
		// loadShape before their next use.
		handlePositions = null;
		handles = null;
		activity.toolPanel.refreshButtons();
	}

	public final boolean loadShape(final Shape editingShape)
	{
		// isLocked is set before the commit check, so it stays true even when this returns false.
		isLocked = true;
		shape = (CurveShape)editingShape;
		if(!shape.commit())
			return false;
		
		// The arrays are sized from the loaded curve's point count before syncHandlesFromShape
		// fills them.
		handles = new PointList[shape.points.length * 2];
		handlePositions = new float[handles.length];
		sampledPoints = new float[shape.points.length * 2];
		
		// editingHandles sends later events straight to dragHandles and makes the edit menus
		// non-null.
		activeIndex = editingHandles;
		syncHandlesFromShape();
		updateHandlePositions(globalData.settings.currentTime);
		
		activity.toolPanel.refreshButtons();
		return true;
	}

	@Override
	public final Shape getShape()
	{
		return shape;
	}

	@Override
	public final void reset()
	{
	}

	@Override
	public final void onTimeChanged(final int time)
	{
		lastTime = time;
		if(shape == null) return;
		// computePoints writes into sampledPoints, so that array has to match the shape's point
		// count; rebuildShape and loadShape keep it at that size.
		shape.computePoints(time, sampledPoints);
	}

	@Override
	public final float[] getEndHandle()
	{
		if(shape == null) return null;
		// first and last point of the curve
		boundsPoints[0] = sampledPoints[0];
		boundsPoints[1] = sampledPoints[1];
		boundsPoints[2] = sampledPoints[sampledPoints.length - 2];
		boundsPoints[3] = sampledPoints[sampledPoints.length - 1];
		return boundsPoints;
	}

	@Override
	public final float[] getControlHandle()
	{
		return null;
	}

	@Override
	public final void truncateLinkedHandles(final int modeNew)
	{
	}

	@Override
	protected final void onPointAnimationTouch(final MotionEvent event, final int mode)
	{
	}

	@Override
	protected final void onEditDone()
	{
		// Stores the curve's style at currentTime into the settings that finishEdit reads for the
		// next curve.
		globalData.settings.strokeColor = shape.strokeColor.valueAt(globalData.settings.currentTime);
		globalData.settings.strokeAlpha = shape.strokeAlpha.valueAt(globalData.settings.currentTime);
		globalData.settings.lineWidth = shape.strokeWidth.valueAt(globalData.settings.currentTime);
		globalData.settings.fillColor = shape.fillColor.valueAt(globalData.settings.currentTime);
		globalData.settings.fillAlpha = shape.fillAlpha.valueAt(globalData.settings.currentTime);
	}

	@Override
	public final float[] getStartHandle()
	{
		return null;
	}

	@Override
	protected final void finishEdit()
	{
		isLocked = false;
		
		// Starts with no tracks; rebuildShape supplies the first point once the shape is built.
		final Vector<PositionTrack> positionTracks = new Vector<PositionTrack>();
		
		final PointList strokeWidthPoints = new PointList(globalData.settings.lineWidth, globalData.settings.currentTime);
		final Channel channelStrokeWidth = new Channel(new PointListHandle(strokeWidthPoints));
		
		final PointList strokeColorPoints = new PointList(globalData.settings.strokeColor, globalData.settings.currentTime);
		final Channel strokeColor = new Channel(new PointListHandle(strokeColorPoints));
		
		final PointList fillColorPoints = new PointList(globalData.settings.fillColor, globalData.settings.currentTime);
		final Channel fillColor = new Channel(new PointListHandle(fillColorPoints));
		
		final PointList strokeAlphaPoints = new PointList(globalData.settings.strokeAlpha, globalData.settings.currentTime);
		final Channel strokeAlpha = new Channel(new PointListHandle(strokeAlphaPoints));
		
		// With curveFilled off, the fill alpha starts at 0.
		final PointList fillAlphaPoints = globalData.settings.curveFilled ? new PointList(globalData.settings.fillAlpha, globalData.settings.currentTime) : new PointList(0, globalData.settings.currentTime);
		final Channel fillAlpha = new Channel(new PointListHandle(fillAlphaPoints));
		
		// Value 0 at time 0, the same keyframe that performToolAction writes for the open action.
		final PointList closedPoints = new PointList(0, 0);
		final Channel closed = new Channel(new PointListHandle(closedPoints));
		
		int lastFrame;
		// Example: currentTime 20, timeBlock 10 and depth 100 give lastFrame 29.
		if(globalData.settings.menuShown)
			lastFrame = Math.min(globalData.settings.currentTime + globalData.settings.timeBlock - 1, globalData.project.canvasSize.depth);
		else
			lastFrame = globalData.project.canvasSize.depth;
		shape = new CurveShape(globalData.settings.currentTime, lastFrame, positionTracks, strokeColor, fillColor, strokeAlpha, fillAlpha, channelStrokeWidth, closed);
		
		// Runs before naming and addShape, so the curve already has the touch point and sized
		// handle arrays when it enters the layer.
		rebuildShape();
		
		// pick a name that is not used in the document yet
		String shapeName;
		// Leaves only when a call returns a name that layers.containsName does not find.
		do {
			shapeName = shape.getDisplayName();
		} while(globalData.project.layers.containsName(shapeName));
		
		globalData.project.addShape(globalData.settings.currentLayer, shape, shapeName);
	}

	@Override
	protected final void onMoveEvent(final MotionEvent event, final int mode)
	{
		if(activeIndex == editingHandles)
			dragHandles(event, mode);
		else
		{
			switch(event.getAction())
			{
				case MotionEvent.ACTION_MOVE:
					// Moves with nothing selected are ignored; only drawingStroke adds points.
					if(activeIndex == drawingStroke)
					{
						tmpPoint.set((int)event.getX(), (int)event.getY());
						rebuildShape();
					}
					break;
				case MotionEvent.ACTION_UP:
					// Set before the mode check, so even a release outside modeIdle moves the tool
					// to handle editing.
					activeIndex = editingHandles;
					// this.mode is the inherited field, not the mode parameter.
					if(this.mode != modeIdle) return;
					if(!isLocked && globalData.settings.autoTimeBlock)
						activity.toolPanel.adjustTime(true);
					// Unless curveSelected is on, refresh deselects and sets activeIndex
					// back to unselected, undoing the assignment above.
					if(!isLocked && !globalData.settings.curveSelected)
						refresh();
					else
						isLocked = true;
					break;
				case MotionEvent.ACTION_DOWN:
					// A down during drawingStroke is ignored, so a stroke cannot restart until the
					// release.
					if(activeIndex == unselected)
					{
						tmpPoint.set((int)event.getX(), (int)event.getY());
						finishEdit();
						activeIndex = drawingStroke;
						activity.toolPanel.refreshButtons();
					}
					break;
			}
		}
	}
}
