package app.drawing;

import cn.en.personal.ypt.TinyCreator.activity.drawingactivity.DrawingActivity;

/**
 * Does nothing on activation or as a demo, never reports a demo, and supplies a plain
 * toolbar.
 */
public final class NoOpToolFactory implements DrawingTool {

    @Override
    public final void applySettings(DrawSettings settings) {

    }

    @Override
    public final DrawingToolbar createPanel(DrawingActivity drawingActivity) {
        return new DrawingToolbar(drawingActivity);
    }

    @Override
    public final void onActivate(DrawingActivity drawingActivity) {

    }

    @Override
    public final boolean isDemo(){
        return false;
    }

    @Override
    public final void startDemo(DrawingActivity drawingActivity) {

    }
}
