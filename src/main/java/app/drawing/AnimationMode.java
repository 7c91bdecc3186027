/*
 * Sets up the animation drawing mode: it forces layer visibility, tool flags, colours and timing
 * in DrawSettings, and on activation switches to a freehand tool and creates a circle shape at the
 * canvas centre under a name not yet used in the project's layers. It then registers itself as the
 * project's shape listener, so later shapes pass through accept, and each one reported to onAdded
 * is tied to that circle through a SpacingLayer before the fill colour is re-rolled. onActivate
 * must run before onAdded, because onAdded reads the circle that onActivate stores.
 */
package app.drawing;

import cn.en.personal.ypt.TinyCreator.activity.drawingactivity.DrawingActivity;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

public final class AnimationMode implements DrawingTool, TraceProject.ShapeListener
{
	private CircleShape circle;
	private final boolean demo;
	
	public AnimationMode(boolean demo)
	{
		this.demo = demo;
	}
	
	@Override
	public final void applySettings(DrawSettings drawSettings)
	{
		// Layers below the current one are hidden and the rest are shown. The first loop starts at
		// 1, so index 0 keeps its old flag unless currentLayer is 0. With currentLayer 3 and six
		// layers, 1 and 2 become hidden, 3 to 5 become visible, and 0 is unchanged.
		for(int i = 1; i < drawSettings.currentLayer; i++)
			drawSettings.layerVisible[i] = false;
		for(int i = drawSettings.currentLayer; i < drawSettings.layerVisible.length; i++)
			drawSettings.layerVisible[i] = true;
		
		drawSettings.menuDisplayed = true;
		drawSettings.autoTimeBlock = true;
		
		drawSettings.pencilSelected = false;
		drawSettings.penSelected = false;
		drawSettings.circleSelected = false;
		drawSettings.lineSelected = false;
		drawSettings.curveSelected = false;
		
		drawSettings.pencilFilled = true;
		drawSettings.penFilled = true;
		drawSettings.circleFilled = true;
		drawSettings.curveFilled = true;
		
		drawSettings.lineWidth = 2;
		
		drawSettings.strokeColor = 0x00FF00;
		drawSettings.strokeAlpha = 0x0000FF;
		drawSettings.fillAlpha = 0xFF;
		drawSettings.fillColor = 0xFF0000;
		
		drawSettings.timeBlock = 500;
		
		drawSettings.menuShown = false;
	}
	
	@Override
	public final DrawingToolbar createPanel(DrawingActivity context)
	{
		return new EditToolbar(context);
	}
	
	@Override
	public final void onActivate(DrawingActivity context)
	{
		context.setCurrentTool(new FreehandTool(context));
		
		GlobalData global = GlobalData.getInstance();
		// Every track and channel starts from a single key at time 0, given as value first, then
		// time. The x and y keys put the centre at half the canvas size, for example 240 for a
		// width of 480.
		PointList xKeys = new PointList(global.project.canvasSize.width / 2, 0);
		PointList yKeys = new PointList(global.project.canvasSize.height / 2, 0);
		PointList zKeys = new PointList(0, 0);
		PointList dKeys = new PointList(0, 0);
		PositionTrack centerPoint = new PositionTrack(xKeys, yKeys);
		PositionTrack direction = new PositionTrack(zKeys, dKeys);
		
		PointList thicknessKeys = new PointList(0, 0);
		Channel thicknessChannel = new Channel(new PointListHandle(thicknessKeys));
		PointList strokeColorKeys = new PointList(0xFF000000, 0);
		Channel strokeColor = new Channel(new PointListHandle(strokeColorKeys));
		PointList strokeAlphaKeys = new PointList(0, 0);
		Channel strokeAlpha = new Channel(new PointListHandle(strokeAlphaKeys));
		PointList fillColorKeys = new PointList(0xFF000000, 0);
		Channel fillColor = new Channel(new PointListHandle(fillColorKeys));
		PointList fillAlphaKeys = new PointList(0, 0);
		Channel fillAlpha = new Channel(new PointListHandle(fillAlphaKeys));
		
		int startFrame = global.project.canvasSize.depth;
		
		circle = new CircleShape(global.settings.currentTime, startFrame, null, centerPoint, direction, strokeColor, fillColor, strokeAlpha, fillAlpha, thicknessChannel);
		
		// pick a name that is not registered yet
		String name;
		// Asks the circle for a display name again and again; the loop only ends once
		// getDisplayName returns a name not in nameRegistry.
		do
		{
			name = circle.getDisplayName();
		}
		while(global.project.layers.containsName(name));
		global.project.addShape(global.settings.currentLayer, circle, name);
		GlobalData.getInstance().project.listener = this;
	}
	
	@Override
	public final boolean isDemo()
	{
		return this.demo;
	}
	
	@Override
	public final void startDemo(DrawingActivity context)
	{
		DemoAnimation animation = new DemoAnimation(context);
		animation.showDemoCover();
	}
	
	@Override
	public final boolean accept(Shape victim)
	{
		// Only shapes that start strictly before the current duration pass. With currentDuration
		// 100, startFrame 99 is accepted and 100 is rejected.
		return victim.startFrame < GlobalData.getInstance().serviceBinder.currentDuration;
	}
	
	@Override
	public final void onAdded(Shape shape)
	{
		 /*insert SpacingLayer*/
		new SpacingLayer(shape, circle, circle.startPoint);
		GlobalData.getInstance().settings.fillColor = MiscUtils.nextRandomRgb();
	}
}
