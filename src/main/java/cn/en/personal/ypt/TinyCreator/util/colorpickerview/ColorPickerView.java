package cn.en.personal.ypt.TinyCreator.util.colorpickerview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsoluteLayout;

import app.drawing.ColorBarView;
import app.drawing.ColorFieldView;
import app.drawing.ColorPreviewView;

import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

public class ColorPickerView extends AbsoluteLayout implements
        ColorBarView.OnColorChangedListener {
    private static String TAG = ColorPickerView.class.getName();

    public interface ColorListener {
        void onColorSelected(int color);
    }

    private boolean previewDisplayed;
    private static final GlobalData globalData =
            GlobalData.getInstance();

    /**
     * The minimum width to display the slider bar.
     */
    private static int minBarWidth = globalData.screenMetrics
            .dpToPx(45);

    private ColorPreviewView previewView;

    private ColorListener colorListener;

    /**
     * This variable stores whether
     * layout should be updated but not done yet.
     */
    private boolean layoutPending;

    public void setColorListener(ColorListener colorListener) {
        this.colorListener = colorListener;
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        layoutPending = false;
        previewView = null;
        previewDisplayed = true;
        // The bar is created first because the field is built around it.
        colorBar = new ColorBarView(context, this);
        colorField = new ColorFieldView(context, colorBar);
        this.addView(colorField);
        this.addView(colorBar);
        if (!previewDisplayed) {
            this.removeView(previewView);
            previewView = null;
        } else {
            previewView = new ColorPreviewView(this.getContext());
            this.addView(previewView);
        }
    }

    private ColorFieldView colorField;
    private ColorBarView colorBar;

    /**
     * This method set whether the preview view is displayed.
     */
    public void setPreviewDisplayed(boolean displayed) {
        if (previewDisplayed != displayed) {
            previewDisplayed = displayed;
            if (!previewDisplayed) {
                this.removeView(previewView);
                previewView = null;
            } else {
                previewView = new ColorPreviewView(this.getContext());
                this.addView(previewView);
            }
            // Marks that children must be placed again even if the bounds do not change.
            layoutPending = true;
            this.invalidate();
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed || layoutPending) {
            layoutPending = false;
            int width = r - l;
            int height = b - t;
            // The bar takes 20% of the width, raised to minBarWidth but never over half: width
            // 400 gives 80; with minBarWidth 90 and width 150, 90 is capped to 75.
            int barWidth = (int) (width * 0.2f);
            if (barWidth < minBarWidth) {
                barWidth = minBarWidth;
                if(barWidth > (int)(width*0.5f)) {
                    barWidth = (int)(width*0.5f);
                }
            }
            int fieldWidth = width - barWidth;
            int fieldHeight, barHeight, previewHeight;
            if (previewDisplayed) {
                // The preview gets the bottom 20%: height 500 gives 400 for field and bar, 100 for
                // the preview.
                fieldHeight = (int)(height*0.8f);
                previewHeight = height-fieldHeight;
                barHeight = fieldHeight;
            } else {
                fieldHeight = height;
                previewHeight = 0;
                barHeight = fieldHeight;
            }
            // The field fills the wider left part; the bar sits in the narrow strip to its right.
            colorField.layout(0, 0, fieldWidth, fieldHeight);
            colorBar.layout(fieldWidth, 0, fieldWidth + barWidth,
                    barHeight);
            if (previewDisplayed) {
                previewView.layout(0, fieldHeight, width,
                        fieldHeight + previewHeight);
            }
        }
    }

    @Override
    public final void onColorChanged(int color) {
        // The listener is optional; without one only the preview updates.
        if (colorListener != null) {
            this.colorListener.onColorSelected(color);
        }
        // previewView is null while the preview is hidden.
        if (previewView != null)
            previewView.setColor(color);
    }
}
