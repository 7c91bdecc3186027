/*
 * Models a circle animated over a frame range: the start track gives the centre and the end track
 * a point on the rim, so the radius is the distance between them. draw fills the per-instance
 * coords pool through computePoints, then draws the fill, the linked layers mapped onto those
 * coords, the stroke and finally the linked nodes. drawFill and drawStroke read coords without
 * refreshing it, so they depend on an earlier computePoints for the same frame. The DataBuffer
 * constructor reads the same seven objects that writePrimary writes, in the same order.
 */
package app.drawing;

import android.graphics.Canvas;
import android.graphics.Point;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.activity.drawingactivity.DrawingActivity;

import java.util.Vector;

public class CircleShape extends Shape {
    private static final String TAG = CircleShape.class.getName();
    /**
     * Coordinate pool. Used internally for commonly needed coordinates models.
     */
    private float[] coords = new float[4];

    /**
     * Each colour channel is merged with its alpha channel as (alpha << 24) | colour when drawing;
     * a strokeWidth of 0 hides the stroke.
     */
    public final Channel strokeColor, fillColor, strokeAlpha, fillAlpha, strokeWidth;
    /**
     * startPoint fills coords[0..1] (centre) and endPoint fills coords[2..3] (rim point).
     */
    public final PositionTrack startPoint, endPoint;

    /**
     * A null anchor gives anchorMode 0, so the two tracks alone place the circle.
     */
    public CircleShape(int inStartFrame, int inEndFrame, ShapePointMapper inAnchor, PositionTrack inStartPoint,
                       PositionTrack inEndPoint, Channel inStrokeColor, Channel inFillColor, Channel inStrokeAlpha,
                       Channel inFillAlpha, Channel inStrokeWidth) {
        super(inStartFrame, inEndFrame, inAnchor);
        startPoint = inStartPoint;
        endPoint = inEndPoint;
        strokeColor = inStrokeColor;

        fillColor = inFillColor;
        strokeAlpha = inStrokeAlpha;
        fillAlpha = inFillAlpha;
        strokeWidth = inStrokeWidth;
    }

    /**
     * Element 0 of the points is the centre and element 1 the rim; colours and alphas are stroke
     * then fill; width takes element 0. This matches the order of getControlPoints,
     * getColorChannels, getAlphaChannels and getOtherChannels, and shorter vectors make elementAt
     * throw.
     */
    private CircleShape(int inStartFrame, int inEndFrame, ShapePointMapper inAnchor, Vector<PositionTrack> inShapePoints, Vector<Channel> inColors, Vector<Channel> inAlpha, Vector<Channel> inWidth) {
        this(inStartFrame, inEndFrame, inAnchor, inShapePoints.elementAt(0), inShapePoints.elementAt(1), inColors.elementAt(0),
                inColors.elementAt(1), inAlpha.elementAt(0), inAlpha.elementAt(1), inWidth.elementAt(0));
    }

    /**
     * Keeps this shape's startFrame and endFrame but takes new tracks, channels and anchor; a
     * non-null anchor sets anchorMode 1.
     */
    @Override
    public final Shape createWithAnchor(ShapePointMapper inAnchor, Vector<PositionTrack> inShapePoints, Vector<Channel> inColors, Vector<Channel> inAlpha, Vector<Channel> inWidth) {
        return new CircleShape(startFrame, endFrame, inAnchor, inShapePoints, inColors, inAlpha, inWidth);
    }

    /**
     * Field order here must stay identical to writePrimary, or each cast receives the wrong
     * object.
     */
    public CircleShape(DataBuffer inBuffer) {
        super(inBuffer);
        startPoint = (PositionTrack) inBuffer.readObject();
        endPoint = (PositionTrack) inBuffer.readObject();
        strokeColor = (Channel) inBuffer.readObject();
        fillColor = (Channel) inBuffer.readObject();
        strokeAlpha = (Channel) inBuffer.readObject();
        fillAlpha = (Channel) inBuffer.readObject();
        strokeWidth = (Channel) inBuffer.readObject();
    }

    /**
     * computePoints must run first because the fill, the stroke and drawLinkedWithPoints all read
     * coords. The stroke comes after the fill so it lies on top. Linked layers are drawn even when
     * the shape is not visible at this frame.
     */
    @Override
    public final void draw(int inFrame, Canvas c) {
        computePoints(inFrame, coords);

        boolean visible = visibleAt(inFrame);
        if (visible) {
            drawFill(inFrame, c);
        }

        drawLinkedWithPoints(inFrame, c);

        if (visible) {
            drawStroke(inFrame, c);
        }

        drawLinked(inFrame, c);
    }

    /**
     * Returns a new vector each call, centre first; restoreHandles in Shape depends on this order.
     */
    @Override
    public final Vector<PositionTrack> getControlPoints() {
        Vector<PositionTrack> points = new Vector<>(2);
        points.add(startPoint);
        points.add(endPoint);
        return points;
    }

    @Override
    public final void computePoints(int inFrame, float[] outPoints) {
        // Anchored shapes take all four values from the mapper; otherwise the centre goes to
        // offsets 0–1 and the rim to 2–3.
        if (anchorMode == 1) anchor.mapShapePoints(this, inFrame, outPoints);
        else {
            startPoint.getPosition(inFrame, outPoints, 0);
            endPoint.getPosition(inFrame, outPoints, 2);
        }
    }

    /**
     * Result is the gap to the rim, not to the centre. Example: centre (0,0) and rim (3,4) give
     * radius 5; the point (1,0) is 1 from the centre, so the result is |5 − 1| = 4. This
     * overwrites coords.
     */
    @Override
    public final float distanceTo(float x, float y, int time) {
        computePoints(time, coords);

        // 求半径
        float radiusLength = MiscUtils.distance(coords[0], coords[1], coords[2], coords[3]);

        // 求按压点到圆心的距离
        float pointToCentreDistance = MiscUtils.distance(coords[0], coords[1], x, y);

        // 求按压点到圆周的距离
        return Math.abs(radiusLength - pointToCentreDistance);
    }

    /**
     * Tests only the two handles, using the brush size as the hit radius. The centre is checked
     * first, so it wins where both handles overlap; a miss on both returns null.
     */
    @Override
    public final PositionTrack hitTest(float x, float y, int time) {
        Point startPos = new Point();
        Point endPos = new Point();
        startPoint.getPointPosition(time, startPos);
        endPoint.getPointPosition(time, endPos);
        boolean hit = MiscUtils.circleBounds(startPos.x, startPos.y, globalData.settings.brushSize).contains(x, y);
        if (hit) return startPoint;
        else {
            hit = MiscUtils.circleBounds(endPos.x, endPos.y, globalData.settings.brushSize).contains(x, y);
            if (hit) return endPoint;
            else return null;
        }
    }

    @Override
    public final ShapeTool createTool(DrawingActivity drawingActivity) {
        CircleTool canvasTool = new CircleTool(drawingActivity);
        // Returns null when the tool cannot load this shape.
        return canvasTool.loadShape(this) ? canvasTool : null;
    }

    @Override
    public final Vector<Channel> getColorChannels() {
        Vector<Channel> out = new Vector<>();
        out.add(strokeColor);
        out.add(fillColor);
        return out;
    }

    @Override
    public final Vector<Channel> getOtherChannels() {
        Vector<Channel> out = new Vector<>();
        out.add(strokeWidth);
        return out;
    }

    @Override
    public final Vector<Channel> getAlphaChannels() {
        Vector<Channel> out = new Vector<>();
        out.add(strokeAlpha);
        out.add(fillAlpha);
        return out;
    }

    @Override
    public final int getPointCount() {
        return 2;
    }

    @Override
    public final Vector<Vector<TimedValue>> getHandles() {
        // Two entries per point, the first two channel lists of the centre then of the rim, which
        // is the layout restoreHandles reads back.
        Vector<Vector<TimedValue>> out = new Vector<>();
        Vector<Vector<TimedValue>> startChannels = startPoint.getChannels();
        Vector<Vector<TimedValue>> endChannels = endPoint.getChannels();
        out.add(startChannels.elementAt(0));
        out.add(startChannels.elementAt(1));
        out.add(endChannels.elementAt(0));
        out.add(endChannels.elementAt(1));
        return out;
    }

    @Override
    public final void updateControlPoints(int inTime) {
        // Only free shapes get keys; anchored shapes take their positions from the anchor.
        if (anchorMode != 1) {
            startPoint.insertKey(inTime);
            endPoint.insertKey(inTime);
        }
    }

    /**
     * Unlike computePoints, this ignores the anchor and reads the tracks directly, writing from
     * inIndex onward.
     */
    @Override
    public final void computePointsAt(int inTime, float[] outPoints, int inIndex) {
        startPoint.getPosition(inTime, outPoints, inIndex);
        endPoint.getPosition(inTime, outPoints, inIndex + 2);
    }

    @Override
    public final int getDimensions() {
        return 2;
    }

    @Override
    public final void bindProperties(Vector<PositionTrack> inControlPoints, Vector<Channel> inProperties) {
    }

    @Override
    public final void writePrimary(DataBuffer outBuffer) {
        // The base class writes nothing here, so the tracks and channels make up the whole primary
        // record.
        super.writePrimary(outBuffer);
        outBuffer.writeObject(startPoint);
        outBuffer.writeObject(endPoint);
        outBuffer.writeObject(strokeColor);
        outBuffer.writeObject(fillColor);
        outBuffer.writeObject(strokeAlpha);
        outBuffer.writeObject(fillAlpha);
        outBuffer.writeObject(strokeWidth);
    }

    @Override
    public final void writeSecondary(DataBuffer outBuffer) {
        super.writeSecondary(outBuffer);
    }

    @Override
    public final void readFrom(DataBuffer inBuffer) {
        super.readFrom(inBuffer);
    }

    @Override
    public final void onLoaded() {
        super.onLoaded();
    }

    @Override
    public final float[] getCoords() {
        // Returns the pool itself, so callers see the values left by the most recent computePoints
        // and can change them.
        return coords;
    }

    @Override
    public final void drawStroke(int inFrame, Canvas c) {
        float radius = MiscUtils.distance(coords[0], coords[1], coords[2], coords[3]);

        // Width 0 skips the stroke. Width 1 becomes 0, which Android draws as a one-pixel hairline
        // at any scale. Zero alpha also skips drawing. Example: alpha 128 with colour 0xFF0000
        // gives 0x80FF0000.
        int width = strokeWidth.valueAt(inFrame);
        if (width != 0) {
            if (width == 1) width = 0;
            strokePaint.setStrokeWidth(width);

            int strokeChannelA = strokeAlpha.valueAt(inFrame);
            if (strokeChannelA != 0) {
                int strokeChannelRGB = strokeColor.valueAt(inFrame);
                strokePaint.setColor((strokeChannelA << 24) | strokeChannelRGB);
                c.drawCircle(coords[0], coords[1], radius, strokePaint);
            }
        }
    }

    @Override
    public final void drawFill(int inFrame, Canvas c) {
        float radius = MiscUtils.distance(coords[0], coords[1], coords[2], coords[3]);

        int fillChannelA = fillAlpha.valueAt(inFrame);
        // Only a positive alpha draws; 0 or below leaves the circle unfilled.
        if (fillChannelA > 0) {
            int fillChannelRGB = fillColor.valueAt(inFrame);
            fillPaint.setColor((fillChannelA << 24) | fillChannelRGB);
            c.drawCircle(coords[0], coords[1], radius, fillPaint);
        }
    }

    @Override
    public final void drawDashed(int inFrame, Canvas c) {
        // Recomputes coords itself, so it is correct even when draw has not run for this frame;
        // the outline uses the inverted stroke colour.
        computePoints(inFrame, coords);

        float radius = MiscUtils.distance(coords[0], coords[1], coords[2], coords[3]);

        dashPaint.setColor(MiscUtils.invertColor(strokeColor.valueAt(inFrame)));
        c.drawCircle(coords[0], coords[1], radius, dashPaint);
    }

    @Override
    public final String getDisplayName() {
        // The counter rises on every call, so asking for the same shape's name twice gives two
        // different numbers, for example the resource text followed by 1, then by 2.
        shapeCount++;
        String circleText = globalData.getString(R.string.Circle_basic_shape_names);
        String countText = String.valueOf(shapeCount);
        return circleText + countText;
    }

    /**
     * Static, so one count is shared by every CircleShape.
     */
    static int shapeCount = 0;
}
