/*
 * Plays a bell sound alongside a 4.5 second guide animation. It draws the scene layers offset into
 * their own timeline and two music bitmaps moving up and down as mirror images. Each lifecycle
 * call first acts on the media player and then defers to GuideAnimator. Every player call has its
 * own try block, so any player failure leaves the animation running silently.
 */
package app.drawing;

import android.graphics.Canvas;
import android.media.MediaPlayer;

import cn.en.personal.ypt.TinyCreator.activity.guideactivity.GuideActivity;
import cn.en.personal.ypt.TinyCreator.activity.guideactivity.GuideAnimationView;

import java.util.List;

public final class SoundedAnimation extends GuideAnimator {

    private Channel path = null;
    private MediaPlayer player;

    public SoundedAnimation(final GuideAnimationView animationView) {
        super(animationView);

        // If getting the player fails, player stays null. Each later player call then fails inside
        // its own try, and the animation goes on without sound.
        try {
            player = GuideActivity.GuideAssets.getBellsPlayer();
            player.setLooping(false);
        } catch (Throwable error) {
            /*ignored*/
        }
    }

    @Override
    public final void start() {
        try {
            // Rewinding first makes every start, including one after reset, play the bells from
            // the beginning.
            player.seekTo(0);
            player.start();
        } catch (Throwable error) {
            /*ignored*/
        }
        super.start();
    }

    @Override
    public final void pause() {
        try {
            // The player is paused only while it is playing.
            if (player.isPlaying()) {
                player.pause();
            }
        } catch (Throwable error) {
            /*ignored*/
        }
        super.pause();
    }

    @Override
    public final void resume() {
        try {
            // Continues the sound from where pause stopped it.
            player.start();
        } catch (Throwable error) {
            /*ignored*/
        }
        super.resume();
    }

    @Override
    public final void reset() {
        try {
            // Reset only pauses the sound. The rewind happens in the next start.
            if (player.isPlaying()) {
                player.pause();
            }
        } catch (Throwable error) {
            /*ignored*/
        }
        super.reset();
    }

    /** This demo animation is 4.5 seconds long. */
    @Override
    public final long getDuration() {
        return 4500;
    }

    /** Draws the layers 4.6 seconds into their animation and two music
     * bitmaps bouncing up and down. */
    @Override
    public final void drawFrame(
            final Canvas canvas,
            final long elapsedTime) {

        final List<Shape> shapes = buildLayers(animationView.getWidth(), animationView.getHeight());

        for (final Shape shape : shapes) {
            // The offset adds up to 4600 ms, so a frame at elapsed 0 draws the layers as they are
            // at 4600.
            shape.draw((int)elapsedTime + 500 + 3500 + 600, canvas);
        }

        // Built once, on the first frame, from the view's height at that moment.
        if (path == null) {
            final int upperBellVertPos = animationView.getHeight() / 3;
            final int lowerBellVertPos = animationView.getHeight() / 4;

            // switch between the two heights every 375 milliseconds
            final PointList channel = new PointList();
            // i takes the values 0, 750 and so on up to 3750, which is six passes giving twelve
            // keys, plus the final key at 4500. Example: a height of 1200 gives key values of 400
            // and 300.
            for (int i = 0; i < 4500; i += 750) {
                channel.appendPoint(upperBellVertPos, i);
                channel.appendPoint(lowerBellVertPos, i + 375);
            }
            channel.appendPoint(upperBellVertPos, 4500);

            path = new Channel(new InterpolatedCurveHandle(channel));
        }

        // Multiplying before dividing keeps the integer result exact. A width of 1080 puts this
        // bitmap at x 720 and the other at x 180.
        canvas.drawBitmap(
                GuideActivity.GuideAssets.getMusicBitmap(),
                animationView.getWidth() * 4 / 6,
                path.valueAt((int)elapsedTime),
                null);

        // This bitmap's y is measured from the bottom, so it mirrors the first one. With a height
        // of 1200 and a curve value of 400, it is drawn at y 800.
        canvas.drawBitmap(
                GuideActivity.GuideAssets.getMusicBitmap(),
                animationView.getWidth() * 1 / 6,
                animationView.getHeight() - path.valueAt((int)elapsedTime),
                null);

        if (pauseTime == -1) {
            // if it is not paused, should tell the view to post next frame drawing event.
            animationView.invalidate();
        }
    }
}
