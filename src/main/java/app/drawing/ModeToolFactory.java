/*
 * Configures a drawing mode. applySettings resets layer visibility, tool selections, fill flags,
 * line width, colours, alpha and time block on the given DrawSettings. The toolbar is a
 * GifShareTool, activation makes a FreehandTool current, and startDemo runs WuKongDemo's cover.
 * The constructor flag is only reported back by isDemo.
 */
package app.drawing;

import cn.en.personal.ypt.TinyCreator.activity.drawingactivity.DrawingActivity;

public final class ModeToolFactory implements DrawingTool {

    public ModeToolFactory(boolean demo){
        this.demo = demo;
    }

    @Override
    public final void applySettings(DrawSettings settings) {
        // Layers below settings.currentLayer are hidden and those from mode onward shown; index 0
        // belongs to no layer and is untouched. With mode 3 and length 6, 1-2 are off and 3-5 on.
        for (int i = 1;i < settings.currentLayer;++i){
            settings.layerVisible[i] = false;
        }
        for (int i = settings.currentLayer;i < settings.layerVisible.length;++i){
            settings.layerVisible[i] = true;
        }
        // These are fixed values, written on every call over whatever the user had set.
        settings.menuDisplayed = true;
        settings.autoTimeBlock = false;

        settings.pencilSelected = false;
        settings.penSelected = false;
        settings.circleSelected = false;
        settings.lineSelected = false;
        settings.curveSelected = false;

        settings.pencilFilled = false;
        settings.penFilled = false;
        settings.circleFilled = false;
        settings.curveFilled = false;

        settings.lineWidth = 10;
        settings.strokeColor = 255;
        settings.strokeAlpha = 255;

        settings.fillAlpha = 0;
        settings.timeBlock = 500;

        settings.menuShown = true;
    }

    @Override
    public final DrawingToolbar createPanel(DrawingActivity drawingActivity) {
        return new GifShareTool(drawingActivity);
    }

    @Override
    public final void onActivate(DrawingActivity drawingActivity) {
        drawingActivity.setCurrentTool(new FreehandTool(drawingActivity));
    }

    @Override
    public final boolean isDemo(){
        return demo;
    }

    /**
     * startDemo shows the demo cover.
     */
    @Override
    public final void startDemo(DrawingActivity drawingActivity) {
        (new WuKongDemo(drawingActivity)).showDemoCover();
    }

    /**
     * Set once in the constructor.
     */
    private final boolean demo;
}
