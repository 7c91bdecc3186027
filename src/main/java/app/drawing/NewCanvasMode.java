/*
 * Sets up a drawing mode built around one circle shape. onActivate switches to a FreehandTool,
 * adds a CircleShape centred on the canvas to the current layer under a name not yet in use, and
 * registers this object as the project's shape listener. Each shape later passed to onAdded is
 * tied to that circle by a new SpacingLayer, and the global stroke and fill colours are picked
 * again at random. The circle field is shared state, so onActivate must run first: onAdded before
 * it would throw NullPointerException at circle.startPoint.
 */
package app.drawing;

import cn.en.personal.ypt.TinyCreator.activity.drawingactivity.DrawingActivity;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

public final class NewCanvasMode implements DrawingTool, TraceProject.ShapeListener {
	/**
	 * Set by onActivate and read by onAdded; each activation replaces it with a new circle.
	 */
	private CircleShape circle;
	private final boolean demo;

	public NewCanvasMode(boolean demo) {
		this.demo = demo;
	}

	/**
	 * Uses the same enabling rule as ToolModeSetup, but turns on every selection and fill flag,
	 * sets width 2 and full opacity, and picks random stroke and fill colours.
	 */
	@Override
	public final void applySettings(DrawSettings appSettings) {
		// [1, mode) 不可用
		for (int i = 1; i < appSettings.currentLayer; i++)
		{
			// For currentLayer 3, layers 1 and 2 are hidden here and the next loop shows layer 3
			// onward; index 0 is not touched.
			appSettings.layerVisible[i] = false;
		}
		// [mode, length) 可用
		for (int i = appSettings.currentLayer; i < appSettings.layerVisible.length; i++)
		{
			appSettings.layerVisible[i] = true;
		}
		appSettings.menuDisplayed = true;
		appSettings.autoTimeBlock = false;
		appSettings.pencilSelected = true;
		appSettings.penSelected = true;
		appSettings.circleSelected = true;
		appSettings.lineSelected = true;
		appSettings.curveSelected = true;
		appSettings.pencilFilled = true;
		appSettings.penFilled = true;
		appSettings.circleFilled = true;
		appSettings.curveFilled = true;
		appSettings.lineWidth = 2;
		// 随机颜色
		appSettings.strokeColor = MiscUtils.nextRandomRgb();
		appSettings.strokeAlpha = 0xFF;
		appSettings.fillColor = MiscUtils.nextRandomRgb();
		appSettings.fillAlpha = 0xFF;
		appSettings.menuShown = false;

	}
	@Override
	public final DrawingToolbar createPanel(DrawingActivity activity)
	{
		return new EditShapeStep(activity);
	}

	/**
	 * Order matters here: the circle is named and added before this object becomes the listener.
	 * The listener assignment replaces whatever listener the project held before.
	 */
	@Override
	public final void onActivate(DrawingActivity activity)
	{
		// 切换到自由曲线作画模式
		activity.setCurrentTool(new FreehandTool(activity));
		GlobalData globalData = GlobalData.getInstance();
		// 画布中心
		int centerX = globalData.project.canvasSize.width / 2;
		// These are integer halves, so a 481 by 321 canvas gives the centre (240, 160).
		int centerY = globalData.project.canvasSize.height / 2;
		// 增加一组位置路径
		PointList centerXTrack = new PointList(centerX, 0);
		PointList centerYTrack = new PointList(centerY, 0);
		PointList edgeXTrack = new PointList(0, 0);
		PointList edgeYTrack = new PointList(0, 0);
		// The centre track starts at the canvas centre and the edge track at (0, 0); width and
		// both alphas start at 0, and both colours start at 0xff000000.
		PositionTrack centerPoint = new PositionTrack(centerXTrack, centerYTrack);
		PositionTrack edgePoint = new PositionTrack(edgeXTrack, edgeYTrack);
		// 增加宽度路径
		PointList widthTrack = new PointList(0, 0);
		Channel width = new Channel(new PointListHandle(widthTrack));
		// 增加颜色路径 默认颜色为黑色
		PointList strokeColorTrack =
				new PointList(0xff000000, 0);
		Channel strokeColor = new Channel(new PointListHandle(strokeColorTrack));
		PointList strokeAlphaTrack = new PointList(0, 0);
		Channel strokeAlpha = new Channel(new PointListHandle(strokeAlphaTrack));
		PointList fillColorTrack = new PointList(0xff000000, 0);
		Channel fillColor = new Channel(new PointListHandle(fillColorTrack));
		PointList fillAlphaTrack = new PointList(0, 0);
		Channel fillAlpha = new Channel(new PointListHandle(fillAlphaTrack));
		// 创建circle
		int endFrame = globalData.project.canvasSize.depth;
		// The circle runs from the current time to endFrame, which is the canvas depth, and takes
		// null as its third argument.
		circle = new CircleShape(
				globalData.settings.currentTime, endFrame,
				null, centerPoint, edgePoint, strokeColor, fillColor, strokeAlpha,
				fillAlpha, width);
		//取一个未被占用的名字
		String name;
		// getDisplayName is called again on each pass, and the loop exits only when it returns a
		// name the layers do not already contain.
		do {
			name = circle.getDisplayName();
		} while (globalData.project.layers.containsName(name));
		//添加图形
		globalData.project.addShape(globalData.settings.currentLayer, circle, name);
		//监听图形
		GlobalData.getInstance().project.listener = this;
	}

	@Override
	public final boolean isDemo() {
		return demo;
	}

	@Override
	public final void startDemo(DrawingActivity activity) {
		new DrawShapeStep(activity).showDemoCover();
	}

	@Override
	public final boolean accept(Shape shape) {
		// Every shape is accepted, whatever its type.
		return true;
	}

	@Override
	public final void onAdded(Shape shape)
	{
		// Runs after each added shape: ties a SpacingLayer to circle and its start point, then picks
		// fresh random stroke and fill colours.
		new SpacingLayer(shape, circle, circle.startPoint);
		// 随机颜色
		GlobalData.getInstance().settings.strokeColor = MiscUtils.nextRandomRgb();
		GlobalData.getInstance().settings.fillColor = MiscUtils.nextRandomRgb();
	}
}
