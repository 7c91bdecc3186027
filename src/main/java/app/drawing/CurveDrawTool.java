/*
 * Turns a freehand touch stroke into an editable cubic Bezier shape. Touch positions are collected
 * until the finger lifts. The path is then thinned with Ramer-Douglas-Peucker, and smooth control
 * points are fitted by solving one tridiagonal system per axis. The resulting knots are wrapped
 * with appearance channels into a CubicBezierSequence, which is added to the current layer. After
 * that, activeIndex is no longer -1, so later touches go to the inherited edit handling, and
 * getStartHandle switches from previewing the raw stroke to showing the current knot's tangent
 * segments.
 */
package app.drawing;

import android.graphics.Point;
import android.view.MotionEvent;

import cn.en.personal.ypt.TinyCreator.activity.drawingactivity.DrawingActivity;

import java.util.Vector;

public class CurveDrawTool extends BezierSequenceTool
{
	private static final String TAG = CurveDrawTool.class.getName();

	//Free draw curves are curves for which the engine will calculate the
	//control points automatically to try to make the curve as smooth as possible.

	private Vector<Point> points = new Vector<Point>();
	/**
	 * Reused buffer for two line segments (x1,y1,x2,y2 each) that getStartHandle returns once a
	 * curve exists; callers get the same array each time.
	 */
	private float[] tempCoords = new float[8];

	public CurveDrawTool(DrawingActivity activity)
	{
		super(activity);
	}

	@Override
	protected final void onMoveEvent(MotionEvent ev, int clock)
	{
		// -1 means no curve has been built yet, so events extend the stroke; once set, every event
		// is handed to onTouchEvent.
		if (activeIndex == -1)
			switch (ev.getAction())
			{
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					// DOWN and MOVE both append the touch position, so the first point of the
					// stroke is the press location.
					dragStart.set((int)ev.getX(), (int)ev.getY());
					points.add(new Point(dragStart));
					break;
				case MotionEvent.ACTION_UP:
					// A tap or one-sample stroke cannot form a segment, so it is discarded without
					// creating a shape.
					if (points.size() < 2)
					{
						points.clear();
						break;
					}
					//Simplify the freehand curve.
					Vector<Point> filteredPoints = simplifyPath(points, 0, points.size() - 1, globalData.settings.brushSize / 2);
					// The simplifier's tolerance is half the brush size, so with brushSize 10,
					// points closer than 5 px to a chord are dropped; simplification always keeps
					// both endpoints, giving at least two anchors.
					Point[] anchorPoints = MiscUtils.toPointArray(filteredPoints);
					// One pair of control points per segment between consecutive anchors.
					Point[] controlPoints1 = new Point[filteredPoints.size() - 1];
					Point[] controlPoints2 = new Point[filteredPoints.size() - 1];
					computeControlPoints(anchorPoints, controlPoints1, controlPoints2);
					Vector<Point> bezierCurve = new Vector<Point>();
					Point temp = new Point();
					// The leading control point mirrors the first leaving control through the
					// first anchor: anchor (10,10) and control (16,12) give (4,8), keeping the end
					// tangent continuous.
					temp.set(anchorPoints[0].x * 2 - controlPoints1[0].x, anchorPoints[0].y * 2 - controlPoints1[0].y);
					bezierCurve.add(new Point(temp));
					// This builds a flat list of triples per knot (entering control, anchor,
					// leaving control), so m anchors yield 3m points; createStroke relies on
					// size/3 being the knot count.
					for (int k = 0; k < anchorPoints.length - 1; k++)
					{
						bezierCurve.add(anchorPoints[k]);
						bezierCurve.add(controlPoints1[k]);
						bezierCurve.add(controlPoints2[k]);
					}
					bezierCurve.add(anchorPoints[anchorPoints.length - 1]);
					// The trailing control point mirrors the last entering control through the
					// final anchor, closing the last triple.
					temp.set(anchorPoints[anchorPoints.length - 1].x * 2 -
							controlPoints2[controlPoints2.length - 1].x,
							anchorPoints[anchorPoints.length - 1].y * 2 -
							controlPoints2[controlPoints2.length - 1].y);
					bezierCurve.add(new Point(temp));

					createStroke(MiscUtils.toPositionTracks(bezierCurve, globalData.settings.currentTime));
					// Index 1 is the first anchor in the triple layout, so editing starts on the
					// first knot.
					activeIndex = 1;
					currentIndex = 1;
					activity.toolPanel.refreshButtons();
					// curve was just assigned by createStroke, so these arrays are sized from its
					// point count; with two anchors (6 points), outlinePoints gets 6*2/3+2 = 6
					// slots.
					handles = new PointList[curve.points.length * 2];
					handlePositions = new float[handles.length];
					syncHandlesFromShape();
					updateHandlePositions(clock);
					drawnPoints = new float[curve.points.length * 2];
					outlinePoints = new float[curve.points.length * 2 / 3 + 2];
					points.clear();
					if (mode == modeIdle)
					{
						boolean wasPendingRefresh = isLocked;
						// While locked or with the pencil selected, the view is not refreshed and
						// the lock is kept; otherwise it refreshes now.
						if (isLocked || globalData.settings.pencilSelected)
							isLocked = true;
						else
							refresh();
						// Time is advanced only if no lock was pending beforehand and auto time
						// blocks are enabled.
						if (!wasPendingRefresh && globalData.settings.autoTimeBlock)
							activity.toolPanel.adjustTime(true);
					}
					break;
				}
		else
			onTouchEvent(ev, clock);
	}

	private static void computeControlPoints(Point[] anchorPoints, Point[] controlPoints1, Point[] controlPoints2)
	{
		//Calculate Bezier control points.
		int n = anchorPoints.length - 1;
		// With fewer than two anchors there is no segment, and the output arrays are left
		// untouched.
		if (n <= 0)
			return;
		if (n == 1)
		{
			//Special case: Bezier curve should be a straight line.
			controlPoints1[0] = new Point();
			// Integer division truncates: anchors (0,0) and (9,3) give control points (3,1) and
			// (6,2), the one-third and two-thirds points of the line.
			controlPoints1[0].x = (2 * anchorPoints[0].x + anchorPoints[1].x) / 3;
			controlPoints1[0].y = (2 * anchorPoints[0].y + anchorPoints[1].y) / 3;
			controlPoints2[0] = new Point();
			controlPoints2[0].x = 2 * controlPoints1[0].x - anchorPoints[0].x;
			controlPoints2[0].y = 2 * controlPoints1[0].y - anchorPoints[0].y;
			return;
		}

		//Calculate the right hand side values for X axis.
		double[] rhs = new double[n];
		// The rows match solveTridiagonal's matrix. Interior rows are 4P[i]+2P[i+1]. The first row
		// is P0+2P1 and the last is (8P[n-1]+Pn)/2, which encode the end conditions of the smooth
		// spline.
		for (int i = 1; i < n - 1; ++i)
			rhs[i] = 4 * anchorPoints[i].x + 2 * anchorPoints[i + 1].x;
		rhs[0] = anchorPoints[0].x + 2 * anchorPoints[1].x;
		rhs[n - 1] = (8 * anchorPoints[n - 1].x + anchorPoints[n].x) / 2.0;

		//Solve the system.
		double[] x = solveTridiagonal(rhs);

		//Calculate the right hand side values for Y axis.
		for (int i = 1; i < n - 1; ++i)
			rhs[i] = 4 * anchorPoints[i].y + 2 * anchorPoints[i + 1].y;
		rhs[0] = anchorPoints[0].y + 2 * anchorPoints[1].y;
		rhs[n - 1] = (8 * anchorPoints[n - 1].y + anchorPoints[n].y) / 2.0;

		//Solve again for Y.
		double[] y = solveTridiagonal(rhs);

		//Fill output arrays.
		Point temp = new Point();
		// The solution gives each segment's first control point, truncated to int.
		for (int i = 0; i < n; ++i)
		{
			//First control point.
			temp.set((int)x[i], (int)y[i]);
			controlPoints1[i] = new Point(temp);

			//Second control point.
			if (i < n - 1)
			{
				// Mirroring the next segment's first control point through the shared anchor keeps
				// the curve's direction and speed continuous at that knot.
				temp.set((int)(2 * anchorPoints[i + 1].x - x[i + 1]), (int)(2 * anchorPoints[i + 1].y - y[i + 1]));
				controlPoints2[i] = new Point(temp);
			}
			else
			{
				// The last segment's second control point lies halfway between the final anchor
				// and its first control point.
				temp.set((int)((anchorPoints[n].x + x[n - 1]) / 2), (int)((anchorPoints[n].y + y[n - 1]) / 2));
				controlPoints2[i] = new Point(temp);
			}
		}
	}

	/**
	 * Solves a system with 1 on both off-diagonals and main diagonal 2, 4, ..., 4, 3.5 (Thomas
	 * algorithm). For n=2 it yields x1=(r1-r0/2)/3 and x0=(r0-x1)/2.
	 */
	private static double[] solveTridiagonal(double[] rhs)
	{
		int n = rhs.length;
		double[] x = new double[n];
		double[] tmp = new double[n];

		double b = 2.0;
		x[0] = rhs[0] / b;
		for (int i = 1; i < n; ++i)
		{
			// tmp keeps each elimination factor so the backward pass can undo the super-diagonal.
			tmp[i] = 1 / b;
			b = (i < n - 1 ? 4.0 : 3.5) - tmp[i];
			x[i] = (rhs[i] - x[i - 1]) / b;
		}
		for (int i = 1; i < n; ++i)
			x[n - i - 1] -= tmp[n - i] * x[n - i];
		return x;
	}

	//Ramer-Douglas-Peucker algorithm.
	private static Vector<Point> simplifyPath(Vector<Point> path, int iStart, int iEnd, float tolerance)
	{
		// A null result is returned for a negative tolerance or a path of under two points.
		if (tolerance < 0 || path.size() < 2)
			return null;

		Vector<Point> simplified = new Vector<Point>();
		float errMax = 0;
		int iSplit = iStart + 1;
		// The interior point farthest from the chord between the ends, as measured by
		// MiscUtils.triangleHeight, becomes the split candidate; with no interior points errMax
		// stays 0.
		for (int i = iStart + 1; i <= iEnd - 1; ++i)
		{
			float error = MiscUtils.triangleHeight(path.elementAt(i).x, path.elementAt(i).y,
					path.elementAt(iStart).x, path.elementAt(iStart).y,
					path.elementAt(iEnd).x, path.elementAt(iEnd).y);
			if (errMax < error)
			{
				errMax = error;
				iSplit = i;
			}
		}
		if (errMax > tolerance)
		{
			Vector<Point> shape1 = simplifyPath(path, iStart, iSplit, tolerance);
			Vector<Point> shape2 = simplifyPath(path, iSplit, iEnd, tolerance);
			// The split point ends shape1 and starts shape2, so shape1's last element is skipped
			// to avoid duplicating it.
			for (int i = 0; i < shape1.size() - 1; ++i)
				simplified.add(shape1.elementAt(i));
			for (int i = 0; i < shape2.size(); ++i)
				simplified.add(shape2.elementAt(i));
		}
		else
		{
			// Everything between the ends is within tolerance, so only the two endpoints survive.
			simplified.add(path.elementAt(iStart));
			simplified.add(path.elementAt(iEnd));
		}
		return simplified;
	}

	private void createStroke(Vector<PositionTrack> bezierCurve)
	{
		isLocked = false;

		//Appearance.
		PointList strokeWidthPoints = new PointList(globalData.settings.lineWidth, globalData.settings.currentTime);
		Channel strokeWidthChannel = new Channel(new PointListHandle(strokeWidthPoints));
		PointList strokeColorPoints = new PointList(globalData.settings.strokeColor, globalData.settings.currentTime);
		Channel strokeColorChannel = new Channel(new PointListHandle(strokeColorPoints));
		PointList fillColorPoints = new PointList(globalData.settings.fillColor, globalData.settings.currentTime);
		Channel fillColorChannel = new Channel(new PointListHandle(fillColorPoints));
		PointList strokeAlphaPoints = new PointList(globalData.settings.strokeAlpha, globalData.settings.currentTime);
		Channel strokeAlphaChannel = new Channel(new PointListHandle(strokeAlphaPoints));
		PointList fillAlphaPoints;
		// Without pencilFilled, fill alpha is 0, so the shape is drawn unfilled.
		if (globalData.settings.pencilFilled)
			fillAlphaPoints = new PointList(globalData.settings.fillAlpha, globalData.settings.currentTime);
		else
			fillAlphaPoints = new PointList(0, globalData.settings.currentTime);
		Channel fillAlphaChannel = new Channel(new PointListHandle(fillAlphaPoints));
		PointList closedPoints = new PointList(0, 0);
		Channel closedChannel = new Channel(new PointListHandle(closedPoints));

		//Knot flags: smooth, entering control merged, leaving control merged.
		Channel[] smoothChannels = new Channel[bezierCurve.size() / 3];
		for (int i = 0; i < smoothChannels.length; ++i)
		{
			PointList smoothPoints = new PointList(1, 0);
			smoothChannels[i] = new Channel(new PointListHandle(smoothPoints));
		}
		Channel[] enteringMergedChannels = new Channel[bezierCurve.size() / 3];
		for (int i = 0; i < enteringMergedChannels.length; ++i)
		{
			PointList enteringMergedPoints = new PointList(0, 0);
			enteringMergedChannels[i] = new Channel(new PointListHandle(enteringMergedPoints));
		}
		Channel[] leavingMergedChannels = new Channel[bezierCurve.size() / 3];
		for (int i = 0; i < leavingMergedChannels.length; ++i)
		{
			PointList leavingMergedPoints = new PointList(0, 0);
			leavingMergedChannels[i] = new Channel(new PointListHandle(leavingMergedPoints));
		}

		// Example: startFrame 10 and timeBlock 5 end the curve at frame 14, unless the project
		// has fewer frames.
		int endFrame = globalData.settings.menuShown ?
				Math.min(globalData.settings.currentTime + globalData.settings.timeBlock - 1, globalData.project.canvasSize.depth) :
				globalData.project.canvasSize.depth;

		curve = new CubicBezierSequence(
				globalData.settings.currentTime, endFrame,
				bezierCurve,
				strokeColorChannel, fillColorChannel, strokeAlphaChannel, fillAlphaChannel,
				strokeWidthChannel, closedChannel,
				smoothChannels,
				enteringMergedChannels,
				leavingMergedChannels
		);

		String name;
		// Asks for display names until one is not already used by any layer.
		do
		{
			name = curve.getDisplayName();
		} while (globalData.project.layers.containsName(name));

		globalData.project.addShape(globalData.settings.currentLayer, curve, name);
	}

	/**
	 * Returns line segment coordinates of the path being drawn, or of the two
	 * segments around the current anchor once the curve exists.
	 */
	@Override
	public final float[] getStartHandle()
	{
		if (activeIndex == -1)
		{
			if (points.size() > 1)
			{
				// The stroke is returned as p-1 segments of four floats, with interior points
				// repeated: points p0, p1, p2 give p0,p1,p1,p2.
				float[] coords = new float[(points.size() + points.size() - 2) * 2];
				coords[0] = points.elementAt(0).x;
				coords[1] = points.elementAt(0).y;
				coords[coords.length - 2] = points.lastElement().x;
				coords[coords.length - 1] = points.lastElement().y;
				for (int i = 1; i < points.size() - 1; ++i)
				{
					coords[i * 4 - 2] = points.elementAt(i).x;
					coords[i * 4 - 1] = points.elementAt(i).y;
					coords[i * 4] = points.elementAt(i).x;
					coords[i * 4 + 1] = points.elementAt(i).y;
				}
				return coords;
			}
			else
				return null;
		}
		else
		{
			// Rounds currentIndex down to its knot and takes that knot's anchor. With currentIndex
			// 5 the offset is 4, so the copies hold points 3–4 and 4–5 (entering control to
			// anchor, anchor to leaving control), reading drawnPoints as x,y pairs.
			int offset = currentIndex / 3 * 3 + 1;
			System.arraycopy(drawnPoints, (offset) * 2 - 2, tempCoords, 0, 4);
			System.arraycopy(drawnPoints, (offset) * 2, tempCoords, 4, 4);
			return tempCoords;
		}
	}

	@Override
	protected final void finishEdit()
	{
	}
}
