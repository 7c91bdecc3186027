package app.drawing;

import android.graphics.Matrix;
import android.graphics.PointF;

import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

public class FitMatrix
{
    private static GlobalData globalData = GlobalData.getInstance();
    private static final String TAG = FitMatrix.class.getName();

    private final float halfImageWidth;
    private final float halfImageHeight;
    private final float halfViewWidth;
    private final float halfViewHeight;

    public final Matrix matrix;
    public final Matrix inverse;
    public float scale;

    private float [] point;

    // Values when doing a transform.
    public int touchMode = 0;
    public PointF lastTouch;
    public PointF touch;
    public double lastPinchSpan;
    public double pinchSpan;

    /**
     * Image sizes must be non-zero, or fit below becomes infinite or NaN.
     */
    public FitMatrix(float imageWidth, float imageHeight, float viewWidth, float viewHeight)
    {
        halfImageWidth = imageWidth / 2;
        halfImageHeight = imageHeight / 2;
        halfViewWidth = viewWidth / 2;
        halfViewHeight = viewHeight / 2;
        matrix = new Matrix();
        inverse = new Matrix();
        scale = 1;
        point = new float[2];
        lastTouch = new PointF();
        touch = new PointF();
        matrix.reset();
        inverse.reset();

        // Center the anchor.
        scale = 1;
        // The matrix is identity here, so the image centre maps to itself. The translate then moves
        // it onto the view centre. inverse is re-derived after every step so it always matches
        // matrix.
        point[0] = halfImageWidth;
        point[1] = halfImageHeight;
        matrix.mapPoints(point);
        matrix.postTranslate(halfViewWidth - point[0], 0f);
        matrix.invert(inverse);
        point[0] = halfImageWidth;
        point[1] = halfImageHeight;
        matrix.mapPoints(point);
        matrix.postTranslate(0f, halfViewHeight - point[1]);
        matrix.invert(inverse);

        // Scale around the center to fit.
        float fit = Math.min(halfViewWidth / halfImageWidth, halfViewHeight / halfImageHeight);
        // fit = min(viewW/imageW, viewH/imageH). For example, a 1080x1920 image and a 540x1200
        // view give min(0.5, 0.625) = 0.5.
        matrix.postScale(fit, fit, halfViewWidth, halfViewHeight);
        matrix.invert(inverse);
        scale = fit;
    }
}
