package app.drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import cn.en.personal.ypt.TinyCreator.activity.guideactivity.GuideActivity;
import cn.en.personal.ypt.TinyCreator.activity.guideactivity.GuideAnimationView;

import java.util.ArrayList;
import java.util.List;

/** PointTraceAnimation draws the points of the guide's curves bit by bit over ten seconds,
 * with a pointer bitmap following the latest drawn point. */
public final class PointTraceAnimation extends GuideAnimator {

    /** Point coordinates buffer to draw within canvas of the animator view. */
    private float[] pointPositions = null;

    /** Canvas to draw into backing bitmap of plotting points. */
    private Canvas pointCanvas;

    /** Backing bitmap of plotting points, to draw into the animation canvas. */
    private Bitmap pointsBitmap = null;

    /** Backing bitmap of a point pointer immediately following for the latest
     * plotting point while drawing. */
    private Bitmap pointerBitmap = null;

    /** Point paint brush. */
    private Paint paint;

    /** Number of coordinates in the point buffer. */
    private float pointCount;

    /** Coordinates already drawn into the backing bitmap. */
    private int drawnCount = 0;

    /**
     * Bitmaps and points are built on the first frame, once the view has its size.
     */
    public PointTraceAnimation(final GuideAnimationView animationView) {
        super(animationView);
    }

    /**
     * This matches the 10000 ms divisor used in drawFrame.
     */
    @Override
    public final long getDuration() {
        return 10000;
    }

    /**
     * Wipes the plotted points and rewinds the count, so the next run replots from the first
     * coordinate.
     */
    @Override
    public final void reset() {
        if (pointsBitmap != null) {
            pointsBitmap.eraseColor(Color.WHITE); // erase points when to show the canvas
        }
        drawnCount = 0;
        super.reset();
    }

    @Override
    public final void drawFrame(
            final Canvas canvas,
            final long elapsedTime) {

        if (pointsBitmap == null) {
            pointsBitmap = GuideActivity.GuideAssets.getScratchBitmap(animationView.getWidth(), animationView.getHeight());
            pointsBitmap.eraseColor(Color.WHITE);
            pointCanvas = new Canvas(pointsBitmap);

            pointerBitmap = GuideActivity.GuideAssets.getHandBitmap();

            // The list holds x,y coordinate pairs one after another.
            final List<Integer> pointData = buildPoints(animationView.getWidth(), animationView.getHeight());
            pointPositions = new float[pointData.size()];
            for (int i = 0; i < pointData.size(); i ++) {
                pointPositions[i] = pointData.get(i);
            }

            // This is a count of floats, twice the number of points.
            pointCount = pointPositions.length;

            paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(strokeWidth);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setAntiAlias(true);
        }

        // Elapsed time maps linearly onto the buffer. For 1000 coordinates at 3333 ms, 333.3 gives
        // 333, then 332 after the mask, so x and y stay paired.
        int targetCount = (int)(pointCount * elapsedTime / 10000f);
        targetCount &= ~1; // round down to an even number

        // Past 10000 ms the count stops at the end of the buffer.
        if (targetCount > pointCount) {
            targetCount = (int)pointCount;
        }
        if (drawnCount > targetCount) {
            // drawing is already past targetCount (time went back),
            // then should restart.
            drawnCount = 0;
        }

        // draw points as needed
        pointCanvas.drawPoints(pointPositions, drawnCount, targetCount - drawnCount, paint);
        // The bitmap keeps earlier points, so the next frame plots only from this position onward.
        drawnCount = targetCount;

        // push points cache into the main drawing canvas
        canvas.drawBitmap(pointsBitmap, 0, 0, null);

        // The pointer offsets are fractions of the pointer bitmap size, so its anchor stays the
        // same for any bitmap size.
        if (targetCount - 2 >= 0 && elapsedTime < 10000) { // frame range verified
            // now draw point pointer
            // targetCount - 2: x of the latest drawn point
            // targetCount - 1: y of the latest drawn point
            canvas.drawBitmap(
                    pointerBitmap,
                    pointPositions[targetCount - 2] - pointerBitmap.getWidth() * 0.3962264f,
                    pointPositions[targetCount - 1] - pointerBitmap.getHeight() * 0.07936508f,
                    null);
        }

        if (pauseTime == -1) {
            // if it is not paused, should tell the view to post next frame drawing event.
            animationView.invalidate();
        }
    }

    /**
     * Needs buildLayers to return at least 11 shapes. Only cubic Bezier sequences add points, in
     * the order listed.
     */
    private final static List<Integer> buildPoints(int width, int height) {
        List<Shape> shapes = buildLayers(width, height);

        final List<Shape> shapesInStackingOrder = new ArrayList<Shape>(shapes.size());
        shapesInStackingOrder.add(shapes.get(4));
        shapesInStackingOrder.add(shapes.get(2));
        shapesInStackingOrder.add(shapes.get(3));

        shapesInStackingOrder.add(shapes.get(1));
        shapesInStackingOrder.add(shapes.get(0));

        shapesInStackingOrder.add(shapes.get(5));
        shapesInStackingOrder.add(shapes.get(6));

        shapesInStackingOrder.add(shapes.get(7));
        shapesInStackingOrder.add(shapes.get(8));
        shapesInStackingOrder.add(shapes.get(9));
        shapesInStackingOrder.add(shapes.get(10));

        // This is only an initial capacity; the list grows as needed.
        final ArrayList<Integer> result = new ArrayList<Integer>(10 * 1024);
        for (Shape shape : shapesInStackingOrder) {
            if (shape.getClass() == CubicBezierSequence.class) {
                addCurvePoints(
                        (CubicBezierSequence)shape,
                        result);
            }
        }

        return result;
    }

    /**
     * All anchors are computed at time 0. Point j writes its x,y at 2j and 2j+1.
     */
    private final static void addCurvePoints(
            final CubicBezierSequence curveSequence,
            final List<Integer> pointBuffer) {
        final float coords[] = new float[curveSequence.points.length * 2];
        for (int j = 0; j < curveSequence.points.length; j++) {
            curveSequence.points[j].getPosition(0, coords, 2 * j);
        }
        // Each segment reads four points and the next starts on the last of them. With 8 points,
        // coords has 16 floats and the segments are points 1 to 4 and 4 to 7; point 0 is not used.
        for (int i = 2; i + 7 < coords.length; i += 6) {
            MiscUtils.addBezierPoints(coords[i], coords[i + 1], coords[i + 2], coords[i + 3], coords[i + 4], coords[i + 5], coords[i + 6], coords[i + 7], pointBuffer);
        }
    }
}
