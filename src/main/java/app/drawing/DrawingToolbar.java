package app.drawing;

import android.view.View;

import cn.en.personal.ypt.TinyCreator.activity.drawingactivity.DrawingActivity;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

/**
 * Plain tool panel of the drawing screen and base of the template panels. It owns the floating
 * button grid, passes menu ids to ShapeMenuHandler and counts down before a recording mode starts.
 */
public class DrawingToolbar implements View.OnClickListener {

    protected final DrawingActivity activity;
    protected final ButtonGridView buttonGrid;
    /** Clicks on the grid are ignored while set, as during the countdown. */
    protected boolean locked = false;

    private final ShapeMenuHandler menuHandler;
    private final DrawingMenuListener mainMenu;
    private final OperationSelectDialog operationMenu;

    private boolean countingDown = false;
    private int countdownMode;
    private int countdownValue;

    public DrawingToolbar(final DrawingActivity drawingActivity) {
        activity = drawingActivity;
        buttonGrid = new ButtonGridView(activity, this);
        menuHandler = new ShapeMenuHandler(activity);
        mainMenu = new DrawingMenuListener(activity, this);
        operationMenu = new OperationSelectDialog(activity, this);
    }

    /** Only the plain editor builds the main menu pages. */
    public boolean isInteractive() {
        return true;
    }

    public final ButtonGridView getButtonGrid() {
        return buttonGrid;
    }

    public final void performAction(int id) {
        menuHandler.performAction(id);
    }

    /** The preview hides the grid; every other mode shows it. */
    public void refreshButtons() {
        buttonGrid.setVisibility(activity.mode == 15 ? View.GONE : View.VISIBLE);
    }

    /**
     * Modes 2 and 3 open the main menu, the others the operations of their mode.
     */
    public void showShapeMenu() {
        if (activity.mode == 2 || activity.mode == 3) {
            if (isInteractive())
                mainMenu.menu.show();
        } else {
            operationMenu.show();
        }
    }

    /**
     * Shows 3, 2, 1 on the middle button, one a second, then enters the recording mode.
     */
    public final void startCountdown(int mode) {
        if (countingDown)
            return;
        countingDown = true;
        locked = true;
        countdownMode = mode;
        countdownValue = 3;
        activity.handler.post(countdownTick);
    }

    public final boolean isCountingDown() {
        return countingDown;
    }

    private final Runnable countdownTick = new Runnable() {
        @Override
        public final void run() {
            if (activity.isFinishing())
                return;
            if (countdownValue > 0) {
                buttonGrid.buttons[2][2].setText(String.valueOf(countdownValue));
                countdownValue--;
                activity.handler.postDelayed(this, 1000);
            } else {
                buttonGrid.buttons[2][2].setText("");
                countingDown = false;
                locked = false;
                activity.setMode(countdownMode);
            }
        }
    };

    /**
     * Moves the editing time one time block forward or back, within the animation.
     */
    public void adjustTime(boolean forward) {
        GlobalData globalData = GlobalData.getInstance();
        int time = globalData.settings.currentTime + (forward ? globalData.settings.timeBlock : -globalData.settings.timeBlock);
        if (time < 0)
            time = 0;
        if (time > globalData.project.canvasSize.depth)
            time = globalData.project.canvasSize.depth;
        globalData.settings.currentTime = time;
        // As after a change of the editing time: the tool keeps its shape only while the time
        // lies in the shape's frames.
        Shape shape = activity.currentTool.getShape();
        if (shape == null || time < shape.startFrame || time > shape.endFrame) {
            activity.currentTool.refresh();
            activity.setMode(2);
        } else
            activity.currentTool.updateHandlePositions(time);
        activity.drawingView.getAnimationView().currentTime = time;
        activity.drawingView.showScaleBar();
        activity.drawingView.drawFrame();
    }

    public void onRelease() {
        activity.handler.removeCallbacks(countdownTick);
    }

    public void onDetach() {
    }

    /** The plain grid has no buttons of its own: a tap opens the menu. */
    @Override
    public void onClick(View v) {
        if (!locked)
            showShapeMenu();
    }
}
