package app.drawing;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

/**
 * Plays the project on its own thread, drawing frames until the end time or a stop, then reports
 * the outcome to handler.
 */
public class ProgressTicker implements Runnable {
	private static final String className = ProgressTicker.class.getName();

	private EditorSurfaceView view;
	private int limit, startOffset;
	private long startTime, endTime;
	private int position = 0;
	GlobalData globalData = GlobalData.getInstance();

	private volatile boolean running;
	private Thread thread;

	public ProgressTicker(EditorSurfaceView view, Handler handler) {

		this.view = view;
		running = false;
		thread = null;
		this.handler = handler;
	}

	public final void start(boolean playSound) {

		startFrom(SystemClock.uptimeMillis(), position, globalData.project.canvasSize.depth, playSound);
	}

	public final void pause() {
		if (thread != null && thread.isAlive()) {
			// Elapsed time plus offset. Started at offset 2000 and paused 1500 ms later, this
			// gives 3500.
			position = (int) (SystemClock.uptimeMillis() - startTime + startOffset);
			stopThread();
		}
	}

	public final int getCurrentPosition() {
		// Live while the thread runs; otherwise the position stored by the last pause, seek or
		// reset.
		return (thread != null && thread.isAlive()) ? (int) (SystemClock.uptimeMillis() - startTime + startOffset) : position;
	}

	public final void startFromTime(long startTime, int offset, boolean playSound) {

		startFrom(startTime, offset, globalData.project.canvasSize.depth, playSound);
	}

	public final void startFrom(long startTime, int offset, int limit, boolean playSound) {

		// Joins any running thread first, so only one loop draws and the old loop cannot read the
		// fields set below.
		stopThread();

		startOffset = offset;
		this.limit = limit;
		// The end time never goes past the project duration.
		int end = limit > globalData.project.canvasSize.depth ? globalData.project.canvasSize.depth : limit;
		this.startTime = startTime;
		// With limit 10000 and offset 4000, playback ends 6000 ms after startTime.
		this.endTime = this.startTime + end - offset;
		running = true;
		thread = new Thread(this);
		thread.setPriority(Thread.MAX_PRIORITY - 1);
		thread.start();

		if (playSound) {
			// Start the audio at the offset if that still lies within its range.
			if (globalData.project.sound.player != null
					&& globalData.project.soundInfo.startPos + offset <= globalData.project.soundInfo.endPos) {
				globalData.project.sound.player.seekTo(globalData.project.soundInfo.startPos + offset);
				globalData.project.sound.player.start();
			}
		}
	}

	public final void reset() {

		position = 0;
		stopThread();
	}

	/**
	 * Always pauses audio, even with no thread. The join is retried after interrupts, so this
	 * returns only once run has exited.
	 */
	private void stopThread() {
		globalData.project.sound.pause();
		if (thread != null && thread.isAlive()) {
			running = false;
			boolean retry = true;
			while (retry) {
				try {
					thread.join();
					retry = false;
				} catch (InterruptedException e) {
				}
			}
		}
	}

	@Override
	public void run() {
		long curTime = SystemClock.uptimeMillis();

		// Loop until stopped or the end time is reached.
		//
		while (running && curTime <= endTime) {

			// Pause the audio once it plays past the end of its range.
			if (globalData.project.sound.player != null
					&& globalData.project.sound.player.getCurrentPosition() > globalData.project.soundInfo.endPos
					&& globalData.project.sound.player.isPlaying()) {
				globalData.project.sound.player.pause();
			}

			view.getAnimationView().currentTime = (int) (curTime + startOffset - startTime);

			// Draw a frame.
			//
			view.drawFrame();
			curTime = SystemClock.uptimeMillis();
		}

		// If we passed the end time, draw the last frame exactly at the end.
		if (curTime > endTime) {
			// Equals the clamped end, so the last frame never shows a time past it.
			view.getAnimationView().currentTime = (int) (startOffset + endTime - startTime);
			view.drawFrame();
		}
		globalData.project.sound.pause();

		// If playback reached the end without being stopped, set the current position to zero.
		// The message tells whether playback reached the end (25) or was stopped (24).
		//
		if (running) {
			position = 0;
		}

		if (handler != null) {
			Message msg = new Message();
			// running is still true only when the loop ended by time, not through stopThread.
			msg.what = running ? 25 : 24;
			handler.sendMessage(msg);
		}
	}

	public Handler handler;

	public final void seekTo(int msec, boolean playSound) {
		if (msec > globalData.project.canvasSize.depth) {
			msec = globalData.project.canvasSize.depth;
		}
		if (thread != null && thread.isAlive()) {
			startFromTime(SystemClock.uptimeMillis(), msec, playSound);
		} else {
			// When not playing, only stores the position and redraws one frame.
			position = msec;
			view.getAnimationView().currentTime = position;
			view.drawFrame();
		}
	}
}
