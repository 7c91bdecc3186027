/*
 * A preview box is filled with the chosen color and shows a centered text label, with the text
 * size picked on each resize.
 */
package app.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

final public class ColorPreviewView extends View {

    private int width;
    private int height;
    private Paint textPaint;

    private String previewText;
    /**
     * Zero until setColor is first called.
     */
    private int backgroundColor;
    
    private GlobalData globalData =  GlobalData.getInstance();

    public ColorPreviewView(Context ctx) {
        super(ctx);        
        textPaint = new Paint();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.BLACK);
        previewText = getResources().getString(R.string.Preview_Color_common_string);
    }

    final protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {

        this.width = w;
        this.height = h;
        final String oneChar = globalData.getString(R.string.OneChar_common_string);
        // grow the text size until it fills about 30% of the view
        float textSize = 1f;
        // Grows the size by 1 from 2 until the label reaches 30% of the width or one character
        // reaches 30% of the height. For example, width 300 stops once the label measures at least
        // 90 px.
        do {
            textSize += 1;
            textPaint.setTextSize(textSize);
        } while (textPaint.measureText(previewText) < width * 0.3 && textPaint.measureText(oneChar) < height * 0.3);
    }

    final public void onDraw(final Canvas canvas) {
        canvas.drawColor(backgroundColor);
        MiscUtils.drawCornerMarks(canvas, 0, height, width, 1);
        // The y passed to drawText is the baseline, so the text sits just above the center.
        canvas.drawText(previewText, width / 2, height / 2, textPaint);
    }

    public final void setColor(final int color) {
        this.backgroundColor = color;
        invalidate();
    }

}
