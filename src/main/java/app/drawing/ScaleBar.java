/*
 * Holds the rectangle and paint for the time bar that EditorSurfaceView draws. The bar is a strip
 * 6 dip thick, set 16 dip in from the left, right and bottom screen edges, with centered text of
 * 24 dip. Sizes are computed once, when the class loads.
 */
package app.drawing;

import android.graphics.Paint;
import android.graphics.Rect;

import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

public final class ScaleBar
{
    static GlobalData globalData = GlobalData.getInstance();
    private static final int margin = globalData.screenMetrics.dpToPx(16.0F);
    private static final int barThickness = globalData.screenMetrics.dpToPx(6.0F);
    static final int textSize = globalData.screenMetrics.dpToPx(24.0F);
    Rect rect = new Rect();
    Paint paint = new Paint();
    public ScaleBar()
    {
        rect.left = ScaleBar.margin;
        rect.right = globalData.screenMetrics.width - ScaleBar.margin;
        rect.bottom = globalData.screenMetrics.height - ScaleBar.margin;
        rect.top = rect.bottom - ScaleBar.barThickness;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(ScaleBar.textSize);
    }
}
