package app.drawing;

import cn.en.personal.ypt.TinyCreator.activity.drawingactivity.DrawingActivity;

/**
 * Each tool builds its own toolbar and is notified on activation; a demo tool then starts its demo.
 */
public interface DrawingTool {
    DrawingToolbar createPanel(DrawingActivity activity);
    void applySettings(DrawSettings listener);
    boolean isDemo();
    void onActivate(DrawingActivity activity);
    void startDemo(DrawingActivity activity);
}
