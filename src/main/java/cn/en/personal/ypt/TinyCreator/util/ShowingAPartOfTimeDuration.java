/*
 * Draws a fixed-height blue bar that marks the span from start time to end time as a share of the
 * total duration, scaled to the view's width. The setters only store values, and the bar reflects
 * them on the next draw.
 */
package cn.en.personal.ypt.TinyCreator.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

public class ShowingAPartOfTimeDuration extends View {
    public ShowingAPartOfTimeDuration(Context context) {
        super(context);
        paint = new Paint();
    }

    public ShowingAPartOfTimeDuration(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
    }

    public ShowingAPartOfTimeDuration(Context context, AttributeSet attrs,
                                      int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint();
    }

    private Paint paint;
    private int totalDuration;
    private int startTime;
    private int endTime;

    private final int barHeightDp = 12;
    /**
     * The bar height is fixed once from 12 dp, and the parent's height spec is ignored.
     */
    private int barHeight = GlobalData.getInstance().screenMetrics.dpToPx(barHeightDp);
    private int viewWidth;

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is taken from the spec size whatever its mode.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(viewWidth, barHeight);
        paint.setColor(0xff0000ff);
    }

    public void setTotalDuration(int newDuration) {
        this.totalDuration = newDuration;
    }

    public void setStartTime(int newStart) {
        this.startTime = newStart;
    }

    public void setEndTime(int newEnd) {
        this.endTime = newEnd;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Integer division happens before the float conversion: width 300, start 10 and total 40
        // give 75. A zero total throws ArithmeticException.
        float left = viewWidth*startTime/totalDuration;
        float right = viewWidth*endTime/totalDuration;
        canvas.drawRect(left, 0, right, barHeight, paint);
    }
}
