/*
 * A vertical bar is filled with a three-stop gradient: white at the top, a middle color, and black
 * at the bottom. The selector position is read back as a color by rendering a small patch of that
 * gradient into an offscreen bitmap, and the result goes to the listener. As a ColorFieldView
 * listener, the bar takes each incoming color as its middle stop, rebuilds the shader and reports
 * the re-sampled color. fractionY carries the selector across resizes, and the sized flag holds
 * back redraws and reports until dimensions exist.
 */
package app.drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical white-to-color-to-black bar; the middle color follows the color picker.
 *
 */ 
final public class ColorBarView extends View implements View.OnTouchListener, ColorFieldView.OnColorChangedListener{
    /** Callback for listening to changes on the ColorBarView */
    public static interface OnColorChangedListener
    {
        /**
         * Receives the ARGB color sampled at the selector.
         */
        public abstract void onColorChanged(int c);
    }
    
    /**
     * Set only by onSizeChanged; until then onColorChanged just stores the middle color, since
     * width, height and the shader are not yet set.
     */
    boolean sized = false;
    
    private int width;
    private int height;
    private int padding;
    private int trackWidth;
    private int selectorY;
    
    /**
     * Selector height as a fraction of the view height, so onSizeChanged can restore the selector;
     * starts at 0.5.
     */
    private float fractionY;
    private OnColorChangedListener listener = null;
    /**
     * Gradient stops top to bottom; only index 1 is ever replaced, by onColorChanged.
     */
    private int[] colors;
    private Paint trackPaint;
    private Paint arrowPaint;
    
    private Bitmap sampleBitmap = null;
    private Canvas sampleCanvas = null;
    /**
     * Half the side of the 6x6 sample bitmap and the pixel index read back; it also sizes the
     * colors array.
     */
    private final int sampleSize = 3;

    /**
     * sampleColorAt recreates the bitmap when it finds it recycled, so the view can be attached
     * again.
     */
    final protected void onDetachedFromWindow() {
        if (sampleBitmap != null && !sampleBitmap.isRecycled()) {
            sampleBitmap.recycle();
        }
        super.onDetachedFromWindow();
    }


    private void updateShader() {
        // A null positions array spaces the three stops evenly, putting the middle color at half
        // height. The gradient is vertical, so x has no effect on the sampled color.
        trackPaint.setShader(new LinearGradient(trackWidth / 2, 0, trackWidth / 2, height,
                        colors, null,
                        Shader.TileMode.MIRROR));
    }


    final protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        sized = true;
        this.width = w;
        this.height = h;
        // A quarter of the width capped at 20: width 60 gives padding 15 and track 30, and width
        // 200 gives padding 20 and track 160.
        padding = width / 4;
        if (padding > 20)
            padding = 20;

        trackWidth = width - (padding * 2);
        // For example, height 400 with fraction 0.5 puts the selector at 200.
        selectorY = (int) (height * fractionY);
        clampSelectorY();
        updateShader();
        // Re-reports at the new size so the listener matches what is drawn.
        final int color = sampleColorAt((width / 2), selectorY);
        if (listener != null) {
            listener.onColorChanged(color);
        }            
    }


    /**
     * Create a new ColorBarView
     *
     * @param ctx the given Context.
     * @param listener notified of color changes.
     */
    public ColorBarView(Context ctx, OnColorChangedListener listener) {
        super(ctx);
        this.listener = listener;
        colors = new int[sampleSize];
        colors[0] = Color.WHITE;
        colors[1] = Color.GREEN;
        colors[2] = Color.BLACK;
        arrowPaint = new Paint();
        arrowPaint.setAntiAlias(true);
        arrowPaint.setStrokeWidth(3);
        arrowPaint.setColor(Color.RED);
        trackPaint = new Paint();
        trackPaint.setStrokeWidth(1);
        trackPaint.setStyle(Paint.Style.FILL);
        trackPaint.setDither(true);
        fractionY = 0.5f;
        setOnTouchListener(this);
    }

    final public void onDraw(final Canvas canvas) {
        // The track sits between the two padding margins, which hold the selector arrows.
        canvas.drawRect(padding, 0, padding + trackWidth, height, trackPaint);
        MiscUtils.drawCornerMarks(canvas, padding, height, trackWidth, 1);
        // Three lines make a triangle in the right margin with its tip at selectorY, reaching
        // padding/2 above and below; the next three mirror it in the left margin.
        canvas.drawLine(width - padding, selectorY, width, selectorY + padding/2, arrowPaint);
        canvas.drawLine(width - padding, selectorY, width, selectorY - padding/2, arrowPaint);
        canvas.drawLine(width, selectorY - padding/2, width, selectorY + padding/2, arrowPaint);
        canvas.drawLine(padding, selectorY, 0, selectorY + padding/2, arrowPaint);
        canvas.drawLine(padding, selectorY, 0, selectorY - padding/2, arrowPaint);
        canvas.drawLine(0, selectorY - padding/2, 0, selectorY + padding/2, arrowPaint);
    }

    /**
     * Keeps selectorY inside 0..height-1 so sampleColorAt's bounds check passes; with height 0 it
     * ends at -1, and sampling returns black.
     */
    private void clampSelectorY() {
        if (selectorY < 0)
            selectorY = 0;
        else if (selectorY > (height - 1))
            selectorY = height - 1;
    }

    @Override
    final public void onColorChanged(final int color) {
        // Stored even before sizing, so the first onSizeChanged builds the shader with it.
        colors[1] = color;
        if (sized) {
            updateShader();
            invalidate();
            if (listener != null) {
                listener.onColorChanged(sampleColorAt((width / 2), selectorY));
            }            
        }
    }


    final public boolean onTouch(final View v, final MotionEvent e) {
        // Every touch action (down, move, up) moves the selector.
        selectorY = (int) e.getY();
        clampSelectorY();
        // Recomputed from the clamped position so a later resize restores the same relative spot.
        fractionY = (float) selectorY / height;
        if (listener != null) {
            listener.onColorChanged(sampleColorAt((width / 2), selectorY));
        }
        invalidate();
        return true;
    }


    /**
     * Returns black for points outside the view; otherwise returns the track's color at (x, y).
     */
    private int sampleColorAt(final int x, final int y) {
        int result = Color.BLACK;
        if ((x >= 0) && (x < width) && (y >= 0) && (y < height)) {
            if (sampleBitmap == null || sampleCanvas == null || sampleBitmap.isRecycled()) {
                final int bitmapSize = sampleSize * 2;
                sampleBitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888); 
                sampleCanvas = new Canvas(sampleBitmap);
            }
            
            sampleCanvas.setMatrix(null);
            // Same mapping as in ColorFieldView: (x, y) ends up at pixel (3, 3) of the bitmap,
            // after the matrix reset undoes the previous shift.
            sampleCanvas.translate(0 - (x - sampleSize), 0 - (y - sampleSize));
            // Example: x=30, y=200 translates by (-27, -197), so the rect 27..33 x 197..203 fills
            // the 6x6 bitmap and pixel (3, 3) is the point itself.
            sampleCanvas.drawRect(x - sampleSize, y - sampleSize, x + sampleSize, y + sampleSize, trackPaint);
            result = sampleBitmap.getPixel(sampleSize, sampleSize);
        }
        return result;
    }

}
