/*
 * Edits an animated sequence of cubic Bezier knots through touch input and menu actions. Points of
 * the sequence come in threes: entering control, knot, leaving control. So point i belongs to knot
 * i / 3 and is a knot when i % 3 == 1, while handles and handlePositions keep an x entry at 2i and
 * a y entry at 2i + 1. activeIndex holds one of the STATE values and currentIndex the selected
 * point; touches in the drawing state build a knot in release, and other touches drag the nearest
 * handle and key its new position at the given clock. onTimeChanged fills drawnPoints, which
 * getEndHandle and getControlHandle read for the overlay.
 */
package app.drawing;

import android.view.MotionEvent;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.activity.drawingactivity.DrawingActivity;

import java.util.Vector;

public abstract class BezierSequenceTool extends ShapeTool
{
    private static final String TAG = BezierSequenceTool.class.getName();
    
    /** The id of the menu. */
    private static final int[] openMenuTextIds = { R.string.EditLineColorOfThreeJieBezierCurveSequence, 
    	R.string.EditLineUntransparencyOfThreeJieBezierCurveSequence, R.string.EditLineWidthOfThreeJieBezierCurveSequence,
    	R.string.EditFilledColorOfThreeJieBezierCurveSequence, R.string.EditFilledUntransparencyOfThreeJieBezierCurveSequence,
    	R.string.OpenTheSequenceOfThreeJieBezierCurveSequence };  
    /**
     * Index-aligned with openMenuTextIds, as the close arrays are with each other. getPaintMenuStrings
     * and getPaintMenuIcons return a matching pair, so each pair must keep the same length and order.
     */
    private static final int[] openMenuIconIds = { R.drawable.edit_line_color, R.drawable.transparency, 
    	R.drawable.edit_line_width, R.drawable.edit_filled_color, R.drawable.transparency, R.drawable.transparency };  
    /**
     * Chosen while the sequence is not closed; its last entry closes the sequence, where
     * openMenuTextIds ends with the entry that opens a closed one.
     */
    private static final int[] closeMenuTextIds = { R.string.EditLineColorOfThreeJieBezierCurveSequence,
    	R.string.EditLineUntransparencyOfThreeJieBezierCurveSequence, R.string.EditLineWidthOfThreeJieBezierCurveSequence, 
    	R.string.EditFilledColorOfThreeJieBezierCurveSequence, R.string.EditFilledUntransparencyOfThreeJieBezierCurveSequence,
    	R.string.CloseTheSequenceOfThreeJieBezierCurveSequence };  
    private static final int[] closeMenuIconIds = { R.drawable.edit_line_color, R.drawable.transparency,
    	R.drawable.edit_line_width, R.drawable.edit_filled_color, R.drawable.transparency, 
    	R.drawable.transparency };
    /**
     * Knot menus: a smooth knot is offered the not-smooth action and any other knot the smooth
     * one, each followed by continuing to draw.
     */
    private static final int[] notSmoothTextIds = { R.string.MakeTheKnotNotSmooth,
    	R.string.ContinueToDrawCreatingTheThreeJieBezierCurveSequence };
    private static final int[] notSmoothIconIds = { R.drawable.transparency, R.drawable.transparency };
    private static final int[] smoothTextIds = { R.string.MakeTheKnotSmooth,
    	R.string.ContinueToDrawCreatingTheThreeJieBezierCurveSequence };
    private static final int[] smoothIconIds = { R.drawable.transparency, R.drawable.transparency };
    /**
     * Control menus: a control of a smooth knot can be removed or departed from its partner, a
     * control of any other knot only removed.
     */
    private static final int[] removeTextIds = { R.string.RemoveTheControlerPoint,
    	R.string.DepartTheControlerPointWithTheOtherOne, R.string.ContinueToDrawCreatingTheThreeJieBezierCurveSequence };
    private static final int[] removeIconIds = { R.drawable.transparency, R.drawable.transparency, R.drawable.transparency };
    private static final int[] removeShortTextIds = { R.string.RemoveTheControlerPoint, 
    	R.string.ContinueToDrawCreatingTheThreeJieBezierCurveSequence };
    private static final int[] removeShortIconIds = { R.drawable.transparency, R.drawable.transparency };
    
    /**
     * Edit states of this tool.
     */
    protected final int STATE_NONE = -1, STATE_DRAWING = 0, STATE_KNOT_SELECTED = 1, STATE_CONTROL_SELECTED = 2;

    /**
     * The cubic Bezier curve sequence edited by this tool.
     */
    protected CubicBezierSequence curve;

    /**
     * Points cache while drawing.
     */
    protected float[] drawnPoints;

    /**
     * Temporary points used when drawing the edit handles.
     */
    protected float[] selectedHandle = new float[2], outlinePoints;

    /**
     * Initializes this tool.
     *
     * @param activity The drawing activity.
     */
    public BezierSequenceTool(DrawingActivity activity)
    {
        super(activity);
        // The tool starts with no curve and no selection; the menu getters read curve, so a curve
        // must be attached or drawn before they are used.
        refresh();
    }

    /**
     * Menu text ids for the current sequence.
     */
    @Override
    public final int[] getPaintMenuStrings()
    {
        // Only the last slot differs: a closed sequence is offered the open action and an open one
        // the close action.
        return curve.isClosed() ? openMenuTextIds : closeMenuTextIds;
    }

    @Override
    public final int[] getPaintMenuIcons()
    {
        return curve.isClosed() ? openMenuIconIds : closeMenuIconIds;
    }

    /**
     * Indicates if some edition is currently in progress.
     */
    @Override
    public final boolean isEditing()
    {
        // STATE_NONE and STATE_DRAWING both count as not editing, so only a selected knot or
        // control does.
        return activeIndex != STATE_NONE && activeIndex != STATE_DRAWING;
    }

    @Override
    public final int[] getEditMenuStrings()
    {
    	int[] ids = null;
        // Smoothness is read for knot currentIndex / 3, so a selected control gets the menu of the
        // knot it belongs to; for example point 5 maps to knot 1. Any other state yields null.
        switch (activeIndex)
        {
            case STATE_KNOT_SELECTED:
                ids = curve.isSmooth(currentIndex / 3) ? notSmoothTextIds : smoothTextIds;
                break;
            case STATE_CONTROL_SELECTED:
                ids = curve.isSmooth(currentIndex / 3) ? removeTextIds : removeShortTextIds;
                break;
        }
        return ids;
    }

    @Override
    public final int[] getEditMenuIcons()
    {
    	int[] ids = null;
        // Same choice as getEditMenuStrings, so icon ids line up with the text ids.
        switch (activeIndex)
        {
            case STATE_KNOT_SELECTED:
                ids = curve.isSmooth(currentIndex / 3) ? notSmoothIconIds : smoothIconIds;
                break;
            case STATE_CONTROL_SELECTED:
                ids = curve.isSmooth(currentIndex / 3) ?  removeIconIds : removeShortIconIds;
                break;
        }
        return ids;
    }

    @Override
    public final void performToolAction(int action) {
        // Takes both the style entries from getPaintMenuStrings and the knot and control entries from
        // getEditMenuStrings. The view is redrawn after any action.
        switch (action) {
            case R.string.EditLineColorOfThreeJieBezierCurveSequence:
                // Colour edits also ask for the matching alpha, with the flag true for the stroke
                // and false for the fill.
                openEditorFor(curve.strokeColor);
                askTransparency(curve.strokeAlpha, true);
                break;
            case R.string.EditLineUntransparencyOfThreeJieBezierCurveSequence:
                // Alpha values are bounded to 0..255; the width below is bounded from 1 up to the
                // service binder's maxAnimationDuration.
                openParameterEditor(curve.strokeAlpha, 0, 255);
                break;
            case R.string.EditLineWidthOfThreeJieBezierCurveSequence:
                openParameterEditor(curve.strokeWidth, 1, globalData.serviceBinder.maxAnimationDuration);
                break;
            case R.string.EditFilledColorOfThreeJieBezierCurveSequence:
                openEditorFor(curve.fillColor);
                askTransparency(curve.fillAlpha, false);
                break;
            case R.string.EditFilledUntransparencyOfThreeJieBezierCurveSequence:
                openParameterEditor(curve.fillAlpha, 0, 255);
                break;
            case R.string.OpenTheSequenceOfThreeJieBezierCurveSequence:
                curve.open();
                break;
            case R.string.CloseTheSequenceOfThreeJieBezierCurveSequence:
                curve.closed.asPointList().addPoint(1, 0);
                break;
            case R.string.MakeTheKnotNotSmooth:
            	// Merges both controls into knot currentIndex / 3: they are flagged merged and
            	// take the knot's x and y keys, so they sit on the knot, then the handle caches
            	// are refreshed from the shape and placed at the current time.
            	curve.setSmooth(currentIndex / 3, false);
            	curve.setEnteringMerged(currentIndex / 3, true);
            	curve.setLeavingMerged(currentIndex / 3, true);
            	curve.points[currentIndex - 1].xChannel.setPoints(curve.points[currentIndex].xChannel.getPoints());
            	curve.points[currentIndex - 1].yChannel.setPoints(curve.points[currentIndex].yChannel.getPoints());
            	curve.points[currentIndex + 1].xChannel.setPoints(curve.points[currentIndex].xChannel.getPoints());
            	curve.points[currentIndex + 1].yChannel.setPoints(curve.points[currentIndex].yChannel.getPoints());
            	syncHandlesFromShape();
                updateHandlePositions(globalData.settings.currentTime);
            	break;
            case R.string.MakeTheKnotSmooth:
            	// Reopens both controls 2 * brushSize left and right of the knot in x, keeping
            	// y. For example, a brushSize of 10 shifts every key by 20.
            	curve.setSmooth(currentIndex / 3, true);
            	curve.setEnteringMerged(currentIndex / 3, false);
            	curve.setLeavingMerged(currentIndex / 3, false);
            	Vector<TimedValue> leftX = curve.points[currentIndex].xChannel.getPoints();
            	for (int i = 0; i < leftX.size(); ++i) {
            		leftX.elementAt(i).value -= 2 * globalData.settings.brushSize;
            	}
            	curve.points[currentIndex - 1].xChannel.setPoints(leftX);
            	Vector<TimedValue> leftY = curve.points[currentIndex].yChannel.getPoints();
            	curve.points[currentIndex - 1].yChannel.setPoints(leftY);
            	Vector<TimedValue> rightX = curve.points[currentIndex].xChannel.getPoints();
            	for (int i = 0; i < rightX.size(); ++i) {
            		rightX.elementAt(i).value += 2 * globalData.settings.brushSize;
            	}
            	curve.points[currentIndex + 1].xChannel.setPoints(rightX);
            	Vector<TimedValue> rightY = curve.points[currentIndex].yChannel.getPoints();
            	curve.points[currentIndex + 1].yChannel.setPoints(rightY);
            	syncHandlesFromShape();
            	updateHandlePositions(globalData.settings.currentTime);
            	break;
            case R.string.DepartTheControlerPointWithTheOtherOne:
            	// Only clears the smooth flag; from then on dragging this control no longer
            	// mirrors the opposite one in onPointAnimationTouch.
            	curve.setSmooth(currentIndex / 3, false);
            	break;
            case R.string.RemoveTheControlerPoint:
            	curve.setSmooth(currentIndex / 3, false);
            	// An entering control (index % 3 == 0) merges into the knot after it and a leaving
            	// control into the knot before it; the control takes that knot's keys and the
            	// selection moves onto the knot, so point 3 or point 5 both end at point 4.
            	if (currentIndex % 3 == 0) {
            		curve.setEnteringMerged(currentIndex / 3, true);
            		curve.points[currentIndex].xChannel.setPoints(curve.points[currentIndex + 1].xChannel.getPoints());
            		curve.points[currentIndex].yChannel.setPoints(curve.points[currentIndex + 1].yChannel.getPoints());
            		++currentIndex;
            	} else {
            		curve.setLeavingMerged(currentIndex / 3, true);
            		curve.points[currentIndex].xChannel.setPoints(curve.points[currentIndex - 1].xChannel.getPoints());
            		curve.points[currentIndex].yChannel.setPoints(curve.points[currentIndex - 1].yChannel.getPoints());
            		--currentIndex;
            	}
        		activeIndex = STATE_KNOT_SELECTED;
        		syncHandlesFromShape();
        		updateHandlePositions(globalData.settings.currentTime);
        		break;
            case R.string.ContinueToDrawCreatingTheThreeJieBezierCurveSequence:
            	// Reopens the sequence and selects its last point, the last knot's leaving
            	// control, so the next touch takes the drawing branch of onTouchEvent;
            	// refreshButtons updates the panel for the new state.
            	curve.open();
        		activeIndex = STATE_DRAWING;
        		currentIndex = curve.points.length - 1;
        		activity.toolPanel.refreshButtons();
        		break;
        }
        activity.drawingView.drawFrame();
    }

    /**
     * Adds a new knot and its controls at the touched point.
     */
    @Override
    protected final void release()
    {
        // The entering control, the knot and the leaving control all start at the touched point
        // with a single key at the current time, so both controls lie on the knot until a drag
        // pulls them out.
        PointList x1 = new PointList(tmpPoint.x, globalData.settings.currentTime);
        PointList y1 = new PointList(tmpPoint.y, globalData.settings.currentTime);
        PointList x2 = new PointList(tmpPoint.x, globalData.settings.currentTime);
        PointList y2 = new PointList(tmpPoint.y, globalData.settings.currentTime);
        PointList x3 = new PointList(tmpPoint.x, globalData.settings.currentTime);
        PointList y3 = new PointList(tmpPoint.y, globalData.settings.currentTime);
        PositionTrack track1 = new PositionTrack(x1, y1);
        PositionTrack track2 = new PositionTrack(x2, y2);
        PositionTrack track3 = new PositionTrack(x3, y3);
        Vector<PositionTrack> tracks = new Vector<PositionTrack>();
        tracks.add(track1);
        tracks.add(track2);
        tracks.add(track3);
        Vector<Channel> channels = new Vector<Channel>();
        PointList p1 = new PointList(0, 0);
        channels.add(new Channel(new PointListHandle(p1)));
        PointList p2 = new PointList(1, 0);
        channels.add(new Channel(new PointListHandle(p2)));
        PointList p3 = new PointList(1, 0);
        channels.add(new Channel(new PointListHandle(p3)));
        curve.bindProperties(tracks, channels);
        // The caches are sized after binding because curve.points.length is read then; handles,
        // handlePositions and drawnPoints each hold two entries per point.
        handles = new PointList[(curve.points.length) * 2];
        handlePositions = new float[handles.length];
        syncHandlesFromShape();
        updateHandlePositions(globalData.settings.currentTime);
        drawnPoints = new float[(curve.points.length) * 2];
        // One x, y pair per knot plus one extra pair: with 4 knots points.length is 12 and the
        // size is 12 * 2 / 3 + 2 = 10.
        outlinePoints = new float[(curve.points.length) * 2 / 3 + 2];
    }

    /**
     * Closes the contour edition mode.
     */
    @Override
    public final void refresh()
    {
        // Drops the curve and the handle caches; getEndHandle and getControlHandle then return
        // null until a curve is set again.
        activeIndex = STATE_NONE;
        curve = null;
        handlePositions = null;
        handles = null;
        activity.toolPanel.refreshButtons();
    }

    /**
     * Return  previous control  index .
     */
    private static int previousControlIndex(final int index)
    {
        // Maps a control to the other control of its knot: an entering control i (i % 3 == 0)
        // gives i + 2 and a leaving control gives i - 2, so 3 gives 5 and 5 gives 3.
        return index % 3 == 0 ? index + 2 : index - 2;
    }

    /**
     * Return next control  index .
     */
    private static int nextControlIndex(final int index)
    {
        // Returns the knot a control belongs to: 3 gives 4 and 5 gives 4. onPointAnimationTouch
        // uses it as the centre for mirroring.
        return index % 3 == 0 ? index + 1 : index - 1;
    }
    
    public final boolean attachCurve(Shape shape) {
    	// The tool is locked before commit is tried, so isLocked stays set even when commit fails
    	// and false is returned; on success the caches are sized for the curve and its first knot,
    	// point 1, is selected.
    	isLocked = true;
    	curve = (CubicBezierSequence)shape;    	
    	boolean attached = true;
    	if (!curve.commit()) {
    		attached = false;
    	} else {
    		handles = new PointList[(curve.points.length)* 2];
    		handlePositions = new float[handles.length];
            drawnPoints = new float[(curve.points.length) * 2];
            outlinePoints = new float[(curve.points.length) * 2 / 3 + 2];
            activeIndex = STATE_KNOT_SELECTED;
            currentIndex = 1;
            syncHandlesFromShape();
            updateHandlePositions(globalData.settings.currentTime);
            activity.toolPanel.refreshButtons();
    	}
    	return attached;
    }
    
    @Override
    public final Shape getShape() {
    	return curve;
    }
    
    /**
     * Resets the selection to the first knot.
     */
    @Override
    public final void reset()
    {
        // Selects knot 0 (point 1). Only the idle mode goes on: an unlocked tool adds a time block under
        // autoTimeBlock and drops the curve unless penSelected is set. Otherwise the tool stays locked.
        activeIndex = STATE_KNOT_SELECTED;
        currentIndex = 1; // first knot of the sequence.
        // Positions are recomputed before the mode check, so the handles follow the new selection
        // even when the early return is taken.
        updateHandlePositions(globalData.settings.currentTime);
        if (mode != modeIdle) {
            return;
        }
        if (!isLocked && globalData.settings.autoTimeBlock) {
        	activity.toolPanel.adjustTime(true);
        }
        if (!isLocked && !globalData.settings.penSelected) {
        	refresh();
        } else {
        	isLocked = true;
        }
    }

    /**
     * Sets the current time and recomputes the drawn points.
     *
     * @param time The new time value.
     */
    @Override
    public final void onTimeChanged(int time)
    {
        // lastTime is kept even without a curve; afterwards drawnPoints holds an x, y pair for
        // each curve point.
        lastTime = time;
        if (curve != null)
        {
            curve.computePoints(time, drawnPoints);
        }
    }

    /**
     * Gets the point to draw the contour edition overlay.
     */
    @Override
    public final float[] getEndHandle()
    {
        if (curve == null)
        {
            return null;
        }
        
        // Copies knot positions only: i starts at 2, the x of point 1, and steps 6 floats, one
        // knot, so knot k lands at slots 2k and 2k + 1; i = 8 (point 4) fills slot 2.
        for (int i = 2; i < drawnPoints.length; i += 6) {
        	outlinePoints[(i - 2) / 3] = drawnPoints[i];
        	outlinePoints[(i - 2) / 3 + 1] = drawnPoints[i + 1];
        }

        switch (activeIndex)
        {
            case STATE_DRAWING:
            case STATE_CONTROL_SELECTED:
            {
                //Adds the opposite control point.
                final int previousControl = previousControlIndex(currentIndex);
                // The extra pair at the end holds the partner of the selected control; selection 5
                // appends point 3.
                outlinePoints[outlinePoints.length - 2] = drawnPoints[previousControl * 2];
                outlinePoints[outlinePoints.length - 1] = drawnPoints[previousControl * 2 + 1];
                break;
            }
            case STATE_KNOT_SELECTED:
                //Adds the previous and next controls.
            	outlinePoints[currentIndex * 2 / 3] = drawnPoints[currentIndex * 2 - 2];
            	outlinePoints[currentIndex * 2 / 3 + 1] = drawnPoints[currentIndex * 2 - 1];
            	outlinePoints[outlinePoints.length - 2] = drawnPoints[currentIndex * 2 + 2];
            	outlinePoints[outlinePoints.length - 1] = drawnPoints[currentIndex * 2 + 3];
            	break;

            default:
                break;
        }
        
        return outlinePoints;
    }

    /**
     * Gets the point to draw the control handle.
     */
    @Override
    public final float[] getControlHandle()
    {
        if (curve == null)
        {
            return null;
        }
    	// selectedHandle is reused, so the returned pair changes on the next call.
    	selectedHandle[0] = drawnPoints[currentIndex * 2];
    	selectedHandle[1] = drawnPoints[currentIndex * 2 + 1];
        return selectedHandle;
    }

    /**
     * Removes the keys after the given time from the handles of the current selection.
     */
    @Override
    public final void truncateLinkedHandles(int time)
    {
        // Only handles that onPointAnimationTouch moves along with the selection are truncated. A
        // control of a non-smooth knot, and the STATE_NONE and STATE_DRAWING states, truncate
        // nothing.
        if (activeIndex == STATE_CONTROL_SELECTED && curve.isSmooth(currentIndex / 3))
        {
            // Only the opposite control moves with it; the knot keeps its keys.
            final int previousControl = previousControlIndex(currentIndex);
            handles[previousControl * 2].truncateAfter(time);
            handles[previousControl * 2 + 1].truncateAfter(time);
        } else if (activeIndex == STATE_KNOT_SELECTED)
        {
            if (curve.isSmooth(currentIndex / 3) || curve.isEnteringMerged(currentIndex / 3))
            {
                // currentIndex * 2 - 2 and - 1 are the entering control's x and y; + 2 and + 3 are
                // the leaving control's.
                handles[currentIndex * 2 - 2].truncateAfter(time);
                handles[currentIndex * 2 - 1].truncateAfter(time);
            }
            if (curve.isSmooth(currentIndex / 3) || curve.isLeavingMerged(currentIndex / 3))
            {
                handles[currentIndex * 2 + 2].truncateAfter(time);
                handles[currentIndex * 2 + 3].truncateAfter(time);
            }
        }
    }

    protected final void onTouchEvent(MotionEvent e, int clock)
    {
        // In the drawing state ACTION_DOWN builds a knot and ACTION_MOVE drags its leaving control
        // while mirroring the entering one; other actions are ignored in both branches.
        if (activeIndex == STATE_DRAWING)
        {
            // draws the knots.
            switch (e.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    tmpPoint.set((int) e.getX(), (int) e.getY());
                    release();
                    // The last point after release is the new knot's leaving control, which
                    // ACTION_MOVE then drags.
                    currentIndex = curve.points.length - 1;
                    break;
                case MotionEvent.ACTION_MOVE:
                {
                    dragStart.set((int) e.getX(), (int) e.getY());
                    // sets the control points.
                    {
                        // handles.length / 6 - 1 is the last knot, since each knot owns six handle
                        // entries; 24 handles give knot 3. Dragging makes that knot smooth and
                        // unmerged.
                        curve.setSmooth(handles.length / 6 - 1, true);
                    	curve.setEnteringMerged(handles.length / 6 - 1, false);
                    	curve.setLeavingMerged(handles.length / 6 - 1, false);
                        handles[handles.length - 2].addPoint(dragStart.x, clock);
                        handles[handles.length - 1].addPoint(dragStart.y, clock);

                        // The entering control mirrors the drag through the knot, whose x and y
                        // sit at handlePositions length - 4 and - 3: knot (100, 50) and drag (130,
                        // 60) give (70, 40). The int cast applies before doubling, so a knot x of
                        // 100.7 counts as 100.
                        final int opposite0 = (int) handlePositions[handlePositions.length - 4] * 2 - dragStart.x;
                        final int opposite1 = (int) handlePositions[handlePositions.length - 3] * 2 - dragStart.y;
                        handles[handles.length - 6].addPoint(opposite0, clock);
                        handles[handles.length - 5].addPoint(opposite1, clock);

                        // The cached positions are set to the same values as the new keys, keeping
                        // handlePositions in step without a full update.
                        handlePositions[handles.length - 2] = dragStart.x;
                        handlePositions[handles.length - 1] = dragStart.y;
                        handlePositions[handles.length - 6] = opposite0;
                        handlePositions[handles.length - 5] = opposite1;
                    }
                    break;
                }
            }
        } else
        {
            // Edits handles.
            switch (e.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                {
                    tmpPoint.set((int) e.getX(), (int) e.getY());
                    // Besides the knots, only the selected knot's own controls are offered: its
                    // entering control 3k and its leaving control 3k + 2, each replaced by -1 when
                    // merged.
                    final int start = curve.isEnteringMerged(currentIndex / 3) ? -1 : (currentIndex / 3) * 3;
                    final int end = curve.isLeavingMerged(currentIndex / 3) ? -1 : (currentIndex / 3) * 3 + 2;

                    // A negative result means no handle was hit; hasChanged then stays false, and
                    // later ACTION_MOVE events do nothing until an ACTION_DOWN hits one.
                    final int nearestPoint = findNearestHandle(tmpPoint.x, tmpPoint.y, 1, 3, start, end);
                    if (nearestPoint >= 0)
                    {
                        hasChanged = true;
                        currentIndex = nearestPoint;
                        
                        if (currentIndex % 3 == 1) {
                        	activeIndex = STATE_KNOT_SELECTED;
                        } else {
                        	activeIndex = STATE_CONTROL_SELECTED;
                        }
                        // The down event already moves the handle, so a tap keys the picked point
                        // at the touch position.
                        onPointAnimationTouch(e, clock);
                    } else
                    {
                        hasChanged = false;
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE:
                {
                    if (hasChanged)
                    {
                        onPointAnimationTouch(e, clock);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Applies one drag sample at clock to the selected point and to the points linked to it, so
     * currentIndex and activeIndex must already be set, as the ACTION_DOWN branch does.
     */
    @Override
    protected final void onPointAnimationTouch(MotionEvent e, int clock)
    {
        dragStart.set((int) e.getX(), (int) e.getY());

        final int pos = currentIndex * 2;
        // Only a control of a smooth knot drags its partner; a control of any other knot moves
        // alone.
        if (activeIndex == STATE_CONTROL_SELECTED && curve.isSmooth(currentIndex / 3))
        {
            // Edits control of a interpolated knot: snap opposite controll.
            final int firstControl = previousControlIndex(currentIndex) * 2;
            final int secondControl = nextControlIndex(currentIndex) * 2;
            // firstControl is the opposite control and secondControl the knot, both as x offsets;
            // the opposite is put on the far side of the knot along the drag, scaled by far, the
            // ratio of its old distance to the drag's distance.
            final float onControlDist = MiscUtils.squaredDistance(handlePositions[firstControl],
                    handlePositions[firstControl + 1], handlePositions[secondControl],
                    handlePositions[secondControl + 1]);

            final float onKnotVectorX = dragStart.x - handlePositions[secondControl];
            final float onKnotVectorY = dragStart.y - handlePositions[secondControl + 1];

            final float onKnotDist = MiscUtils.squaredDistance(dragStart.x, dragStart.y,
                    handlePositions[secondControl], handlePositions[secondControl + 1]);
            // The opposite control keeps its length.
            if (onKnotDist > 0)
            {
                // Knot (0, 0) with the opposite at (-30, 0) gives onControlDist 900; a drag to (0,
                // 20) gives onKnotDist 400, far 1.5, and the opposite moves to (0, -30). The
                // onKnotDist > 0 check keeps a drag onto the knot from dividing by zero.
                final float far = (float) Math.sqrt(onControlDist / onKnotDist);
                final int symmetricalX = Math.round(handlePositions[secondControl] - far * onKnotVectorX);

                final int symmetricalY = Math.round(handlePositions[secondControl + 1] - far * onKnotVectorY);

                handles[firstControl].addPoint(symmetricalX, clock);
                handles[firstControl + 1].addPoint(symmetricalY, clock);

                handlePositions[firstControl] = symmetricalX;
                handlePositions[firstControl + 1] = symmetricalY;
            }
        } else if (activeIndex == STATE_KNOT_SELECTED)
        {
            // Moves both controls along with the knot
            final int xtranslate = dragStart.x - (int) handlePositions[pos];
            // The controls shift by the knot's own movement, read before handlePositions[pos] is
            // overwritten below; knot (100, 100) dragged to (110, 95) moves both neighbouring
            // points, currentIndex - 1 and + 1, by (10, -5).
            final int ytranslate = dragStart.y - (int) handlePositions[pos + 1];
            final int x0 = (int) handlePositions[pos - 2] + xtranslate;
            final int y0 = (int) handlePositions[pos - 1] + ytranslate;
            final int x1 = xtranslate + (int) handlePositions[pos + 2];
            final int y1 = ytranslate + (int) handlePositions[pos + 3];

            handles[pos - 2].addPoint(x0, clock);
            handles[pos - 1].addPoint(y0, clock);
            handles[pos + 2].addPoint(x1, clock);
            handles[pos + 3].addPoint(y1, clock);

            handlePositions[pos - 2] = x0;
            handlePositions[pos - 1] = y0;
            handlePositions[pos + 2] = x1;
            handlePositions[pos + 3] = y1;
        }

        //Edits knots and edited control
        handles[pos].addPoint(dragStart.x, clock);
        handles[pos + 1].addPoint(dragStart.y, clock);
        
        // The dragged point itself takes a key in every state, and its cached position is updated
        // so the next ACTION_MOVE measures from here.
        handlePositions[pos] = dragStart.x;
        handlePositions[pos + 1] = dragStart.y;
    }

    @Override
    protected final void onEditDone()
    {
        // Copies the curve's style values at the current time into the shared settings, with the
        // stroke width going to lineWidth.
        globalData.settings.strokeColor = curve.strokeColor.valueAt(globalData.settings.currentTime);
        globalData.settings.strokeAlpha = curve.strokeAlpha.valueAt(globalData.settings.currentTime);
        globalData.settings.lineWidth = curve.strokeWidth.valueAt(globalData.settings.currentTime);
        globalData.settings.fillColor = curve.fillColor.valueAt(globalData.settings.currentTime);
        globalData.settings.fillAlpha = curve.fillAlpha.valueAt(globalData.settings.currentTime);
    }
}
