package app.drawing;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.activity.drawingactivity.DrawingActivity;

import java.util.Vector;

public class LineShape extends app.drawing.Shape
{
    // the start and end points of this line
    public final PositionTrack startPoint;
    public final PositionTrack endPoint;

    // most of the properties like color and width are dynamic, so they are channels
    public final Channel strokeColor;
    public final Channel strokeAlpha;
    public final Channel strokeWidth;

    // constructor #1
    public LineShape(int startFrame, int endFrame, ShapePointMapper layerToDrawOn, PositionTrack startPoint, PositionTrack endPoint, Channel strokeColor, Channel strokeAlpha, Channel strokeWidth)
    {
        super(startFrame,endFrame,layerToDrawOn);

        this.startPoint = startPoint;
        this.endPoint = endPoint;
        this.strokeColor = strokeColor;
        this.strokeAlpha = strokeAlpha;
        this.strokeWidth = strokeWidth;
    }

    // constructor #2
    private LineShape(int startFrame, int endFrame, ShapePointMapper layerToDrawOn, Vector<PositionTrack> controlPoints, Vector<Channel> colorChannels, Vector<Channel> alphaChannels, Vector<Channel> otherChannels)
    {
        // Only the first element of each vector is used, matching the order of getControlPoints
        // and the get*Properties methods.
        this(startFrame,endFrame,layerToDrawOn,controlPoints.elementAt(0),controlPoints.elementAt(1),colorChannels.elementAt(0),alphaChannels.elementAt(0),otherChannels.elementAt(0));
    }

    @Override
    public final Shape createWithAnchor(ShapePointMapper layerToDrawOn, Vector<PositionTrack> controlPoints, Vector<Channel> colorChannels, Vector<Channel> alphaChannels, Vector<Channel> otherChannels)
    {
        return new LineShape(startFrame,endFrame,layerToDrawOn,controlPoints,colorChannels,alphaChannels,otherChannels);
    }

    // this constructor is for deserializing
    public LineShape(DataBuffer buffer)
    {
        super(buffer);

        // The read order must match writePrimary exactly.
        startPoint = (PositionTrack) buffer.readObject();
        endPoint = (PositionTrack) buffer.readObject();
        strokeColor = (Channel) buffer.readObject();
        strokeAlpha = (Channel) buffer.readObject();
        strokeWidth = (Channel) buffer.readObject();
    }

    // render this shape onto the canvas at a certain frame
    @Override
    public final void draw(int frameNumber, Canvas c)
    {
        // find the coordinates for this frame
        computePoints(frameNumber,coords);

        // A line has no fill. Layers linked through points go under the stroke, and other linked
        // layers go on top.
        final boolean visible = visibleAt(frameNumber);

        drawLinkedWithPoints(frameNumber,c);

        if (visible)
            drawStroke(frameNumber,c);

        drawLinked(frameNumber,c); // draw all layers connected to this
    }

    @Override
    public final Vector<PositionTrack> getControlPoints()
    {
        Vector<PositionTrack> result = new Vector<PositionTrack>(2);

        result.add(startPoint);
        result.add(endPoint);

        return result;
    }

    // the name used for the layer in the layer list
    static int nameCounter = 0;
    private static final String TAG = LineShape.class.getName();

    @Override
    public final String getDisplayName()
    {
        // This counter is separate from the curve counter and advances on every call.
        nameCounter++;
        return globalData.getString(R.string.Line_basic_shape_names) + String.valueOf(nameCounter);
    }

    // the distance from the point to the line segment
    @Override
    public final float distanceTo(float x, float y,int frameNumber)
    {
        computePoints(frameNumber,coords); // get the points

        // get line length from points
        float lineLength = MiscUtils.distance(coords[0], coords[1], coords[2], coords[3]);
        float distanceFromA = MiscUtils.distance(coords[0], coords[1], x, y);
        float distanceFromB = MiscUtils.distance(coords[2], coords[3], x, y);

        // points within a pixel of an end point, or a line shorter than a pixel
        if (distanceFromA < 1)
            return distanceFromA;
        if (distanceFromB < 1)
            return distanceFromB;
        if (lineLength < 1)
            return distanceFromA;

        // find the area using Heron's formula; rounding can leave it slightly below 0 on the line
        float halfPerim = (lineLength + distanceFromA + distanceFromB) / 2;
        float areaSquared = (halfPerim - distanceFromA) * ((halfPerim - distanceFromB) * ((halfPerim - lineLength) * halfPerim));

        // if the angle at an end point is obtuse, the closest point of the segment is that end point
        if (distanceFromA * distanceFromA > distanceFromB * distanceFromB + lineLength * lineLength)
            return distanceFromB;
        if (distanceFromB * distanceFromB > distanceFromA * distanceFromA + lineLength * lineLength)
            return distanceFromA;

        // otherwise find the height of the triangle which is two times the area over the base (area of the triangle)
        return (float) Math.sqrt(Math.max(areaSquared, 0)) * 2 / lineLength;
    }

    // return the end point whose handle area contains the point, or null otherwise
    @Override
    public final PositionTrack hitTest(float x, float y,int frameNumber)
    {
        // Positions are read as integer Points from the tracks directly.
        Point startPoint = new Point();
        Point endPoint = new Point();
        this.startPoint.getPointPosition(frameNumber,startPoint);
        this.endPoint.getPointPosition(frameNumber,endPoint);

        // Containment is tested on the circle's bounding square, so its corners count as hits. The
        // start point is checked first, so overlapping handles return the start point.
        RectF b = MiscUtils.circleBounds(startPoint.x, startPoint.y, globalData.settings.brushSize);
        if (b.contains(x, y))
        {
            return this.startPoint;
        }

        b = MiscUtils.circleBounds(endPoint.x, endPoint.y, globalData.settings.brushSize);
        if (b.contains(x, y))
        {
            return this.endPoint;
        }

        return null;
    }

    // create the tool that corresponds to this class
    @Override
    public final ShapeTool createTool(DrawingActivity a)
    {
        LineTool result = new LineTool(a);

        if (true == result.loadShape(this))
            return result;

        return null;
    }

    // get the colors
    @Override
    public final Vector<Channel> getColorChannels()
    {
        Vector<Channel> result = new Vector<Channel>();

        result.add(strokeColor);

        return result;
    }

    // plain alpha
    @Override
    public final Vector<Channel> getAlphaChannels()
    {
        Vector<Channel> result = new Vector<Channel>();

        result.add(strokeAlpha);

        return result;
    }

    // other properties like the width go in this vector
    @Override
    public final Vector<Channel> getOtherChannels()
    {
        Vector<Channel> result = new Vector<Channel>();

        result.add(strokeWidth);

        return result;
    }

    // get the number of points
    @Override
    public final int getPointCount() { return 2; }

    // the x and y channels of the start and end points
    @Override
    public final Vector<Vector<TimedValue>> getHandles()
    {
        Vector<Vector<TimedValue>> result = new Vector<Vector<TimedValue>>();

        Vector<Vector<TimedValue>> p1Channels = startPoint.getChannels();
        Vector<Vector<TimedValue>> p2Channels = endPoint.getChannels();

        result.add(p1Channels.elementAt(0));
        result.add(p1Channels.elementAt(1));
        result.add(p2Channels.elementAt(0));
        result.add(p2Channels.elementAt(1));

        return result;
    }

    @Override
    public final void updateControlPoints(int frameNumber)
    {
        // Anchored positions come from the anchor, so no keys are inserted.
        if (anchorMode != 1)
        {
            startPoint.insertKey(frameNumber);
            endPoint.insertKey(frameNumber);
        }
    }

    // the number of elements in every "point" that is returned
    @Override
    public final int getDimensions()
    {
        return 2;
    }

    // the coordinates of all of the handles of this shape are returned
    @Override
    public final void computePoints(int frameNumber, float[] coords)
    {
        // In anchor mode 1 the anchor writes all four coordinates.
        if (anchorMode == 1)
        {
            anchor.mapShapePoints(this, frameNumber,coords);
        }
        else
        {
            startPoint.getPosition(frameNumber,coords,0);
            endPoint.getPosition(frameNumber,coords,2);
        }
    }

    // get the coordinates for the anchor points of a layer (start and end points)
    @Override
    public final void computePointsAt(int frameNumber, float[] coords, int startOffset)
    {
        // This always reads from the tracks and writes four floats starting at startOffset.
        startPoint.getPosition(frameNumber,coords,startOffset);
        endPoint.getPosition(frameNumber,coords,startOffset+2);
    }

    // a line has a fixed pair of points, so there is nothing to bind
    @Override
    public final void bindProperties(Vector<PositionTrack> controlPoints, Vector<Channel> orderedColorChannels)
    {

    }

    @Override
    public final void writePrimary(DataBuffer buffer)
    {
        super.writePrimary(buffer);

        buffer.writeObject(startPoint);
        buffer.writeObject(endPoint);
        buffer.writeObject(strokeColor);
        buffer.writeObject(strokeAlpha);
        buffer.writeObject(strokeWidth);
    }

    /**
     * Both points are written in the primary pass, so the secondary pass and readFrom add nothing
     * of their own.
     */
    @Override
    public final void writeSecondary(DataBuffer buffer)
    {
        super.writeSecondary(buffer);
    }

    @Override
    public final void readFrom(DataBuffer buffer)
    {
        super.readFrom(buffer);
    }

    @Override
    public final void onLoaded()
    {
        super.onLoaded();
    }

    // line shape stores 2 points
    private float[] coords = new float[4];

    @Override
    public final float[] getCoords(){ return coords; }

    @Override
    public final void drawStroke(int frame, Canvas canvas){
        // Width 0 skips the stroke, and width 1 becomes Android's one-pixel hairline.
        int strokeW=strokeWidth.valueAt(frame);
        if(strokeW!=0){
            if(strokeW==1)
                strokeW=0;
            strokePaint.setStrokeWidth(strokeW);
            int alpha=strokeAlpha.valueAt(frame);
            if(alpha!=0){
                int color=strokeColor.valueAt(frame);
                // Alpha fills the top byte, so the color's top byte must be clear.
                strokePaint.setColor((alpha << 24) | color);
                // This nudges the start x by 0.1 so a zero-length line still draws a dot. It
                // changes coords in place and adds up on each call, so coords must be recomputed
                // before every stroke.
                coords[0]+=0.1f;
                canvas.drawLines(coords,strokePaint);
            }
        }
    }

    @Override
    public final void drawFill(int frameNumber, Canvas c){}

    // draw a selection line
    @Override
    public final void drawDashed(int frame, Canvas canvas){
        computePoints(frame, coords);
        int[] colors=new int[2];
        colors[1]=strokeColor.valueAt(frame);
        colors[0]=MiscUtils.invertColor(colors[1]);
        dashPaint.setColor(colors[0]);
        // The nudge from drawStroke is not applied here, so a zero-length line draws no dashed
        // mark.
        canvas.drawLines(coords,dashPaint);
    }
}
