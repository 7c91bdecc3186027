package app.drawing;

import android.graphics.Canvas;

import cn.en.personal.ypt.TinyCreator.activity.guideactivity.GuideActivity;
import cn.en.personal.ypt.TinyCreator.activity.guideactivity.GuideAnimationView;

import java.util.List;

/** Draws the scene built up of several layers, and between 0.5 and 4 seconds
 * a hand bitmap moving from 4/5th of the way down to 1/5th of the way down. */
public final class BitmapPathAnimation extends GuideAnimator {

    /**
     * Built once on first use, so a later change of view height does not move the path.
     */
    private Channel path = null;

    public BitmapPathAnimation(final GuideAnimationView animationView) {
        super(animationView);
    }

    @Override
    public final long getDuration() {
        return 9100;
    }

    @Override
    public final void drawFrame(
            final Canvas canvas,
            final long elapsedTime) {
        // Layers are rebuilt from the view size on every frame.
        final List<Shape> shapes = buildLayers(animationView.getWidth(), animationView.getHeight());

        for (Shape shape : shapes) {
            shape.draw((int)elapsedTime, canvas);
        }

        // Outside 500 to 4000 ms only the layers are drawn.
        if (elapsedTime >= 500 && elapsedTime <= 4000) {
            if (path == null) {
                // Keys are at 500 and 3500. With height 1000 the hand goes from y 800 to y 200.
                PointList keys
                    = new PointList((int)(animationView.getHeight() * 0.8), 500);
                keys.appendPoint(    (int)(animationView.getHeight() * 0.2), 3500);
                path = new Channel(new InterpolatedCurveHandle(keys));
            }

            // The hand stays at x 10; only its y follows the path.
            canvas.drawBitmap(
                    GuideActivity.GuideAssets.getHandBitmap(),
                    10,
                    path.valueAt((int)elapsedTime), null);
        }

        if (pauseTime == -1) {
            // if it is not paused, should tell the view to post next frame drawing event.
            animationView.invalidate();
        }
    }
}
