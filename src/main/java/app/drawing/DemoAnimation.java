/*
 * Scripts a tutorial run. It demonstrates the menu and colour buttons, then replays four
 * prerecorded strokes as touch events on the drawing view, each in its own stroke colour, and
 * finally taps a toolbar button and previews the result. Timing comes from Thread.sleep between
 * steps, so runDemo blocks its caller for several seconds and ends early with InterruptedException
 * if the thread is interrupted.
 */
package app.drawing;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.activity.drawingactivity.DrawingActivity;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

public final class DemoAnimation extends DemoUsagePlayer
{
	public DemoAnimation(DrawingActivity context)
	{
		super(context);
	}
	
	/*section of the whole demo*/
	@Override
	protected final void runDemo() throws InterruptedException
	{
		//menu
		demoMenuDrag();
		demoPaintColor(activity.toolPanel.getButtonGrid().buttons[2][3], activity.toolPanel.getButtonGrid().buttons[2][3]);
		demoFilledColor(activity.toolPanel.getButtonGrid().buttons[1][3], activity.toolPanel.getButtonGrid().buttons[2][3]);
		
		GlobalData global = GlobalData.getInstance();
		
		// The hint appears first; setStrokeColor and setRedFillColor then set up the colours for
		// the strokes that follow.
		showStringInfo(R.string.NextCreateAnAnimation_demo_usage);
		setStrokeColor(255);
		setRedFillColor();
		
		// Each row is one stroke stored as flat x, y pairs given as fractions of the canvas width
		// and height, so every row has an even length.
		float strokes[][] = new float[][]{{0.49167f, 0.51667f, 0.49167f, 0.51667f, 0.49167f, 0.51667f, 0.49167f, 0.51667f, 0.49167f, 0.51667f, 0.49167f, 0.51667f, 0.49167f, 0.51667f, 0.49167f, 0.51667f, 0.49167f, 0.51667f, 0.49167f, 0.51667f, 0.49167f, 0.51667f, 0.49167f, 0.51667f, 0.49167f, 0.51667f, 0.49167f, 0.51667f, 0.49167f, 0.51667f, 0.49167f, 0.51667f, 0.49167f, 0.51667f, 0.49167f, 0.51667f, 0.49167f, 0.51667f, 0.49167f, 0.51667f, 0.49167f, 0.50417f, 0.49167f, 0.49583f, 0.49583f, 0.4875f, 0.49583f, 0.47917f, 0.5f, 0.475f, 0.5f, 0.46667f, 0.50417f, 0.45417f, 0.50417f, 0.44167f, 0.5125f, 0.42083f, 0.51667f, 0.4125f, 0.52083f, 0.4f, 0.525f, 0.38333f, 0.52917f, 0.37083f, 0.53333f, 0.3625f, 0.5375f, 0.35417f, 0.5375f, 0.35f, 0.54167f, 0.34167f, 0.54583f, 0.33333f, 0.55f, 0.325f, 0.55417f, 0.3125f, 0.55833f, 0.30833f, 0.5625f, 0.30417f, 0.56667f, 0.29167f, 0.57083f, 0.2875f, 0.57917f, 0.275f, 0.58333f, 0.27083f, 0.5875f, 0.26667f, 0.59583f, 0.25417f, 0.6f, 0.24583f, 0.60417f, 0.24167f, 0.6125f, 0.22917f, 0.62083f, 0.22083f, 0.625f, 0.2125f, 0.63333f, 0.20417f, 0.64167f, 0.2f, 0.65f, 0.1875f, 0.6625f, 0.17917f, 0.66667f, 0.17083f, 0.67917f, 0.1625f, 0.68333f, 0.15833f, 0.69583f, 0.15f, 0.70417f, 0.14167f, 0.7125f, 0.13333f, 0.71667f, 0.13333f, 0.725f, 0.125f, 0.73333f, 0.12083f, 0.74583f, 0.11667f, 0.75833f, 0.1125f, 0.76667f, 0.1125f, 0.77917f, 0.10833f, 0.7875f, 0.10833f, 0.79167f, 0.10833f, 0.8f, 0.10833f, 0.80833f, 0.1125f, 0.81667f, 0.1125f, 0.82083f, 0.1125f, 0.8375f, 0.125f, 0.85f, 0.13333f, 0.85833f, 0.14167f, 0.87083f, 0.15417f, 0.875f, 0.15833f, 0.88333f, 0.17083f, 0.89167f, 0.17917f, 0.89167f, 0.19167f, 0.89583f, 0.19583f, 0.89583f, 0.20833f, 0.89167f, 0.23333f, 0.88333f, 0.24167f, 0.87083f, 0.25f, 0.85833f, 0.25833f, 0.84583f, 0.26667f, 0.83333f, 0.275f, 0.82083f, 0.28333f, 0.80833f, 0.28333f, 0.79583f, 0.2875f, 0.7875f, 0.2875f, 0.7625f, 0.2875f, 0.74583f, 0.28333f, 0.7375f, 0.27917f, 0.72917f, 0.27917f, 0.725f, 0.275f, 0.725f, 0.26667f, 0.72083f, 0.25833f, 0.71667f, 0.25f, 0.71667f, 0.23333f, 0.72083f, 0.21667f, 0.72917f, 0.2f, 0.73333f, 0.19167f, 0.74167f, 0.1875f, 0.75f, 0.17917f, 0.75417f, 0.175f, 0.7625f, 0.17083f, 0.77083f, 0.16667f, 0.77917f, 0.16667f, 0.7875f, 0.1625f, 0.79583f, 0.1625f, 0.8f, 0.1625f, 0.80833f, 0.1625f, 0.81667f, 0.16667f, 0.82083f, 0.16667f, 0.82917f, 0.175f, 0.83333f, 0.17917f, 0.84167f, 0.19167f, 0.85f, 0.20417f, 0.85f, 0.21667f, 0.85f, 0.22917f, 0.85f, 0.2375f, 0.84583f, 0.25f, 0.84167f, 0.2625f, 0.83333f, 0.27083f, 0.825f, 0.27917f, 0.81667f, 0.28333f, 0.80417f, 0.2875f, 0.7875f, 0.2875f, 0.775f, 0.28333f, 0.76667f, 0.27917f, 0.7625f, 0.27083f, 0.7625f, 0.2625f, 0.7625f, 0.25f, 0.7625f, 0.2375f, 0.76667f, 0.225f, 0.77083f, 0.22083f, 0.775f, 0.2125f, 0.77917f, 0.2125f, 0.7875f, 0.20833f, 0.79583f, 0.20417f, 0.8f, 0.20417f, 0.80417f, 0.20417f, 0.8125f, 0.20417f, 0.81667f, 0.20833f, 0.81667f, 0.21667f, 0.81667f, 0.22917f, 0.81667f, 0.2375f, 0.81667f, 0.24167f, 0.81667f, 0.24583f, 0.81667f, 0.25f, 0.8125f, 0.25f, 0.8125f, 0.25417f, 0.8125f, 0.25417f, 0.80833f, 0.25417f, 0.80417f, 0.25417f, 0.80417f, 0.25417f, 0.8f, 0.25417f, 0.79583f, 0.25417f, 0.7875f, 0.25417f, 0.7875f, 0.25417f, 0.7875f, 0.25f, 0.7875f, 0.25f}, {0.5375f, 0.50833f, 0.5375f, 0.50833f, 0.5375f, 0.50417f, 0.55417f, 0.47083f, 0.60417f, 0.42083f, 0.62917f, 0.4f, 0.65833f, 0.3875f, 0.6875f, 0.375f, 0.70417f, 0.37083f, 0.72083f, 0.37083f, 0.7375f, 0.37083f, 0.75f, 0.37917f, 0.7625f, 0.39167f, 0.76667f, 0.40417f, 0.77083f, 0.41667f, 0.7625f, 0.42917f, 0.74583f, 0.4375f, 0.72917f, 0.44583f, 0.71667f, 0.44167f, 0.70833f, 0.4375f, 0.70833f, 0.42917f, 0.70833f, 0.41667f, 0.71667f, 0.4125f, 0.72083f, 0.40833f, 0.725f, 0.40833f, 0.72917f, 0.40833f, 0.73333f, 0.40833f, 0.7375f, 0.40833f, 0.74167f, 0.40833f, 0.74167f, 0.4125f, 0.74167f, 0.41667f, 0.74167f, 0.42083f, 0.74167f, 0.425f, 0.74167f, 0.425f, 0.74167f, 0.425f}, {0.50833f, 0.54167f, 0.50833f, 0.54167f, 0.55f, 0.50417f, 0.60417f, 0.47083f, 0.62917f, 0.45417f, 0.65f, 0.44583f, 0.65833f, 0.44583f, 0.66667f, 0.44583f, 0.67083f, 0.45f, 0.66667f, 0.45833f, 0.65833f, 0.46667f, 0.64167f, 0.47083f, 0.63333f, 0.47083f, 0.62917f, 0.47083f, 0.62917f, 0.47083f, 0.62917f, 0.47083f, 0.62917f, 0.47083f}, {0.52917f, 0.525f, 0.52917f, 0.525f, 0.5625f, 0.525f, 0.58333f, 0.5375f, 0.57917f, 0.5625f, 0.5625f, 0.58333f, 0.5375f, 0.58333f, 0.53333f, 0.57083f, 0.54167f, 0.56667f}};
		// One stroke colour per row of strokes. Both arrays have four entries, matching the loop
		// bound below.
		int colors[] = new int[]{1271111, 4499647, 15561975, 5756177};
		
		// Each pass waits 800 ms, sets that stroke's colour, then feeds the row's points 16 ms
		// apart.
		for(int i = 0; i < 4; i++)
		{
			Thread.sleep(800);
			float[] stroke = strokes[i];
			setStrokeColor(colors[i]);
			// The buffer is reused for every point because mapPoints rewrites it in place. After
			// the loop it still holds the last mapped point, which touchUp uses.
			float[] buffer = new float[2];
			boolean first = true;
			for(int j = 0; j < stroke.length; j = j + 2)
			{	
				// Canvas coordinates come from the fraction times the canvas size, so 0.5 on a
				// width of 480 gives 240. The view matrix then turns them into the screen
				// coordinates used for the touch events.
				buffer[0] = stroke[j] * global.project.canvasSize.width;
				buffer[1] = stroke[j + 1] * global.project.canvasSize.height;
				global.settings.viewMatrix.matrix.mapPoints(buffer);
				
				Thread.sleep(16);
				// The first point sends touchDown and then, like every later point, a touchMove at
				// the same spot.
				if(first)
				{
					touchDown(activity.drawingView, (int)buffer[0], (int)buffer[1]);
					first = false;
				}
				touchMove(activity.drawingView, (int)buffer[0], (int)buffer[1]);
			}
			touchUp(activity.drawingView, (int)buffer[0], (int)buffer[1]);
		}
		
		// After the last stroke the demo waits, shows the preview hint, taps grid button [2][2]
		// and runs the preview, passing 1000 to tapEditPreview.
		Thread.sleep(3000);
		showStringInfo(R.string.PreviewTheAnimation_demo_usage);
		tapCenter(activity.toolPanel.getButtonGrid().buttons[2][2]);
		tapEditPreview(1000);
		showInfo("");
		Thread.sleep(2000);
	}
	
}
