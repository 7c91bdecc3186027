/*
 * Draws the public waveform byte array as a polyline across the view, one segment per pair of
 * adjacent samples, and switches to a random opaque color on each touch. Callers assign waveform
 * directly, and neither that nor a touch requests a redraw here.
 */
package cn.en.personal.ypt.TinyCreator.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Random;

/**
 * Draws the bytes of the waveform as connected lines;
 * touching the view changes the line color.
 *
 */
public class VisualizerView extends View
        implements View.OnTouchListener {
    public byte[] waveform;

    private Paint paint;
    private Rect bounds;
    private float[] points;
    private Random random;

    public VisualizerView(Context context) {
        super(context);
        bounds = new Rect();
        paint = new Paint();
        init();
    }

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bounds = new Rect();
        paint = new Paint();
        init();
    }

    public VisualizerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        bounds = new Rect();
        paint = new Paint();
        init();
    }

    private void init() {
        waveform = null;

        random = new Random(System.currentTimeMillis());

        paint.setStrokeWidth(2);
        paint.setAntiAlias(true);
        paint.setColor(Color.rgb(0xff, 0x80, 0x00));
        this.setOnTouchListener(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (waveform != null) {
            // The buffer only grows and is reused across draws to avoid an allocation per frame;
            // only the current waveform's segments are drawn from it.
            if (points == null || points.length < waveform.length * 4) {
                points = new float[waveform.length * 4];
            }
            bounds.set(0,0, getWidth(), getHeight());
            // A single sample gives no segments.
            for (int i = 0; i < waveform.length - 1; i++) {
                // Samples are spaced evenly: 5 samples over width 400 put x at 0, 100, 200, 300
                // and 400.
                points[i * 4] = bounds.width() * i / (waveform.length - 1);
                // Adding 128 and casting back to byte flips the sign bit, so byte -128 lands on
                // the centre line. With height 200, byte -128 gives y 100 and byte 0 gives y 0,
                // the top.
                points[i * 4 + 1] = bounds.height() / 2
                        + ((byte) (waveform[i] + 128)) * (bounds.height() / 2) / 128;
                points[i * 4 + 2] = bounds.width() * (i + 1) / (waveform.length - 1);
                points[i * 4 + 3] = bounds.height() / 2
                        + ((byte) (waveform[i + 1] + 128)) * (bounds.height() / 2) / 128;
            }
            // Only (length - 1) * 4 floats are passed, so leftover values in a larger reused
            // buffer are never drawn.
            canvas.drawLines(points, 0, (waveform.length - 1) * 4, paint);
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Forcing the top byte to 0xff keeps the random color fully opaque.
        paint.setColor(0xff000000|random.nextInt());
        return true;
    }
}
