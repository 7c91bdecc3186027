package app.drawing;

import cn.en.personal.ypt.TinyCreator.activity.drawingactivity.DrawingActivity;

/**
 * Each tool builds its own toolbar and is notified on activation and deactivation.
 */
public interface DrawingTool {
    DrawingToolbar createPanel(DrawingActivity activity);
    void setListener(DrawSettings listener);
    boolean isActive();
    void onActivate(DrawingActivity activity);
    void onDeactivate(DrawingActivity activity);
}
