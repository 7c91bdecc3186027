/*
 * A two-dimensional color field is painted by screening a horizontal hue gradient with a vertical
 * white-to-black gradient. Each touch moves a circular selector, then reads the color under it by
 * drawing a small patch of the same paint into an offscreen bitmap and passes it to the listener.
 * Fractions of the width and height keep the selector's relative position across size changes.
 * onSizeChanged builds the shader, so the sampling done there and by touches relies on it having
 * run.
 */
package app.drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

/**
 * Color picker over a horizontal hue gradient screened with a vertical white-to-black gradient.
 *
 */
final public class ColorFieldView extends View implements View.OnTouchListener {


    /**
     * Callback for listening to changes on the ColorPickerView
     *
     */
    public static interface OnColorChangedListener
    {
            public abstract void onColorChanged(int c);
    }
    
    /**
     * Shared singleton used here only to convert the selector radius from dp to pixels.
     */
    private GlobalData globalData = GlobalData.getInstance();

    private final float defaultRadius = 12f;

    private int width;
    private int height;
    private int selectorX;
    private int selectorY;
    
    /**
     * Field initializers run in order, so globalData is ready when this conversion runs.
     */
    private float radius = globalData.screenMetrics.dpToPx(defaultRadius);
    /**
     * Selector position as fractions of the size, both starting at 0.5 in the constructor.
     */
    private float fractionX;
    private float fractionY;
    
    private int innerCircleColor = Color.YELLOW;
    private int outerCircleColor = Color.GREEN;
    private OnColorChangedListener listener = null;
    /**
     * Seven evenly spaced hue stops whose first and last are equal, so the sweep ends where it
     * starts.
     */
    private int[] hueColors = new int[] {
        0xffff0000, 0xffff00ff, 0xff0000ff, 0xff00ffff, 0xff00ff00, 0xffffff00, 0xffff0000
    };
    private Paint huePaint;
    private Paint circlePaint;
    private Bitmap sampleBitmap = null;
    private Canvas sampleCanvas = null;
    /**
     * Half the side of the 6x6 sample bitmap and the pixel index read back.
     */
    private final int sampleRadiusPx = 3;

    final public void onDraw(final Canvas canvas) {
        canvas.drawRect(0, 0, width, height, huePaint);
        MiscUtils.drawCornerMarks(canvas, 0, height, width, 1);
        // Two stroked rings sharing one paint: the inner one at radius and the outer one 3 px
        // wider, matching the stroke width.
        circlePaint.setColor(innerCircleColor);
        canvas.drawCircle(selectorX, selectorY, radius, circlePaint);
        circlePaint.setColor(outerCircleColor);
        canvas.drawCircle(selectorX, selectorY, radius + 3, circlePaint);
    }

    final protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        this.width = w;
        this.height = h;
        // Restores the selector from the stored fractions, e.g. width 300 with 0.5 gives x 150.
        selectorX = (int) (width * fractionX);
        selectorY = (int) (height * fractionY);
        clampSelector();
        // Hue changes only along x.
        LinearGradient hue = new LinearGradient(0, (height / 2), width, (height / 2),
            hueColors, null, Shader.TileMode.REPEAT);
        // White at the top fading to black at the bottom.
        LinearGradient sat = new LinearGradient((width / 2), 0, (width / 2), height,
            0xFFFFFFFF, 0xFF000000, Shader.TileMode.CLAMP);
        // SCREEN gives hue + v - hue*v per channel, so white at the top yields white and black at
        // the bottom leaves the pure hue.
        ComposeShader compose = new ComposeShader(hue, sat, PorterDuff.Mode.SCREEN);
        huePaint.setShader(compose);
        // Reports the color under the restored selector at the new size.
        final int color = sampleColorAt(selectorX, selectorY);
        if (listener != null) {
            listener.onColorChanged(color);
        }
    }


    /**
     * Create a new ColorPickerView
     *
     * @param ctx the given Context.
     * @param listener notified of color changes.
     */
    public ColorFieldView(Context ctx, OnColorChangedListener listener) {
        super(ctx);
        this.listener = listener;
        setOnTouchListener(this);
        // Initialize color inner color circle and outline
        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(3);
        // Initialize the paint we'll use to draw our hue gradient
        huePaint = new Paint();
        huePaint.setStyle(Paint.Style.FILL);
        huePaint.setStrokeWidth(1);
        huePaint.setDither(true);
        
        fractionX = 0.5f;
        fractionY = 0.5f;
        
        // Drawing this view, and the paint with its composed shader, goes through a software layer
        // on these API levels.
        if (Build.VERSION.SDK_INT >= 11) {
            super.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Clamps each axis separately into 0..size-1.
     */
    private void clampSelector() {
        if (selectorX < 0)
            selectorX = 0;
        else if (selectorX > (width - 1))
            selectorX = width - 1;
        if (selectorY < 0)
            selectorY = 0;
        else if (selectorY > (height - 1))
            selectorY = height - 1;
    }

    /**
     * Handles the setting of the preview
     *
     * @param v - see View interface
     * @param e - see MotionEvent interface
     * 
     * @return true when the event is handled
     */
    final public boolean onTouch(View v, MotionEvent e) {

        selectorX = (int) e.getX();
        selectorY = (int) e.getY();
        clampSelector();
        // Float division keeps the fraction exact, e.g. x 75 of width 300 gives 0.25.
        fractionX = (float) selectorX / (float) width;
        fractionY = (float) selectorY / (float) height;
        final int color = sampleColorAt(selectorX, selectorY);

        if (listener != null) {
            listener.onColorChanged(color);
        }        
        invalidate();
        return true;
    }


    /**
     * Returns black outside the view; otherwise returns the composed paint's color at (x, y).
     */
    private int sampleColorAt(final int x, final int y) {
        int result = Color.BLACK;
        if ((x >= 0) && (x < width) && (y >= 0) && (y < height)) {
            if (sampleBitmap == null || sampleCanvas == null || sampleBitmap.isRecycled()) {
                final int bitmapSize = sampleRadiusPx * 2;
                sampleBitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888); 
                sampleCanvas = new Canvas(sampleBitmap);
            }            
            // Drops the previous call's translation before applying the new one.
            sampleCanvas.setMatrix(null);
            // Example: (120, 40) shifts by (-117, -37), so the 6x6 rect around the point lands at
            // the bitmap origin and (120, 40) becomes pixel (3, 3).
            sampleCanvas.translate(0 - (x - sampleRadiusPx), 0 - (y - sampleRadiusPx));
            sampleCanvas.drawRect(x - sampleRadiusPx, y - sampleRadiusPx, x + sampleRadiusPx, y + sampleRadiusPx, huePaint);
            result = sampleBitmap.getPixel(sampleRadiusPx, sampleRadiusPx);
        }
        return result;
    }

    /**
     * sampleColorAt recreates the bitmap when it finds it recycled.
     */
    final protected void onDetachedFromWindow() {
        if (sampleBitmap != null && !sampleBitmap.isRecycled()) {
            sampleBitmap.recycle();
        }
        super.onDetachedFromWindow();
    }

}
