/*
 * Scripts the usage demo for the freehand drawing mode, run as the runDemo hook of
 * DemoUsagePlayer. The script follows one fixed path. It shows the menu drag and the line-width
 * and colour buttons, then switches to preview. It draws a first set of strokes, plays them and
 * clears them, then builds a second animation from vertical bars, fixed-point taps and random taps
 * and plays that too. Each step calls helpers inherited from DemoUsagePlayer and waits with
 * Thread.sleep, so the order of the calls is the order the user sees. Button cells come from the
 * button grid of activity.toolPanel, and canvas size and view matrix come from the GlobalData
 * singleton.
 */
package app.drawing;

import android.graphics.Color;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.activity.drawingactivity.DrawingActivity;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

import java.util.Random;

final class DemoAnimator extends DemoUsagePlayer
{

	DemoAnimator(DrawingActivity activity)
	{
		super(activity);
	}


	/**
	 * Declared to throw InterruptedException, so an interrupt during any Thread.sleep below ends
	 * the script at that point and skips the remaining steps.
	 */
	@Override
	protected final void runDemo() throws InterruptedException
	{
		// The cells passed here are the ones EditMenuMode binds in mode 2 to the line-width action
		// (buttons[2][1]) and the line-colour action (buttons[2][3]); the colour demo receives
		// buttons[2][3] for both of its arguments.
		demoMenuDrag();
		// 第一个循环动画的宽度
		demoPaintWidth(activity.toolPanel.getButtonGrid()
				.buttons[2][1],
				activity.toolPanel.getButtonGrid().buttons[2][3]);
		// 第一个循环动画的配色

		demoPaintColor(activity.toolPanel.getButtonGrid()
				.buttons[2][3],
				activity.toolPanel.getButtonGrid().buttons[2][3]);
		/**
		 * 转至预览模式并编辑动画
		 */
		showInfo(activity.getString(
				R.string.OperatingInfoWhenPreviewFrontAnimation_demo_usage,
				"/fronts",
				".tcf"));
		// The info text is formatted with the folder "/fronts" and the extension ".tcf"; the
		// one-second pause leaves it on screen before the preview cell buttons[2][2] is tapped and
		// tapEditPreview runs with 1000.
		Thread.sleep(1000L);
		// 预览
		tapCenter(activity.toolPanel.getButtonGrid().buttons[2][2]);
		tapEditPreview(1000);
		showStringInfo(R.string.NextCreateAnAnimation_demo_usage);
		Thread.sleep(1000L);

		/**
		 * 增加一段动画
		 */
		// 设置画笔
		setLineWidth(8);
		// Width 8 and this colour value are set before drawStrokes, so the strokes below are drawn
		// with this width and colour.
		setStrokeColor(0xFF0000);
		showStringInfo(R.string.DirectDrawOnScreenTAIGWithFrontAnimation_demo_usage);
		// Each inner array is one stroke written as alternating x, y values between 0 and 1, so
		// its length is even; the first stroke has 12 values, which is six points from (0.2625,
		// 0.1125) to (0.15833, 0.2125).
		drawStrokes(
				activity.drawingView,
				new float[][] {
						{ 0.2625f, 0.1125f, 0.24167f, 0.12917f, 0.22083f, 0.14583f, 0.2f, 0.1625f,
								0.17917f,
								0.1875f, 0.15833f, 0.2125f },
						{ 0.02917f, 0.31667f, 0.1f, 0.3f, 0.17083f, 0.28333f, 0.24583f, 0.27083f,
								0.3f,
								0.26667f, 0.35f, 0.2625f, 0.37917f, 0.26667f, 0.40833f, 0.275f,
								0.4375f,
								0.28333f },
						{ 0.21667f, 0.12917f, 0.20833f, 0.225f, 0.2f, 0.32083f, 0.19583f,
								0.41667f, 0.1875f,
								0.45417f, 0.175f, 0.4875f, 0.1625f, 0.4625f, 0.15f, 0.44167f,
								0.1375f, 0.42083f },
						{ 0.09583f, 0.42083f, 0.125f, 0.4f, 0.15417f, 0.37917f, 0.18333f,
								0.35833f,
								0.22083f, 0.34167f, 0.25833f, 0.325f },
						{ 0.29167f, 0.14167f, 0.2875f, 0.19167f, 0.28333f, 0.24167f, 0.27917f,
								0.29167f,
								0.29583f, 0.34167f, 0.30833f, 0.3875f, 0.34167f, 0.4375f,
								0.3625f, 0.46667f,
								0.37917f, 0.49167f, 0.3875f, 0.5f, 0.39167f, 0.5f, 0.39167f,
								0.49583f,
								0.39167f, 0.47917f, 0.39167f, 0.46667f, 0.39167f, 0.45417f },
						{ 0.39167f, 0.32917f, 0.35833f, 0.35417f, 0.325f, 0.37917f, 0.29167f,
								0.40417f,
								0.2625f, 0.42917f, 0.23333f, 0.45417f },
						{ 0.34167f, 0.175f, 0.35f, 0.18333f, 0.35833f, 0.19167f, 0.36667f,
								0.2f, 0.375f,
								0.21667f, 0.38333f, 0.23333f },
						{ 0.58333f, 0.2f, 0.62917f, 0.19167f, 0.675f, 0.18333f, 0.72083f,
								0.175f, 0.76667f,
								0.17083f, 0.8125f, 0.16667f },
						{ 0.70417f, 0.12917f, 0.7f, 0.15f, 0.69583f, 0.17083f, 0.69167f,
								0.19167f, 0.69167f,
								0.21667f, 0.69167f, 0.24167f },
						{ 0.63333f, 0.2625f, 0.65417f, 0.25417f, 0.675f, 0.24583f, 0.69583f,
								0.2375f, 0.72083f,
								0.23333f, 0.74583f, 0.22917f },
						{ 0.64167f, 0.27083f, 0.64167f, 0.28333f, 0.64167f, 0.29583f, 0.64167f,
								0.30833f,
								0.65f, 0.32917f, 0.65833f, 0.35f },
						{ 0.6125f, 0.31667f, 0.64583f, 0.3f, 0.67917f, 0.28333f, 0.71667f,
								0.27083f, 0.73333f,
								0.275f, 0.74583f, 0.275f, 0.73333f, 0.29167f, 0.725f, 0.3125f,
								0.71667f,
								0.33333f },
						{ 0.62083f, 0.34167f, 0.64167f, 0.3375f, 0.6625f, 0.33333f, 0.68333f,
								0.32917f,
								0.70833f, 0.32917f, 0.73333f, 0.32917f },
						{ 0.62083f, 0.35833f, 0.62917f, 0.35833f, 0.6375f, 0.35833f, 0.64583f,
								0.35833f,
								0.65417f, 0.36667f, 0.6625f, 0.375f },
						{ 0.75833f, 0.34167f, 0.74583f, 0.35f, 0.73333f, 0.35833f, 0.72083f,
								0.36667f,
								0.70833f, 0.375f, 0.69583f, 0.38333f },
						{ 0.50833f, 0.40417f, 0.5875f, 0.4f, 0.66667f, 0.39583f, 0.74583f,
								0.39167f,
								0.83333f, 0.3875f, 0.92083f, 0.38333f },
						{ 0.64583f, 0.42917f, 0.64583f, 0.44167f, 0.64583f, 0.45417f, 0.64583f,
								0.46667f,
								0.65f, 0.47917f, 0.65417f, 0.49167f },
						{ 0.6f, 0.45f, 0.64167f, 0.44167f, 0.68333f, 0.43333f, 0.725f, 0.42917f,
								0.74167f,
								0.4375f, 0.75417f, 0.44167f, 0.7375f, 0.45833f, 0.725f, 0.475f,
								0.7125f,
								0.49167f },
						{ 0.64583f, 0.4875f, 0.66667f, 0.4875f, 0.6875f, 0.4875f, 0.70833f,
								0.4875f, 0.73333f,
								0.4875f, 0.75833f, 0.4875f },
						{ 0.1375f, 0.70417f, 0.175f, 0.68333f, 0.2125f, 0.6625f, 0.25f,
								0.64167f, 0.25417f,
								0.66667f, 0.25417f, 0.6875f, 0.21667f, 0.75417f, 0.17917f,
								0.82083f, 0.14167f,
								0.8875f },
						{ 0.14583f, 0.70833f, 0.175f, 0.72083f, 0.20417f, 0.73333f, 0.23333f,
								0.74583f,
								0.27083f, 0.75833f, 0.30833f, 0.77083f },
						{ 0.37917f, 0.57083f, 0.3375f, 0.60833f, 0.29583f, 0.64583f, 0.25833f,
								0.6875f,
								0.27917f, 0.69167f, 0.29583f, 0.69167f, 0.37917f, 0.65417f,
								0.40417f, 0.65417f,
								0.425f, 0.65f, 0.39167f, 0.68333f, 0.3625f, 0.71667f, 0.33333f,
								0.75f },
						{ 0.35f, 0.69167f, 0.325f, 0.72917f, 0.3f, 0.76667f, 0.275f, 0.80417f,
								0.25417f,
								0.84167f, 0.23333f, 0.87917f },
						{ 0.30833f, 0.77917f, 0.33333f, 0.79583f, 0.35833f, 0.8125f, 0.38333f,
								0.82917f,
								0.40833f, 0.85417f, 0.43333f, 0.87917f },
						{ 0.65417f, 0.58333f, 0.62917f, 0.60833f, 0.60417f, 0.63333f, 0.57917f,
								0.65833f,
								0.5625f, 0.68333f, 0.54583f, 0.70833f },
						{ 0.6125f, 0.61667f, 0.60833f, 0.67083f, 0.60417f, 0.725f, 0.6f,
								0.77917f, 0.6f,
								0.83333f, 0.6f, 0.8875f },
						{ 0.70833f, 0.57917f, 0.69167f, 0.59583f, 0.675f, 0.6125f, 0.65833f,
								0.62917f,
								0.65f, 0.65417f, 0.64167f, 0.67917f },
						{ 0.65417f, 0.64583f, 0.6875f, 0.6375f, 0.72083f, 0.62917f, 0.75417f,
								0.625f,
								0.77083f, 0.62917f, 0.78333f, 0.62917f, 0.775f, 0.6375f, 0.77083f,
								0.64583f,
								0.76667f, 0.65417f },
						{ 0.72083f, 0.625f, 0.7125f, 0.6875f, 0.70417f, 0.75f, 0.7f, 0.81667f,
								0.69583f,
								0.84167f, 0.6875f, 0.8625f, 0.67917f, 0.84167f, 0.675f, 0.82083f,
								0.67083f,
								0.8f },
						{ 0.67083f, 0.7375f, 0.66667f, 0.74167f, 0.6625f, 0.74583f, 0.65833f,
								0.75f, 0.65417f,
								0.75417f, 0.65f, 0.75833f },
						{ 0.75417f, 0.73333f, 0.7625f, 0.7375f, 0.77083f, 0.74167f, 0.77917f,
								0.74583f,
								0.79167f, 0.75833f, 0.80417f, 0.77083f }
				}, 600f, 12000f);
		// The first animation plays as a preview and stays visible for a second before it is
		// cleared.
		playPreview(500);
		Thread.sleep(1000L);
		// buttons[1][2] is the cell EditMenuMode binds to undo in mode 2; the info text for the
		// second animation is shown after the clear.
		demoClearAll(activity.toolPanel.getButtonGrid()
				.buttons[1][2]);
		showStringInfo(R.string.DrawingTheSecondAnimation_demo_usage);
		Thread.sleep(1000L);

		/**
		 * 增加二段动画
		 */
		// 设置画笔
		setStrokeColor(0xFF000000);
		// Canvas width and height are in canvas units; the bar loop below steps in those units and
		// converts each line to view positions separately.
		GlobalData globalData = GlobalData.getInstance();
		float canvasWidth = globalData.project.canvasSize.width;
		float canvasHeight = globalData.project.canvasSize.height;
		setLineWidth(globalData.serviceBinder.maxAnimationDuration);
		int widthOfBarCode = globalData.serviceBinder.maxAnimationDuration - 10;
		// Draws vertical lines widthOfBarCode apart, the first at half that width. For example,
		// a maximum width of 110 gives spacing 100 and x = 50, 150, 250, …, stopping once x - 50 reaches
		// canvasWidth. The maximum width must be above 10 so the step is positive.
		for (int currentX = widthOfBarCode / 2; currentX - widthOfBarCode
				/ 2 < canvasWidth; currentX += widthOfBarCode)
		{
			float linePoints[] = { currentX, 0, currentX, canvasHeight };
			globalData.settings.viewMatrix.matrix
					.mapPoints(linePoints);
			// The mapped coordinates are truncated to int, so each line is dragged between whole
			// pixel positions, and every drag gets 1800f as its last argument.
			dragLine(activity.drawingView,
					(int) linePoints[0], (int) linePoints[1],
					(int) linePoints[2], (int) linePoints[3], 1800f);
		}
		// A white pen is used for the seven fixed taps, and each tap sets its own width first.
		setStrokeColor(0xFFFFFFFF);
		float[] tapPoints =
				new float[] { 0.711f, 0.617f, 0.760f, 0.718f, 0.628f, 0.816f, 0.553f, 0.759f,
						0.443f, 0.783f, 0.352f, 0.792f, 0.258f, 0.888f };
		// tapWidths[i] is the line width for point i of tapPoints, which holds seven x, y pairs. The
		// loop bound of 7 must match both arrays.
		int[] tapWidths = new int[] { 7, 6, 6, 5, 7, 7, 7 };
		for (int i = 0; i < 7; i++)
		{
			setLineWidth(tapWidths[i]);
			// Point i is read from indices 2i and 2i + 1; for i = 3 that is (0.553, 0.759), tapped
			// with width 5.
			tapCanvasPoint(tapPoints[i * 2], tapPoints[i * 2 + 1]);
			Thread.sleep(500L);
		}
		// Color.rgb gives a fully opaque colour, so this single tap at (0.5, 0.064) is drawn at
		// full alpha with width 9.
		setStrokeColor(Color.rgb(0xFF, 0xFF, 0xc8));
		setLineWidth(9);
		tapCanvasPoint(0.5f, 0.064f);
		Thread.sleep(500L);
		setStrokeColor(0xFFFFFFFF);
		setLineWidth(2);
		Random random = new Random();
		// nextInt(10) returns 0 to 9, so 26 to 35 white taps of width 2 land at random points with
		// both coordinates in [0, 1). They are 100 ms apart, which takes about 2.6 to 3.5 s in
		// total.
		for (int i = 0, size = random.nextInt(10) + 26; i < size; i++)
		{
			tapCanvasPoint(random.nextFloat(), random.nextFloat());
			Thread.sleep(100);
		}

		/**
		 * 第二个循环动画的预览
		 */

		playPreview(600);
		// The last second lets the second preview run before runDemo returns.
		Thread.sleep(1000L);
	}

}
