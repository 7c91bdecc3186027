/*
 * Base for shape-editing tools: onTouch routes each touch to the subclass, to a shared drag of
 * every handle, or to point animation, depending on the mode that the start methods and
 * resetToIdle set. handles holds one key list per handle coordinate and handlePositions holds the
 * matching whole-number coordinates read from the shape. updateHandlePositions must refresh those
 * coordinates before a drag or a hit test reads them. The class also renames the current shape's
 * layer and opens value editors and a transparency prompt on the activity.
 */
package app.drawing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.activity.drawingactivity.DrawingActivity;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

import java.util.Vector;

public abstract class ShapeTool implements CurveView.CurveHost {
    private static final String TAG = ShapeTool.class.getName();
    public abstract void reset();
    protected int mode;
    /**
     * Mode values; onTouch ignores any mode other than these five.
     */
    protected final int modeIdle = 1;
    protected final int modeShapeAnimation = 2;
    protected final int modeTranslate = 3;
    protected final int modeTranslateAnimation = 4;
    protected final int modePointAnimation = 5;

    public abstract Shape getShape();
    public abstract int[] getPaintMenuStrings();
    public abstract int[] getPaintMenuIcons();
    public abstract int[] getEditMenuStrings();
    public abstract int[] getEditMenuIcons();

    protected DrawingActivity activity;
    protected abstract void release();
    protected abstract void onMoveEvent(MotionEvent e, int clock);
    protected abstract void onPointAnimationTouch(MotionEvent e, int clock);

    protected GlobalData globalData;

    protected final Point tmpPoint = new Point();

    protected final Point dragStart = new Point();
    /**
     * Key lists per handle coordinate: entry 2i is the x and 2i + 1 the y of handle i.
     */
    protected PointList[] handles = null;
    /**
     * Current handle coordinates in the same interleaved order, kept as whole numbers.
     */
    protected float[] handlePositions = null;

    public abstract boolean isEditing();

    protected int currentIndex;

    protected int activeIndex;
    protected boolean isLocked;

    protected int lastTime;
    protected boolean hasChanged;


    public ShapeTool(DrawingActivity activity) {
        globalData = GlobalData.getInstance();
        this.activity = activity;
        activeIndex = -1;
        // resetToIdle runs while this constructor runs, before any subclass constructor body, so
        // getShape may still return null here, and then no positions are computed.
        this.resetToIdle();
        this.activity.toolPanel.refreshButtons();
    }

    @Override
    public final void onTouch(MotionEvent e, int clock) {
        switch (mode) {
            case modeIdle:
            case modeShapeAnimation:
                onMoveEvent(e, clock);
                break;
            case modeTranslate:
            case modeTranslateAnimation:
                dragHandles(e, clock);
                break;
            case modePointAnimation:
                onPointAnimationTouch(e, clock);
                break;
        }
    }
    @Override
    public final boolean isInteractive() { return false; }

    public abstract void truncateLinkedHandles(int clock);
    public abstract void performToolAction(int nodeIndex);
    public final void startTranslate() {
        updateHandlePositions(globalData.settings.currentTime);
        mode = modeTranslate;
    }

    public final void resetToIdle() {
        if (getShape() != null) {
            updateHandlePositions(globalData.settings.currentTime);
        }

        mode = modeIdle;
    }

    protected abstract void finishEdit();
    public abstract void refresh();
    protected abstract void onEditDone();

    public final void startPointAnimation(int clock) {
        updateHandlePositions(clock);

        truncateLinkedHandles(clock);

        // Drops keys after clock from the current handle's x and y lists before entering point
        // animation.
        handles[currentIndex * 2].truncateAfter(clock);
        handles[currentIndex * 2 + 1].truncateAfter(clock);

        mode = modePointAnimation;
    }

    public final void startShapeAnimation(int clock) {
        // Control points are brought up to clock before handle positions are read from the shape.
        getShape().updateControlPoints(clock);
        updateHandlePositions(clock);
        mode = modeShapeAnimation;
    }

    public final void startTranslateAnimation(int clock) {
        getShape().updateControlPoints(clock);
        updateHandlePositions(clock);
        mode = modeTranslateAnimation;
    }


    /**
     * Moves every handle by the pointer's movement since the previous event and records each new
     * value as a key at clock. dragStart is reset on each move, so the deltas are incremental: a
     * press at (100, 100) then a move to (110, 95) adds 10 to every x and -5 to every y.
     */
    protected final void dragHandles(MotionEvent e, int clock) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragStart.set((int) e.getX(), (int) e.getY());
                break;

            case MotionEvent.ACTION_MOVE:
                int deltaX = (int) e.getX() - dragStart.x;
                int deltaY = (int) e.getY() - dragStart.y;

                for (int i = 0; i < handles.length; i += 2) {
                    handles[i].addPoint((int) handlePositions[i] + deltaX, clock);
                    handles[i + 1].addPoint((int) handlePositions[i + 1] + deltaY, clock);

                    // Positions follow the keyed values, so the next move adds to them.
                    handlePositions[i] = (int) handlePositions[i] + deltaX;
                    handlePositions[i + 1] = (int) handlePositions[i + 1] + deltaY;
                }

                dragStart.set((int) e.getX(), (int) e.getY());
                break;
        }
    }

    public final void updateHandlePositions(int clock) {
        // handlePositions must already be sized for the shape's coordinates; the cast keeps them
        // whole so they agree with the integer keys written while dragging.
        getShape().computePoints(clock, handlePositions);
        for (int i = 0; i < handlePositions.length; i++) {
            handlePositions[i] = (int) handlePositions[i];
        }
    }

    /**
     * Measures the larger of the x and y gaps, so the hit area is a square. Scanning starts at
     * handle nearestIndex and visits every stride-th handle after it; hotIndex and activeIndex,
     * when non-negative, win only if strictly closer, so ties keep the earlier choice. With
     * brushSize 20, a handle at (50, 50) and a touch at (60, 45), the gap is max(10, 5) = 10, a
     * hit.
     */
    protected final int findNearestHandle(int x, int y, int nearestIndex, int stride, int hotIndex, int activeIndex) {
        float distance = Math.max(Math.abs(handlePositions[nearestIndex * 2] - x),
                Math.abs(handlePositions[nearestIndex * 2 + 1] - y));
        for (int i = nearestIndex * 2 + stride * 2; i < handlePositions.length; i += stride * 2) {
            float temp = Math.max(Math.abs(handlePositions[i] - x),
                    Math.abs(handlePositions[i + 1] - y));
            if (distance > temp) {
                distance = temp;
                nearestIndex = i / 2;
            }
        }

        if (hotIndex >= 0) {
            float tempDistance = Math.max(Math.abs(handlePositions[hotIndex * 2] - x),
                    Math.abs(handlePositions[hotIndex * 2 + 1] - y));
            if (distance > tempDistance) {
                distance = tempDistance;
                nearestIndex = hotIndex;
            }
        }

        if (activeIndex >= 0) {
            float tempDistance = Math.max(Math.abs(handlePositions[activeIndex * 2] - x),
                    Math.abs(handlePositions[activeIndex * 2 + 1] - y));
            if (distance > tempDistance) {
                distance = tempDistance;
                nearestIndex = activeIndex;
            }
        }

        // The negated comparison returns -1 for a gap above brushSize and also for a NaN gap.
        if (!(distance <= globalData.settings.brushSize)) {
            nearestIndex = -1;
        }

        return nearestIndex;
    }

    public final boolean hasShape() {
        return getShape() != null;
    }

    public final String getCurrentName() {
        LayerSet layers = globalData.project.layers;
        // The layer's position here also indexes its name in layers.names.
        int index = layers.indexOf(getShape());
        return index < 0 ? null : layers.names.elementAt(index);
    }

    public final boolean renameCurrent(String name) {
        LayerSet layers = globalData.project.layers;
        int index = layers.indexOf(getShape());
        if (index < 0) {
            return false;
        }

        // Exact, case-sensitive match against every layer name, the current layer's included.
        int dupIndex = -1;
        for (int i = 0; i < layers.names.size(); i++) {
            if (layers.names.elementAt(i).contentEquals(name)) {
                dupIndex = i;
                break;
            }
        }

        // Reusing the layer's own name succeeds with no change; a name held by another layer fails
        // and nothing is renamed.
        if (dupIndex >= 0) {
            return dupIndex == index;
        } else {
            layers.names.set(index, name);
            return true;
        }
    }

    protected final void syncHandlesFromShape() {
        Vector<PositionTrack> points = getShape().getControlPoints();
        // Rebinds the handles only when there are exactly two per control point; otherwise the
        // array is left as is.
        if (handles.length == points.size() * 2) {
            for (int i = 0; i < points.size(); i++) {
                handles[i * 2] = points.elementAt(i).xChannel.asPointList();
                handles[i * 2 + 1] = points.elementAt(i).yChannel.asPointList();
            }
        }
    }

    protected final void openParameterEditor(final Channel channel, int minValue, int maxValue) {
        // On completion the subclass's onEditDone runs first, then the activity's undo.
        Action doneHandler = new Action() {
            @Override
            public final void perform() {
                onEditDone();
                activity.undo();
            }
        };

        ControlPointHandler handler = new ControlPointHandler(channel);
        RulerTool ruler = new RulerTool(handler, activity.drawingView.handler, minValue, maxValue);
        ruler.callback = doneHandler;

        // Installs the ruler as the editing view before switching the activity to mode 7.
        activity.drawingView.setEdittingParameterView(ruler);
        activity.setMode(7);
    }

    protected final void openEditorFor(final Channel channel) {
        Action doneHandler = new Action() {
            @Override
            public final void perform() {
                onEditDone();
                activity.undo();
            }
        };

        ControlPointHandler handler = new ControlPointHandler(channel);
        ColorBarTool colorBar = new ColorBarTool(handler, activity.drawingView.handler);
        colorBar.callback = doneHandler;

        activity.drawingView.setEdittingParameterView(colorBar);
        activity.setMode(7);
    }

    protected final void askTransparency(final Channel channel, boolean isLine) {
        // Prompts only for a point-list channel whose value at the current time is 0.
        if (!channel.isPointList()) {
            return;
        }

        if (channel.valueAt(globalData.settings.currentTime) != 0) {
            return;
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        if (isLine) {
            dialog.setMessage(R.string.AskSetUntransparencyLine_common_string);
        } else {
            dialog.setMessage(R.string.AskSetUntransparencyFill_common_string);
        }
        dialog.setPositiveButton(R.string.Yes_common_string,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Yes appends a key of 255 at the current time and redraws the frame; No
                        // only closes the dialog.
                        channel.asPointList().appendPoint(255, globalData.settings.currentTime);
                        activity.drawingView.drawFrame();
                    }
                });
        dialog.setNegativeButton(R.string.No_common_string, null);
        dialog.show();
    }

    /**
     * Draws nothing for the tool itself.
     */
    @Override
    public final void drawLayer(int clock, Canvas g) {}
}
