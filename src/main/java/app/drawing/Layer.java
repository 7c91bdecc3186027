/*
 * Abstract base for layers that map shape points, create nodes and draw them; subclasses implement
 * each abstract method, and all share one static GlobalData.
 */
package app.drawing;

import android.graphics.Canvas;

import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

import java.util.Vector;

public abstract class Layer implements ShapePointMapper
{
    protected static GlobalData context;
    
    protected abstract int mapCoordinate(final int frame, final int groupIndex, final int pointIndex, final boolean xAxis);
    
    public abstract Shape createNode(final Vector<Channel> firstChannels, final Vector<Channel> secondChannels, final Vector<Channel> thirdChannels);
    
    public abstract void drawNode(final int frame, final Canvas canvas);
    
    public abstract void addSegments(final Vector<PositionTrack> tracks, final Vector<Channel> channels);
    
    public abstract void reset();
    
    public abstract void drawMapped(final float[] points, final int frame, final Canvas canvas);
    
    static {
        // Set once when the class is initialised, so every subclass reads the same GlobalData
        // instance.
        Layer.context = GlobalData.getInstance();
    }
}
