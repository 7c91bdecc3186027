/*
 * Runs a scripted demo on the drawing screen by sending synthetic touches and taps. It draws a
 * closed shape from a fixed stroke list, drags it to the canvas centre and back, and replays a
 * timed finger trace to edit the shape's translating animation. It then previews the result, edits
 * the line and fill colours with vertical drags, and previews again. Canvas-relative points are
 * converted to screen positions through the shared view matrix in GlobalData before touches are
 * sent. Each step is paced with Thread.sleep, so the calling thread is blocked for the whole demo.
 */
package app.drawing;

import android.os.SystemClock;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.activity.drawingactivity.DrawingActivity;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

/**
 * Only the constructor and runDemo are supplied here; the touch, tap and info helpers come from
 * DemoUsagePlayer.
 */
public final class DrawShapeStep extends DemoUsagePlayer
{
	public DrawShapeStep(DrawingActivity activity)
	{
		super(activity);
	}

	/**
	 * Any interrupted sleep ends the demo at that point by throwing InterruptedException to the
	 * caller.
	 */
	@Override
	protected final void runDemo() throws InterruptedException
	{
		GlobalData g = GlobalData.getInstance();
		// Changes the depth of the shared project's canvas before anything is drawn, so later code
		// that reads this project sees the new depth.
		g.project.canvasSize.depth = 5000;
		demoMenuDrag(); 
		/**************************************************************************************************************************/
		showStringInfo(R.string.DrawAnyShape);
		// The colour is passed as a raw int and then the fill colour is set separately.
		setStrokeColor(16711680);
		setRedFillColor();
		// One stroke of normalized x,y pairs; its last three pairs repeat its first three, which
		// closes the outline. Some values exceed 1, so those points lie outside the canvas bounds
		// before mapping.
		drawStrokes(activity.drawingView, new float[][]{{0.64812F,0.92188F,0.65375F,0.64063F,0.65750F,0.53375F,0.93125F,0.56937F,
			0.72500F,0.68000F,0.51875F,0.78875F,1.11875F,0.68375F,0.83000F,0.81875F,0.69688F,0.88063F,0.90125F,
			0.80937F,0.61437F,0.76250F,0.32563F,0.71375F,0.64812F,0.92188F,0.65375F,0.64063F,0.65750F,0.53375F}},
			600f, 3600f);
		
		showStringInfo(R.string.DragFingerOnScreenToDragShape);
		{//使手指在屏幕上移动，拖动形状
			int w = g.project.canvasSize.width;
			int h = g.project.canvasSize.height;
			// Two canvas points packed as x,y,x,y: three quarters and one half of the canvas size.
			// Integer division truncates first, e.g. w=801,h=600 gives 600,450,400,300.
			float[] xy = new float[]{3*w/4,3*h/4,w/2,h/2};
			// mapPoints converts both points in place in one call, from canvas coordinates to the
			// view's screen coordinates.
			g.settings.viewMatrix.matrix.mapPoints(xy);
			int startX = (int)xy[0];
			int startY = (int)xy[1];
			int stopX = (int)xy[2];
			int stopY = (int)xy[3];
			dragLine(activity.drawingView, startX, startY, stopX, stopY, 1600f);
			Thread.sleep(1000);
			// Dragging back along the same line returns the shape to where it was drawn, so the
			// trace below starts on the shape.
			dragLine(activity.drawingView, stopX, stopY, startX, startY, 1600f);
		}
		
		showStringInfo(R.string.ClickThisBtnToEditTranslatingAnimation);
		// The pause gives time to read the prompt before grid cell row 1, column 1 is tapped.
		Thread.sleep(1800);
		tapCenter(activity.toolPanel.getButtonGrid().buttons[1][1]);
		showStringInfo(R.string.WaitTheDelayTime);
		// The trace replay below starts only after this returns.
		waitForReadyMode();
		showStringInfo(R.string.DragFingerOnScreenToEditTraslatingAnimation);
		{//使手指在屏幕上移动，写字，编辑平移动画
			// Trace times are offsets in milliseconds from this baseline.
			long startMillis = SystemClock.uptimeMillis();
			float[] trace = getTracePoints();
			// Works as a flag: 0 until the first point that is not skipped, which gets touchDown;
			// every later point gets only touchMove.
			int down = 0;
			// Reused for every point; after the loop it holds the last mapped point for touchUp.
			// If no point is sent, it stays at 0,0 and touchUp is sent there with no touchDown
			// before it.
			float[] xy = new float[2];
			float x,y;
			int t;
			// Assumes trace.length is a multiple of 3, or trace[i+2] is read past the end.
			for(int i=0; i<trace.length; i+=3)
			{
				// Fractions scale by canvas size before mapping, e.g. x=0.5 on a width of 800
				// becomes 400.
				x = trace[i]*g.project.canvasSize.width;
				y = trace[i+1]*g.project.canvasSize.height;
				xy[0] = x;
				xy[1] = y;
				g.settings.viewMatrix.matrix.mapPoints(xy);
				t = (int)trace[i+2];
				int delta = (int)(SystemClock.uptimeMillis() - startMillis);
				// Allows up to 59 ms of lag: a point at t=500 is sent while delta is below 560. At
				// delta 580 it is dropped, so replay catches up instead of falling further behind.
				if(delta < t+60)//若已落后于轨迹时间太多，就跳过该点
				{
					// Sleeps only when ahead of the trace, e.g. t=500, delta=480 sleeps 20 ms; at
					// delta=530 the point is sent at once.
					if(t - delta > 0)
						Thread.sleep(t - delta);
					if(0 == down)
					{
						down = 1;
						touchDown(activity.drawingView, (int)xy[0], (int)xy[1]);
					}
					touchMove(activity.drawingView, (int)xy[0], (int)xy[1]);
				}
			}
			touchUp(activity.drawingView, (int)xy[0], (int)xy[1]);
		}
		showStringInfo(R.string.EditTraslatingAnimationCompleted);
		Thread.sleep(1000);
		// UpdateGif is an inner class of the activity, so it is created on the activity instance
		// and run through the activity's handler instead of this thread.
		activity.handler.post(activity.new UpdateGif());
		
		showStringInfo(R.string.PreviewTheAnimation_demo_usage);
		Thread.sleep(1800);
		// Grid cell row 2, column 2 is tapped after a pause to read the prompt; tapEditPreview
		// then takes over the preview.
		tapCenter(activity.toolPanel.getButtonGrid().buttons[2][2]);
		tapEditPreview(1000);
		/**************************************************************************************************************************/
		int startX = g.screenMetrics.width/2;
		int startY = g.screenMetrics.height;
		int stopY = startY/2;
		showStringInfo(R.string.EditLineColor);
		Thread.sleep(1200);
		// Row 2, column 3 is tapped before and again after the drag, which brackets the line
		// colour edit.
		tapCenter(activity.toolPanel.getButtonGrid().buttons[2][3]);
		Thread.sleep(800);
		dragLine(activity.drawingView, startX, startY, startX, stopY, 1800);
		Thread.sleep(800);
		tapCenter(activity.toolPanel.getButtonGrid().buttons[2][3]);
		/**************************************************************************************************************************/
		showStringInfo(R.string.EditFilledColor);
		Thread.sleep(1200);
		// Opens the fill colour edit from row 1, column 3, but it is closed with the same row 2,
		// column 3 cell used for the line colour.
		tapCenter(activity.toolPanel.getButtonGrid().buttons[1][3]);
		Thread.sleep(800);
		dragLine(activity.drawingView, startX, startY, startX, stopY, 1800);
		Thread.sleep(800);
		tapCenter(activity.toolPanel.getButtonGrid().buttons[2][3]);
		showStringInfo(R.string.PreviewTheAnimation_demo_usage);
		// Unlike the first preview, there is no pause between the prompt and the tap.
		tapCenter(activity.toolPanel.getButtonGrid().buttons[2][2]);
		tapEditPreview(1000);
		
		/**************************************************************************************************************************/
		showInfo("");
		// A last pause before runDemo returns.
		Thread.sleep(2000);
	}
	
	//轨迹点：每三个数为 x比例, y比例, 时间(毫秒)
	private static float[] getTracePoints()
	{
		// Flat triples of x fraction, y fraction and milliseconds, with times rising from 0 to
		// 4987. The first point equals the first stroke point of the drawn shape, and the trailing
		// entries repeat one position as a hold before touchUp. A new array is built on each call.
		return new float[]
			   {0.64812F,0.92188F,0,0.66313F,0.88813F,91,0.67437F,0.86938F,132,0.67813F,0.86375F,147,0.68187F,0.85625F,165,0.68563F,0.85062F,181,0.68750F,0.84500F,198,0.69125F,0.83938F,214,0.69313F,0.83188F,231,0.69500F,0.82813F,248,0.69875F,0.82063F,265,0.70063F,0.81500F,281,0.70438F,0.80937F,298,0.70625F,0.80375F,317,0.70812F,0.79813F,331,0.71188F,0.79250F,348,0.71375F,0.78688F,364,0.71563F,0.78125F,381,0.71938F,0.77563F,398,0.71938F,0.77000F,417,0.72125F,0.76250F,431,0.72125F,0.75313F,450,0.72313F,0.74563F,467,0.72688F,0.73813F,481,0.72500F,0.73062F,498,0.72500F,0.72313F,515,0.72688F,0.71562F,531,0.72500F,0.71000F,548,0.72688F,0.70625F,567,0.72500F,0.70063F,582,0.72500F,0.69500F,598,0.72500F,0.68937F,617,0.72500F,0.68375F,631,0.72500F,0.68000F,648,0.72313F,0.67625F,665,0.72125F,0.67063F,682,0.72313F,0.66875F,698,0.71938F,0.66312F,717,0.71938F,0.65750F,731,0.71750F,0.65375F,748,0.71563F,0.64812F,767,0.71000F,0.63687F,799,0.70812F,0.63125F,815,0.70438F,0.62750F,832,0.70250F,0.62187F,849,0.69875F,0.61625F,867,0.69500F,0.61062F,882,0.69313F,0.60500F,898,0.68938F,0.60125F,917,0.68750F,0.59750F,932,0.68563F,0.59375F,949,0.68187F,0.59000F,965,0.67813F,0.58813F,982,0.67625F,0.58438F,998,0.67250F,0.58250F,1016,0.66875F,0.58062F,1032,0.66688F,0.57688F,1049,0.66313F,0.57500F,1067,0.66125F,0.57313F,1082,0.65563F,0.57125F,1099,0.65000F,0.56563F,1116,0.64625F,0.56188F,1132,0.63875F,0.55625F,1149,0.63500F,0.55250F,1166,0.62938F,0.54875F,1182,0.62563F,0.54500F,1199,0.61813F,0.54312F,1217,0.61250F,0.53938F,1232,0.60500F,0.53750F,1249,0.60125F,0.53375F,1265,0.59563F,0.53000F,1282,0.58812F,0.52812F,1299,0.58438F,0.52625F,1316,0.57875F,0.52438F,1332,0.57313F,0.52250F,1349,0.56938F,0.52250F,1367,0.56563F,0.51875F,1382,0.56000F,0.51875F,1399,0.55625F,0.51500F,1416,0.55063F,0.51500F,1436,0.54688F,0.51313F,1449,0.53938F,0.51313F,1467,0.53188F,0.51125F,1482,0.52812F,0.51313F,1499,0.52438F,0.51313F,1518,0.51875F,0.51125F,1533,0.51313F,0.51313F,1549,0.50937F,0.51313F,1566,0.50187F,0.51313F,1586,0.49438F,0.51313F,1599,0.48687F,0.51313F,1617,0.48313F,0.51313F,1637,0.47563F,0.51313F,1649,0.47188F,0.51313F,1667,0.46438F,0.51500F,1684,0.45875F,0.51313F,1700,0.45688F,0.51500F,1716,0.45125F,0.51500F,1737,0.44563F,0.51688F,1749,0.44375F,0.51875F,1767,0.43625F,0.52250F,1787,0.43250F,0.52438F,1799,0.42500F,0.52812F,1817,0.41938F,0.53188F,1833,0.40813F,0.53750F,1850,0.40250F,0.54125F,1866,0.39500F,0.54688F,1887,0.38750F,0.55250F,1900,0.38000F,0.55625F,1917,0.37438F,0.56188F,1937,0.36875F,0.56563F,1950,0.36312F,0.57125F,1967,0.36125F,0.57500F,1984,0.35750F,0.57875F,2000,0.35375F,0.58250F,2016,0.34813F,0.58813F,2037,0.34625F,0.59375F,2050,0.34250F,0.59750F,2067,0.33875F,0.60313F,2087,0.33312F,0.61062F,2100,0.32750F,0.61438F,2117,0.32375F,0.62187F,2134,0.32000F,0.62750F,2150,0.31250F,0.63500F,2167,0.30875F,0.64063F,2187,0.30312F,0.64812F,2200,0.29937F,0.65563F,2217,0.29375F,0.66312F,2238,0.29188F,0.66875F,2250,0.29000F,0.67437F,2267,0.28813F,0.68000F,2284,0.28438F,0.68563F,2301,0.28438F,0.69313F,2317,0.28250F,0.70250F,2337,0.28062F,0.71375F,2350,0.28062F,0.72313F,2367,0.27875F,0.73250F,2387,0.27875F,0.74000F,2400,0.27875F,0.75125F,2417,0.27687F,0.75875F,2434,0.27687F,0.76812F,2450,0.27687F,0.77750F,2467,0.27500F,0.78312F,2487,0.27312F,0.79063F,2500,0.27500F,0.80000F,2517,0.27500F,0.80750F,2537,0.27687F,0.82063F,2550,0.27687F,0.83000F,2568,0.27687F,0.83938F,2584,0.28062F,0.85062F,2601,0.28250F,0.85813F,2617,0.28438F,0.86563F,2637,0.28438F,0.87313F,2650,0.28625F,0.88063F,2667,0.28625F,0.88625F,2688,0.28813F,0.89188F,2701,0.29375F,0.89938F,2718,0.29563F,0.90688F,2734,0.29750F,0.91438F,2751,0.30125F,0.92000F,2767,0.30500F,0.92750F,2787,0.30687F,0.93313F,2801,0.31063F,0.93875F,2817,0.31438F,0.94438F,2837,0.31813F,0.94813F,2851,0.32188F,0.95188F,2868,0.32563F,0.95562F,2884,0.32937F,0.95938F,2901,0.33125F,0.96125F,2918,0.33500F,0.96500F,2937,0.33875F,0.96688F,2951,0.34250F,0.96875F,2968,0.34438F,0.97062F,2987,0.34813F,0.97438F,3001,0.35375F,0.97438F,3018,0.35563F,0.97625F,3034,0.35938F,0.97813F,3051,0.36500F,0.98000F,3068,0.37250F,0.98188F,3087,0.37813F,0.98375F,3101,0.38375F,0.98563F,3118,0.38938F,0.98938F,3137,0.39500F,0.98938F,3151,0.40063F,0.99313F,3168,0.40438F,0.99313F,3184,0.41188F,0.99500F,3202,0.41563F,0.99875F,3218,0.41938F,0.99687F,3237,0.42687F,1.00063F,3251,0.43250F,1.00063F,3268,0.43625F,1.00250F,3287,0.44188F,1.00437F,3301,0.44938F,1.00625F,3318,0.45688F,1.00813F,3335,0.46438F,1.00813F,3352,0.47188F,1.00813F,3368,0.48125F,1.00813F,3387,0.48875F,1.00625F,3401,0.49813F,1.00625F,3418,0.50563F,1.00437F,3437,0.51125F,1.00250F,3452,0.51875F,1.00063F,3469,0.52625F,0.99875F,3485,0.53000F,0.99687F,3502,0.53750F,0.99313F,3518,0.54125F,0.99125F,3537,0.54688F,0.99125F,3552,0.55063F,0.99125F,3568,0.55813F,0.98938F,3587,0.56187F,0.98750F,3602,0.56750F,0.98375F,3619,0.57500F,0.98000F,3635,0.58062F,0.97625F,3652,0.58625F,0.97250F,3668,0.59563F,0.96875F,3687,0.60313F,0.96688F,3702,0.60875F,0.96313F,3719,0.61437F,0.96125F,3738,0.62000F,0.95750F,3752,0.62750F,0.95375F,3769,0.63125F,0.95000F,3785,0.63500F,0.94813F,3802,0.64062F,0.94625F,3819,0.64438F,0.94250F,3837,0.64812F,0.94063F,3852,0.65375F,0.93875F,3869,0.65750F,0.93500F,3888,0.66125F,0.93313F,3902,0.66688F,0.93125F,3919,0.67063F,0.92750F,3935,0.67625F,0.92563F,3952,0.68000F,0.92000F,3969,0.68375F,0.91625F,3987,0.68750F,0.91438F,4002,0.69313F,0.90875F,4019,0.69688F,0.90688F,4037,0.70250F,0.90125F,4052,0.70625F,0.89563F,4069,0.71188F,0.89375F,4086,0.71563F,0.89000F,4106,0.71750F,0.88625F,4120,0.72125F,0.88063F,4137,0.72500F,0.87875F,4152,0.72688F,0.87500F,4169,0.72875F,0.87125F,4187,0.73063F,0.86750F,4202,0.73063F,0.86375F,4219,0.73250F,0.86000F,4236,0.73438F,0.85438F,4256,0.73438F,0.84688F,4270,0.73625F,0.84125F,4287,0.73438F,0.83750F,4306,0.73625F,0.83000F,4319,0.73625F,0.82625F,4337,0.73438F,0.82250F,4353,0.73625F,0.81688F,4370,0.73625F,0.81313F,4386,0.73438F,0.80750F,4406,0.73438F,0.80188F,4419,0.73250F,0.79813F,4437,0.73063F,0.79250F,4456,0.72875F,0.78688F,4470,0.72688F,0.78125F,4487,0.72313F,0.77188F,4503,0.71938F,0.76063F,4520,0.71375F,0.75125F,4537,0.70812F,0.74187F,4556,0.70438F,0.73625F,4570,0.70063F,0.72688F,4587,0.69688F,0.72125F,4607,0.69125F,0.71562F,4620,0.68750F,0.70813F,4637,0.68187F,0.70438F,4654,0.68000F,0.70250F,4671,0.67813F,0.69875F,4686,0.67437F,0.69688F,4706,0.66875F,0.69500F,4720,0.66500F,0.69313F,4737,0.65938F,0.69125F,4757,0.65938F,0.68937F,4770,0.65750F,0.68937F,4787,0.65563F,0.68750F,4804,0.65375F,0.68750F,4820,0.65000F,0.68563F,4837,0.65000F,0.68563F,4856,0.64812F,0.68563F,4870,0.64625F,0.68563F,4887,0.64625F,0.68750F,4908,0.64625F,0.68750F,4920,0.64625F,0.68750F,4938,0.64625F,0.68750F,4954,0.64625F,0.68750F,4970,0.64625F,0.68750F,4987,};
	}
}
