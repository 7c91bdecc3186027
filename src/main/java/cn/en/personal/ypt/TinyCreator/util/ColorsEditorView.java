package cn.en.personal.ypt.TinyCreator.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.drawing.MiscUtils;

import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

import java.util.Vector;

/**
 * This class displays a set of colors and detects
 * whether a color is selected by touching its corresponding rect.
 *
 */
public class ColorsEditorView extends View implements View.OnTouchListener {
    /**
     * A vector of colors to display.
     */
    public Vector<Integer> colors;

    /**
     * The index of the selected color
     */
    public int selectedIndex;
    public GlobalData globalData = GlobalData.getInstance();

    public ColorsEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // These fields are compile-time constants, so 70 and 60 are read here although they are
        // declared below.
        rectHeight = globalData.screenMetrics.dpToPx(baseHeightDp);
        rectWidth = globalData.screenMetrics.dpToPx(baseWidthDp);
        paint = new Paint();
        setOnTouchListener(this);
        colors = new Vector<Integer>();
        // Starts with one opaque red so selectedIndex 0 points at an existing entry.
        colors.add(0xffff0000);
        selectedIndex = 0;
    }

    private Paint paint;

    private String tag = ColorsEditorView.class.getName();

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width follows the color count and ignores the specs: three colors at 120 px measure 360
        // px.
        setMeasuredDimension(colors.size()*rectWidth, rectHeight);
    }

    @Override
    public void onDraw(Canvas canvas) {
        for(int i=0;i<colors.size();i++) {
			paint.setColor(colors.elementAt(i));
			canvas.drawRect(rectWidth*i, 0, rectWidth*(i+1), rectHeight, paint);
		}
        //Draw the border of the selected rect.
        MiscUtils.drawCornerMarks(canvas, selectedIndex*rectWidth, rectHeight, rectWidth, 5);
    }

    public void setColors(Vector<Integer> newColors) {
        // Copies the vector, so later changes to the caller's vector do not reach this view; width
        // depends on the count, hence requestLayout.
        colors = new Vector<Integer>(newColors);
        this.selectedIndex = 0;
        requestLayout();
        invalidate();
    }

    public Vector<Integer> getColors() {
        return this.colors;
    }

    private final int baseWidthDp = 60;
    private final int baseHeightDp = 70;
    private final int baseSizeDp = 60;
    private int rectWidth;
    private int rectHeight;

    public int getEachColorRectWidth() {
        return rectWidth;
    }

    public void setFocusColor(int color) {
        // Replaces only the selected entry; the count and layout stay the same.
        this.colors.set(selectedIndex, color);
        this.invalidate();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int  xPos = (int) event.getX();
        // Picks the rect under the touch: x = 250 with 120 px rects gives index 2. A finger moved
        // off either end of the strip keeps the end color selected.
        this.selectedIndex = Math.max(0, Math.min(xPos/rectWidth, colors.size() - 1));
        this.invalidate();
        return true;
    }
}
