package app.drawing;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.activity.drawingactivity.DrawingActivity;

import java.util.Collections;
import java.util.Vector;

/**
 * A freehand curve that draws its points as one polyline, with fill and stroke colors and alphas,
 * a stroke width and an open/closed flag, all as channels.
 */
public class CurveShape extends app.drawing.Shape
{
    // the position tracks of every point on this curve
    public app.drawing.PositionTrack[] points;

    // property channels
    public final Channel strokeColor;
    public final Channel fillColor;
    public final Channel strokeAlpha;
    public final Channel fillAlpha;
    public final Channel strokeWidth;
    public final Channel closed; // 0 = open, 1 = closed
//curve是自由手写曲线、其属性包括填充色、填充透明度等。

    // constructor
    public CurveShape(int startFrame, int endFrame, Vector<PositionTrack> points, Channel strokeColor, Channel fillColor, Channel strokeAlpha, Channel fillAlpha, Channel strokeWidth, Channel closed)
    {
        super(startFrame,endFrame,null);

        this.points = new PositionTrack[points.size()];

        for (int i = 0; i < this.points.length; i++) this.points[i] = points.elementAt(i);

        this.strokeColor = strokeColor;
        this.fillColor = fillColor;
        this.strokeAlpha = strokeAlpha;
        this.fillAlpha = fillAlpha;
        this.strokeWidth = strokeWidth;
        this.closed = closed;

        // Holds two floats per point, x then y. It must be reallocated whenever the point count
        // changes, as in bindProperties and onLoaded.
        coords = new float[points.size() * 2];
    }

    // This constructor creates a shape with an anchor layer
    private CurveShape(int startFrame, int endFrame, ShapePointMapper anchor, Vector<PositionTrack> points, Vector<Channel> colorChannels, Vector<Channel> alphaChannels, Vector<Channel> otherChannels)
    {
        super(startFrame,endFrame,anchor);

        this.points = new PositionTrack[points.size()];

        for (int i = 0; i < this.points.length; i++) this.points[i] = points.elementAt(i);

        // Each vector is indexed in the same order the get*Properties methods produce, so a copy
        // made by createWithAnchor keeps stroke and fill apart.
        this.strokeColor = colorChannels.elementAt(0);
        this.fillColor = colorChannels.elementAt(1);
        this.strokeAlpha = alphaChannels.elementAt(0);
        this.fillAlpha = alphaChannels.elementAt(1);
        this.strokeWidth = otherChannels.elementAt(0);
        this.closed = otherChannels.elementAt(1);

        coords = new float[points.size() * 2];
    }

    // is this closed curve
    public final boolean isClosed() { return closed.valueAt(0) == 1; }

    // create the tool that corresponds to this class
    @Override
    public final ShapeTool createTool(DrawingActivity a)
    {
        FreehandTool result = new FreehandTool(a);

        if (true == result.loadShape(this))
            return result;

        return null;
    }

    // read a shape back from a buffer; the points are read later in readFrom
    public CurveShape(DataBuffer buffer)
    {
        super(buffer);

        // The read order must match writePrimary: stroke color, stroke alpha, fill color, fill
        // alpha, width, closed. This differs from the constructor's parameter order. points and
        // coords stay unset until readFrom and onLoaded.
        strokeColor = (Channel) buffer.readObject();
        strokeAlpha = (Channel) buffer.readObject();
        fillColor = (Channel) buffer.readObject();
        fillAlpha = (Channel) buffer.readObject();
        strokeWidth = (Channel) buffer.readObject();
        closed = (Channel) buffer.readObject();
    }

    // to save time we create only one path in this shape; when a path command needs to be performed on this, we call
    // the buildPath function to reset and make sure the path is updated as necessary
    private Path path = new Path();
    private void buildPath()
    {
        path.reset();
        // With no points the path is left empty and nothing is drawn.
        if (coords.length < 2)
            return;
        // Starting a tenth of a pixel away from the first point gives the path a non-zero first
        // segment, so a one-point curve still draws a dot.
        path.moveTo(coords[0]+0.1f, coords[1]);
        path.lineTo(coords[0], coords[1]);
        for(int x = 2; x < coords.length; x+=2){
            path.lineTo(coords[x],coords[x+1]);
        }
        // The closed flag is read at frame 0 only, so a curve cannot open or close partway through
        // an animation.
        if(closed.valueAt(0)==1)
            path.lineTo(coords[0], coords[1]);
    }

    // render this shape onto the canvas at a certain frame
    @Override
    public final void draw(int frameNumber, Canvas c)
    {
        // find the coordinates for this frame
        computePoints(frameNumber,coords);
        final boolean visible = visibleAt(frameNumber);

        // The order is fill, then layers linked through points, then the stroke, then other linked
        // layers on top.
        if (visible) // draw fill
            drawFill(frameNumber,c);

        drawLinkedWithPoints(frameNumber,c);

        if (visible)
            drawStroke(frameNumber,c);

        drawLinked(frameNumber,c); // draw all layers connected to this
    }

    // make a copy of this shape that is anchored to a certain layer
    @Override
    public final Shape createWithAnchor(ShapePointMapper anchor, Vector<PositionTrack> controlPoints, Vector<Channel> colorChannels, Vector<Channel> alphaChannels, Vector<Channel> otherChannels)
    {
        return new CurveShape(startFrame,endFrame,anchor,controlPoints,colorChannels,alphaChannels,otherChannels);
    }

    // get the points on this shape as a vector
    @Override
    public final Vector<PositionTrack> getControlPoints()
    {
        Vector<PositionTrack> result = new Vector<PositionTrack>(points.length);
        Collections.addAll(result, points);
        return result;
    }

    // get the size of the point list
    @Override
    public final int getPointCount() { return points.length; }

    // get the colors
    @Override
    public final Vector<Channel> getColorChannels()
    {
        Vector<Channel> result = new Vector<Channel>(2);

        result.add(strokeColor);
        result.add(fillColor);

        return result;
    }

    // the channel that represents the alpha channel
    @Override
    public final Vector<Channel> getAlphaChannels()
    {
        Vector<Channel> result = new Vector<Channel>(2);

        result.add(strokeAlpha);
        result.add(fillAlpha);

        return result;
    }

    // other properties like the width and whether the curve is closed go in this vector
    @Override
    public final Vector<Channel> getOtherChannels()
    {
        Vector<Channel> result = new Vector<Channel>(2);

        result.add(strokeWidth);
        result.add(closed);

        return result;
    }

    // the name used for the layer in the layer list
    static int nameCounter = 0;
    private static final String TAG = CurveShape.class.getName();

    @Override
    public final String getDisplayName()
    {
        // The counter is shared by all curves and advances on every call, so repeated calls return
        // a new number each time.
        nameCounter++;
        return globalData.getString(R.string.HandWritingCurve_basic_shape_names) + String.valueOf(nameCounter);
    }

    // curves always report a distance of zero
    @Override
    public final float distanceTo(float x, float y,int frameNumber) { return 0f; }

    // return the track of the point closest to (x, y) if it lies within the handle radius, or null otherwise
    @Override
    public final PositionTrack hitTest(float x, float y,int frameNumber)
    {
        computePoints(frameNumber,coords); //get current coords
        // Candidates are tracked within twice the handle size but accepted only within one handle
        // size. For example, with a brushSize of 20 a point at distance 30 is tracked but not
        // returned. On a tie the earlier point wins.
        float dist=globalData.settings.brushSize*2; //closest distance found so far
        int selPoint=-1; //the index of the closest point selected so far
        for(int i=0;i<coords.length;i+=2){
            float tmpDist;
            tmpDist=MiscUtils.distance(x,y,coords[i],coords[i+1]);
            if(tmpDist<dist){
                dist=tmpDist;
                selPoint=i/2;
            }
        }
        if(dist<globalData.settings.brushSize){
            return points[selPoint];
        }
        else
            return null;
    }

    // the x and y channels of every point on this curve
    @Override
    public final Vector<Vector<TimedValue>> getHandles()
    {
        Vector<Vector<TimedValue>> result = new Vector<Vector<TimedValue>>();

        for (PositionTrack p : points)
        {
            // Each point adds two entries, x then y, so the result has twice as many entries as
            // there are points.
            Vector<Vector<TimedValue>> channels = p.getChannels();
            result.add(channels.elementAt(0));
            result.add(channels.elementAt(1));
        }

        return result;
    }

    @Override
    public final void updateControlPoints(int frameNumber)
    {
        // In anchor mode 1 the positions come from the anchor, so no keys are inserted.
        if (anchorMode != 1)
        {
            for (PositionTrack t : points)
                t.insertKey(frameNumber);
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
        if (anchorMode == 1)
        {
            anchor.mapShapePoints(this,frameNumber,coords);
        }
        else
        {
            for (int i = 0; i < points.length; i++)
                points[i].getPosition(frameNumber, coords, i * 2);
        }
    }

    // get the coordinates for the anchor points of a layer (start and end points)
    @Override
    public final void computePointsAt(int frameNumber, float[] coords, int startOffset)
    {
        // A single-point curve writes its one point as both start and end. An empty curve leaves
        // coords untouched.
        if (points.length > 0)
        {
            points[0].getPosition(frameNumber,coords,startOffset);
            points[points.length-1].getPosition(frameNumber,coords,startOffset+2);
        }
    }

    // bind these shapes to the controlPoints passed in
    @Override
    public final void bindProperties(Vector<PositionTrack> controlPoints, Vector<Channel> orderedColorChannels)
    {
        // Only a single new control point is handled. It is appended as the last point, coords
        // grows by one x,y pair, and the point is passed on to every linked layer except the
        // anchor. Any other count is ignored.
        if (controlPoints.size() == 1)
        {
            // here need to add one more control point to the list
            PositionTrack[] newPoints = new PositionTrack[points.length + 1];
            System.arraycopy(points, 0, newPoints, 0, points.length);

            newPoints[newPoints.length - 1] = controlPoints.elementAt(0);
            points = newPoints;
            coords = new float[coords.length+2];

            for (int i = 0; i < inLinks.size(); i++)
            {
                Layer l = inLinks.elementAt(i).navigator;
                if (anchor != l) // make sure to add these segments only if the anchor is not the same
                    l.addSegments(controlPoints,orderedColorChannels);
            }

            for (int i = 0; i < outLinks.size(); i++)
            {
                Layer l = outLinks.elementAt(i).controller;
                if (anchor != l) // make sure to add these segments only if the anchor is not the same
                    l.addSegments(controlPoints,orderedColorChannels);
            }
        }


    }

    @Override
    public final void writePrimary(DataBuffer buffer)
    {
        super.writePrimary(buffer);

        buffer.writeObject(strokeColor);
        buffer.writeObject(strokeAlpha);
        buffer.writeObject(fillColor);
        buffer.writeObject(fillAlpha);
        buffer.writeObject(strokeWidth);
        buffer.writeObject(closed);
    }

    @Override
    public final void writeSecondary(DataBuffer buffer)
    {
        super.writeSecondary(buffer);
        // Points are written in the secondary pass and read back in readFrom, after every primary
        // object exists.
        buffer.writeObjectArray(points);
    }

    @Override
    public final void readFrom(DataBuffer buffer)
    {
        super.readFrom(buffer);
        points = buffer.readPositionTrackArray();
    }

    @Override
    public final void onLoaded()
    {
        super.onLoaded();

        // coords is allocated here because the deserializing constructor does not know the point
        // count.
        coords = new float[points.length*2];
    }

    private float[] coords;

    @Override
    public final float[] getCoords(){ return coords; }

    @Override
    public final void drawStroke(int frame, Canvas canvas){
        // Width 0 means no stroke. Width 1 becomes 0, which Android's Paint draws as a hairline of
        // one pixel at any scale.
        int strokeW=strokeWidth.valueAt(frame);
        if(strokeW!=0){
            if(strokeW==1)
                strokeW=0;
            strokePaint.setStrokeWidth(strokeW);
            int alpha=strokeAlpha.valueAt(frame);
            if(alpha!=0){
                int color=strokeColor.valueAt(frame);
                // Alpha goes in the top byte and the color must leave that byte clear. For
                // example, alpha 0x80 with color 0x00FF0000 gives 0x80FF0000.
                strokePaint.setColor((alpha << 24) | color);
                canvas.drawPath(path,strokePaint);
            }
        }
    }

    public final void collectIntersections(int frameNumber, Matrix toCellMatrix, Shape[][] shapeMatrix){
        computePoints(frameNumber,coords);
        // A zero-length segment on the first point marks its cell, even when the curve has only
        // one point.
        if (coords.length >= 2)
            markCellsAlongLine((int) coords[0], (int) (coords[1] ), (int) (coords[0]), (int) (coords[1]), toCellMatrix, shapeMatrix);
        for(int x=0; x+2<coords.length; x+=2){
            markCellsAlongLine((int) (coords[x]), (int) (coords[x+1] ), (int) (coords[x+2]), (int) (coords[x+3] ), toCellMatrix, shapeMatrix);
        }
        // A closed curve also marks the segment from the last point back to the first.
        if(isClosed())
            markCellsAlongLine((int) (coords[coords.length-2]), (int) (coords[coords.length-1] ), (int) (coords[0]), (int) (coords[1] ), toCellMatrix, shapeMatrix);
    }

    @Override
    public final void drawFill(int frame, Canvas canvas){
        buildPath(); // rebuild before drawing, if we have too
        //todo this operation is a lot to perform for every shape... it would be better if I could put a call to it somewhere else...

        int alpha=fillAlpha.valueAt(frame);
        if(alpha!=0){
            int color=fillColor.valueAt(frame);
            fillPaint.setColor((alpha << 24) | color);
            canvas.drawPath(path, fillPaint);
        }
    }

    // draw a selection line
    @Override
    public final void drawDashed(int frame, Canvas canvas){
        // This rebuilds coords and the path itself, so it does not depend on draw having run for
        // this frame.
        computePoints(frame, coords);
        buildPath();
        int[] colors=new int[2];
        colors[1]=strokeColor.valueAt(frame);
        colors[0]=MiscUtils.invertColor(colors[1]);
        dashPaint.setColor(colors[0]);
        canvas.drawPath(path,dashPaint);
    }
}
