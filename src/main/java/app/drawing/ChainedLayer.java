/*
 * Keeps two shapes as mirror images across the line between the left and right handles of a
 * PairedShapeSequence. The child at activeIndex is edited, and the child at drawIndex is drawn
 * from reflected points. Each track group in segments has a parallel list in segmentChannels that
 * holds two channels per track, x then y, so channel j belongs to point j / 2. Channel queries
 * find that point, read the active group's track at the same index and reflect it through the
 * matrix. readFrom must run before onLoaded and before any mapping, because it supplies children,
 * sequence and both group lists.
 */
package app.drawing;

import android.graphics.Canvas;
import android.graphics.Point;

import java.util.Vector;

/**
 * Pairs children[0] and children[1]. The one at activeIndex is edited, and the other is mapped
 * from it through the matrix set by setMirrorLine from the sequence's two handle positions.
 * Tracks per child sit in segments, and their channels in segmentChannels.
 */
public class ChainedLayer extends Layer implements Savable
{
    private static final String TAG = ChainedLayer.class.getName();
    /**
     * Point indices of children[0] whose own control-point tracks are placed unchanged into the
     * group built by createNode; -1 matches no point.
     */
    public int firstIndex;
    public int lastIndex;
    private PairedShapeSequence sequence;
    public Shape[] children;
    /**
     * Index of the edited child and of the track group that every mapping reads; readFrom sets
     * drawIndex to the other of 0 and 1.
     */
    public int activeIndex;
    public int drawIndex;
    /**
     * Holds the active child's computed coordinates, two floats per track of group 0; it is
     * reallocated in addSegments and onLoaded.
     */
    private float[] scratch;
    private ReflectionMatrix matrix;
    /**
     * startPoint, endPoint and mappedPoint are reused buffers that each mapping call overwrites,
     * so a result must be read before the next call.
     */
    private float[] mappedPoint;
    private Point startPoint;
    private Point endPoint;
    /**
     * One track group per child, indexed like children; addSegments keeps all groups the same
     * length, so a point index names the same point in every group.
     */
    public Vector<Vector<PositionTrack>> segments;
    private Vector<Vector<Channel>> segmentChannels;
    
    /**
     * Sets only defaults and reads nothing from the buffer; children, sequence, scratch and both
     * group lists stay null until readFrom and onLoaded run.
     */
    public ChainedLayer(final DataBuffer dataBuffer) {
        this.firstIndex = -1;
        this.lastIndex = -1;
        this.matrix = new ReflectionMatrix();
        this.mappedPoint = new float[2];
        this.startPoint = new Point();
        this.endPoint = new Point();
    }
    
    @Override
    public final Shape createNode(final Vector<Channel> firstChannels, final Vector<Channel> secondChannels, final Vector<Channel> thirdChannels) {
        // Example: for children[0] with 4 points, firstIndex 0 and lastIndex 3, the group holds
        // its tracks 0 and 3 plus two new tracks mapped by this layer, and channels gets 8
        // entries.
        final Vector<PositionTrack> tracks = new Vector<PositionTrack>();
        for (int i = 0; i < this.children[0].getPointCount(); ++i) {
            if (i != this.firstIndex && i != this.lastIndex) {
                tracks.add(new PositionTrack(this));
            }
            else {
                tracks.add(this.children[0].getControlPoints().elementAt(i));
            }
        }
        // Appended as a new group, so segments and segmentChannels must already be non-null, which
        // readFrom provides.
        this.segments.add(tracks);
        final Vector<Channel> channels = new Vector<Channel>();
        for (int j = 0; j < tracks.size(); ++j) {
            channels.add(tracks.elementAt(j).xChannel);
            channels.add(tracks.elementAt(j).yChannel);
        }
        this.segmentChannels.add(channels);
        // The shape built on these tracks becomes children[1] and is also returned.
        return this.children[1] = this.children[0].createWithAnchor(this, tracks, firstChannels, secondChannels, thirdChannels);
    }
    
    @Override
    public final void reset() {
    }
    
    @Override
    protected final int mapCoordinate(final int frame, final int groupIndex, final int pointIndex, final boolean xAxis) {
        // groupIndex is not read: the active group's track at pointIndex is always the source, and
        // the int cast truncates the reflected value toward zero.
        this.sequence.leftHandle.getPointPosition(frame, this.startPoint);
        this.sequence.rightHandle.getPointPosition(frame, this.endPoint);
        this.segments.elementAt(this.activeIndex).elementAt(pointIndex).getPosition(frame, this.mappedPoint, 0);
        // The mirror line is set from this frame's handles before mapping, because the matrix
        // otherwise keeps the line from the previous call.
        this.matrix.setMirrorLine(this.startPoint, this.endPoint);
        this.matrix.mapPoints(this.mappedPoint);
        if (xAxis) {
            return (int)this.mappedPoint[0];
        }
        return (int)this.mappedPoint[1];
    }
    
    @Override
    public final void mapShapePoints(final Shape shape, final int frame, final float[] points) {
        int shapeIndex;
        // Only the two children are handled; any other shape returns with points untouched.
        if (shape == this.children[0]) {
            shapeIndex = 0;
        }
        else if (shape == this.children[1]) {
            shapeIndex = 1;
        }
        else {
            return;
        }
        // The active child keeps its own points; only the other child is derived from it.
        if (shapeIndex == this.activeIndex) {
            return;
        }
        this.sequence.leftHandle.getPointPosition(frame, this.startPoint);
        this.sequence.rightHandle.getPointPosition(frame, this.endPoint);
        // scratch must hold two floats per point, which addSegments and onLoaded size from group
        // 0.
        this.children[this.activeIndex].computePoints(frame, this.scratch);
        this.matrix.setMirrorLine(this.startPoint, this.endPoint);
        // The active child's coordinates are reflected across the handle line into points.
        this.matrix.mapPoints(points, this.scratch);
    }
    
    /**
     * Loads the mirror line, and the active group's track at the same point index as positionTrack
     * into mappedPoint. The break leaves only the inner loop, so if the track sits in several
     * groups the last match is used.
     */
    private void locateSegment(final PositionTrack positionTrack, final int frame) {
        int groupIndex = -1;
        int pointIndex = -1;
        for (int i = 0; i < this.segments.size(); ++i) {
            for (int j = 0; j < this.segments.elementAt(i).size(); ++j) {
                if (positionTrack == this.segments.elementAt(i).elementAt(j)) {
                    groupIndex = i;
                    pointIndex = j;
                    break;
                }
            }
        }
        // When positionTrack is in no group, the matrix and mappedPoint keep their values from the
        // previous call, and the two callers below map those.
        if (groupIndex != -1 && pointIndex != -1) {
            this.sequence.leftHandle.getPointPosition(frame, this.startPoint);
            this.sequence.rightHandle.getPointPosition(frame, this.endPoint);
            this.segments.elementAt(this.activeIndex).elementAt(pointIndex).getPosition(frame, this.mappedPoint, 0);
            this.matrix.setMirrorLine(this.startPoint, this.endPoint);
        }
    }
    
    @Override
    public final void mapPoints(final PositionTrack positionTrack, final int frame, final float[] points, final int offset) {
        this.locateSegment(positionTrack, frame);
        // Writes one reflected x, y pair into points at offset and offset + 1.
        this.matrix.mapPoints(points, offset, this.mappedPoint, 0, 1);
    }
    
    @Override
    public final void mapPoint(final PositionTrack positionTrack, final int frame, final Point point) {
        this.locateSegment(positionTrack, frame);
        // Reflected in place, then truncated to int coordinates.
        this.matrix.mapPoints(this.mappedPoint);
        point.x = (int)this.mappedPoint[0];
        point.y = (int)this.mappedPoint[1];
    }
    
    @Override
    public final boolean isEnabled(final Channel channel) {
        int groupIndex = -1;
        int pointIndex = -1;
        for (int i = 0; i < this.segmentChannels.size(); ++i) {
            for (int j = 0; j < this.segmentChannels.elementAt(i).size(); ++j) {
                if (channel == this.segmentChannels.elementAt(i).elementAt(j)) {
                    groupIndex = i;
                    // Two channels per track, so channel 5 belongs to point 2.
                    pointIndex = j / 2;
                    break;
                }
            }
        }
        // True only for a known channel whose counterpart in the active group and both sequence
        // handles are valid.
        return groupIndex != -1 && pointIndex != -1 && this.segments.elementAt(this.activeIndex).elementAt(pointIndex).isValid() && this.sequence.leftHandle.isValid() && this.sequence.rightHandle.isValid();
    }
    
    @Override
    public final int valueAt(final Channel channel, final int frame) {
        int pointIndex = -1;
        int groupIndex = -1;
        boolean xAxis = false;
        // Example: channel 5 gives point 2 and, being odd, the y axis. An unknown channel leaves
        // pointIndex at -1, and elementAt then throws ArrayIndexOutOfBoundsException inside
        // mapCoordinate.
        for (int i = 0; i < this.segmentChannels.size(); ++i) {
            int j = 0;
            while (j < this.segmentChannels.elementAt(i).size()) {
                if (channel == this.segmentChannels.elementAt(i).elementAt(j)) {
                    pointIndex = j / 2;
                    // Channels are stored in x, y pairs
                    if (j % 2 == 0) {
                        xAxis = true;
                        groupIndex = i;
                        break;
                    }
                    xAxis = false;
                    groupIndex = i;
                    break;
                }
                else {
                    ++j;
                }
            }
        }
        return this.mapCoordinate(frame, groupIndex, pointIndex, xAxis);
    }
    
    @Override
    public final Vector<TimedValue> getPoints(final Channel channel) {
        int pointIndex = -1;
        int groupIndex = -1;
        boolean xAxis = false;
        for (int i = 0; i < this.segmentChannels.size(); ++i) {
            int j = 0;
            while (j < this.segmentChannels.elementAt(i).size()) {
                if (channel == this.segmentChannels.elementAt(i).elementAt(j)) {
                    pointIndex = j / 2;
                    if (j % 2 == 0) {
                        xAxis = true;
                        groupIndex = i;
                        break;
                    }
                    xAxis = false;
                    groupIndex = i;
                    break;
                }
                else {
                    ++j;
                }
            }
        }
        // Values are taken at every merged key time of the channel, so the list follows key
        // changes in the handles as well as in the track itself.
        final Vector<Integer> keyTimes = this.getKeyTimes(channel);
        final Vector<TimedValue> points = new Vector<TimedValue>(keyTimes.size());
        for (int k = 0; k < keyTimes.size(); ++k) {
            // TimedValue takes the mapped value first and the frame second.
            points.add(new TimedValue(this.mapCoordinate(keyTimes.elementAt(k), groupIndex, pointIndex, xAxis), keyTimes.elementAt(k)));
        }
        return points;
    }
    
    @Override
    public final Vector<Integer> getKeyTimes(final Channel channel) {
        int pointIndex = -1;
        for (int i = 0; i < this.segmentChannels.size(); ++i) {
            for (int j = 0; j < this.segmentChannels.elementAt(i).size(); ++j) {
                if (channel == this.segmentChannels.elementAt(i).elementAt(j)) {
                    pointIndex = j / 2;
                    break;
                }
            }
        }
        // A channel's key times are the sorted union of the sequence's base list, both handles'
        // key times and those of the active group's track at the channel's point, since a change
        // in any of them moves the reflected point.
        final Vector<Integer> intList = PairedShapeSequence.createIntList();
        final Vector<Integer> leftKeyTimes = this.sequence.leftHandle.getKeyTimes();
        final Vector<Integer> rightKeyTimes = this.sequence.rightHandle.getKeyTimes();
        final Vector<Integer> segmentKeyTimes = this.segments.elementAt(this.activeIndex).elementAt(pointIndex).getKeyTimes();
        final Vector<Integer> merged = new Vector<Integer>();
        MiscUtils.insertAllSorted(merged, intList);
        MiscUtils.insertAllSorted(merged, leftKeyTimes);
        MiscUtils.insertAllSorted(merged, rightKeyTimes);
        MiscUtils.insertAllSorted(merged, segmentKeyTimes);
        return merged;
    }
    
    @Override
    public final void addSegments(final Vector<PositionTrack> tracks, final Vector<Channel> channels) {
        // The tracks and their x, y channels go to the active group first; every other group then
        // gets the same number of new tracks mapped by this layer.
        for (int i = 0; i < tracks.size(); ++i) {
            this.segments.elementAt(this.activeIndex).add(tracks.elementAt(i));
            this.segmentChannels.elementAt(this.activeIndex).add(tracks.elementAt(i).xChannel);
            this.segmentChannels.elementAt(this.activeIndex).add(tracks.elementAt(i).yChannel);
        }
        for (int j = 0; j < this.segments.size(); ++j) {
            if (j != this.activeIndex) {
                final Vector<PositionTrack> newTracks = new Vector<PositionTrack>();
                for (int k = 0; k < tracks.size(); ++k) {
                    final PositionTrack track = new PositionTrack(this, this);
                    this.segments.elementAt(j).add(track);
                    this.segmentChannels.elementAt(j).add(track.xChannel);
                    this.segmentChannels.elementAt(j).add(track.yChannel);
                    newTracks.add(track);
                }
                // children and segments share indices, so group j drives children[j].
                this.children[j].bindProperties(newTracks, channels);
            }
        }
        // Example: adding 2 tracks to groups of 4 leaves both groups with 6 and scratch with 12
        // floats.
        this.scratch = new float[this.segments.elementAt(0).size() * 2];
    }
    
    @Override
    public final void writePrimary(final DataBuffer dataBuffer) {
    }
    
    @Override
    public final void writeSecondary(final DataBuffer dataBuffer) {
        // The write order must match readFrom: active index, the two shared indices, sequence,
        // children, then both group lists.
        dataBuffer.writeInt(this.activeIndex);
        dataBuffer.writeInt(this.firstIndex);
        dataBuffer.writeInt(this.lastIndex);
        dataBuffer.writeObject(this.sequence);
        dataBuffer.writeObjectArray(this.children);
        dataBuffer.writeObjectMatrix(this.segments);
        dataBuffer.writeObjectMatrix(this.segmentChannels);
    }
    
    @Override
    public final void readFrom(final DataBuffer dataBuffer) {
        this.activeIndex = dataBuffer.readInt();
        // drawIndex is not saved; with two children it is the one not being edited, so active 0
        // gives 1.
        this.drawIndex = 1 - this.activeIndex;
        this.firstIndex = dataBuffer.readInt();
        this.lastIndex = dataBuffer.readInt();
        this.sequence = (PairedShapeSequence)dataBuffer.readObject();
        // The children array is read as a count followed by that many objects, with -1 giving
        // null.
        final int count = dataBuffer.readInt();
        Shape[] children;
        if (count == -1) {
            children = null;
        }
        else {
            children = new Shape[count];
            for (int i = 0; i < count; ++i) {
                children[i] = (Shape)dataBuffer.readObject();
            }
        }
        this.children = children;
        this.segments = dataBuffer.readObjectMatrix();
        this.segmentChannels = dataBuffer.readObjectMatrix();
    }
    
    @Override
    public final void onLoaded() {
        // scratch is not saved, so it is rebuilt from group 0's length; an empty segments list
        // makes elementAt throw here.
        this.scratch = new float[this.segments.elementAt(0).size() * 2];
    }
    
    @Override
    public final void drawNode(final int frame, final Canvas canvas) {
        // The stroke is skipped when the drawn child is hidden at this frame, while its linked
        // content is drawn regardless.
        if (this.children[this.drawIndex].visibleAt(frame)) {
            this.children[this.drawIndex].drawStroke(frame, canvas);
        }
        this.children[this.drawIndex].drawLinked(frame, canvas);
    }
    
    @Override
    public final void drawMapped(final float[] points, final int frame, final Canvas canvas) {
        this.sequence.leftHandle.getPointPosition(frame, this.startPoint);
        this.sequence.rightHandle.getPointPosition(frame, this.endPoint);
        this.matrix.setMirrorLine(this.startPoint, this.endPoint);
        // The given points are reflected across this frame's handle line into the drawn child's
        // coordinate array, which the fill below then draws.
        this.matrix.mapPoints(this.children[this.drawIndex].getCoords(), points);
        if (this.children[this.drawIndex].visibleAt(frame)) {
            this.children[this.drawIndex].drawFill(frame, canvas);
        }
        this.children[this.drawIndex].drawLinkedWithPoints(frame, canvas);
    }
}
