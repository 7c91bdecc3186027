/*
 * Keeps a sequence of copies of one shape through the ShapeSequence superclass, and decides from
 * three channels how many copies are enabled at a frame and how far each is turned. mode picks the
 * formula: 0 counts copies from height, 1 fits copies weight apart into width under a limit, and 2
 * turns copies by weight within one full turn. updateFlags applies the count at one frame,
 * initHandles samples it at every key frame to give each copy its visible frame ranges, and
 * computeAngle gives the angle for a copy factor. The layer observes parentNode and the current
 * shape. It saves its fields in two passes, each of which must be read back in the same order.
 */
package app.drawing;

import java.util.Vector;

public class SpacingLayer extends ShapeSequence
{
    private static final String logTag = SpacingLayer.class.getName();
    public Shape parentNode;
    public final PositionTrack config;
    /**
     * The ShapeChain returned as controller; switchShape moves its based shape.
     */
    public ShapeChain navigator;
    /**
     * 0, 1 or 2 selects the counting and angle formulas; any other value turns off every copy
     * after index 0 and gives angle 0.
     */
    public int mode;
    public final Channel widthSeries;
    public final Channel heightSeries;
    public final Channel weightSeries;
    
    public SpacingLayer(final Shape shape, final Shape parentNode, final PositionTrack config) {
        super(shape);
        // These observers are removed again in unlinkShapes; switchShape keeps only the current
        // shape observed.
        shape.addObserver(this);
        parentNode.addObserver(this);
        this.parentNode = parentNode;
        this.config = config;
        this.navigator = new ShapeChain(shape, this);
        this.mode = 0;
        final PointList widthList = new PointList(360, SpacingLayer.globalData.settings.currentTime);
        this.widthSeries = new Channel(new PointListHandle(widthList));
        final PointList heightList = new PointList(12, SpacingLayer.globalData.settings.currentTime);
        this.heightSeries = new Channel(new PointListHandle(heightList));
        final PointList weightList = new PointList(30, SpacingLayer.globalData.settings.currentTime);
        this.weightSeries = new Channel(new PointListHandle(weightList));
        this.appendShapes();
    }
    
    @Override
    public final void switchShape(final Shape shape) {
        // Nothing changes when shape is already current or is not in shapes.
        if (shapes.elementAt(currentIndex) == shape) {
            return;
        }
        int index = -1;
        for (int i = 0; i < shapes.size(); ++i) {
            if (shapes.elementAt(i) == shape) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            return;
        }
        final ShapeChain navigator = this.navigator;
        // When the navigator covers the new index and it is not the based shape, the old based
        // shape is re-anchored to the navigator. Its point groups, except referenceIndex, are then
        // mapped by the navigator, and the new index becomes the based shape.
        if (index <= navigator.shapes.size() - 1 && index != navigator.basedShapeIndex) {
            navigator.shapes.elementAt(navigator.basedShapeIndex).setAnchor(navigator);
            for (int j = 0; j < navigator.pointGroups.elementAt(navigator.basedShapeIndex).size(); ++j) {
                if (j != navigator.referenceIndex) {
                    navigator.pointGroups.elementAt(navigator.basedShapeIndex).elementAt(j).setMapper(navigator);
                }
            }
            navigator.basedShapeIndex = index;
        }
        // The observer moves from the old current shape to the new one, so only one shape of the
        // sequence is watched at a time.
        shapes.elementAt(currentIndex).removeObserver(this);
        currentIndex = index;
        shapes.elementAt(currentIndex).addObserver(this);
    }
    
    /**
     * Rotation angle of copy factor. In mode 0, width 360, height 12 and factor 2 give 60. A
     * mode outside 0 to 2 gives 0.
     */
    public final float computeAngle(final int frame, final int factor) {
        switch (this.mode) {
            default: {
                return 0.0f;
            }
            case 0: {
                return (float)this.widthSeries.valueAt(frame) * factor / this.heightSeries.valueAt(frame);
            }
            case 1: {
                // Example: width 360, weight 30 and a limit of 10 give 13 copies, which exceeds
                // the limit, so step is 36 and factor 2 gives 72.
                final float weight = this.weightSeries.valueAt(frame);
                final float width = this.widthSeries.valueAt(frame);
                // Zero weight returns 0 before width / weight is taken.
                if (weight == 0.0f) {
                    return 0.0f;
                }
                float step;
                // Spread the width evenly once the copy count would exceed the limit
                if ((int)(width / weight + 1.0f) > SpacingLayer.globalData.serviceBinder.maxCount) {
                    step = width / SpacingLayer.globalData.serviceBinder.maxCount;
                }
                else {
                    step = weight;
                }
                return step * factor;
            }
            case 2: {
                // Example: weight 30 and factor 3 give 90.
                return (float)this.weightSeries.valueAt(frame) * factor;
            }
        }
    }
    
    @Override
    protected final void updateFlags(final int frame) {
        // Index 0 is never changed here; lastEnabled is the highest copy index turned on, and
        // every index after it is turned off.
        int lastEnabled = 0;
        float count = 0.0f;
        float copies = 0.0f;
        switch (this.mode) {
            case 0: {
                // Example: height 12 turns on copies 1 to 11.
                lastEnabled = (int)(this.heightSeries.valueAt(frame) - 1.0f);
                break;
            }
            case 1: {
                final float weight = this.weightSeries.valueAt(frame);
                final float width = this.widthSeries.valueAt(frame);
                // Example: width 360 and weight 30 give 13 copies and lastEnabled 12, unless the
                // limit is lower. A positive width with no positive weight, or zero width with
                // zero weight, uses the limit; a non-positive width with non-zero weight gives one
                // copy.
                if (width > 0.0f) {
                    if (weight > 0.0f) {
                        copies = width / weight + 1.0f;
                        if (copies > SpacingLayer.globalData.serviceBinder.maxCount) {
                            copies = SpacingLayer.globalData.serviceBinder.maxCount;
                        }
                    }
                    else {
                        copies = SpacingLayer.globalData.serviceBinder.maxCount;
                    }
                }
                else if (weight == 0.0f) {
                    copies = SpacingLayer.globalData.serviceBinder.maxCount;
                }
                else {
                    copies = 1.0f;
                }
                // The int cast truncates, so 12.5 copies turn on indices 1 to 11.
                lastEnabled = (int)(copies - 1.0f);
                break;
            }
            case 2: {
                final float weight = this.weightSeries.valueAt(frame);
                count = this.heightSeries.valueAt(frame);
                // Keep the copies within a full turn
                if ((count - 1.0f) * weight >= 360.0f) {
                    // Example: height 12 and weight 40 give 11 × 40 = 440, so count becomes 360 /
                    // 40 + 1 = 10 and copies 1 to 9 stay on.
                    count = 360.0f / weight + 1.0f;
                }
                lastEnabled = (int)(count - 1.0f);
                break;
            }
        }
        for (int i = 1; i <= lastEnabled; ++i) {
            super.enabledFlags.set(i, true);
        }
        for (int j = lastEnabled + 1; j < shapes.size(); ++j) {
            super.enabledFlags.set(j, false);
        }
    }
    
    /**
     * Samples the copy count at every key frame, turns it into visibility frame ranges per copy
     * and returns the largest count. In handles, value carries the count and time the frame, as
     * the loops below read them.
     */
    @Override
    protected final int initHandles() {
        Vector<TimedValue> handles = new Vector<TimedValue>();
        final Vector<Integer> keyTimes = new Vector<Integer>();
        switch (this.mode) {
            case 0: {
                // Mode 0 takes the height channel's points as they are, each value already a copy
                // count.
                handles = this.heightSeries.asPointList().points;
                break;
            }
            case 1: {
                final Vector<TimedValue> widthPoints = this.widthSeries.asPointList().points;
                final Vector<TimedValue> weightPoints = this.weightSeries.asPointList().points;
                for (int i = 0; i < widthPoints.size(); ++i) {
                    MiscUtils.insertSorted(keyTimes, widthPoints.elementAt(i).time);
                }
                for (int j = 0; j < weightPoints.size(); ++j) {
                    MiscUtils.insertSorted(keyTimes, weightPoints.elementAt(j).time);
                }
                // Each merged key time is applied with updateFlags. The recorded count is the
                // length of the run of enabled flags from index 0: on, on, on, off gives 3, and
                // all on gives the flag count.
                for (int k = 0; k < keyTimes.size(); ++k) {
                    this.updateFlags(keyTimes.elementAt(k));
                    int lastEnabled = super.enabledFlags.size() - 1;
                    for (int l = 0; l < super.enabledFlags.size(); ++l) {
                        if (!super.enabledFlags.elementAt(l)) {
                            lastEnabled = l - 1;
                            break;
                        }
                    }
                    handles.add(new TimedValue(lastEnabled + 1, keyTimes.elementAt(k)));
                }
                break;
            }
            case 2: {
                final Vector<TimedValue> heightPoints = this.heightSeries.asPointList().points;
                final Vector<TimedValue> weightPoints = this.weightSeries.asPointList().points;
                for (int i = 0; i < heightPoints.size(); ++i) {
                    MiscUtils.insertSorted(keyTimes, heightPoints.elementAt(i).time);
                }
                for (int j = 0; j < weightPoints.size(); ++j) {
                    MiscUtils.insertSorted(keyTimes, weightPoints.elementAt(j).time);
                }
                for (int k = 0; k < keyTimes.size(); ++k) {
                    this.updateFlags(keyTimes.elementAt(k));
                    int lastEnabled = super.enabledFlags.size() - 1;
                    for (int l = 0; l < super.enabledFlags.size(); ++l) {
                        if (!super.enabledFlags.elementAt(l)) {
                            lastEnabled = l - 1;
                            break;
                        }
                    }
                    handles.add(new TimedValue(lastEnabled + 1, keyTimes.elementAt(k)));
                }
                break;
            }
        }
        // maxCopies is the largest count at any key; an empty handles list makes firstElement
        // below throw NoSuchElementException.
        int maxCopies = 0;
        for (int i = 0; i < handles.size(); ++i) {
            int larger;
            if (maxCopies < handles.elementAt(i).value) {
                larger = handles.elementAt(i).value;
            }
            else {
                larger = maxCopies;
            }
            maxCopies = larger;
        }
        // A first key after frame 0 is extended back to frame 0 with the same count.
        if (handles.firstElement().time > 0) {
            handles.insertElementAt(new TimedValue(handles.firstElement().value, 0), 0);
        }
        // A closing entry with count 0 past the canvas depth ends any range still open.
        handles.add(new TimedValue(0, SpacingLayer.globalData.project.canvasSize.depth + 2));
        // A copy's range starts where the count first exceeds its index and ends where the count
        // falls back to that index or below. Example: counts 3 at 0, 5 at 10 and 2 at 20 give copy
        // 3 the range 10 to 20, and copy 1 one range from 0 to the closing entry.
        for (int index = 1; index <= maxCopies - 1; ++index) {
            final Vector<Integer> starts = new Vector<Integer>();
            final Vector<Integer> ends = new Vector<Integer>();
            int waitingForStart = 1;
            for (int k = 0; k < handles.size(); ++k) {
                if (handles.elementAt(k).value - 1 >= index && waitingForStart != 0) {
                    starts.add(handles.elementAt(k).time);
                    waitingForStart = 0;
                }
                else if (handles.elementAt(k).value - 1 < index && waitingForStart == 0) {
                    ends.add(handles.elementAt(k).time);
                    waitingForStart = 1;
                }
            }
            shapes.elementAt(index).setRanges(MiscUtils.toIntArray(starts), MiscUtils.toIntArray(ends));
        }
        // Copies never reached get a single range from 0 to 0.
        for (int index = maxCopies; index < shapes.size(); ++index) {
            final Vector<Integer> starts = new Vector<Integer>();
            final Vector<Integer> ends = new Vector<Integer>();
            starts.add(0);
            ends.add(0);
            shapes.elementAt(index).setRanges(MiscUtils.toIntArray(starts), MiscUtils.toIntArray(ends));
        }
        return maxCopies;
    }
    
    @Override
    public final void unlinkShapes() {
        // Removes the two observers this layer holds, matching the constructor and switchShape.
        this.parentNode.removeObserver(this);
        shapes.elementAt(currentIndex).removeObserver(this);
    }
    
    @Override
    public final Layer getController() {
        return this.navigator;
    }
    
    @Override
    public final void writePrimary(final DataBuffer dataBuffer) {
        // After the superclass data, the order must match the DataBuffer constructor: config, then
        // width, height and weight.
        super.writePrimary(dataBuffer);
        dataBuffer.writeObject(this.config);
        dataBuffer.writeObject(this.widthSeries);
        dataBuffer.writeObject(this.heightSeries);
        dataBuffer.writeObject(this.weightSeries);
    }
    
    /**
     * Restores only the primary data; mode, parentNode and navigator are filled later by readFrom.
     */
    public SpacingLayer(final DataBuffer dataBuffer) {
        super(dataBuffer);
        this.config = (PositionTrack)dataBuffer.readObject();
        this.widthSeries = (Channel)dataBuffer.readObject();
        this.heightSeries = (Channel)dataBuffer.readObject();
        this.weightSeries = (Channel)dataBuffer.readObject();
    }
    
    @Override
    public final void writeSecondary(final DataBuffer dataBuffer) {
        super.writeSecondary(dataBuffer);
        // Must stay in step with readFrom: mode, parentNode, then navigator.
        dataBuffer.writeInt(this.mode);
        dataBuffer.writeObject(this.parentNode);
        dataBuffer.writeObject(this.navigator);
    }
    
    @Override
    public final void readFrom(final DataBuffer dataBuffer) {
        super.readFrom(dataBuffer);
        this.mode = dataBuffer.readInt();
        this.parentNode = (Shape)dataBuffer.readObject();
        this.navigator = (ShapeChain)dataBuffer.readObject();
    }
    
    @Override
    public final void onLoaded() {
        super.onLoaded();
    }
}
