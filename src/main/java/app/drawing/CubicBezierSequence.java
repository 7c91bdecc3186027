/*
 * Draws an animated cubic Bézier path, open or closed, whose points are grouped in threes per
 * joint: entering handle, anchor, leaving handle. For each frame, computePoints fills the shared
 * sampledPoints buffer from the position tracks, or from the anchor layer in anchor mode 1.
 * updateChain turns that buffer into the Android Path, and the draw methods paint it using colors
 * and alphas read from channels. The per-joint smooth and merged flags and the closed flag are
 * channels whose value at frame 0 is compared against 1. Loading calls the DataBuffer constructor,
 * then readFrom for the tracks, then onLoaded to size the buffer.
 */
package app.drawing;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.activity.drawingactivity.DrawingActivity;

import java.util.Collections;
import java.util.Vector;

public class CubicBezierSequence extends Shape {

    /**
     * Shared by all instances; getDisplayName increments it on each call, so successive names get
     * increasing suffixes.
     */
    static int nameCounter = 0;
    private static final String TAG = CubicBezierSequence.class.getName();
    private Path path;
    /**
     * The code reads this in groups of three: track 3k is joint k's entering handle, 3k+1 its
     * anchor and 3k+2 its leaving handle.
     */
    public PositionTrack[] points;
    public final Channel strokeColor, fillColor, strokeAlpha, fillAlpha, strokeWidth, closed;
    /**
     * One channel per joint, so index k belongs to tracks 3k to 3k+2.
     */
    private Channel[] smoothFlags, enteringMergedFlags, leavingMergedFlags;
    /**
     * Holds interleaved x,y values for every track, so its length is twice points.length. draw,
     * hitTest and collectSegments reuse it, and getCoords returns it, so each computePoints call
     * overwrites what the previous caller saw.
     */
    private float[] sampledPoints;

    public CubicBezierSequence(final int startFrame, final int endFrame, final Vector<PositionTrack> points, final Channel strokeColor, final Channel fillColor,
                               final Channel strokeAlpha, final Channel fillAlpha, final Channel strokeWidth, final Channel closed,
                               final Channel[] smoothFlags, final Channel[] enteringMergedFlags, final Channel[] leavingMergedFlags) {
        super(startFrame, endFrame, null);

        path = new Path();
        this.points = new PositionTrack[points.size()];
        // Tracks are copied into an array, so later changes to the vector do not reach this shape.
        for (int i = 0; i < this.points.length; i++) this.points[i] = points.elementAt(i);
        this.strokeColor = strokeColor;
        this.fillColor = fillColor;
        this.strokeAlpha = strokeAlpha;
        this.fillAlpha = fillAlpha;
        this.strokeWidth = strokeWidth;
        this.closed = closed;
        this.smoothFlags = smoothFlags;
        this.enteringMergedFlags = enteringMergedFlags;
        this.leavingMergedFlags = leavingMergedFlags;

        // Sized from the point count here; bindProperties adds 6 floats for each new joint.
        this.sampledPoints = new float[points.size() * 2];
    }

    /**
     * Properties must follow getOtherChannels' layout: strokeWidth, closed, then size/3 channels
     * each for smoothFlags, enteringMergedFlags and leavingMergedFlags. With 6 points that is 8
     * entries: smoothFlags at 2-3, enteringMergedFlags at 4-5, leavingMergedFlags at 6-7. inputs and
     * outputs follow the inbound and outbound getters.
     */
    private CubicBezierSequence(final int startFrame, final int endFrame, final ShapePointMapper anchor,
                                final Vector<PositionTrack> controlPoints, final Vector<Channel> inputs,
                                final Vector<Channel> outputs, final Vector<Channel> properties) {
        super(startFrame, endFrame, anchor);

        path = new Path();
        points = new PositionTrack[controlPoints.size()];
        for (int i = 0; i < points.length; i++) points[i] = controlPoints.elementAt(i);

        strokeColor = inputs.elementAt(0);
        fillColor = inputs.elementAt(1);
        strokeAlpha = outputs.elementAt(0);
        fillAlpha = outputs.elementAt(1);
        strokeWidth = properties.elementAt(0);
        closed = properties.elementAt(1);
        // The joint count is size / 3 with integer division, so 7 tracks give 2 channels per flag
        // array.
        smoothFlags = new Channel[controlPoints.size() / 3];
        for (int i = 0; i < smoothFlags.length; i++) smoothFlags[i] = properties.elementAt(i + 2);
        enteringMergedFlags = new Channel[controlPoints.size() / 3];
        for (int i = 0; i < enteringMergedFlags.length; i++) enteringMergedFlags[i] = properties.elementAt(smoothFlags.length + 2 + i);
        leavingMergedFlags = new Channel[controlPoints.size() / 3];
        for (int i = 0; i < leavingMergedFlags.length; i++)
            leavingMergedFlags[i] = properties.elementAt(smoothFlags.length + 2 + enteringMergedFlags.length + i);

        sampledPoints = new float[controlPoints.size() * 2];
    }

    /**
     * The state is the channel's value at frame 0, so the flag does not animate; setSmooth writes
     * a point at frame 0 with value 1 or 0.
     */
    public final boolean isSmooth(final int joint) { return smoothFlags[joint].valueAt(0) == 1; }

    public final void setSmooth(final int joint, final boolean state) {
        smoothFlags[joint].asPointList().addPoint(state ? 1 : 0, 0);
    }

    public final boolean isEnteringMerged(final int joint) { return enteringMergedFlags[joint].valueAt(0) == 1; }

    public final void setEnteringMerged(final int joint, final boolean state) {
        enteringMergedFlags[joint].asPointList().addPoint(state ? 1 : 0, 0);
    }

    public final boolean isLeavingMerged(final int joint) { return leavingMergedFlags[joint].valueAt(0) == 1; }

    public final void setLeavingMerged(final int joint, final boolean state) {
        leavingMergedFlags[joint].asPointList().addPoint(state ? 1 : 0, 0);
    }

    public final boolean isClosed() { return closed.valueAt(0) == 1; }

    public final void open() {
        // Adds a 0 entry to the closed channel, the value isClosed compares against 1.
        closed.asPointList().addPoint(0, 0);
    }

    @Override
    public final ShapeTool createTool(DrawingActivity ctx) {
        final CurveDrawTool tool = new CurveDrawTool(ctx);
        // Returns null when the tool does not accept this curve, so callers must handle a missing
        // tool.
        return true == tool.attachCurve(this) ? tool : null;
    }

    /**
     * Reads the channels in the order writePrimary writes them, with stroke alpha before fill
     * color. points stays unset until readFrom, and sampledPoints until onLoaded.
     */
    public CubicBezierSequence(final DataBuffer fb) {
        super(fb);

        path = new Path();
        strokeColor = (Channel) fb.readObject();
        strokeAlpha = (Channel) fb.readObject();
        fillColor = (Channel) fb.readObject();
        fillAlpha = (Channel) fb.readObject();
        strokeWidth = (Channel) fb.readObject();
        closed = (Channel) fb.readObject();
        smoothFlags = fb.readChannelArray();
        enteringMergedFlags = fb.readChannelArray();
        leavingMergedFlags = fb.readChannelArray();
    }

    /**
     * Builds the path only from sampledPoints, so computePoints must already have run for the
     * frame being drawn.
     */
    private void updateChain() {
        path.reset();
        // Starts with a 0.1-unit line that ends on the first anchor (track 1), so the path has a
        // drawn segment before any cubic.
        path.moveTo(sampledPoints[2] + 0.1F, sampledPoints[3]);
        path.lineTo(sampledPoints[2], sampledPoints[3]);
        // Each step uses a leaving handle, the next entering handle and the next anchor. With 6
        // tracks (12 floats), i=4 draws one cubic through tracks 2, 3 and 4; at i=10 the loop
        // stops because 15 >= 12.
        for (int i = 4; i + 5 < sampledPoints.length; i += 6) {
            path.cubicTo(sampledPoints[i], sampledPoints[i + 1],
                    sampledPoints[i + 2], sampledPoints[i + 3],
                    sampledPoints[i + 4], sampledPoints[i + 5]);
        }
        // The closing cubic uses the last leaving handle and the first entering handle (track 0),
        // and it ends on the first anchor.
        if (closed.valueAt(0) == 1) {
            path.cubicTo(sampledPoints[sampledPoints.length - 2], sampledPoints[sampledPoints.length - 1],
                    sampledPoints[0], sampledPoints[1],
                    sampledPoints[2], sampledPoints[3]);
        }
    }

    @Override
    public final void draw(final int frame, final Canvas canvas) {
        computePoints(frame, sampledPoints);
        final boolean active = visibleAt(frame);
        // drawFill rebuilds the path before checking the fill alpha, and drawStroke strokes that
        // same path, so fill must run before stroke. The linked drawing runs even when this shape
        // is not visible at the frame.
        if (active) drawFill(frame, canvas);
        drawLinkedWithPoints(frame, canvas);
        if (active) drawStroke(frame, canvas);
        drawLinked(frame, canvas);
    }

    @Override
    public final Shape createWithAnchor(final ShapePointMapper anchor, final Vector<PositionTrack> controlPoints,
                                        final Vector<Channel> inputs, final Vector<Channel> outputs,
                                        final Vector<Channel> properties) {
        // The new shape keeps this curve's frame range, and its channels come from the given
        // vectors in the private constructor's layout.
        return new CubicBezierSequence(startFrame, endFrame, anchor, controlPoints, inputs, outputs, properties);
    }

    @Override
    public final Vector<PositionTrack> getControlPoints() {
        final Vector<PositionTrack> controlPoints = new Vector<>(points.length);
        Collections.addAll(controlPoints, points);
        return controlPoints;
    }

    @Override
    public final int getPointCount() {
        return points.length;
    }

    @Override
    public final Vector<Channel> getColorChannels() {
        final Vector<Channel> inputs = new Vector<>(2);
        inputs.add(strokeColor);
        inputs.add(fillColor);
        return inputs;
    }

    @Override
    public final Vector<Channel> getAlphaChannels() {
        final Vector<Channel> outputs = new Vector<>(2);
        outputs.add(strokeAlpha);
        outputs.add(fillAlpha);
        return outputs;
    }

    @Override
    public final int getDimensions() {
        // Number of joints: three tracks per joint.
        return points.length / 3;
    }

    @Override
    public final Vector<Channel> getOtherChannels() {
        final Vector<Channel> properties = new Vector<>(getPointCount() + 2);
        properties.add(strokeWidth);
        properties.add(closed);
        Collections.addAll(properties, smoothFlags);
        Collections.addAll(properties, enteringMergedFlags);
        Collections.addAll(properties, leavingMergedFlags);
        return properties;
    }

    @Override
    public final String getDisplayName() {
        // Each call increments the shared counter, so two calls return two different names;
        // ShapeSequence.appendShapes relies on this to loop until it finds a free name.
        nameCounter++;
        return globalData.getString(R.string.ThreeJieBezierCurveSequence_basic_shape_names)
                + String.valueOf(nameCounter);
    }

    @Override
    public final float distanceTo(final float x, final float y, final int frame) {
        return 0;
    }

    @Override
    public final PositionTrack hitTest(final float x, final float y, final int frame) {
        computePoints(frame, sampledPoints);
        // Only anchors are tested. i = 2, 8, 14 … are the x values of tracks 1, 4, 7 …, and i / 2
        // maps each back to its track. The hit circle's radius is the brush size, and the first
        // anchor that contains the point wins.
        for (int i = 2; i < sampledPoints.length; i += 6) {
            if (MiscUtils.circleBounds(sampledPoints[i], sampledPoints[i + 1], globalData.settings.brushSize)
                    .contains(x, y)) return points[i / 2];
        }
        return null;
    }

    @Override
    public final Vector<Vector<TimedValue>> getHandles() {
        // Returns a flat list with the first two channels of each track, so it has two entries per
        // track.
        final Vector v = new Vector<>();
        for (final PositionTrack p : points) {
            final Vector w = p.getChannels();
            v.add(w.elementAt(0));
            v.add(w.elementAt(1));
        }
        return v;
    }

    @Override
    public final void updateControlPoints(final int frame) {
        // In anchor mode 1 the anchor layer supplies the positions, so no keys are inserted into
        // the tracks.
        if (anchorMode != 1) {
            for (final PositionTrack pt : points) pt.insertKey(frame);
        }
    }

    @Override
    public final void computePoints(final int frame, final float[] dst) {
        // in anchor mode 1 the anchor layer supplies the positions
        if (anchorMode == 1) anchor.mapShapePoints(this, frame, dst);
        else {
            for (int i = 0; i < points.length; i++) {
                points[i].getPosition(frame, dst, i * 2);
            }
        }
    }

    @Override
    public final void computePointsAt(final int frame, final float[] dst, final int start) {
        // Writes only the anchors (tracks 1, 4, 7 …), two floats each, starting at start. For
        // example, 9 tracks fill dst[start] to dst[start+5].
        int d = start;
        for (int i = 1; i < points.length; i += 3) {
            points[i].getPosition(frame, dst, d);
            d += 2;
        }
    }

    @Override
    public final void bindProperties(final Vector<PositionTrack> points, final Vector<Channel> properties) {
        // Adds exactly one joint: three tracks plus one smooth, one entering and one leaving flag
        // channel. Any other sizes are ignored. With 6 tracks and 2 flags per array, the result is
        // 9 tracks and 3 flags.
        if (points.size() != 3 || properties.size() != 3) return;
        {
            final PositionTrack[] v = this.points;
            this.points = new PositionTrack[v.length + 3];
            System.arraycopy(v, 0, this.points, 0, v.length);
            this.points[this.points.length - 3] = points.elementAt(0);
            this.points[this.points.length - 2] = points.elementAt(1);
            this.points[this.points.length - 1] = points.elementAt(2);
        }
        {
            final Channel[] v = smoothFlags;
            smoothFlags = new Channel[v.length + 1];
            System.arraycopy(v, 0, smoothFlags, 0, v.length);
            smoothFlags[smoothFlags.length - 1] = properties.elementAt(0);
        }
        {
            final Channel[] v = enteringMergedFlags;
            enteringMergedFlags = new Channel[v.length + 1];
            System.arraycopy(v, 0, enteringMergedFlags, 0, v.length);
            enteringMergedFlags[enteringMergedFlags.length - 1] = properties.elementAt(1);
        }
        {
            final Channel[] v = leavingMergedFlags;
            leavingMergedFlags = new Channel[v.length + 1];
            System.arraycopy(v, 0, leavingMergedFlags, 0, v.length);
            leavingMergedFlags[leavingMergedFlags.length - 1] = properties.elementAt(2);
        }
        // The new buffer has room for the three added tracks. Old values are not copied, because
        // the next computePoints call refills the whole buffer.
        sampledPoints = new float[sampledPoints.length + 6];
        // Here points is the parameter holding the new joint, not the field. It is forwarded to
        // every linked layer on both sides except the anchor layer.
        for (int i = 0; i < inLinks.size(); i++) {
            final Layer src = inLinks.elementAt(i).navigator;
            if (anchor != src) src.addSegments(points, properties);
        }
        for (int i = 0; i < outLinks.size(); i++) {
            final Layer dst = outLinks.elementAt(i).controller;
            if (anchor != dst) dst.addSegments(points, properties);
        }
    }

    @Override
    public final void writePrimary(final DataBuffer fb) {
        // This write order must match the reads in the DataBuffer constructor.
        super.writePrimary(fb);
        fb.writeObject(strokeColor);
        fb.writeObject(strokeAlpha);
        fb.writeObject(fillColor);
        fb.writeObject(fillAlpha);
        fb.writeObject(strokeWidth);
        fb.writeObject(closed);
        fb.writeObjectArray(smoothFlags);
        fb.writeObjectArray(enteringMergedFlags);
        fb.writeObjectArray(leavingMergedFlags);
    }

    @Override
    public final void writeSecondary(final DataBuffer fb) {
        super.writeSecondary(fb);
        // Tracks go in the secondary section and are read back by readFrom.
        fb.writeObjectArray(points);
    }

    @Override
    public final void readFrom(final DataBuffer fb) {
        super.readFrom(fb);
        points = fb.readPositionTrackArray();
    }

    @Override
    public final void onLoaded() {
        super.onLoaded();
        // Runs after readFrom has replaced points, so the buffer matches the loaded track count.
        sampledPoints = new float[points.length * 2];
    }

    @Override
    public final float[] getCoords() {
        return sampledPoints;
    }

    @Override
    public final void drawStroke(final int frame, final Canvas canvas) {
        // With fewer than 6 tracks (two joints) nothing is stroked.
        if (points.length < 6) return;
        final int w = strokeWidth.valueAt(frame);
        if (w == 0) return;
        // A width of 1 becomes Android's 0-width hairline; any other positive width is used as
        // given.
        strokePaint.setStrokeWidth(w == 1 ? 0 : w);
        final int a = strokeAlpha.valueAt(frame);
        if (a == 0) return;
        final int c = strokeColor.valueAt(frame);
        // The alpha goes into the top byte. For example, a=128 and c=0x00FF00 give 0x8000FF00.
        strokePaint.setColor(a << 24 | c);
        canvas.drawPath(path, strokePaint);
    }

    /**
     * Marks the grid cells in blocks that the outline crosses, mapped through m, and uses the same
     * two-joint minimum as drawing.
     */
    public final void collectSegments(final int frame, final Matrix m, final Shape[][] blocks) {
        if (points.length < 6) return;
        computePoints(frame, sampledPoints);
        // With equal start and end points, this marks only the cell of the first anchor.
        if (points.length >= 4)
            markCellsAlongLine(
                    (int) sampledPoints[2], (int) sampledPoints[3],
                    (int) sampledPoints[2], (int) sampledPoints[3],
                    m, blocks);
        // Each step passes an anchor, its leaving handle, the next entering handle and the next
        // anchor. With 12 floats, i=2 covers tracks 1 to 4 and i=8 stops because 15 >= 12.
        for (int i = 2; i + 7 < sampledPoints.length; i += 6) {
            collectCurveSegments(
                    sampledPoints[i], sampledPoints[i + 1],
                    sampledPoints[i + 2], sampledPoints[i + 3],
                    sampledPoints[i + 4], sampledPoints[i + 5],
                    sampledPoints[i + 6], sampledPoints[i + 7],
                    m, blocks);
        }
        // The closing curve runs from the last anchor (length - 4) through the last leaving handle
        // and track 0, and ends at the first anchor.
        if (isClosed()) collectCurveSegments(
                        sampledPoints[sampledPoints.length - 4], sampledPoints[sampledPoints.length - 3],
                        sampledPoints[sampledPoints.length - 2], sampledPoints[sampledPoints.length - 1],
                        sampledPoints[0], sampledPoints[1],
                        sampledPoints[2], sampledPoints[3],
                        m, blocks);
    }

    private void collectCurveSegments(
            final float ax, final float ay, final float bx, final float by,
            final float cx, final float cy, final float dx, final float dy,
            final Matrix m, final Shape[][] blocks) {
        // sample the cubic curve about every 6 units of control polygon length
        float dist = 0;
        dist += MiscUtils.distance(ax, ay, bx, by);
        dist += MiscUtils.distance(bx, by, cx, cy);
        dist += MiscUtils.distance(cx, cy, dx, dy);
        // The step count comes from the control polygon length. For example, a length of 30 gives
        // step 6, which makes 7 samples and 6 line pieces; a length of 0 still gives 1 step.
        final int step = (int) (dist / 6) + 1;
        // This local array shadows the points field; it holds only the samples of this one curve.
        final float[] points = new float[(step + 1) * 2];
        for (int i = 0; i <= step; i++) {
            final float t = (float) i / step;
            final float nt = 1 - t;
            // Standard cubic Bernstein form: (1-t)³A + 3t(1-t)²B + 3t²(1-t)C + t³D.
            points[i * 2] = ax * nt * nt * nt
                    + 3 * bx * t * nt * nt
                    + 3 * cx * t * t * nt
                    + dx * t * t * t;
            points[i * 2 + 1] = ay * nt * nt * nt
                    + 3 * by * t * nt * nt
                    + 3 * cy * t * t * nt
                    + dy * t * t * t;
        }
        // Marks each pair of consecutive samples as a line, with coordinates cut to int.
        for (int i = 0; i + 3 < points.length; i += 2) {
            markCellsAlongLine(
                    (int) points[i], (int) points[i + 1],
                    (int) points[i + 2], (int) points[i + 3],
                    m, blocks);
        }
    }

    @Override
    public final void drawFill(final int frame, final Canvas canvas) {
        if (points.length < 6) return;
        // The path is rebuilt before the alpha check, so drawStroke later finds an up-to-date path
        // even when the fill is invisible.
        updateChain();
        final int a = fillAlpha.valueAt(frame);
        if (a == 0) return;
        final int c = fillColor.valueAt(frame);
        fillPaint.setColor(a << 24 | c);
        canvas.drawPath(path, fillPaint);
    }

    @Override
    public final void drawDashed(final int frame, final Canvas canvas) {
        if (points.length < 6) return;
        // Computes the points and rebuilds the path itself, so it works without a prior draw call
        // for this frame; it uses the inverted stroke color.
        computePoints(frame, sampledPoints);
        updateChain();
        final int c = MiscUtils.invertColor(strokeColor.valueAt(frame));
        dashPaint.setColor(c);
        canvas.drawPath(path, dashPaint);
    }

}
