package app.drawing;

import cn.en.personal.ypt.TinyCreator.activity.drawingactivity.DrawingActivity;

/**
 * Does nothing on activation or deactivation, always reports inactive, and supplies a plain
 * toolbar.
 */
public final class NoOpToolFactory implements DrawingTool {

    @Override
    public final void setListener(DrawSettings settings) {

    }

    @Override
    public final DrawingToolbar createPanel(DrawingActivity drawingActivity) {
        return new DrawingToolbar(drawingActivity);
    }

    @Override
    public final void onActivate(DrawingActivity drawingActivity) {

    }

    @Override
    public final boolean isActive(){
        return false;
    }

    @Override
    public final void onDeactivate(DrawingActivity drawingActivity) {

    }
}
