/*
 * Shows a 3 by 3 block of buttons over a full-screen background and lets the user drag the whole
 * block by any button. The block's top-left corner is kept in the static originX and originY,
 * which every instance shares. The constructor and layoutButtons place each button at the origin
 * plus its column and row offset, while a drag moves the origin and lays the buttons out directly.
 * A touch that ends after fewer than eight move events is passed to the click listener as a click
 * on that button.
 */
package app.drawing;

import android.content.Context;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Button;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

/**
 * 按钮排列显示视图
 * 三行乘三列可拖动的按钮
 */
public class ButtonGridView extends AbsoluteLayout implements View.OnTouchListener
{
    private static final String TAG = ButtonGridView.class.getName();
    
    public static GlobalData globalData = GlobalData.getInstance();
    /**
     * Top-left corner of the grid in screen pixels. Each drag clamps it so that the whole grid
     * stays on screen.
     */
    public static int originX;
    public static int originY;
    
    /**
     * The grid starts in the bottom-right corner. Each cell is (scaleIndex * 8 + 28) dip, so
     * level 2 gives 44 dip. The origin is static, so a position dragged in one instance carries
     * over to the next.
     */
    static
    {
        int cellW = globalData.screenMetrics.dpToPx((globalData.settings.scaleIndex) * 8 + 28);
        int cellH = globalData.screenMetrics.dpToPx((globalData.settings.scaleIndex) * 8 + 28);
        originX = globalData.screenMetrics.width - 3 * cellW;
        originY = globalData.screenMetrics.height - 3 * cellH;
    };
    public final int gridSize;
    /**
     * Cell size in pixels. It is set only in the constructor from the scale setting, so a later
     * change to scaleIndex does not reach an existing instance.
     */
    public int cellWidth;
    public int cellHeight;
    /**
     * Indexed from 1 to gridSize in both dimensions. Row 0 and column 0 are never filled and stay
     * null.
     */
    public Button[][] buttons;
    private final BackgroundView background;
    private OnClickListener clickListener;
    
    /**
     * Raw screen position of the last down or move event. Each move takes its delta from this
     * point, so the drag is applied step by step.
     */
    private int touchDownX;
    private int touchDownY;
    private int moveCount;
    
    /**
     * 构造一个按钮排列视图
     * 默认是三行乘以三列
     * @param context 上下文
     * @param listener 单击侦听器
     */
    public ButtonGridView(final Context context, final OnClickListener listener)
    {
        super(context);
        
        background = new BackgroundView(context);
        
        // 计算按钮大小
        gridSize = 3;
        cellWidth = globalData.screenMetrics.dpToPx((globalData.settings.scaleIndex) * 8 + 28);
        cellHeight = globalData.screenMetrics.dpToPx((globalData.settings.scaleIndex) * 8 + 28);
        // A saved origin can leave the grid hanging past the right or bottom edge if cells are
        // larger now than when it was set. Pulling it back keeps all three columns and rows on
        // screen. Only the upper bound is checked here.
        if(ButtonGridView.originX > globalData.screenMetrics.width - this.gridSize * this.cellWidth)
        {
            ButtonGridView.originX = globalData.screenMetrics.width - this.gridSize * this.cellWidth;
        }
        if(ButtonGridView.originY > globalData.screenMetrics.height - this.gridSize * this.cellHeight)
        {
            ButtonGridView.originY = globalData.screenMetrics.height - this.gridSize * this.cellHeight;
        }
        
        // 新建按钮
        addView(background, new AbsoluteLayout.LayoutParams(globalData.screenMetrics.width, globalData.screenMetrics.height, 0, 0));
        clickListener = listener;
        buttons = new Button[gridSize + 1][gridSize + 1];
        for(int row = 1; row <= gridSize; row++)
        {
            for(int col = 1; col <= gridSize; col++)
            {
                buttons[row][col] = new Button(context);
                // Button (row, col) sits (col - 1) cells right of and (row - 1) cells below the
                // origin. With origin (600, 1200) and 120 px cells, button [2][3] goes to (840,
                // 1320).
                addView(buttons[row][col], new AbsoluteLayout.LayoutParams(cellWidth, cellHeight, ButtonGridView.originX + (col - 1) * cellWidth, ButtonGridView.originY + (row - 1) * cellHeight));
                buttons[row][col].setPadding(0, 0, 0, 0);
                buttons[row][col].setOnTouchListener(this);
                buttons[row][col].setBackgroundResource(R.drawable.xml_mydefault);
            }
        }
        updateTextSize();
    }
    
    /**
     * 更新字体大小
     */
    public final void updateTextSize()
    {
        String text = "0";
        float size = 1;
        // Grows the size one pixel at a time from 2 on the first button until three widths of "0"
        // reach cellWidth. The result is the smallest whole size at which three digits fill a
        // cell: with a 120 px cell, the loop stops at the first size where "0" is at least 40 px
        // wide.
        do
        {
            size += 1;
            buttons[1][1].setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        } while((buttons[1][1].getPaint().measureText(text) * 3) < cellWidth);
        // 设置字体大小
        for(int row = 1; row <= gridSize; row++)
        {
            for(int col = 1; col <= gridSize; col++)
            {
                buttons[row][col].setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
        }
    }
    
    /**
     * 重新添加背景和按钮，按当前位置排列
     */
    public final void layoutButtons()
    {
        // Everything is removed and re-added with fresh layout params, so positions come from the
        // current origin; drags only call layout() and leave the old params in place. The
        // background is added first so that it stays beneath the buttons.
        removeAllViews();
        addView(background, new LayoutParams(globalData.screenMetrics.width, globalData.screenMetrics.height, 0, 0));
        for(int row = 1; row <= gridSize; row++)
        {
            for(int col = 1; col <= gridSize; col++)
            {
                addView(buttons[row][col], new LayoutParams(cellWidth, cellHeight, originX + (col - 1) * cellWidth, originY + (row - 1) * cellHeight));
            }
        }
    }
    
    /**
     * Full-screen view behind the buttons. Its touch listener never consumes events.
     */
    final class BackgroundView extends View
    {
        public BackgroundView(final Context context)
        {
            super(context);
            setOnTouchListener(new OnTouchListener()
            {
                @Override
                public boolean onTouch(final View v, MotionEvent event)
                {
                    // 背景不消费触摸事件
                    return false;
                }
            });
        }
    }
    
    /**
     * 处理本组件显示状态，以便在本组件隐藏期间尺寸做了改变，本组件再显示出来的时候做相应的改变
     */
    @Override
    public void setVisibility(final int visibility)
    {
        super.setVisibility(visibility);
        // Becoming visible re-lays the grid from the shared origin, which a drag or another
        // instance may have changed while this one was hidden.
        if(visibility == VISIBLE)
        {
            layoutButtons();
        }
    }
    
    @Override
    public boolean onTouch(final View v, final MotionEvent event)
    {
        switch(event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
                moveCount = 0;
                touchDownX = (int)event.getRawX();
                touchDownY = (int)event.getRawY();
                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                // Counted per move event, not per pixel, so even a short slow drag can pass the
                // click threshold.
                moveCount++;
                
                // firstColumnRight is the right edge of the first column after this move. If it
                // passes screenWidth - (gridSize - 1) * cellWidth, the last column would overflow.
                // Example: screen 1080, cell 120 gives a limit of 840, and the origin is capped at
                // 720.
                int firstColumnRight = (int)event.getRawX() + (originX + cellWidth - touchDownX);
                // Same check vertically: a 1920 px screen with 120 px cells gives a limit of 1680
                // and caps originY at 1560.
                int firstRowBottom = (int)event.getRawY() + (originY + cellHeight - touchDownY);
                originX += (int)event.getRawX() - touchDownX;
                originY += (int)event.getRawY() - touchDownY;
                
                if(originX < 0)
                {
                    originX = 0;
                    // Resetting firstColumnRight keeps the right-edge check from undoing the clamp
                    // to 0.
                    firstColumnRight = cellWidth;
                }
                if(firstColumnRight > globalData.screenMetrics.width - (gridSize - 1) * cellWidth)
                {
                    originX = globalData.screenMetrics.width - (gridSize - 1) * cellWidth - cellWidth;
                }
                
                if(originY < 0)
                {
                    originY = 0;
                    firstRowBottom = cellHeight;
                }
                if(firstRowBottom > globalData.screenMetrics.height - (gridSize - 1) * cellHeight)
                {
                    originY = globalData.screenMetrics.height - (gridSize - 1) * cellHeight - cellHeight;
                }
                
                // l t r b
                for(int row = 1; row <= gridSize; row++)
                {
                    for(int col = 1; col <= gridSize; col++)
                    {
                        // Buttons are moved with layout() for immediate feedback. These positions
                        // are not stored in layout params until layoutButtons runs.
                        buttons[row][col].layout(originX + (col - 1) * cellWidth,
                                originY + (row - 1) * cellHeight,
                                originX + col * cellWidth,
                                originY + row * cellHeight);
                    }
                }
                touchDownX = (int)event.getRawX();
                touchDownY = (int)event.getRawY();
                
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            {
                break;
            }
            case MotionEvent.ACTION_UP:
            {
                // Fewer than 8 move events between down and up counts as a tap, and the touched
                // button is passed to the listener.
                final int motionThreshold = 8;
                if(moveCount < motionThreshold)
                {
                    clickListener.onClick(v);
                }
                break;
            }
        }
        // Returning false lets the button's own touch handling, such as its pressed state, run as
        // well.
        return false;
    }
    
    /**
     * Returns a matrix shaped like buttons, indexed from 1, with the default background in every
     * cell. Entries at index 0 stay 0.
     */
    public int[][] getDefaultIdMat()
    {
        int[][] backgroundIds = new int[gridSize + 1][gridSize + 1];
        for(int row = 1; row <= gridSize; row++)
        {
            for(int col = 1; col <= gridSize; col++)
            {
                backgroundIds[row][col] = R.drawable.xml_mydefault;
            }
        }
        return backgroundIds;
    }
    
    public void setButtonsBackGround(final int backgroundIds[][])
    {
        // Only a matrix with gridSize + 1 rows is applied, and any row of the wrong length is
        // skipped. A mis-sized input therefore changes nothing, or only some rows.
        if(backgroundIds.length == gridSize + 1)
        {
            for(int row = 1; row <= gridSize; row++)
            {
                if(backgroundIds[row].length == gridSize + 1)
                {
                    for(int col = 1; col <= gridSize; col++)
                    {
                        buttons[row][col].setBackgroundResource(backgroundIds[row][col]);
                    }
                }
            }
        }
    }
}
