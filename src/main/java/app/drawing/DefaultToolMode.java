/*
 * Sets up the drawing screen's default mode. It resets the shared DrawSettings to fixed values and
 * supplies a PreviewMenu as the panel. On activation it installs a FreehandTool and registers
 * itself as the project's shape listener, so accept decides which shapes are taken. The demo flag
 * is fixed at construction and is only reported through isDemo.
 */
package app.drawing;

import cn.en.personal.ypt.TinyCreator.activity.drawingactivity.DrawingActivity;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

public final class DefaultToolMode implements DrawingTool, TraceProject.ShapeListener {
    private final boolean demo;

    public DefaultToolMode(boolean demo) {
        this.demo = demo;
    }

    @Override
    public final void applySettings(DrawSettings setting) {
        int i;
        // Index 0 is never changed. Slots 1 to currentLayer-1 are hidden and the rest are shown:
        // with currentLayer 3 and five slots, slots 1 and 2 are hidden and slots 3 and 4 are
        // shown. If currentLayer is 0, the first loop does nothing and every slot is shown.
        for (i = 1; i < setting.currentLayer; i++) {
            setting.layerVisible[i] = false;
        }
        for (i = setting.currentLayer; i < setting.layerVisible.length; i++) {
            setting.layerVisible[i] = true;
        }
        setting.menuDisplayed = true;
        setting.autoTimeBlock = true;
        setting.pencilSelected = false;
        setting.penSelected = false;
        setting.circleSelected = false;
        setting.lineSelected = false;
        setting.curveSelected = false;
        setting.pencilFilled = false;
        setting.penFilled = false;
        setting.circleFilled = false;
        setting.curveFilled = false;
        setting.lineWidth = 8;
        setting.strokeColor = 65280;
        setting.strokeAlpha = 255;
        setting.fillAlpha = 0;
        setting.timeBlock = 200;
        setting.menuShown = false;
    }

    @Override
    public final DrawingToolbar createPanel(DrawingActivity activity) {
        return new PreviewMenu(activity);
    }

    @Override
    public final void onActivate(DrawingActivity activity) {
        activity.setCurrentTool(new FreehandTool(activity));
        // This replaces any listener already set on the shared project, so from now on shapes are
        // checked against this mode's accept.
        GlobalData.getInstance().project.listener = this;
    }

    @Override
    public final boolean isDemo() {
        return this.demo;
    }

    @Override
    public final void startDemo(DrawingActivity activity) {
        new DrawingDemo(activity).showDemoCover();
    }

    @Override
    public final void onAdded(Shape s) {
    }

    @Override
    public final boolean accept(Shape s) {
        // Only shapes that start before the last frame are accepted. A shape starting exactly at
        // currentDuration is rejected.
        return s.startFrame < GlobalData.getInstance().serviceBinder.currentDuration;
    }
}
