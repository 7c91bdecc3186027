package app.drawing;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;

import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

/*
 * Maintains the current matrix and inverse matrix that converts canvas coordinates to
 * image coordinates. Transformations like scale and translate update the matrix.
 */
public class ViewMatrix {
	public static GlobalData globalData = GlobalData.getInstance();

	private static final String className = ViewMatrix.class.getName();

	int activePointers = 0;

	/**
	 * The center of the image.
	 */
	public final float centerX = globalData.project.canvasSize.width / 2, centerY = globalData.project.canvasSize.height / 2;
	/**
	 * Half the screen size. The align methods move the image center to this point.
	 */
	private final float halfWidth = globalData.screenMetrics.width / 2, halfHeight = globalData.screenMetrics.height / 2;

	/**
	 * The current image matrix.
	 */
	public final Matrix matrix = new Matrix();
	/**
	 * The current inverse image matrix.
	 */
	public final Matrix inverseMatrix = new Matrix();

	PointF startPoint = new PointF();
	PointF endPoint = new PointF();

	public float scale = 1.0f;

	double scaleStart, scaleStartDistance;
	private float[] matrixValues = new float[9];
	public float[] points = new float[2];

	/**
	 * Initializes a new instance of the {@link ViewMatrix} class. Fits the image on the screen.
	 */
	public ViewMatrix() {
		fitToScreen();
	}

	/**
	 * Determine the space between the first two fingers.
	 * 
	 * @param event
	 *            The MotionEvent.
	 */
	static double spacing(MotionEvent event) {
		// The event must carry at least two pointers, or getX(1) fails.
		double x = (double) event.getX(0) - event.getX(1);
		double y = (double) event.getY(0) - event.getY(1);
		return Math.sqrt(x * x + y * y);
	}

	/**
	 * Center the image vertically in the view.
	 */
	public final void centerVertically() {
		points[0] = centerX;
		points[1] = centerY;
		matrix.mapPoints(points);
		matrix.postTranslate(0, halfHeight - points[1]);
		// The inverse is recomputed after every change so it keeps matching matrix.
		matrix.invert(inverseMatrix);
	}

	/**
	 * Center the image horizontally in the view.
	 */
	public final void centerHorizontally() {

		points[0] = centerX;
		points[1] = centerY;
		matrix.mapPoints(points);
		matrix.postTranslate(halfWidth - points[0], 0);
		matrix.invert(inverseMatrix);
	}

	/**
	 * Resets to fit the image on the screen.
	 */
	public final void fitToScreen() {

		matrix.reset();
		inverseMatrix.reset();
		scale = 1;
		// Runs on the identity matrix, so the image center goes to the view center before scaling.
		centerImage();

		final float screenWidth = globalData.screenMetrics.width;
		final float screenHeight = globalData.screenMetrics.height;

		// The smaller ratio makes the whole image fit. A 1000x500 view and a 500x500 project give
		// min(2, 1) = 1.
		final float zoomFactor = Math.min(screenWidth / globalData.project.canvasSize.width, screenHeight / globalData.project.canvasSize.height);

		// Scaling about the view center keeps the centered image centered.
		matrix.postScale(zoomFactor, zoomFactor, screenWidth / 2, screenHeight / 2);

		matrix.invert(inverseMatrix);

		scale = zoomFactor;
	}

	/**
	 * Center the image in the view.
	 */
	public final void centerImage() {
		centerHorizontally();
		centerVertically();
	}
}
