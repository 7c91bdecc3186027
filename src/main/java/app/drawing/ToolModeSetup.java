/*
 * Defines the plain freehand drawing mode. applySettings resets the drawing settings, createPanel
 * gives an EditMenuMode panel, onActivate switches the activity to a FreehandTool, and startDemo
 * shows the DemoAnimator cover.
 */
package app.drawing;

import cn.en.personal.ypt.TinyCreator.activity.drawingactivity.DrawingActivity;

public final class ToolModeSetup implements DrawingTool {
	private final boolean demo;

	public ToolModeSetup(boolean demo) {
		this.demo = demo;
	}

	@Override
	public final void applySettings(DrawSettings appSettings)
	{
		// [1, mode) 不可用
		for (int i = 1; i < appSettings.currentLayer; i++)
		{
			// Layers 1 to currentLayer - 1 are hidden and layers from currentLayer onward are
			// shown; index 0 keeps its value.
			appSettings.layerVisible[i] = false;
		}
		// [mode, length) 可用
		for (int i = appSettings.currentLayer; i < appSettings.layerVisible.length; i++)
		{
			appSettings.layerVisible[i] = true;
		}
		appSettings.menuDisplayed = true;
		appSettings.autoTimeBlock = false;
		// Every selection and fill flag is cleared, the reverse of NewCanvasMode. fillColor is
		// left as it was, while fill alpha becomes 0.
		appSettings.pencilSelected = false;
		appSettings.penSelected = false;
		appSettings.circleSelected = false;
		appSettings.lineSelected = false;
		appSettings.curveSelected = false;
		appSettings.pencilFilled = false;
		appSettings.penFilled = false;
		appSettings.circleFilled = false;
		appSettings.curveFilled = false;
		appSettings.lineWidth = 8;
		appSettings.strokeColor = 255;
		appSettings.strokeAlpha = 255;
		appSettings.fillAlpha = 0;
		appSettings.menuShown = false;
	}

	@Override
	public final DrawingToolbar createPanel(DrawingActivity activity)
	{
		return new EditMenuMode(activity);
	}


	@Override
	public final void onActivate(DrawingActivity activity)
	{
		activity.setCurrentTool(new FreehandTool(activity));
	}

	@Override
	public final boolean isDemo() {
		return demo;
	}

	@Override
	public final void startDemo(DrawingActivity activity) {
		new DemoAnimator(activity).showDemoCover();
	}
}
