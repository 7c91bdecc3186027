/*
 * Holds the drawing state for a curve editing view: a viewport model taken from the global
 * settings, the current animation time, the enabled, locked and active flags, and four
 * preconfigured paints. A CurveHost, when set, is the callback side: it supplies the start, end
 * and control handle coordinates and receives touches, time changes and layer drawing. Nothing is
 * drawn here; requestRedraw and setDragging only post a message to the handler given at
 * construction.
 */
package app.drawing;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

public class CurveView {
    public final GlobalData globals = GlobalData.getInstance();
    
    private Handler handler;

    private final String tag=CurveView.class.getName();

    /**
     * Same ViewMatrix object as globals.settings.viewMatrix, so changes made through either
     * reference are seen by both.
     */
    public ViewMatrix model;

    public interface CurveHost {
        public boolean isInteractive();
        
        public float[] getStartHandle();
        public float[] getEndHandle();
        public float[] getControlHandle();

        public void onTouch(MotionEvent event, int dot);
        public void onTimeChanged(int time);
        public void drawLayer(int action, Canvas canvas);
    }
    public CurveHost host;

    public int currentTime;
    public boolean enabled;
    public boolean locked,active;
    boolean dragging=false;
    
    final Paint greenPaint = new Paint();
    final Paint whitePaint = new Paint();
    final Paint grayPaint = new Paint();
    final Paint dashPaint = new Paint();

    float[] coords;    
    long timestamp;
    int startTime;

    public CurveView(Handler handler) {
        this.handler = handler;        
        model=globals.settings.viewMatrix;
        globals.settings.setScale(model.scale);
        coords = new float[2];
        currentTime=globals.settings.currentTime;
        host=null;
        
        enabled = false;
        locked = false;
        active = false;
        
        greenPaint.setColor(Color.GREEN);
        greenPaint.setAntiAlias(true);

        grayPaint.setColor(Color.DKGRAY);
        grayPaint.setAntiAlias(true);

        whitePaint.setColor(Color.WHITE);
        whitePaint.setAntiAlias(true);

        dashPaint.setColor(Color.GRAY);
        dashPaint.setStrokeWidth(2);
        // Dashes 6 pixels on and 6 off, with the pattern starting 1 pixel in.
        dashPaint.setPathEffect(new DashPathEffect(new float[]{6, 6}, 1));
    }

    /**
     * Shifts every value in place by half a pixel, e.g. 10 becomes 10.5; an empty array is left
     * unchanged.
     */
    static void addHalfPixel(float [] coords) {
        int k;
        for(k=0;k<coords.length;k++) {
            coords[k]+=0.5f;
        }
    }

    /**
     * Marks the view active and records when, and at which animation time, recording starts.
     */
    public final void setTimestamp(long timestamp, int startTime) {
        active = true;
        this.timestamp = timestamp;
        this.startTime = startTime;
    }

    public final void requestRedraw() {
        // With no handler the redraw request is silently dropped.
        if (handler!=null) {
            Message message = new Message();
            // redraw request
            message.what=26;
            handler.sendMessage(message);
        }
    }

    public final void setDragging(boolean dragging) {
        this.dragging=dragging;
        requestRedraw();
    }
}
