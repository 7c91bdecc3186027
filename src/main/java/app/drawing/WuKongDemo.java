package app.drawing;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.activity.drawingactivity.DrawingActivity;

/**
 * Scripted walkthrough of the frame-by-frame template (ModeToolFactory with the GifShareTool
 * panel): draw a ball, step the editing time forward, draw it again a little further on, then
 * preview the frames.
 */
final class WuKongDemo extends DemoUsagePlayer
{

	WuKongDemo(DrawingActivity activity)
	{
		super(activity);
	}

	@Override
	protected final void runDemo() throws InterruptedException
	{
		demoMenuDrag();
		showStringInfo(R.string.DrawAnyShape);
		for (int i = 0; i < 3; i++)
		{
			// drawStrokes scales the array in place, so each frame gets a new one.
			float x = 0.25f + 0.25f * i;
			float y = 0.5f - 0.15f * (i % 2);
			drawStrokes(activity.drawingView, new float[][] { {
					x + 0.1f, y, x + 0.1f, y, x + 0.1f, y + 0.055f, x + 0.055f, y + 0.1f, x, y + 0.1f,
					x - 0.055f, y + 0.1f, x - 0.1f, y + 0.055f, x - 0.1f, y,
					x - 0.1f, y - 0.055f, x - 0.055f, y - 0.1f, x, y - 0.1f,
					x + 0.055f, y - 0.1f, x + 0.1f, y - 0.055f, x + 0.1f, y } }, 600f, 2000f);
			// GifShareTool in mode 2: [1][3] adds a time block.
			showStringInfo(R.string.Plus_EdittingTime_Intro_BMM);
			Thread.sleep(1000L);
			tapCenter(activity.toolPanel.getButtonGrid().buttons[1][3]);
		}

		playPreview(500);
		showInfo("");
		Thread.sleep(1000L);
	}

}
