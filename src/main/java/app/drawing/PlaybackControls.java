/*
 * Binds a seek bar, a position label and play, forward and back buttons to a ProgressTicker. The
 * constructor takes over the ticker's handler, resets the ticker and seeks to the given start
 * position. Button clicks and seek-bar drags call start, pause and seekTo on the ticker, while a
 * self-reposting runnable copies the ticker's position into the bar and the label during playback.
 * The playing flag decides whether a drag resumes playback afterwards. detach stops the updates,
 * resets the ticker and hands back its old handler, so it has to run before another controller
 * takes the ticker over.
 */
package app.drawing;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

import java.lang.ref.WeakReference;

/**
 * Controller interface on progress.
 */
public class PlaybackControls implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
    private final String TAG = PlaybackControls.class.getName();
    /**
     * Semi-transparent black (alpha 0x70), used behind the time text.
     */
    private final int highlightColor = 0x70000000;
    private final GlobalData globalData = GlobalData.getInstance();

    private SeekBar seekBar;
    private TextView timeText;
    private Button playButton;
    private Button forwardButton;
    private Button backButton;
    public ProgressTicker player;
    private boolean playSound;
    public boolean playing;

    /**
     * The handler is static and holds the controls only through a weak reference, so queued
     * messages do not keep the controls alive. Messages that arrive after the controls are
     * collected are dropped.
     */
    static final class ControlsHandler extends Handler
    {
        private final WeakReference<PlaybackControls> controlsRef;

        public ControlsHandler(PlaybackControls controls)
        {
            controlsRef = new WeakReference<PlaybackControls>(controls);
        }

        @Override
        public final void handleMessage(Message msg)
        {
            final PlaybackControls controls = controlsRef.get();
            if (controls != null) {
                final int w = msg.what;
                // 24: playback was stopped, 25: playback reached the end.
                if (w == 24) {
                    //
                } else if (w == 25) {
                    // Playback that reached the end starts again from the start, using this
                    // controller's sound setting.
                    controls.player.start(controls.playSound);
                }
            }

        }
    }

    private Handler savedHandler;
    private Handler handler = new ControlsHandler(this);

    /* Updates the seek bar and time text while playing. */
    Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            seekBar.setProgress(player.getCurrentPosition());
            timeText.setText(String.valueOf(player.getCurrentPosition()));
            // Reposts itself every 300 ms until removeCallbacks. Pause, a drag start and detach
            // remove it.
            handler.postDelayed(progressUpdater, 300);
        }
    };

    public PlaybackControls(SeekBar sb, TextView tv, Button pb, Button fb, Button bb, ProgressTicker p, int position, boolean playSound)
    {
        seekBar = sb;
        timeText = tv;
        playButton = pb;
        forwardButton = fb;
        backButton = bb;
        player = p;
        this.playSound = playSound;
        seekBar.setOnSeekBarChangeListener(this);
        // The bar runs from 0 to the project's canvas depth.
        seekBar.setMax(player.globalData.project.canvasSize.depth);

        if (playButton != null) playButton.setOnClickListener(this);
        if (forwardButton != null) forwardButton.setOnClickListener(this);
        if (backButton != null) backButton.setOnClickListener(this);
        // The player's previous handler is saved and this one installed, so the stopped and
        // reached-end messages reach these controls. detach puts the old one back.
        savedHandler = player.handler;
        player.handler = handler;
        player.reset();
        playing = false;
        timeText.setBackgroundColor(highlightColor);
        seekBar.setProgress(position);
        player.seekTo(position, this.playSound);
        timeText.setText(String.valueOf(position));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser)
    {
        // Only user drags seek here. The setProgress calls in this class arrive with fromUser
        // false, so they do not seek a second time.
        if (fromUser) {
            player.seekTo(position, playSound);
            timeText.setText(String.valueOf(position));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
        // Playback pauses during the drag so the updater does not pull the thumb back.
        // onStopTrackingTouch resumes it while playing is still set.
        if (playing) {
            player.pause();
            handler.removeCallbacks(progressUpdater);
            player.seekTo(seekBar.getProgress(), playSound);
            timeText.setText(String.valueOf(seekBar.getProgress()));
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        timeText.setText(String.valueOf(seekBar.getProgress()));
        player.seekTo(seekBar.getProgress(), playSound);
        if (playing) {
            player.start(playSound);
            handler.post(progressUpdater);
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v == playButton) {
            if (!playing) {
                playing = true;
                player.start(playSound);
                handler.post(progressUpdater);
                ((Button) v).setText(R.string.Pause_common_string);
            } else {
                playing = false;
                player.pause();
                handler.removeCallbacks(progressUpdater);
                ((Button) v).setText(R.string.Play_common_string);
                seekBar.setProgress(player.getCurrentPosition());
                timeText.setText(String.valueOf(player.getCurrentPosition()));
            }
        } else if (v == forwardButton) {
            // Steps forward by the settings' time block and clamps to the depth. For example, at
            // position 90 with a block of 20 and a depth of 100, it seeks to 100.
            int position = player.getCurrentPosition() + globalData.settings.timeBlock;
            if (position > globalData.project.canvasSize.depth) {
                position = globalData.project.canvasSize.depth;
            }
            seekTo(position);
        } else if (v == backButton) {
            // Steps back by the same block and clamps at 0. For example, at position 5 with a
            // block of 20, it seeks to 0.
            int position = player.getCurrentPosition() - globalData.settings.timeBlock;
            if (position < 0) {
                position = 0;
            }
            seekTo(position);
        }
    }

    public final void detach()
    {
        handler.removeCallbacks(progressUpdater);
        player.reset();
        player.handler = savedHandler;
    }

    /**
     * The bar and label read the position back from the ticker rather than using the requested
     * value, so they show where the ticker actually landed.
     */
    private void seekTo(int position)
    {
        player.seekTo(position, playSound);
        seekBar.setProgress(player.getCurrentPosition());
        timeText.setText(String.valueOf(player.getCurrentPosition()));
    }
}
