package app.drawing;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.activity.drawingactivity.DrawingActivity;

/**
 * Scripted walkthrough of the drawing template (DefaultToolMode with the PreviewMenu panel):
 * set the paint, draw a face stroke by stroke and preview how it is drawn.
 */
final class DrawingDemo extends DemoUsagePlayer
{

	DrawingDemo(DrawingActivity activity)
	{
		super(activity);
	}

	@Override
	protected final void runDemo() throws InterruptedException
	{
		demoMenuDrag();
		// PreviewMenu in mode 2: [2][1] width, [2][3] line colour (the OK button while editing).
		demoPaintWidth(activity.toolPanel.getButtonGrid().buttons[2][1],
				activity.toolPanel.getButtonGrid().buttons[2][3]);
		demoPaintColor(activity.toolPanel.getButtonGrid().buttons[2][3],
				activity.toolPanel.getButtonGrid().buttons[2][3]);

		showStringInfo(R.string.DrawAnyShape);
		// Each row is one stroke: a skipped pair, then cubic segments of start, two controls and
		// end, neighbours sharing an end point. Values are fractions of the shorter canvas side.
		drawStrokes(
				activity.drawingView,
				new float[][] {
						{ 0.8f, 0.5f, 0.8f, 0.5f, 0.8f, 0.666f, 0.666f, 0.8f, 0.5f, 0.8f,
								0.334f, 0.8f, 0.2f, 0.666f, 0.2f, 0.5f,
								0.2f, 0.334f, 0.334f, 0.2f, 0.5f, 0.2f,
								0.666f, 0.2f, 0.8f, 0.334f, 0.8f, 0.5f },
						{ 0.4f, 0.38f, 0.4f, 0.38f, 0.4f, 0.4f, 0.4f, 0.43f, 0.4f, 0.45f },
						{ 0.6f, 0.38f, 0.6f, 0.38f, 0.6f, 0.4f, 0.6f, 0.43f, 0.6f, 0.45f },
						{ 0.38f, 0.6f, 0.38f, 0.6f, 0.42f, 0.7f, 0.58f, 0.7f, 0.62f, 0.6f }
				}, 600f, 6000f);

		playPreview(500);
		showInfo("");
		Thread.sleep(1000L);
	}

}
