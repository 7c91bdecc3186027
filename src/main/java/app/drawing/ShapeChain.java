/*
 * Keeps, for each shape in the chain, a group of position tracks and a parallel group of
 * interleaved x/y channels. It answers point, channel, key-time and whole-shape queries by finding
 * which group and slot a track or channel sits in, then rotating the base shape's point in that
 * slot. createNode and addSegments grow the groups in step so that slot j names the same point in
 * every group, and reset shrinks them. The drawing passes rotate supplied path coordinates into
 * each non-base shape. The matrix, pivot and scratch arrays are shared by every query, and each
 * query overwrites them before reading.
 */
package app.drawing;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;

import java.util.Vector;

/**
 * A chain of shapes where only the shape at basedShapeIndex owns real positions. Every other
 * shape's points are the base shape's points, rotated about owner.config's position by
 * owner.computeAngle(clock, shapeIndex - basedShapeIndex).
 */
public class ShapeChain extends Layer implements Savable {
    /**
     * One entry per shape in the chain; only the shape at basedShapeIndex has tracks whose stored
     * positions are read back.
     */
    public Vector<Shape> shapes;
    public int basedShapeIndex;
    /**
     * Slot of owner.config among the base shape's control points, or -1 when it is not one of
     * them; createNode reuses the track at this slot instead of making a new one.
     */
    public int referenceIndex = -1;
    private SpacingLayer owner;

    /**
     * Per shape, the x and y channels of each point interleaved, so channel j belongs to point j /
     * 2 and is an x channel when j is even; for example j = 5 is the y channel of point 2.
     */
    private Vector<Vector<Channel>> channelGroups;
    /**
     * Per shape, its position tracks; slot j in every group stands for the same point of the base
     * shape.
     */
    public Vector<Vector<PositionTrack>> pointGroups;

    /**
     * Scratch buffer of two floats per base point, filled by computePoints in mapShapePoints; it
     * is resized whenever points are added and after loading.
     */
    private float[] mappedPoints;
    private Matrix rotateMatrix = new Matrix();
    /**
     * Holds one x, y pair: the base point before rotation, then the rotated result.
     */
    private float[] tmpPoints = new float[2];
    /**
     * Integer pivot, so the rotation centre is owner.config's position in whole units.
     */
    private Point pivot = new Point();

    private static final String TAG = ShapeChain.class.getName();

    /**
     * Leaves every field unset; readFrom and then onLoaded fill them.
     */
    public ShapeChain(DataBuffer src) {
    }

    public ShapeChain(final Shape basicShape, SpacingLayer owner) {
        shapes = new Vector<Shape>();
        shapes.add(basicShape);
        basedShapeIndex = 0;
        this.owner = owner;

        mappedPoints = new float[2 * basicShape.getPointCount()];

        pointGroups = new Vector<Vector<PositionTrack>>();
        Vector<PositionTrack> points = basicShape.getControlPoints();
        pointGroups.add(points);

        channelGroups = new Vector<Vector<Channel>>();
        Vector<Channel> channels = new Vector<Channel>();
        for (int i = 0; i < points.size(); i++) {
            channels.add(points.elementAt(i).xChannel);
            channels.add(points.elementAt(i).yChannel);
        }
        channelGroups.add(channels);

        // Checks whether the owner's pivot track is itself one of the base shape's control points.
        for (int i = 0; i < points.size(); i++) {
            if (this.owner.config == points.elementAt(i)) {
                referenceIndex = i;
                break;
            }
        }
    }

    /**
     * Loads tmpPoints with the base shape's matching point and sets rotateMatrix for the point's
     * shape offset, leaving the mapping to the caller. The break leaves only the inner loop, so a
     * track present in several groups resolves to the last group holding it, as with the pivot
     * track that createNode shares. When the track is in no group, tmpPoints and the matrix keep
     * what the previous call left.
     */
    private void updateRotation(PositionTrack point, int clock) {
        int neededIndex = -1;
        int neededShapeIndex = -1;
        for (int i = 0; i < pointGroups.size(); i++) {
            for (int j = 0; j < pointGroups.elementAt(i).size(); j++) {
                if (point == pointGroups.elementAt(i).elementAt(j)) {
                    neededIndex = j;
                    neededShapeIndex = i;
                    break;
                }
            }
        }

        if (neededShapeIndex != -1 && neededIndex != -1) {
            // The angle depends on how many shapes this one sits from the base, so the base itself
            // gets an offset of 0.
            float angle = owner.computeAngle(clock, neededShapeIndex - basedShapeIndex);
            owner.config.getPointPosition(clock, pivot);

            pointGroups.elementAt(basedShapeIndex).elementAt(neededIndex).getPosition(clock, tmpPoints, 0);
            rotateMatrix.setRotate(angle, pivot.x, pivot.y);
        }
    }

    @Override
    public final void mapPoints(PositionTrack point, int clock, float[] dst, int dstIndex) {
        // dst[dstIndex] and dst[dstIndex + 1] receive the rotated x and y.
        updateRotation(point, clock);
        rotateMatrix.mapPoints(dst, dstIndex, tmpPoints, 0, 1);
    }

    @Override
    public final void mapPoint(PositionTrack point, int clock, Point dst) {
        updateRotation(point, clock);

        // Rotates in place, then truncates toward zero when storing into the integer Point.
        rotateMatrix.mapPoints(tmpPoints);

        dst.x = (int) tmpPoints[0];
        dst.y = (int) tmpPoints[1];
    }

    @Override
    public final void mapShapePoints(Shape basicShape, int clock, float[] dst) {
        int neededShapeIndex = -1;
        for (int i = 0; i < shapes.size(); i++) {
            if (basicShape == shapes.elementAt(i)) {
                neededShapeIndex = i;
                break;
            }
        }

        // The base shape keeps its own points and a shape outside the chain is not mapped; in both
        // cases dst is left as it was.
        if (neededShapeIndex == basedShapeIndex) {
            return;
        }

        if (neededShapeIndex == -1) {
            return;
        }

        float angle = owner.computeAngle(clock, neededShapeIndex - basedShapeIndex);
        owner.config.getPointPosition(clock, pivot);

        // Computes every base point at clock, then rotates them all with one matrix into dst,
        // which must hold at least mappedPoints.length floats.
        shapes.elementAt(basedShapeIndex).computePoints(clock, mappedPoints);
        rotateMatrix.setRotate(angle, pivot.x, pivot.y);
        rotateMatrix.mapPoints(dst, mappedPoints);
    }

    @Override
    public final boolean isEnabled(Channel channel) {
        int neededIndex = -1;
        int neededShapeIndex = -1;
        for (int i = 0; i < channelGroups.size(); i++) {
            for (int j = 0; j < channelGroups.elementAt(i).size(); j++) {
                if (channel == channelGroups.elementAt(i).elementAt(j)) {
                    // Halving turns the interleaved channel slot into the point slot.
                    neededIndex = j / 2;
                    neededShapeIndex = i;
                    break;
                }
            }
        }

        if (neededShapeIndex == -1 || neededIndex == -1) {
            return false;
        }

        // Validity comes from the base point, not the shape's own track, together with the owner's
        // series for its mode and the pivot.
        PositionTrack key = pointGroups.elementAt(basedShapeIndex).elementAt(neededIndex);
        boolean isMap = false;
        if (key.isValid()) {
            boolean seriesValid = false;
            // Mode 0 needs the width and height series, mode 1 width and weight, mode 2 weight and
            // height; any other mode needs none.
            if (owner.mode == 0) {
                seriesValid = owner.widthSeries.evaluate() && owner.heightSeries.evaluate();
            }
            else if (owner.mode == 1) {
                seriesValid = owner.widthSeries.evaluate() && owner.weightSeries.evaluate();
            }
            else if (owner.mode == 2) {
                seriesValid = owner.weightSeries.evaluate() && owner.heightSeries.evaluate();
            }
            else {
                seriesValid = true;
            }
            isMap = seriesValid;
        }
        return isMap && owner.config.isValid();
    }

    @Override
    public final int valueAt(Channel channel, int clock) {
        int neededIndex = -1;
        int neededShapeIndex = -1;
        boolean isXCoord = false;
        for (int i = 0; i < channelGroups.size(); i++) {
            for (int j = 0; j < channelGroups.elementAt(i).size(); j++) {
                if (channel == channelGroups.elementAt(i).elementAt(j)) {
                    neededIndex = j / 2;
                    isXCoord = j % 2 == 0;
                    neededShapeIndex = i;
                    break;
                }
            }
        }

        // The channel's own stored values are not read; its value is the rotated base coordinate.
        return mapCoordinate(clock, neededShapeIndex, neededIndex, isXCoord);
    }

    @Override
    protected final int mapCoordinate(int clock, int neededShapeIndex, int neededIndex, boolean isXCoord) {
        // Same rotation as updateRotation, but for an explicit shape and point slot, returning one
        // coordinate truncated toward zero, so a rotated 9.7 gives 9 and -9.7 gives -9.
        float angle = owner.computeAngle(clock, neededShapeIndex - basedShapeIndex);
        owner.config.getPointPosition(clock, pivot);

        pointGroups.elementAt(basedShapeIndex).elementAt(neededIndex).getPosition(clock, tmpPoints, 0);
        rotateMatrix.setRotate(angle, pivot.x, pivot.y);
        rotateMatrix.mapPoints(tmpPoints);

        if (isXCoord) {
            return (int) tmpPoints[0];
        } else {
            return (int) tmpPoints[1];
        }
    }

    @Override
    public final Vector<TimedValue> getPoints(Channel channel) {
        int neededIndex = -1;
        int neededShapeIndex = -1;
        boolean isXCoord = false;
        for (int i = 0; i < channelGroups.size(); i++) {
            for (int j = 0; j < channelGroups.elementAt(i).size(); j++) {
                if (channel == channelGroups.elementAt(i).elementAt(j)) {
                    neededIndex = j / 2;
                    isXCoord = j % 2 == 0;
                    neededShapeIndex = i;
                    break;
                }
            }
        }

        // Samples the mapped coordinate at each time when one of its inputs has a key, giving a
        // keyframe list for a track whose values are all derived.
        Vector<Integer> times = getKeyTimes(channel);
        Vector<TimedValue> result = new Vector<TimedValue>(times.size());
        for (int i = 0; i < times.size(); i++) {
            result.add(new TimedValue(mapCoordinate(times.elementAt(i), neededShapeIndex, neededIndex, isXCoord), times.elementAt(i)));
        }
        return result;
    }

    /**
     * Returns the sorted union of key times from the mode's two series, the pivot's keyframes and
     * the base point's keyframes. Any of these can change the rotated position. An owner.mode
     * other than 0, 1 or 2 has no series, as computeAngle then gives 0.
     */
    @Override
    public final Vector<Integer> getKeyTimes(Channel channel) {
        int neededIndex = -1;
        for (int i = 0; i < channelGroups.size(); i++) {
            for (int j = 0; j < channelGroups.elementAt(i).size(); j++) {
                if (channel == channelGroups.elementAt(i).elementAt(j)) {
                    neededIndex = j / 2;
                    break;
                }
            }
        }

        // Picks the same series pair per mode that isEnabled checks.
        Vector<TimedValue> firstSeriesKeys = null;
        Vector<TimedValue> secondSeriesKeys = null;
        switch (owner.mode) {
            case 0:
                firstSeriesKeys = owner.widthSeries.asPointList().points;
                secondSeriesKeys = owner.heightSeries.asPointList().points;
                break;

            case 1:
                firstSeriesKeys = owner.widthSeries.asPointList().points;
                secondSeriesKeys = owner.weightSeries.asPointList().points;
                break;

            case 2:
                firstSeriesKeys = owner.heightSeries.asPointList().points;
                secondSeriesKeys = owner.weightSeries.asPointList().points;
                break;
            default:
                firstSeriesKeys = new Vector<TimedValue>();
                secondSeriesKeys = new Vector<TimedValue>();
                break;
        }

        // Series times are merged one by one into an ordered list.
        Vector<Integer> seriesTimes = new Vector<Integer>();

        for (int i = 0; i < firstSeriesKeys.size(); i++) {
            MiscUtils.insertSorted(seriesTimes, firstSeriesKeys.elementAt(i).time);
        }

        for (int i = 0; i < secondSeriesKeys.size(); i++) {
            MiscUtils.insertSorted(seriesTimes, secondSeriesKeys.elementAt(i).time);
        }

        Vector<Integer> pivotTimes = owner.config.getKeyTimes();
        // Only the base point's keyframes count, since every mapped track reads its position from
        // there.
        Vector<Integer> pointTimes = pointGroups.elementAt(basedShapeIndex).elementAt(neededIndex).getKeyTimes();

        Vector<Integer> result = new Vector<Integer>();
        MiscUtils.insertAllSorted(result, seriesTimes);
        MiscUtils.insertAllSorted(result, pivotTimes);
        MiscUtils.insertAllSorted(result, pointTimes);

        return result;
    }

    @Override
    public final void reset() {
        // Drops at most one shape per call, the last one, with its point and channel groups;
        // nothing is removed when the chain holds one shape or the base is the last shape.
        if (shapes.size() != 1 && basedShapeIndex != shapes.size() - 1) {
            shapes.remove(shapes.size() - 1);

            pointGroups.remove(pointGroups.size() - 1);
            channelGroups.remove(channelGroups.size() - 1);
        }
    }

    @Override
    public final Shape createNode(Vector<Channel> firstChannels, Vector<Channel> secondChannels, Vector<Channel> thirdChannels) {
        Vector<PositionTrack> newPoints = new Vector<PositionTrack>();
        // One new track mapped through this chain per point, except the pivot slot, which reuses
        // the first shape's own track object, so that point is shared rather than rotated.
        for (int i = 0; i < shapes.firstElement().getPointCount(); i++) {
            if (i != referenceIndex) {
                newPoints.add(new PositionTrack(this));
            } else {
                newPoints.add(shapes.firstElement().getControlPoints().elementAt(i));
            }
        }
        // pointGroups, channelGroups and shapes each gain one entry here, keeping all three
        // aligned by shape index.
        pointGroups.add(newPoints);

        Vector<Channel> channels = new Vector<Channel>();
        for (int i = 0; i < newPoints.size(); i++) {
            channels.add(newPoints.elementAt(i).xChannel);
            channels.add(newPoints.elementAt(i).yChannel);
        }
        channelGroups.add(channels);

        Shape node = shapes.firstElement().createWithAnchor(this, newPoints, firstChannels, secondChannels, thirdChannels);
        shapes.add(node);
        return node;
    }

    @Override
    public final void addSegments(Vector<PositionTrack> points, Vector<Channel> channels) {
        // New base points go into the base groups as given; every other shape gets a fresh mapped
        // track per point, appended at the same slots so indexes stay aligned, and is then rebound
        // to them.
        for (int i = 0; i < points.size(); i++) {
            pointGroups.elementAt(basedShapeIndex).add(points.elementAt(i));
            channelGroups.elementAt(basedShapeIndex).add(points.elementAt(i).xChannel);
            channelGroups.elementAt(basedShapeIndex).add(points.elementAt(i).yChannel);
        }

        for (int i = 0; i < pointGroups.size(); i++) {
            if (i == basedShapeIndex) {
                continue;
            }

            Vector<PositionTrack> newPoints = new Vector<PositionTrack>();
            for (int j = 0; j < points.size(); j++) {
                PositionTrack point = new PositionTrack(this, this);
                pointGroups.elementAt(i).add(point);
                channelGroups.elementAt(i).add(point.xChannel);
                channelGroups.elementAt(i).add(point.yChannel);
                newPoints.add(point);
            }

            shapes.elementAt(i).bindProperties(newPoints, channels);
        }

        // Rebuilt after the groups grew, sized from the first group.
        mappedPoints = new float[2 * pointGroups.elementAt(0).size()];
    }

    @Override
    public final void writePrimary(DataBuffer dst) {
    }

    @Override
    public final void writeSecondary(DataBuffer dst) {
        // readFrom reads these fields in this same order, so the two methods must change together.
        dst.writeInt(basedShapeIndex);
        dst.writeInt(referenceIndex);
        dst.writeObject(owner);

        dst.writeObjectVector(shapes);
        dst.writeObjectMatrix(pointGroups);
        dst.writeObjectMatrix(channelGroups);
    }

    @Override
    public final void readFrom(DataBuffer src) {
        basedShapeIndex = src.readInt();
        referenceIndex = src.readInt();
        owner = (SpacingLayer) src.readObject();

        shapes = src.readObjectVector();
        pointGroups = src.readObjectMatrix();
        channelGroups = src.readObjectMatrix();
    }

    @Override
    public final void onLoaded() {
        // The scratch buffer is not saved, so it is rebuilt from the restored groups after
        // loading.
        mappedPoints = new float[2 * pointGroups.elementAt(0).size()];
    }

    @Override
    public final void drawNode(int clock, Canvas g) {
        // Strokes each visible non-base shape; linked drawing runs even when the shape is not
        // visible.
        for (int i = 0; i < shapes.size(); i++) {
            if (i == basedShapeIndex) {
                continue;
            }

            if (shapes.elementAt(i).visibleAt(clock)) {
                shapes.elementAt(i).drawStroke(clock, g);
            }
            shapes.elementAt(i).drawLinked(clock, g);
        }
    }

    @Override
    public final void drawMapped(float[] pathCoords, int clock, Canvas g) {
        int maxShapeIndex = shapes.size() - 1;

        if (maxShapeIndex <= 0) {
            return;
        }

        // When the base sits past the middle of the chain, the first shape becomes the reference
        // end instead of the last.
        if (basedShapeIndex * 2 > maxShapeIndex) {
            maxShapeIndex = 0;
        }

        // Keeps the division below from using a zero divisor.
        if (maxShapeIndex == basedShapeIndex) {
            context.showMessage("error,neededShapeIndex==basedBasicShapeIndex");
            return;
        }

        float maxAngle = owner.computeAngle(clock, maxShapeIndex - basedShapeIndex);
        // Spreads the reference shape's angle evenly, so each step away from the base adds
        // deltaAngleUnit.
        float deltaAngleUnit = maxAngle / (maxShapeIndex - basedShapeIndex);

        owner.config.getPointPosition(clock, pivot);

        // Equals -basedShapeIndex * deltaAngleUnit, so shape i is drawn at (i - basedShapeIndex) *
        // deltaAngleUnit; with four shapes, base 0 and 90 degrees for shape 3, delta is 30 and
        // shapes 1, 2, 3 get 30, 60 and 90.
        float tempAngle = maxAngle - maxShapeIndex * deltaAngleUnit;

        for (int i = 0; i < shapes.size(); i++) {
            if (i != basedShapeIndex) {
                rotateMatrix.setRotate(tempAngle, pivot.x, pivot.y);
                // Rotates the shared path coordinates into this shape's own coords array before it
                // is drawn.
                rotateMatrix.mapPoints(shapes.elementAt(i).getCoords(), pathCoords);

                if (shapes.elementAt(i).visibleAt(clock)) {
                    shapes.elementAt(i).drawFill(clock, g);
                }
                shapes.elementAt(i).drawLinkedWithPoints(clock, g);
            }

            // Advances for the skipped base as well, so each angle stays tied to its shape index.
            tempAngle = tempAngle + deltaAngleUnit; // adjust angle
        }
    }
}
