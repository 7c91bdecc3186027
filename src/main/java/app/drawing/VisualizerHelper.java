/*
 * Attaches an audio Visualizer to a MediaPlayer's audio session and feeds the captured waveform
 * bytes to a VisualizerView for redrawing. On API levels up to Froyo, or when the session id is 0,
 * nothing is set up and visualizer stays null.
 */
package app.drawing;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Build;

import cn.en.personal.ypt.TinyCreator.util.VisualizerView;

public final class VisualizerHelper
{
    private MediaPlayer mediaPlayer;
    public Visualizer visualizer;
    VisualizerView visualizerView;

    @SuppressLint("NewApi")
    public VisualizerHelper(MediaPlayer mp, VisualizerView vv)
    {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            this.mediaPlayer = mp;
            visualizerView = vv;

            int audioSessionId = mediaPlayer.getAudioSessionId();
            if (audioSessionId != 0) {
                visualizer = new Visualizer(audioSessionId);
                // Uses the largest capture size the device allows.
                visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
                visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                    @Override
                    public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate)
                    {
                        VisualizerView view = visualizerView;
                        if (bytes.length != 0) {
                            // Skip captures whose leading samples are all the same.
                            int count = Math.min(32, bytes.length / 2);
                            byte first = bytes[0];
                            int index;
                            for (index = 1; index < count && bytes[index] == first; index++) {}
                            if (index != count) {
                                view.waveform = bytes;
                                view.invalidate();
                            }
                        }
                    }

                    @Override
                    public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate)
                    {
                    }
                }, Visualizer.getMaxCaptureRate() / 2, true, false);
                visualizer.setEnabled(true);
            }
        }
    }
}
